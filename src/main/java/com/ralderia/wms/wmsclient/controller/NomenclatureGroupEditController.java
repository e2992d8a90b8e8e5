/*
 * Edits one nomenclature group's code, name, unit and parent in a dialog and posts it to the
 * server. init sends the meter-unit request and applies the employee's write permission. When the
 * units arrive, responseDone fills the combo box, counts down a latch, then fills the form from
 * the given group or creates a new one, and keeps a copy as the unsaved-changes baseline.
 * handleSave validates code and name, copies the form into a copy of the group and posts it; on
 * success an update message is sent and the dialog closes with OK. canBeClosed compares the form
 * with the baseline and asks before discarding changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Unit;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetMeterUnitListRequest;
import com.ralderia.wms.wmsclient.net.request.PostNomenclatureGroupRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.NomenclatureGroupChoiceDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NomenclatureGroupEditController implements EditController, NetworkCallback<Object> {

	/**
	 * Keys passed with each request and compared in responseDone and responseError to route
	 * replies.
	 */
	private static final String REQ_METER_UNITS = "meterunits";
	private static final String REQ_SAVE_NOMENCLATURE_GROUP = "nomenclature_group_save";

	private static final Logger logger = LoggerFactory.getLogger(NomenclatureGroupEditController.class);


	@FXML
	private ComboBox<Unit> cbUnit;

	@FXML
	public TextFieldLimited tfCode;
	@FXML
	public TextField tfName;
	@FXML
	private TextField tfParentGroup;

	@FXML
	public Button bnSave;

	private AbstractEditDialog stage;

	/**
	 * Set through setNomenclatureGroup for an existing group, or created in responseDone for a new
	 * one; while null, canBeClosed allows closing without asking.
	 */
	private NomenclatureGroup nomenclatureGroup;

	/**
	 * Snapshot that canBeClosed compares against; taken once the form is filled and again after a
	 * successful save.
	 */
	private NomenclatureGroup oldNomenclatureGroup;
	/**
	 * Loaded from the group or picked in handleNomenclatureGroupChoice; setNomenclatureGroupValues
	 * writes it into the group, while tfParentGroup only shows the name.
	 */
	private UUID parentId;

	// Counts the outstanding loading requests before the form is filled
	private CountDownLatch requestsToSent;

	@Override
	public Stage getStage() {
		return stage;
	}

	/**
	 * Must be called before the unit reply is handled, because responseDone reads this field to
	 * fill the form; leaving it null creates a new group.
	 */
	public void setNomenclatureGroup(NomenclatureGroup nomenclatureGroup) {
		this.nomenclatureGroup = nomenclatureGroup;
	}
	public void init(AbstractEditDialog stage) {
		this.stage = stage;
		tfCode.setMaxlength(40);
		GetMeterUnitListRequest munitListRequest = new GetMeterUnitListRequest(this, REQ_METER_UNITS);
		// The latch is created before the request is sent, so responseDone always finds it when
		// counting down.
		requestsToSent = new CountDownLatch(1);
		munitListRequest.makeRequest();
		// Write permission on "nomenclaturegroup" decides whether the fields are enabled and Save
		// is shown.
		Platform.runLater(() -> {
			Employee emp = Session.getInstance().getEmployee();
			setAllowEdition(emp.havePermission("nomenclaturegroup", EmployeePermissions.Permission.WRITE));
		});
	}

	public boolean canBeClosed() {
		if (nomenclatureGroup == null)
			return true;
		// A copy is filled so the check leaves the edited group untouched. Blank fields become
		// null, so typing only spaces into an empty code still counts as unchanged.
		NomenclatureGroup ng = new NomenclatureGroup(nomenclatureGroup);
		setNomenclatureGroupValues(ng);
		if (ng.equals(oldNomenclatureGroup))
			return true;
		String fmt = Translation.translate("confirm.closeunsaved");
		String msg =String.format(fmt, nomenclatureGroup.getName() != null ? nomenclatureGroup.getName() : "");
		AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,
				ButtonType.YES, ButtonType.NO);

		alert.showAndWait();
		// Only YES allows closing; any other answer keeps the dialog open.
		if (alert.getResult().equals(ButtonType.YES)){
			return true;
		}
		return false;
	}

	@Override
	public void handleSave() throws JsonProcessingException {
		// The copy receives the form values and is posted.
		NomenclatureGroup ng = new NomenclatureGroup(nomenclatureGroup);

		if (!doPresaveNomenclatureGroup(ng))
			return;

		PostNomenclatureGroupRequest req = new PostNomenclatureGroupRequest(ng, this, REQ_SAVE_NOMENCLATURE_GROUP);
		req.makeRequest();
	}

	private void setNomenclatureGroupValues(NomenclatureGroup ng) {
		ng.setParentId(parentId);
		ng.setUnit(cbUnit.getValue());

		// Text is trimmed and blank text stored as null; for example "  A1 " becomes "A1".
		if (tfCode.getText() != null && !tfCode.getText().trim().equals(""))
			ng.setCode(tfCode.getText().trim());
		else
			ng.setCode(null);
		if (tfName.getText() != null && !tfName.getText().trim().equals(""))
			ng.setName(tfName.getText().trim());
		else
			ng.setName(null);
	}
	private boolean doPresaveNomenclatureGroup(NomenclatureGroup ng) {
		// Code is checked before name, so with both empty only the code error appears and focus
		// goes to the code field.
		if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
			String msg = String.format(Translation.translate("error.notempty"), Translation.translate("nomenclaturegroup.code"));
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
			alert.showAndWait();
			tfCode.requestFocus();
			return false;
		}
		if (tfName.getText() == null || tfName.getText().trim().equals("")) {
			String msg = String.format(Translation.translate("error.notempty"), Translation.translate("nomenclaturegroup.name"));
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
			alert.showAndWait();
			tfName.requestFocus();
			return false;
		}

		setNomenclatureGroupValues(ng);
		return true;
	}

	@Override
	public void handleClose() {
		if (canBeClosed()) {
			stage.setResult(ButtonType.CANCEL);
			stage.close();
		}
	}

	@Override
	public void responseDone(Object resultInstance, String reqKey) {
		// Units are added on the JavaFX thread, but the latch is counted down at once on the
		// calling thread, so the wait below does not block on this path.
		if ( reqKey.equals(REQ_METER_UNITS) ) {
			List<Unit> unitList = (List<Unit>) resultInstance;
			Platform.runLater(() -> {
				for (int i = 0; i< unitList.size(); i++){
					cbUnit.getItems().add(unitList.get(i));
				}
			});
			logger.debug("Meter units loaded");
			requestsToSent.countDown();
		}
		// Returning here means the form-filling steps below run only for replies other than the
		// save.
		if (REQ_SAVE_NOMENCLATURE_GROUP.equals(reqKey)) {
			oldNomenclatureGroup = new NomenclatureGroup(nomenclatureGroup);
			stage.setResult(ButtonType.OK);
			Platform.runLater(() -> {
				Session.getInstance().getUpdateClientEndpoint().sendMessage("nomenclaturegroup");
				stage.close();
			});
			return;
		}
		try {
			// Waits at most 15 seconds; on timeout or interruption the form is filled anyway.
			requestsToSent.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// runLater tasks run in submission order, so the unit items are already in the combo box
		// when select runs.
		Platform.runLater(() -> {
			if (nomenclatureGroup != null) {
				stage.setMainTitleText(nomenclatureGroup.getName());
				parentId = nomenclatureGroup.getParentId();
				tfParentGroup.setText(nomenclatureGroup.getParentName() != null? nomenclatureGroup.getParentName() : "");

				cbUnit.getSelectionModel().select(nomenclatureGroup.getUnit());

				tfCode.setText(nomenclatureGroup.getCode());
				tfName.setText(nomenclatureGroup.getName());
			} else {
				nomenclatureGroup = new NomenclatureGroup();
				// A new group gets a random id so it can be posted and excluded from its own
				// parent choice.
				nomenclatureGroup.setId(UUID.randomUUID());
			}
			oldNomenclatureGroup = new NomenclatureGroup(nomenclatureGroup);
		});
	}

	@Override
	public void responseError(int status, Exception error, String reqKey) {
		ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		try {
			resp = om.readValue(error.getMessage(), ServerResponse.class);
		} catch (Exception e) {
			// Not a server response; fall back to the exception message
			resp = null;
		}

		String msg = null;
		if (resp != null) {
			if (resp.getData() != null) {
				try {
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
		// Without the unit list the form is still filled, with no units to choose from.
		if (REQ_METER_UNITS.equals(reqKey)) {
			// Reusing responseDone with an empty list also counts down the latch and fills the
			// form.
			responseDone(new ArrayList<Unit>(), reqKey);
		}

	}

	public void handleNomenclatureGroupChoice() {
		List<UUID> excludedIds = new ArrayList<>();
		// The group's own id is excluded so it cannot become its own parent; nomenclatureGroup
		// must already be set by responseDone.
		excludedIds.add(nomenclatureGroup.getId());

		NomenclatureGroupChoiceDialog choiceDialog = new NomenclatureGroupChoiceDialog(stage, excludedIds);
		choiceDialog.showAndWait();
		// Only OK changes the parent; any other result keeps the previous one.
		if (ButtonType.OK.equals(choiceDialog.getResult())) {
			parentId = choiceDialog.getNomenclatureGroup().getId();
			tfParentGroup.setText(choiceDialog.getNomenclatureGroup().getName());
		}
	}

	@Override
	public void setAllowEdition(boolean allow) {
		cbUnit.setDisable(!allow);
		tfCode.setDisable(!allow);
		tfName.setDisable(!allow);
		tfParentGroup.setDisable(!allow);
		bnSave.setVisible(allow);
	}

}
