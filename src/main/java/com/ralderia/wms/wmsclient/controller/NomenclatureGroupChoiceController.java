/*
 * Lets the user pick one nomenclature group from a tree inside a dialog and hands the choice back
 * through the dialog's result. init stores the dialog and a list of ids that may not be chosen,
 * refreshContent requests the group list, and responseDone fills the tree on the JavaFX thread. A
 * double click, Enter or handleChoice sets OK and closes the dialog only for a selected group
 * whose id is not excluded, after which the caller reads getNomenclatureGroup. Request errors are
 * shown in an alert, translated by message key when the error text parses as a server response.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureGroupListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.NomenclatureGroupTreeView;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class NomenclatureGroupChoiceController implements EditController, NetworkCallback<Object> {

	/**
	 * Key passed with the list request and compared in responseDone to recognise its reply.
	 */
	private static final String NOMENCLATURE_GROUP_LIST = "nomenclature_group_list";

	@FXML
	NomenclatureGroupTreeView nomenclatureGroupTreeView;

	@FXML
	public Button bnChoice;

	private AbstractEditDialog stage;
	/**
	 * Ids that handleChoice refuses; the edit controller passes the edited group's own id here.
	 * Null means nothing is excluded.
	 */
	private List<UUID> excludedIds;

	@Override
	public Stage getStage() {
		return stage;
	}

	public NomenclatureGroup getNomenclatureGroup() {
		// Returns null when nothing is selected; otherwise the selected item's value is cast, so
		// every tree item must hold a NomenclatureGroup.
		if (nomenclatureGroupTreeView.getSelectionModel().getSelectedItem() == null)
			return null;
		return (NomenclatureGroup) ((TreeItem) nomenclatureGroupTreeView.getSelectionModel().getSelectedItem()).getValue();
	}

	public void refreshContent() {
		GetNomenclatureGroupListRequest req = new GetNomenclatureGroupListRequest(this, NOMENCLATURE_GROUP_LIST);
		req.makeRequest();
	}

	/**
	 * Must run before the list reply or any handler arrives, since they use stage and excludedIds.
	 */
	public void init(List<UUID> excludedIds, AbstractEditDialog stage) {
		this.stage = stage;
		this.excludedIds = excludedIds;
		stage.setMainTitleText(Translation.translate("nomenclaturegroup.list"));
	}

	public boolean canBeClosed() {
		return true;
	}

	@Override
	public void responseDone(Object responseValue, String reqKey) {
		if (NOMENCLATURE_GROUP_LIST.equals(reqKey)) {
			List<NomenclatureGroup> groups = (List<NomenclatureGroup>)responseValue;
			// The tree and the dialog are changed only through runLater, on the JavaFX thread.
			Platform.runLater(() -> {
				// With no groups there is nothing to pick, so the dialog closes with CANCEL;
				// loadData still runs afterwards on the empty list.
				if (groups.size() == 0) {
					stage.setResult(ButtonType.CANCEL);
					stage.close();
				}
				nomenclatureGroupTreeView.loadData(null, groups);
				nomenclatureGroupTreeView.setCursor(Cursor.DEFAULT);
			});
		}
	}

	@Override
	public void responseError(int status, Exception error, String reqKey) {
		ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		try {
			// The error text is tried as a JSON ServerResponse; any parse failure, including a
			// null message, leaves resp null.
			resp = om.readValue(error.getMessage(), ServerResponse.class);
		} catch (Exception e) {
			// Not a server response; fall back to the exception message
			resp = null;
		}

		String msg = null;
		if (resp != null) {
			if (resp.getData() != null) {
				try {
					// The translated message key is used as a format string filled with the data;
					// if formatting throws, the plain translation is shown.
					msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
				}
				catch (Exception ignored) {
					msg = Translation.translate(resp.getMessageKey());
				}
			} else {
				msg = Translation.translate(resp.getMessageKey());
			}
		}
		else if (error.getLocalizedMessage() != null || error.getMessage() != null) {
			msg = error.getLocalizedMessage() != null? error.getLocalizedMessage() : error.getMessage();
		}
		else {
			msg = Translation.translate("error.server.unknown");
		}
		String finalMsg = msg;
		Platform.runLater(() -> {
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
			alert.showAndWait();
		});
	}

	@FXML
	public void handleTreeViewKeyPress(KeyEvent ev) {
		if (ev.getCode().equals(KeyCode.ENTER)) {
			handleChoice();
		}
	}

	@FXML
	public void handleTreeViewClick(MouseEvent ev) {
		// A single click only selects; two or more clicks choose.
		if (ev.getClickCount() > 1)
			handleChoice();
	}

	@FXML
	public void handleChoice() {
		NomenclatureGroup ng = getNomenclatureGroup();
		// No selection, or a group without an id, is ignored and the dialog stays open.
		if (ng == null || ng.getId() == null)
			return;
		if (excludedIds != null) {
			for (UUID id : excludedIds) {
				if (id.equals(ng.getId()))
					return;
			}
		}
		// The result is set before closing so the caller sees OK; the close itself is queued on
		// the JavaFX thread.
		stage.setResult(ButtonType.OK);
		Platform.runLater(() -> stage.close());
	}

	@Override
	public void handleSave() throws JsonProcessingException {
		// Nothing to save
	}

	@Override
	public void handleClose() {
		if (canBeClosed()) {
			stage.setResult(ButtonType.CANCEL);
			stage.close();
		}
	}


	@Override
	public void setAllowEdition(boolean allow) {
		nomenclatureGroupTreeView.setDisable(!allow);
		bnChoice.setVisible(allow);
	}

}
