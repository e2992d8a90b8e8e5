/*
 * JavaFX form controller that edits an existing retail warehouse or creates a new one, and
 * receives its server results through the NetworkCallback methods. init sets up the widgets and
 * requests the affiliate list. When that reply reaches responseDone, the combo box is filled, the
 * form is loaded from retailWarehouse (or a new record with a random UUID is made), and a copy is
 * kept in oldRetailWarehouse. Saving validates the form, posts a filled copy, and on success
 * closes the stage and broadcasts an update. Closing compares the current form against
 * oldRetailWarehouse to detect unsaved edits.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.RetailWarehouseType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.PostRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetailWarehouseEditController implements EditController, NetworkCallback<Object> {
	/**
	 * Keys passed to each request and handed back as reqKey in responseDone and responseError,
	 * which use them to tell the replies apart.
	 */
	private static final String REQ_AFFILIATE_LIST = "affiliate_list";
	private static final String REQ_SAVE_RETAILWAREHOUSE = "retailwarehouse_save";
	private final Logger logger = LoggerFactory.getLogger(RetailWarehouseEditController.class);
	@FXML
	private ComboBox<Affiliate> cbAffiliate;
	@FXML
	private ComboBox<RetailWarehouseType> cbType;
	@FXML
	public TextFieldLimited tfCode;
	@FXML
	public TextField tfName;
	@FXML
	public TextField tfAddress;
	@FXML
	public TextArea taComment;
	@FXML
	public TextField tfStaticRoute;
	@FXML
	public Button bnSave;
	@FXML
	public Button bnStaticRoute;
	private AbstractEditDialog stage;
	private RetailWarehouse retailWarehouse;
	/**
	 * Baseline that canBeClosed compares against; it is set when the form is loaded and again
	 * after a successful save.
	 */
	private RetailWarehouse oldRetailWarehouse;
	private StaticRoute staticRoute;

	@Override
	public Stage getStage() {
		return stage;
	}

	/**
	 * Must be called before the affiliate reply is handled to edit an existing record; if it is
	 * left null, responseDone creates a new one.
	 */
	public void setRetailWarehouse(RetailWarehouse retailWarehouse) {
		this.retailWarehouse = retailWarehouse;
	}

	/**
	 * Relies on the FXML fields being injected already.
	 */
	public void init(AbstractEditDialog stage) {
		this.stage = stage;
		tfCode.setMaxlength(RetailWarehouse.CODE_MAX_LENGTH);
		cbType.getItems().addAll(RetailWarehouseType.values());
		// The cell factory only renders the drop-down list, so the button cell below is needed for
		// the selected value to show translated text too.
		cbType.setCellFactory(param -> new ListCell<>() {
			@Override protected void updateItem(RetailWarehouseType item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else {
					setText(Translation.translate(item.getDisplay()));
				}
			}
		});
		cbType.setButtonCell(new ListCell<RetailWarehouseType>() {
			@Override protected void updateItem(RetailWarehouseType item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else {
					setText(Translation.translate(item.getDisplay()));
				}
			}
		});
		/*
		  Получить список филиалов
		 */
		GetAffiliateListRequest affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
		// The reply arrives in responseDone under REQ_AFFILIATE_LIST, and that same call also
		// fills the form.
		affiliateListRequest.makeRequest();

		// Without WRITE permission on "retailwarehouse", setAllowEdition(false) disables the
		// inputs and hides the save and static-route buttons.
		Platform.runLater(() -> {
			Employee emp = Session.getInstance().getEmployee();
			setAllowEdition(emp.havePermission("retailwarehouse", EmployeePermissions.Permission.WRITE));
		});
	}

	public boolean canBeClosed() {
		// A copy is filled from the form, so checking for changes never alters retailWarehouse.
		// Until responseDone has set retailWarehouse there is nothing to lose.
		if (retailWarehouse == null) return true;
		RetailWarehouse rwh = new RetailWarehouse(retailWarehouse);
		setRetailWarehouseValues(rwh);
		// Any difference, including a static route changed through handleStaticRoute (which writes
		// straight into retailWarehouse), triggers the confirmation.
		if (rwh.equals(oldRetailWarehouse)) {
			return true;
		}
		String fmt = Translation.translate("confirm.closeunsaved");
		// The title uses the stored name, not the possibly edited text in tfName.
		String msg = String.format(fmt, retailWarehouse.getName() != null ? retailWarehouse.getName() : "");
		AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
										msg,
										ButtonType.YES, ButtonType.NO);
		alert.showAndWait();
		// Any answer other than YES, such as NO or closing the alert, keeps the dialog open.
		if (alert.getResult().equals(ButtonType.YES)) {
			return true;
		}
		return false;
	}

	@Override
	public void handleSave() throws JsonProcessingException {
		// Working on a copy leaves retailWarehouse untouched when validation fails or the request
		// errors.
		RetailWarehouse rwh = new RetailWarehouse(retailWarehouse);
		if (!doPresaveRetailWarehouse(rwh)) {
			return;
		}
		// Success is reported to responseDone with REQ_SAVE_RETAILWAREHOUSE, and failure to
		// responseError.
		PostRetailWarehouseRequest req = new PostRetailWarehouseRequest(rwh, this, REQ_SAVE_RETAILWAREHOUSE);
		req.makeRequest();
	}

	/**
	 * Text is trimmed, and blank or whitespace-only text becomes null: "  A1 " becomes "A1" and "
	 * " becomes null. The static route is not copied here because the route handlers set it on
	 * retailWarehouse directly.
	 */
	private void setRetailWarehouseValues(RetailWarehouse rwh) {
		/*
		  Перенос значений из полей формы
		 */
		// Affiliate
		rwh.setAffiliate(cbAffiliate.getValue());
		// code
		if (tfCode.getText() != null && !tfCode.getText().trim().equals("")) {
			rwh.setCode(tfCode.getText().trim());
		} else {
			rwh.setCode(null);
		}
		// name
		if (tfName.getText() != null && !tfName.getText().trim().equals("")) {
			rwh.setName(tfName.getText().trim());
		} else {
			rwh.setName(null);
		}
		// address
		if (tfAddress.getText() != null && !tfAddress.getText().trim().equals("")) {
			rwh.setAddress(tfAddress.getText().trim());
		} else {
			rwh.setAddress(null);
		}
		// comment
		if (taComment.getText() != null && !taComment.getText().trim().equals("")) {
			rwh.setComment(taComment.getText().trim());
		} else {
			rwh.setComment(null);
		}
		// type
		rwh.setType(cbType.getValue());
	}

	/**
	 * Checks run in the order code, name, address, affiliate. The first empty one shows an error,
	 * takes focus and returns false without touching rwh. Comment and type may stay empty.
	 */
	private boolean doPresaveRetailWarehouse(RetailWarehouse rwh) {
		String msg;
		AlertDialog alert;
		// code
		if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
			msg = String.format(Translation.translate("error.notempty"),
								Translation.translate("retailwarehouse.code"));
			alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
			alert.showAndWait();
			tfCode.requestFocus();
			return false;
		}
		// name
		if (tfName.getText() == null || tfName.getText().trim().equals("")) {
			msg = String.format(Translation.translate("error.notempty"),
								Translation.translate("retailwarehouse.name"));
			alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
			alert.showAndWait();
			tfName.requestFocus();
			return false;
		}
		// address
		if (tfAddress.getText() == null || tfAddress.getText().trim().equals("")) {
			msg = String.format(Translation.translate("error.notempty"),
								Translation.translate("retailwarehouse.address"));
			alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
			alert.showAndWait();
			tfAddress.requestFocus();
			return false;
		}
		// Affiliate
		if (cbAffiliate.getValue() == null || cbAffiliate.getValue().equals("")) {
			msg = String.format(Translation.translate("error.notempty"),
								Translation.translate("retailwarehouse.affiliate"));
			alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
			alert.showAndWait();
			cbAffiliate.requestFocus();
			return false;
		}
		setRetailWarehouseValues(rwh);
		return true;
	}

	@Override
	public void handleClose() {
		if (canBeClosed()) {
			// CANCEL tells the opener that nothing was saved.
			stage.setResult(ButtonType.CANCEL);
			stage.close();
		}
	}

	public void handleStaticRoute() {
		StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(stage);
		dlg.showAndWait();
		// A cancelled choice keeps the current route.
		if (ButtonType.OK.equals(dlg.getResult())) {
			staticRoute = dlg.getSelectedStaticRoute();
			tfStaticRoute.setText(staticRoute.getName());
			retailWarehouse.setStaticRoute(staticRoute);
		}
	}

	/**
	 * Clears the route on retailWarehouse itself, so canBeClosed sees it as an unsaved change.
	 */
	public void handleClearStaticRoute(ActionEvent actionEvent) {
		retailWarehouse.setStaticRoute(null);
		staticRoute = null;
		tfStaticRoute.setText("");
	}

	@Override
	public void responseDone(Object resultInstance, String reqKey) {
		if (reqKey.equals(REQ_AFFILIATE_LIST)) {
			// There is no return in this branch, so control falls through to the form-filling
			// block below. Runnables posted with runLater run in the order they were posted, so
			// the affiliates are in the combo box before select looks for the warehouse's
			// affiliate.
			List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
			Platform.runLater(() -> {
				for (int i = 0; i < affiliateList.size(); i++) {
					cbAffiliate.getItems().add(affiliateList.get(i));
				}
			});
			logger.debug("Affiliates loaded");
		}
		if (REQ_SAVE_RETAILWAREHOUSE.equals(reqKey)) {
			// Resetting the baseline means a later close check finds no unsaved changes.
			oldRetailWarehouse = new RetailWarehouse(retailWarehouse);
			stage.setResult(ButtonType.OK);
			Platform.runLater(() -> {
				// Tells other clients, through the update endpoint, that retail warehouse data
				// changed, then closes the stage with the OK result set above.
				Session.getInstance().getUpdateClientEndpoint().sendMessage("retailwarehouse");
				stage.close();
			});
			return;
		}
		Platform.runLater(() -> {
			if (retailWarehouse != null) {
				stage.setMainTitleText(retailWarehouse.getName());
				cbAffiliate.getSelectionModel().select(retailWarehouse.getAffiliate());
				tfCode.setText(retailWarehouse.getCode());
				tfName.setText(retailWarehouse.getName());
				tfAddress.setText(retailWarehouse.getAddress());
				taComment.setText(retailWarehouse.getComment() != null ? retailWarehouse.getComment() : "");
				staticRoute = retailWarehouse.getStaticRoute();
				tfStaticRoute.setText(staticRoute != null ? staticRoute.getName() : "");
				cbType.getSelectionModel().select(retailWarehouse.getType());
			} else {
				// A new record gets its id on the client before it is first saved.
				retailWarehouse = new RetailWarehouse();
				retailWarehouse.setId(UUID.randomUUID());
			}
			// A copy rather than the same reference, so later edits to retailWarehouse show up as
			// differences.
			oldRetailWarehouse = new RetailWarehouse(retailWarehouse);
		});
	}

	@Override
	public void responseError(int status, Exception error, String reqKey) {
		// The exception message may hold a JSON ServerResponse body. When it does, its message key
		// is translated; otherwise the raw exception text is used.
		ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		try {
			if (error.getMessage() != null) {
				resp = om.readValue(error.getMessage(), ServerResponse.class);
			}
		} catch (JsonProcessingException e) {
			// Ответ сервера не в формате JSON
			resp = null;
		}
		String msg;
		if (resp != null) {
			if (resp.getData() != null) {
				// The data map is passed as a single format argument; if the translated pattern
				// does not fit it, the unformatted translation is shown instead.
				try {
					// Пробуем выполнить подстановку значений
					msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
				} catch (Exception e) {
					// Если не получилось, выведем без подстановки
					msg = Translation.translate(resp.getMessageKey());
				}
			} else {
				msg = Translation.translate(resp.getMessageKey());
			}
		} else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
			// Если все же не удалось,
			// попробуем хоть что-то вывести
			msg = Translation.translate("error.server.unknown");
		} else {
			// The localized message is preferred; the plain message is used only when the
			// localized one is null.
			msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
		}
		String finalMsg = msg;
		// The alert is built and shown on the FX thread through runLater.
		Platform.runLater(() -> {
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
												finalMsg,
												ButtonType.OK);
			alert.showAndWait();
		});
	}

	/**
	 * Inputs are disabled but stay visible, while the save and static-route buttons are hidden
	 * entirely.
	 */
	@Override
	public void setAllowEdition(boolean allow) {
		cbAffiliate.setDisable(!allow);
		tfCode.setDisable(!allow);
		tfName.setDisable(!allow);
		tfAddress.setDisable(!allow);
		taComment.setDisable(!allow);
		bnStaticRoute.setVisible(allow);
		cbType.setDisable(!allow);
		bnSave.setVisible(allow);
	}

}
