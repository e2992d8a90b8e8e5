/*
 * Runs the edit dialog for a correction to a document order invoice. It shows the chosen invoice
 * and its order in read-only fields, keeps the correction's items and tare in two tables, and
 * posts the correction to the server. The caller sets the correction (or null for a new one) and
 * the operation type before calling init. init works out the edit permission, binds the tables,
 * and then, on the FX thread, fills the fields and takes a snapshot of the record. Loading or
 * choosing an invoice sends two asynchronous requests for task order items and task tare;
 * responseDone stores the results, and they are passed to the item and tare edit dialogs. Saving
 * posts a copy of the record: success closes the dialog, while an error shows an alert and
 * re-enables Save.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.common.model.CorrectionItem;
import com.ralderia.wms.common.model.CorrectionStatus;
import com.ralderia.wms.common.model.CorrectionTare;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CorrectionItemEditDialog;
import com.ralderia.wms.wmsclient.stage.CorrectionTareEditDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderInvoiceChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the dialog's edit controller, as the network callback for every request it sends (told
 * apart by the request key strings), and as the controller that the item and tare tables call for
 * editing and removing rows.
 */
public class CorrectionDocorderinvoiceEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
	/**
	 * Each key goes out with its request and comes back in responseDone or responseError, which
	 * use it to pick the handling branch.
	 */
	private static final String REQ_TASK_ORDER_ITEM_INVOICE = "task_order_item_invoice";
	private static final String REQ_TASK_TARE_INVOICE = "task_tare_invoice";
	private static final String REQ_SAVE_CORRECTION_DOCORDER_INVOICE = "correction_docorder_invoice_save";
	private final Logger logger = LoggerFactory.getLogger(CorrectionDocorderinvoiceEditController.class);
	/**
	 * Its model name is checked for the WRITE permission in init; it is looked up only when the
	 * operation type is income.
	 */
	private ModelMetaData modelMetaData;
	@FXML
	public TextFieldLimited tfInvoiceCode;
	@FXML
	public TextFieldLimited tfCode;
	@FXML
	public Button bnInvoiceChoice;
	@FXML
	private TextField tfType;
	@FXML
	private TextField tfAffiliate;
	@FXML
	private TextField tfWarehouse;
	@FXML
	private TextField tfArea;
	@FXML
	private DateTimePicker dtpCreateDate;
	@FXML
	private DateTimePicker dtpPlannedDate;
	@FXML
	private DateTimePicker dtpFinishDate;
	@FXML
	private DateTimePicker dtpCorrectionDate;
	@FXML
	private Label lOwner;
	@FXML
	private TextField tfOwner;
	@FXML
	private Label lSupplier;
	@FXML
	private TextField tfSupplier;
	@FXML
	private TextField tfCustomer;
	@FXML
	private TextField tfPartner;
	@FXML
	private TextField tfDeliveryType;
	@FXML
	private TextField tfQuality;
	@FXML
	private TextField tfContract;
	@FXML
	private TextArea taComment;
	@FXML
	private Label lDocOrderExpenseCode;
	@FXML
	private TextFieldLimited tfDocOrderExpenseCode;
	@FXML
	private Label lDocOrderExpenseCreateDate;
	@FXML
	private DateTimePicker dtpDocOrderExpenseCreateDate;
	/**
	 * Copied from the order in setDocOrderInvoiceParams; they decide what the supplier, customer
	 * and partner fields show.
	 */
	private Counterparty owner;
	private Counterparty supplier;
	private Counterparty customer;
	private Counterparty consignee;
	private Partner partner;
	private RetailWarehouse retailWarehouse;
	/**
	 * init looks up and binds the income pair from the scene; the ternaries below pick the expense
	 * pair whenever the operation type is not income.
	 */
	private ModelTable<CorrectionItem> tblItemsIncome;
	private ModelTable<CorrectionTare> tblTareIncome;
	private ModelTable<CorrectionItem> tblItemsExpense;
	private ModelTable<CorrectionTare> tblTareExpense;
	@FXML
	Button bnAddItem;
	@FXML
	Button bnAddTare;
	@FXML
	Button bnCorrectItem;
	@FXML
	Button bnCorrectTare;
	@FXML
	private Tab tabItems;
	@FXML
	private TabPane tabPane;
	@FXML
	public Button bnSave;
	private AbstractEditDialog stage;
	/**
	 * Working record that item and tare edits change in place; the old copy is the snapshot taken
	 * at the end of init and again after a successful save, and canBeClosed compares against it.
	 */
	private CorrectionDocOrderInvoice correctionDocOrderInvoice;
	private CorrectionDocOrderInvoice oldCorrectionDocOrderInvoice;
	/**
	 * Invoice the correction refers to, and that invoice's order; setCorrectionDocOrderInvoice
	 * sets them first and handleInvoiceChoice replaces them.
	 */
	private DocOrder docOrder;
	private DocOrderInvoice docOrderInvoice;
	private int operationType;
	/**
	 * Task rows for the current invoice, filled by responseDone and handed to the edit dialogs;
	 * they start empty, so a dialog opened before the responses arrive gets empty lists.
	 */
	private List<TaskOrderItem> taskOrderItemList = new ArrayList<>();
	private List<TaskTare> taskTareList = new ArrayList<>();
	/**
	 * Created with a count of two each time task data is requested; each of the two load responses
	 * counts it down once.
	 */
	private CountDownLatch requestsToSent;
	private Employee currEmployee;
	/**
	 * Ends up true only with WRITE permission and a correction that is either new or both not
	 * imported and in status NEW.
	 */
	private boolean permissionToEdit;
	private boolean initialized = false;

	@Override
	public Stage getStage() {
		return stage;
	}

	/**
	 * Must be called before init. A non-null correction supplies the invoice and order; null gets
	 * a fresh DocOrderInvoice and its order, and init then builds a new correction record.
	 */
	public void setCorrectionDocOrderInvoice(CorrectionDocOrderInvoice correctionDocOrderInvoice) {
		this.correctionDocOrderInvoice = correctionDocOrderInvoice;
		if (correctionDocOrderInvoice != null) {
			this.docOrderInvoice = correctionDocOrderInvoice.getInvoice();
			this.docOrder = this.correctionDocOrderInvoice.getInvoice().getDocOrder();
		}
		else {
			this.docOrderInvoice = new DocOrderInvoice();
			this.docOrder = docOrderInvoice.getDocOrder();
		}
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	/**
	 * Resolves permissions and binds the tables right away, and defers filling the fields and the
	 * snapshot to the FX queue.
	 */
	public void init(AbstractEditDialog stage) {
		this.stage = stage;
		if(operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			modelMetaData=ModelMetaDataCache.getInstance().get("correction_docorder_invoice_income");
		}

		currEmployee = Session.getInstance().getEmployee();
		// The permission is set in two stages. Lacking WRITE hides the correct buttons. An
		// imported or non-NEW correction also revokes editing, which hides the add buttons. For
		// example, a user with WRITE who opens an imported correction keeps the correct buttons
		// but loses the add buttons.
		permissionToEdit = false;
		if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
			permissionToEdit = true;
		if(!permissionToEdit){
			bnCorrectItem.setVisible(false);
			bnCorrectTare.setVisible(false);
		}

		if ((correctionDocOrderInvoice != null) && (correctionDocOrderInvoice.isImported() || !correctionDocOrderInvoice.getStatus().equals(CorrectionStatus.NEW))){
						permissionToEdit = false;
		}
		if(!permissionToEdit){
			bnAddItem.setVisible(false);
			bnAddTare.setVisible(false);
		}



		if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			ModelMetaData metaData = ModelMetaDataCache.getInstance().get("correctionitem_income");
			// The tables come from the stage's scene by id; the three-argument init is used when
			// editing is not allowed.
			tblItemsIncome = (ModelTable<CorrectionItem>) stage.getScene().lookup("#tblItems");
			if (permissionToEdit)
				tblItemsIncome.init(metaData, this);
			else
				tblItemsIncome.init(metaData, this, true);
			metaData = ModelMetaDataCache.getInstance().get("correctiontare");
			tblTareIncome = (ModelTable<CorrectionTare>) stage.getScene().lookup("#tblTare");
			if (permissionToEdit)
				tblTareIncome.init(metaData, this);
			else
				tblTareIncome.init(metaData, this, true);

		}


		// Queued on the FX thread, so it runs after the current setup has finished. A new
		// correction gets a random id, status NEW and the current time. The snapshot is taken
		// last, so it matches what the user first sees.
		Platform.runLater(() -> {
			setAllowEdition(permissionToEdit);
			initialized = true;
			if (correctionDocOrderInvoice != null) {
				stage.setMainTitleText(correctionDocOrderInvoice.toString());
				setDocOrderInvoiceParams();
				bnInvoiceChoice.setVisible(false);
				if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
					ObservableList<CorrectionItem> items = FXCollections
							.observableArrayList(correctionDocOrderInvoice.getItems());
					// Numbers rows from 1 before the lists are shown.
					setItemRowNum(items);
					tblItemsIncome.setItems(items);

					ObservableList<CorrectionTare> tare = FXCollections
							.observableArrayList(correctionDocOrderInvoice.getTare());
					setTareRowNum(tare);
					tblTareIncome.setItems(tare);
				}
			} else {
				bnInvoiceChoice.setVisible(permissionToEdit);
				correctionDocOrderInvoice = new CorrectionDocOrderInvoice();
				correctionDocOrderInvoice.setId(UUID.randomUUID());
				correctionDocOrderInvoice.setStatus(CorrectionStatus.NEW);
				correctionDocOrderInvoice.setCorrectionDate(LocalDateTime.now());
			}
			if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
				tblItemsIncome.updateWidth(tblItemsIncome.getWidth());
				tblItemsIncome.setCursor(Cursor.DEFAULT);
				tblTareIncome.updateWidth(tblTareIncome.getWidth());
				tblTareIncome.setCursor(Cursor.DEFAULT);
			} else {
				tblItemsExpense.updateWidth(tblItemsExpense.getWidth());
				tblItemsExpense.setCursor(Cursor.DEFAULT);
				tblTareExpense.updateWidth(tblTareExpense.getWidth());
				tblTareExpense.setCursor(Cursor.DEFAULT);
			}

			// For a new record this shows the current time set just above.
			dtpCorrectionDate.setDateTimeValue(correctionDocOrderInvoice.getCorrectionDate());

			oldCorrectionDocOrderInvoice = new CorrectionDocOrderInvoice(correctionDocOrderInvoice);
		});
	}

	/**
	 * Applies the form values to a copy, the same way a save would, and compares the copy with the
	 * snapshot using equals. If they match, the dialog may close at once; otherwise the user must
	 * answer YES to the unsaved-changes prompt.
	 */
	public boolean canBeClosed() {
		CorrectionDocOrderInvoice correctionInvoice = new CorrectionDocOrderInvoice(correctionDocOrderInvoice);
		setCorrectionDocOrderInvoiceValues(correctionInvoice);
		if (correctionInvoice.equals(oldCorrectionDocOrderInvoice)) {
			return true;
		}

		String fmt = Translation.translate("confirm.closeunsaved");
		String msg = String.format(fmt, correctionInvoice.toString());
		AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
		alert.showAndWait();
		if (alert.getResult().equals(ButtonType.YES)) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the current items table to a new temporary .xlsx file and opens it with the desktop's
	 * default handler; any IOException is rethrown unchecked.
	 */
	public void handleExportItems(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("ItemsList", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file,
					operationType == DocOrderType.OPERATION_TYPE_INCOME ? tblItemsIncome : tblItemsExpense);

			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Same export as the items export above, but for the tare table, into a file with a TareList
	 * prefix.
	 */
	public void handleExportTare(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("TareList", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file,
					operationType == DocOrderType.OPERATION_TYPE_INCOME ? tblTareIncome : tblTareExpense);

			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void handleSave() throws JsonProcessingException {
		// Works on a copy so that a failed check leaves the working record untouched. Save stays
		// disabled until responseError re-enables it or a successful save closes the dialog.
		CorrectionDocOrderInvoice correctionInvoice = new CorrectionDocOrderInvoice(correctionDocOrderInvoice);
		if (!doPresaveCorrectionDocOrderInvoice(correctionInvoice))
			return;

		bnSave.setDisable(true);

		PostCorrectionDocOrderInvoiceRequest req = new PostCorrectionDocOrderInvoiceRequest(correctionInvoice, this, REQ_SAVE_CORRECTION_DOCORDER_INVOICE);
		req.makeRequest();
	}

	/**
	 * Only the correction date and the invoice come from the form; the items and tare are already
	 * in the copied record.
	 */
	private void setCorrectionDocOrderInvoiceValues(CorrectionDocOrderInvoice correctionInvoice) {
		correctionInvoice.setCorrectionDate(dtpCorrectionDate.getDateTimeValue());
		correctionInvoice.setInvoice(docOrderInvoice);
	}

	/**
	 * A correction with no invoice chosen yet, or whose invoice has no id, stops here with a "not
	 * empty" error that names the invoice code field.
	 */
	private boolean doPresaveCorrectionDocOrderInvoice(CorrectionDocOrderInvoice correctionInvoice) {
		if (docOrderInvoice==null || docOrderInvoice.getId()==null) {
			String msg = String.format(Translation.translate("error.notempty"),
					Translation.translate("docorderinvoice.code.income"));
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,ButtonType.OK);
			alert.showAndWait();
			return false;
		}
		setCorrectionDocOrderInvoiceValues(correctionInvoice);
		return true;
	}

	@Override
	public void handleClose() {
		// The result is set to CANCEL and the dialog closes only when canBeClosed allows it.
		if (canBeClosed()) {
			stage.setResult(ButtonType.CANCEL);
			stage.close();
		}
	}
	/**
	 * Does nothing unless both the invoice and its order are set. It fills the read-only fields,
	 * showing empty text for optional values that are null, then requests the task data.
	 */
	private void setDocOrderInvoiceParams() {
		if ((docOrderInvoice == null) || (docOrder == null)){
			return;
		}
		tfInvoiceCode.setText(docOrderInvoice.getCode());
		dtpFinishDate.setDateTimeValue(docOrderInvoice.getFinishDate());

		tfCode.setText(docOrder.getCode());
		tfType.setText(docOrder.getType().toString());
		tfAffiliate.setText(docOrder.getWarehouse().getAffiliate().toString());
		tfWarehouse.setText(docOrder.getWarehouse().toString());
		tfArea.setText((docOrder.getStorageArea() != null) ? docOrder.getStorageArea().toString() : "");
		dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
		dtpPlannedDate.setDateTimeValue(docOrder.getPlannedDate());
		taComment.setText((docOrder.getComments() != null) ? docOrder.getComments() : "");

		owner = docOrder.getOwner();
		tfOwner.setText((owner != null) ? owner.getShortName() : "");
		supplier = docOrder.getSupplier();
		customer = docOrder.getCustomer();
		consignee = docOrder.getConsignee();
		partner = docOrder.getPartner();
		retailWarehouse = docOrder.getRetailWarehouse();
		// The supplier field is chosen in priority order: inner warehouse name, then retail
		// warehouse name, then the consignee when the order type id is "3", and otherwise the
		// supplier. For example, an order with no inner warehouse but with a retail warehouse
		// shows the retail warehouse name even if it has a supplier.
		if (docOrder.getInnerWarehouse() != null)
			tfSupplier.setText(docOrder.getInnerWarehouse().getName());
		else if (retailWarehouse != null)
			tfSupplier.setText(retailWarehouse.getName());
		else if (docOrder.getType().getId().equals("3"))
			tfSupplier.setText((consignee != null) ? consignee.getShortName() : "");
		else
			tfSupplier.setText((supplier != null) ? supplier.getShortName() : "");
		tfCustomer.setText((customer != null) ? customer.getShortName() : "");
		tfPartner.setText((partner != null) ? partner.getShortName() : "");
		tfContract.setText((docOrder.getContract() != null) ? docOrder.getContract().toString() : "");
		tfDeliveryType.setText((docOrder.getDeliveryType() != null) ? docOrder.getDeliveryType().toString() : "");
		tfQuality.setText((docOrder.getQuality() != null) ? docOrder.getQuality().toString() : "");

		// The expense code and date controls are visible only for order type id "7"; their values
		// are set in every case.
		if (docOrder.getType().getId().equals("7")) {
			lDocOrderExpenseCode.setVisible(true);
			tfDocOrderExpenseCode.setVisible(true);
			lDocOrderExpenseCreateDate.setVisible(true);
			dtpDocOrderExpenseCreateDate.setVisible(true);
		}
		else {
			lDocOrderExpenseCode.setVisible(false);
			tfDocOrderExpenseCode.setVisible(false);
			lDocOrderExpenseCreateDate.setVisible(false);
			dtpDocOrderExpenseCreateDate.setVisible(false);
		}
		tfDocOrderExpenseCode.setText((docOrder.getDocOrderExpenseCode() != null) ? docOrder.getDocOrderExpenseCode() : "");
		dtpDocOrderExpenseCreateDate.setDateTimeValue(docOrder.getDocOrderExpenseCreateDate());

		// Both requests use the invoice id. The latch is reset to two before either request is
		// made, so both countDown calls apply to the new latch.
		Platform.runLater(() -> {
			GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(
					docOrderInvoice.getId(), this, REQ_TASK_TARE_INVOICE);
			GetTaskOrderItemForInvoiceListRequest taskOrderItemForInvoiceListRequest = new GetTaskOrderItemForInvoiceListRequest(
					docOrderInvoice.getId(), this, REQ_TASK_ORDER_ITEM_INVOICE);
			requestsToSent = new CountDownLatch(2);
			taskTareForInvoiceListRequest.makeRequest();
			taskOrderItemForInvoiceListRequest.makeRequest();
		});

	}
	/**
	 * Numbers rows from 1; for example, three items get 1, 2 and 3. Add and remove call it again
	 * so the numbers stay in sequence.
	 */
	private void setItemRowNum(List<CorrectionItem> list) {
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setRowNum(i+1);
		}
	}

	private void setTareRowNum(List<CorrectionTare> list) {
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setRowNum(i+1);
		}
	}
	@Override
	public void responseDone(Object resultInstance, String reqKey) {
		if (reqKey.equals(REQ_TASK_ORDER_ITEM_INVOICE)) {
			taskOrderItemList = (List<TaskOrderItem>) resultInstance;
			requestsToSent.countDown();
			logger.debug("Task order items loaded");
		}
		if (reqKey.equals(REQ_TASK_TARE_INVOICE)) {
			taskTareList = (List<TaskTare>) resultInstance;
			requestsToSent.countDown();
			logger.debug("Task tare loaded");
		}
		if (REQ_SAVE_CORRECTION_DOCORDER_INVOICE.equals(reqKey)) {
			oldCorrectionDocOrderInvoice = new CorrectionDocOrderInvoice(correctionDocOrderInvoice);
			stage.setResult(ButtonType.OK);
			Platform.runLater(() -> {
				Session.getInstance().getUpdateClientEndpoint().sendMessage("correction_docorder_invoice_income");
				stage.close();
			});
		}
	}

	@Override
	public void responseError(int status, Exception error, String reqKey) {
		ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		try {
			if (error.getMessage() != null)
				resp = om.readValue(error.getMessage(), ServerResponse.class);
		} catch (JsonProcessingException e) {
		}
		String msg;
		if (resp != null) {
			if (resp.getData() != null) {
				try {
					msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
				} catch (Exception e) {
					msg = Translation.translate(resp.getMessageKey());
				}
			} else {
				msg = Translation.translate(resp.getMessageKey());
			}
		} else if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
			msg = Translation.translate("error.server.unknown");
		} else {
			msg = ((error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage());
		}
		// Copy into a final local so the lambda can capture it.
		String finalMsg = msg;
		Platform.runLater(() -> {
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
			alert.showAndWait();
			// Re-enabled so the user can retry after handleSave disabled the button.
			bnSave.setDisable(false);
		});

	}

	/**
	 * Passes the filter string ",FINISH,FINISH_ERROR" and the correction id to the choice dialog.
	 * Picking the same invoice id returns with no change. Picking a different invoice clears the
	 * items and tare in both the record and the tables, clears the cached task lists, then refills
	 * the fields and requests task data for the new invoice.
	 */
	public void handleInvoiceChoice(ActionEvent actionEvent) {
		StringBuilder sb = new StringBuilder();
		sb.append(",").append("FINISH").append(",").append("FINISH_ERROR");
		DocOrderInvoiceChoiceDialog dlg = new DocOrderInvoiceChoiceDialog(stage, operationType,
				sb.toString(), true, correctionDocOrderInvoice.getId());
		dlg.showAndWait();
		if (ButtonType.OK.equals(dlg.getResult())) {
			DocOrderInvoice invoice = dlg.getDocOrderInvoice();
			if (docOrderInvoice!=null && docOrderInvoice.getId()!=null &&docOrderInvoice.getId().equals(invoice.getId()))
				return;
			docOrderInvoice = invoice;
			docOrder = docOrderInvoice.getDocOrder();
			correctionDocOrderInvoice.getItems().clear();
			correctionDocOrderInvoice.getTare().clear();
			tblItemsIncome.getItems().clear();
			tblTareIncome.getItems().clear();
			tblItemsIncome.refresh();
			tblTareIncome.refresh();
			taskOrderItemList.clear();
			taskTareList.clear();

			setDocOrderInvoiceParams();
		}
	}

	@Override
	public void setAllowEdition(boolean allow) {
		bnSave.setVisible(allow);
	}

	public void handleAddItem(ActionEvent actionEvent) {
		// A null item makes the dialog create a new one.
		editItem(stage, null);
	}

	public void handleAddTare(ActionEvent actionEvent) {
		editTare(stage, null);
	}


	@Override
	public void editObject(Object object) {
		if(object == null) return;

		if(object instanceof CorrectionItem) editItem(stage, (CorrectionItem) object);
		if(object instanceof CorrectionTare) editTare(stage, (CorrectionTare) object);
	}

	@Override
	public void removeObject(Object object) {
		if(object == null) return;

		if(object instanceof CorrectionItem) removeItem(stage, (CorrectionItem) object);
		if(object instanceof CorrectionTare) removeTare(stage, (CorrectionTare) object);
	}

	/**
	 * The dialog gets the existing items and the task order items, and opens read-only when
	 * editing is not allowed or the record is imported. On OK, an existing item replaces the
	 * record entry with the same id, and a new item is appended to both the record and the table.
	 * For an existing item, only the record list changes, and refresh redraws the table.
	 */
	private void editItem(Window window, CorrectionItem item) {
		CorrectionItem ci = null;
		boolean newObject = (item == null);

		ModelTable<CorrectionItem> tblItems = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblItemsIncome : tblItemsExpense;
		CorrectionItemEditDialog dlg = new CorrectionItemEditDialog(window, item, correctionDocOrderInvoice.getItems(), taskOrderItemList, !permissionToEdit || correctionDocOrderInvoice.isImported());
		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			ci = dlg.getCorrectionItem();
		}

		if (ci == null) return;

		if (!newObject) {
			for (int i = 0; i < correctionDocOrderInvoice.getItems().size(); i++) {
				if (correctionDocOrderInvoice.getItems().get(i).getId().equals(ci.getId())) {
					correctionDocOrderInvoice.getItems().set(i, ci);
					break;
				}
			}
		} else {
			correctionDocOrderInvoice.getItems().add(ci);
			tblItems.getItems().add(ci);
		}

		setItemRowNum(tblItems.getItems());
		tblItems.refresh();
		tblItems.setCursor(Cursor.DEFAULT);
	}

	/**
	 * The prompt shows the product name, or empty text when it is null. The first record entry
	 * with a matching id is removed, the same object is removed from the table, and the rows are
	 * renumbered; if no id matches, nothing changes.
	 */
	private void removeItem(Window window, CorrectionItem item) {
		ModelTable<CorrectionItem> tblItems = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblItemsIncome : tblItemsExpense;
		AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
				String.format(Translation.translate("confirm.delete"), (item.getProductName() != null) ? item.getProductName() : ""),
				ButtonType.YES, ButtonType.NO);
		dlg.showAndWait();
		if (!dlg.getResult().equals(ButtonType.YES)) return;

		for (int i = 0; i < correctionDocOrderInvoice.getItems().size(); i++) {
			if (correctionDocOrderInvoice.getItems().get(i).getId().equals(item.getId())) {
				correctionDocOrderInvoice.getItems().remove(i);
				tblItems.getItems().remove(item);
				setItemRowNum(tblItems.getItems());
				tblItems.refresh();
				break;
			}
		}
	}

	/**
	 * Mirrors editItem for tare, passing the record's tare list and the loaded task tare list to
	 * the dialog.
	 */
	private void editTare(Window window, CorrectionTare tare) {
		CorrectionTare ct = null;
		boolean newObject = (tare == null);

		ModelTable<CorrectionTare> tblTare = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblTareIncome : tblTareExpense;
		CorrectionTareEditDialog dlg = new CorrectionTareEditDialog(window,tare, correctionDocOrderInvoice.getTare(), taskTareList, !permissionToEdit || correctionDocOrderInvoice.isImported());
		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			ct = dlg.getCorrectionTare();
		}

		if (ct == null) return;

		if (!newObject) {
			for (int i = 0; i < correctionDocOrderInvoice.getTare().size(); i++) {
				if (correctionDocOrderInvoice.getTare().get(i).getId().equals(ct.getId())) {
					correctionDocOrderInvoice.getTare().set(i, ct);
					break;
				}
			}
		} else {
			correctionDocOrderInvoice.getTare().add(ct);
			tblTare.getItems().add(ct);
		}

		setTareRowNum(tblTare.getItems());
		tblTare.refresh();
		tblTare.setCursor(Cursor.DEFAULT);
	}

	/**
	 * Mirrors removeItem for tare; the prompt uses the tare type's text.
	 */
	private void removeTare(Window window, CorrectionTare tare) {
		ModelTable<CorrectionTare> tblTare = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblTareIncome : tblTareExpense;
		AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
				String.format(Translation.translate("confirm.delete"), tare.getTareType().toString()),
				ButtonType.YES, ButtonType.NO);
		dlg.showAndWait();
		if (!dlg.getResult().equals(ButtonType.YES)) return;

		for (int i = 0; i < correctionDocOrderInvoice.getTare().size(); i++) {
			if (correctionDocOrderInvoice.getTare().get(i).getId().equals(tare.getId())) {
				correctionDocOrderInvoice.getTare().remove(i);
				tblTare.getItems().remove(tare);
				setTareRowNum(tblTare.getItems());
				tblTare.refresh();
				break;
			}
		}
	}

	/**
	 * Single clicks return early, so only a double click on a data row opens the editor; clicks on
	 * the header and clicks with no selected row do nothing.
	 */
	public void handleItemsTableClick(MouseEvent ev) {

		if (ev.getClickCount() == 1) return;

		ModelTable<CorrectionItem> tblItems = (operationType == DocOrderType.OPERATION_TYPE_INCOME)
				? tblItemsIncome
				: tblItemsExpense;

		if (tblItems.checkMouseEventOnHeader(ev)) return;

		CorrectionItem item = tblItems.getSelectionModel().getSelectedItem();
		if (item == null) return;
		editItem(stage, item);
	}

	/**
	 * Same double-click handling as the items table, opening the tare editor for the selected row.
	 */
	public void handleTareTableClick(MouseEvent event) {
		if (event.getClickCount() == 1) return;

		ModelTable<CorrectionTare> tblTare = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblTareIncome : tblTareExpense;
		if (tblTare.checkMouseEventOnHeader(event)) return;

		CorrectionTare tare = tblTare.getSelectionModel().getSelectedItem();
		if (tare == null) return;

		editTare(stage, tare);
	}
}
