/*
 * Drives the dialog that edits one counterparty: it copies the record into form controls, lets the
 * user pick a static route, a parent counterparty and a partner, and posts a merged copy to the
 * server on save. setCounterparty must run before init, because init fills the form from the
 * counterparty and starts three asynchronous list requests keyed by its id. Each server reply
 * comes back through responseDone or responseError, tagged by one of the request-key constants,
 * and UI changes are posted to the JavaFX thread. Contract and allow-more-receipted rows are
 * edited in the counterparty's own lists. Consignee rows are deleted on the server at once and
 * reloaded after each edit.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ActiveType;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.CounterpartyAllowMoreReceipted;
import com.ralderia.wms.common.model.CounterpartyConsignee;
import com.ralderia.wms.common.model.CounterpartyContract;
import com.ralderia.wms.common.model.CounterpartyLawType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteCounterpartyConsigneeRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyAllowMoreReceiptedListForCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyConsigneeListForCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyContractsListForCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.PostCounterpartyRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.PhoneTextFilter;
import com.ralderia.wms.wmsclient.scene.widgets.PositiveNumberTextFilter;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyAllowMoreReceiptedEditDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyConsigneeEditDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyContractEditDialog;
import com.ralderia.wms.wmsclient.stage.PartnerChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.DefaultStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Контроллер для страницы контрагентов. Редактирование */
public class CounterpartyEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    /**
     * Request keys tag every call made with this controller as callback, so responseDone and
     * responseError can tell which reply arrived; each key must stay distinct from the others.
     */
    private static final String REQ_SAVE_COUNTERPARTY = "counterpaty_save";
    private static final String REQ_COUNTERPARTY_CONSIGNEE_COUNTERPARTY_LIST = "counterpartyconsigneecounterparty_list";
    private static final String REQ_DELETE_COUNTERPARTYCONSIGNEE = "counterpartyconsignee_delete";
    private static final String REQ_COUNTERPARTYCONTRACT_COUNTERPARTY_LIST = "counterpartycontractcounterparty_list";
    private static final String REQ_DELETE_COUNTERPARTYCONTRACT = "counterpartycontract_delete";
    private static final String REq_COUNTERPARTY_ALLOW_MORE_RECEIPTED_LIST = "counterpartyallowmorereceipted_list";
    private static final String REq_COUNTERPARTY_ALLOW_MORE_RECEIPTED_DELETE = "counterpartyallowmorereceipted_delete";
    private static final String REQ_MAINCOUNTERPARTY = "maincounterparty";

    private final Logger logger = LoggerFactory.getLogger(CounterpartyEditController.class);


    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public TextField tfShortName;
    @FXML
    public TextField tfAddress;
    @FXML
    public TextField tfShipAddress;
    @FXML
    public TextField tfEdrpou;
    @FXML
    public TextField tfInn;
    @FXML
    public TextField tfPhone;
    @FXML
    public TextField tfEmail;
    @FXML
    public RadioButton rbLawTypeJuridical;
    @FXML
    public RadioButton rbLawTypeIndividual;
    @FXML
    public CheckBox cbOwner;
    @FXML
    public CheckBox cbSupplier;
    @FXML
    public CheckBox cbCustomer;
    @FXML
    public CheckBox cbProducer;
    @FXML
    public CheckBox cbCarrier;
    @FXML
    public CheckBox cbEmployee;
    @FXML
    public ComboBox<ActiveType> cbActive;
    @FXML
    public TextArea tfComment;
    @FXML
    public ModelTable tblContracts;
    @FXML
    public ModelTable tblConsignee;
    @FXML
    public ModelTable<CounterpartyAllowMoreReceipted> tblAllowMoreReceipted;
    @FXML
    public DoubleSpinner spAllowableSupplierExpirationDate;
    @FXML
    public Button  bnSave;
    @FXML
    public Button  bnAddConsignee;
    @FXML
    public Button  bnAddContract;
    @FXML
    public Button  bnAddAllowMoreReceipted;
    @FXML
    public Button  bnExportContract;
    @FXML
    public Button  bnExportStoragePivotAddresses;
    @FXML
    public TextField tfStaticRoute;
    @FXML
    public Button bnStaticRoute;
    @FXML
    public TextField tfMainCounterparty;
    @FXML
    public Button bnMainCounterparty;
    @FXML
    public TextField tfPartner;
    @FXML
    public Button bnPartner;
    @FXML
    public TabPane tabPane;
    @FXML
    public Tab tabConsginee;
    @FXML
    public Tab tabContract;

    /**
     * Owning dialog window; it parents every alert and child dialog and receives the OK or CANCEL
     * result before it is closed.
     */
    private AbstractEditDialog stage;

    private TabHolder tabHolder;

    /**
     * Baseline snapshot taken in setCounterparty and again after a successful save; canBeClosed
     * compares the form against it to decide whether to ask before closing.
     */
    private Counterparty counterparty; //Объект для редактирования и сохранения
    private Counterparty oldCounterparty; //Объект с которым начинали редактирование (для сравнения)
    /**
     * Consignee rows as last loaded from the server; it is passed to the consignee dialog and
     * trimmed locally when a row is deleted, and stays null until the first list reply arrives.
     */
    private ArrayList<CounterpartyConsignee> listConsignee;
    /**
     * Holds the choices made in the route, parent and partner pickers until setCounterpartyValues
     * copies them into a counterparty; the clear handlers set them back to null.
     */
    private StaticRoute staticRoute;
    private Counterparty mainCounterparty;
    private Partner partner;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * A null argument means a new record: it gets a fresh random UUID, so the list requests in
     * init and the self-parent check in handleMainCounterparty always have an id to use.
     */
    public void setCounterparty(Counterparty counterparty) {
        this.counterparty = counterparty;
        if (this.counterparty == null) {
            this.counterparty = new Counterparty();
            this.counterparty.setId(UUID.randomUUID());
        }
        this.oldCounterparty = new Counterparty(this.counterparty);
    }

    /**
     * Builds a throwaway copy, applies the current form values to it and compares it with the
     * baseline, so an untouched form closes silently while any difference asks the user to
     * confirm; the name in the prompt comes from the stored record, not from the form.
     */
    public boolean canBeClosed(){
       
        Counterparty cp = new Counterparty(this.counterparty);
        setCounterpartyValues(cp);
        if(cp.equals(oldCounterparty)) {
            return true;
        } else {
            String fmt = Translation.translate("confirm.closeunsaved");
            String msg = String.format(fmt,counterparty.getName()!=null?counterparty.getName():"");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,  ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (alert.getResult().equals(ButtonType.YES)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Must be called after setCounterparty and after FXML injection; it sets up input filters and
     * table metadata, fills the controls, then fires the three list requests whose replies fill
     * the tables later in responseDone.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setMaxlength(40);
        // Phone, EDRPOU and INN fields get text filters that reject unwanted keystrokes, with 8
        // and 12 passed to the positive-number filter for EDRPOU and INN.
        tfPhone.setTextFormatter(new TextFormatter<String>(new DefaultStringConverter(),"",new PhoneTextFilter()));
        tfEdrpou.setTextFormatter(new TextFormatter<String>(new DefaultStringConverter(),"",new PositiveNumberTextFilter(8)));
        tfInn.setTextFormatter(new TextFormatter<String>(new DefaultStringConverter(),"",new PositiveNumberTextFilter(12)));
        // Passing this controller to each table makes row edit and remove actions come back to
        // editObject and removeObject.
        tblContracts.init(ModelMetaDataCache.getInstance().get("counterparty_contract"), this);
        tblContracts.setCursor(Cursor.DEFAULT);
        tblConsignee.init(ModelMetaDataCache.getInstance().get("counterparty_consignee"), this);
        tblConsignee.setCursor(Cursor.DEFAULT);
        tblAllowMoreReceipted.init(ModelMetaDataCache.getInstance().get("counterpartyallowmorereceipted"), this);
        tblAllowMoreReceipted.setCursor(Cursor.DEFAULT);
        // Default spinner value, overwritten just below whenever a counterparty is present.
        spAllowableSupplierExpirationDate.getValueFactory().setValue(33.333);
        tabPane.getTabs().remove(tabConsginee);
        //Заполнение значенями для выпадающих списков
        cbActive.getItems().addAll(ActiveType.values());
        if (this.counterparty != null) {
            tfCode.setText(counterparty.getCode());
            tfName.setText(counterparty.getName());
            tfShortName.setText(counterparty.getShortName());
            tfAddress.setText(counterparty.getAddress());
            tfShipAddress.setText(counterparty.getShipAddress());
            tfEdrpou.setText(counterparty.getEdrpou());
            tfInn.setText(counterparty.getInn());
            tfPhone.setText(counterparty.getPhone());
            tfEmail.setText(counterparty.getEmail());
            tfComment.setText(counterparty.getComment());
            cbOwner.setSelected(counterparty.isOwner());
            cbCustomer.setSelected(counterparty.isCustomer());
            cbSupplier.setSelected(counterparty.isSupplier());
            cbProducer.setSelected(counterparty.isProducer());
            cbCarrier.setSelected(counterparty.isCarrier());
            cbEmployee.setSelected(counterparty.isEmployee());
            cbActive.setValue(counterparty.getActive());
            spAllowableSupplierExpirationDate.getValueFactory().setValue(counterparty.getAllowableSupplierExpirationDate());

            // A null law type leaves both radio buttons unselected, which doPresaveCounterparty
            // later rejects on save.
            if (counterparty.getLawType()!=null) {
                if (counterparty.getLawType().equals(CounterpartyLawType.INDIVIDUAL)) {
                    rbLawTypeIndividual.setSelected(true);
                } else {
                    rbLawTypeJuridical.setSelected(true);
                }
            }
            // The refresh calls only send requests; the width and cursor updates that follow run
            // before any rows have arrived.
            refreshContractTable();
            tblContracts.updateWidth(tblContracts.getWidth());
            tblContracts.setCursor(Cursor.DEFAULT);
            refreshConsigneeTable();
            tblConsignee.updateWidth(tblConsignee.getWidth());
            tblConsignee.setCursor(Cursor.DEFAULT);
            refreshAllowMoreReceiptedTable();
            tblAllowMoreReceipted.updateWidth(tblAllowMoreReceipted.getWidth());
            tblAllowMoreReceipted.setCursor(Cursor.DEFAULT);

            staticRoute = this.counterparty.getStaticRoute();
            tfStaticRoute.setText(staticRoute !=null?staticRoute.getName():"");

            mainCounterparty = this.counterparty.getParent();
            tfMainCounterparty.setText(mainCounterparty !=null?mainCounterparty.getName():"");

            partner = this.counterparty.getPartner();
            tfPartner.setText(partner !=null?partner.getName():"");

        } else {
            cbActive.setValue(ActiveType.TRUE);
        }
        // Deferred to a later pulse of the JavaFX thread so the permission check runs after the
        // form has been filled; without WRITE permission on counterparty, inputs are disabled and
        // action buttons hidden.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("counterparty", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * Copies every form control and picker selection into the given counterparty; canBeClosed and
     * doPresaveCounterparty both depend on it covering all edited fields, so a new control must be
     * added here too.
     */
    private void setCounterpartyValues(Counterparty cp) {
        cp.setCode(tfCode.getText());
        cp.setName(tfName.getText());
        cp.setShortName(tfShortName.getText());
        cp.setAddress(tfAddress.getText());
        cp.setShipAddress(tfShipAddress.getText());
        cp.setEdrpou(tfEdrpou.getText());
        cp.setInn(tfInn.getText());
        String phone = tfPhone.getText();
        if (phone != null) {
            // Keeps digits only, so "+38 (050) 123-45-67" is stored as "380501234567".
            phone = phone.replaceAll("[^\\d]", "");
        }
        cp.setPhone(phone);
        cp.setEmail(tfEmail.getText());
        cp.setComment(tfComment.getText());
        cp.setOwner(cbOwner.isSelected());
        cp.setCustomer(cbCustomer.isSelected());
        cp.setSupplier(cbSupplier.isSelected());
        cp.setProducer(cbProducer.isSelected());
        cp.setCarrier(cbCarrier.isSelected());
        cp.setEmployee(cbEmployee.isSelected());
        cp.setActive(cbActive.getSelectionModel().getSelectedItem());
        cp.setStaticRoute(staticRoute);
        cp.setParent(mainCounterparty);
        cp.setPartner(partner);
        // Any state other than Individual selected, including neither button, is written as
        // JURIDICAL.
        if (rbLawTypeIndividual.isSelected()) {
            cp.setLawType(CounterpartyLawType.INDIVIDUAL);
        } else {
            cp.setLawType(CounterpartyLawType.JURIDICAL);
        }
        cp.setAllowableSupplierExpirationDate(spAllowableSupplierExpirationDate.getValue());
    }

    //Сохранение объекта на сервер
    @Override
    public void handleSave() throws JsonProcessingException {

        // Works on a copy so a rejected validation or a failed request leaves the stored
        // counterparty untouched; the reply is handled under REQ_SAVE_COUNTERPARTY in
        // responseDone.
        Counterparty cp = new Counterparty(this.counterparty);
        if(!doPresaveCounterparty(cp)) {
            return;
        }
        PostCounterpartyRequest req = new PostCounterpartyRequest(cp, this, REQ_SAVE_COUNTERPARTY);
        req.makeRequest();
    }

    /**
     * Checks code, name, short name and law type in that order and reports only the first empty
     * one; with code and name both blank, the message names the code because later checks are
     * skipped once res is false. It fills cp only after everything passes.
     */
    private boolean doPresaveCounterparty(Counterparty cp) {

        boolean res = true;
        String errField = "";
       
        if (StringUtils.isBlank(tfCode.getText())) {
            res = false;
            errField = Translation.translate("counterparties.code");
        }

        if (res && StringUtils.isBlank(tfName.getText())) {
            res = false;
            errField = Translation.translate("counterparties.name");
        }

        if (res && StringUtils.isBlank(tfShortName.getText())) {
            res = false;
            errField = Translation.translate("counterparties.shortname");
        }

        if (res && (!rbLawTypeJuridical.isSelected()  && !rbLawTypeIndividual.isSelected())) {
            res = false;
            errField = Translation.translate("counterparties.lawtype");
        }

        if (!res) {
            String msg = String.format(Translation.translate("error.notempty"), errField);
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,  ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        setCounterpartyValues(cp);    
        return true;
    }

    /**
     * Closes with CANCEL only when canBeClosed allows it; otherwise the dialog stays open with the
     * edits intact.
     */
    @Override
    public void handleClose() {
        if (this.canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Each refresh asks the server for the rows belonging to the current counterparty id; the rows
     * are installed later in responseDone.
     */
    private  void refreshConsigneeTable() {
        GetCounterpartyConsigneeListForCounterpartyRequest req = new GetCounterpartyConsigneeListForCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CONSIGNEE_COUNTERPARTY_LIST);
        req.makeRequest();
    }

    private  void refreshContractTable() {
        GetCounterpartyContractsListForCounterpartyRequest req = new GetCounterpartyContractsListForCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTYCONTRACT_COUNTERPARTY_LIST);
        req.makeRequest();
    }

    private  void refreshAllowMoreReceiptedTable() {
        GetCounterpartyAllowMoreReceiptedListForCounterpartyRequest req = new GetCounterpartyAllowMoreReceiptedListForCounterpartyRequest(counterparty.getId(), this, REq_COUNTERPARTY_ALLOW_MORE_RECEIPTED_LIST);
        req.makeRequest();
    }

    //Вроде как и не применяется
    private void selectConsigneeById(UUID id) {
        ObservableList<CounterpartyConsignee> rows = tblConsignee.getItems();
        for (CounterpartyConsignee cc : rows) {
            if (cc.getId().equals(id)) {
                tblConsignee.getSelectionModel().select(cc);
                break;
            }
        }
    }

    /**
     * Single clicks only select; a double click on the header is ignored so header actions do not
     * open an editor, and any other double click edits the selected row.
     */
    @FXML
    public void handleConsigneeTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblConsignee.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedObject();

    }

    @FXML
    public void handleContractTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblContracts.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedObject();
    }

    /**
     * Enter edits the row selected in whichever consignee or contract tab is active.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedObject();
        }
    }

    @FXML
    public void handleStaticRoute() {
        // Cancelling the picker keeps the previous route; the choice is stored in the field and
        // saved only when setCounterpartyValues runs on save.
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
          this.staticRoute = dlg.getSelectedStaticRoute();
          tfStaticRoute.setText(staticRoute.getName());
        }
    }

    public void handleClearStaticRoute(ActionEvent actionEvent) {
        staticRoute = null;
        tfStaticRoute.setText("");
    }

    @FXML
    public void handleMainCounterparty(ActionEvent actionEvent) {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage, this.mainCounterparty);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
          // Rejects picking the record being edited as its own parent by comparing ids, so
          // choosing the counterparty with this record's UUID shows an error and keeps the
          // previous parent.
          if (this.counterparty.getId().equals(dlg.getSelectedCounterparty().getId())) {
              AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, Translation.translate("error.counterparies.maincounterparty"),  ButtonType.OK);
              alert.showAndWait();
              return;
          }
          this.mainCounterparty = dlg.getSelectedCounterparty();
          tfMainCounterparty.setText(mainCounterparty.getName());
        }
    }

    @FXML
    public void handleClearMainCounterparty(ActionEvent actionEvent) {
        mainCounterparty = null;
        tfMainCounterparty.setText("");
    }

    @FXML
    public void handlePartner(ActionEvent actionEvent) {
        PartnerChoiceDialog dlg = new PartnerChoiceDialog(stage, partner);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.partner = dlg.getSelectedPartner();
            tfPartner.setText(partner.getName());
        }
    }

    @FXML
    public void handleClearPartner(ActionEvent actionEvent) {
        partner = null;
        tfPartner.setText("");
    }


    /**
     * Decides by the selected tab which table to read, so a key press or click edits only the row
     * in the visible table; with nothing selected nothing happens.
     */
    private void editSelectedObject() {
        if (tabConsginee.isSelected()) {
            CounterpartyConsignee cc = (CounterpartyConsignee)tblConsignee.getSelectionModel().getSelectedItem();
            if (cc != null) {
                editObject(cc);
            }
        }
        if (tabContract.isSelected()) {
            CounterpartyContract contract = (CounterpartyContract)tblContracts.getSelectionModel().getSelectedItem();
            if (contract != null) {
                editObject(contract);
            }
        }
    }

    /**
     * The consignee list is reloaded from the server after the dialog closes, whatever its result,
     * so the table reflects what the server now holds.
     */
    private void editConsignee(CounterpartyConsignee cc) {
        CounterpartyConsigneeEditDialog dlg = new CounterpartyConsigneeEditDialog(stage, cc, counterparty.getId(), listConsignee);
        dlg.showAndWait();
        refreshConsigneeTable();
    }

    /**
     * Works on the counterparty's contract list in memory, not on the server; the changes reach
     * the server only when the whole counterparty is saved. A null contract means adding: the
     * dialog's new contract is appended to both the model list and the table.
     */
    private void editContract(CounterpartyContract cc) {
        CounterpartyContractEditDialog dlg = new CounterpartyContractEditDialog(stage, cc, counterparty.getId(), counterparty.getContracts());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {

            if (cc == null) {
                counterparty.getContracts().add(dlg.getContract());
                tblContracts.getItems().add(dlg.getContract());
            } else {
                // An edited contract is found by id and replaced in the model list, then the table
                // is rebuilt from that list, because the table holds its own separate copy of the
                // rows.
                for (int i = 0; i < counterparty.getContracts().size(); i++) {
                    if (counterparty.getContracts().get(i).getId().equals(dlg.getContract().getId())) {
                        counterparty.getContracts().set(i, dlg.getContract());
                        tblContracts.setItems(FXCollections.observableArrayList(counterparty.getContracts()));
                    }
                }
            }
            tblContracts.refresh();
        }
    }

    public void handleAddConsigneeButton(ActionEvent actionEvent) {
        editConsignee(null);
    }

    public void handleAddContractButton(ActionEvent actionEvent) {
        editContract(null);
    }

    /**
     * Writes the contract table to a fresh temporary .xlsx file and opens it with the desktop's
     * default application; file or open failures are rethrown unchecked.
     */
    public void handleExportContractButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("CounterpartyContractList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null) {
            ExcelExporter.exportToExcel(file, tblContracts);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Row-edit callback from the model tables, dispatched by runtime type; only consignee and
     * contract rows are handled here, while allow-more-receipted rows are edited through their own
     * click handler.
     */
    @Override
    public void editObject(Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof CounterpartyConsignee) {
            editConsignee( (CounterpartyConsignee) object );
        }
        if (object instanceof CounterpartyContract) {
            editContract( (CounterpartyContract) object );
        }
    }

    /**
     * Row-remove callback from the model tables, dispatched by runtime type to the matching
     * confirm-and-remove method; null and unknown types are ignored.
     */
    @Override
    public void removeObject(Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof CounterpartyConsignee) {
            removeConsignee(stage, (CounterpartyConsignee)object);
        }
        if (object instanceof CounterpartyContract) {
            removeContract(stage, (CounterpartyContract)object);
        }
        if (object instanceof CounterpartyAllowMoreReceipted) {
            removeAllowMoreReceipted(stage, (CounterpartyAllowMoreReceipted)object);
        }
    }

    /**
     * Unlike contracts, a confirmed consignee deletion is sent to the server at once, and the
     * local row is removed without waiting for the reply; the success reply only broadcasts a
     * change notice.
     */
    private void removeConsignee(Window window, CounterpartyConsignee cc) {
        AlertDialog alert = new AlertDialog(
                window,
                Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"),cc.getFullName()),
                ButtonType.YES,
                ButtonType.NO
        );
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            DeleteCounterpartyConsigneeRequest  req = new DeleteCounterpartyConsigneeRequest(cc.getId(), this, REQ_DELETE_COUNTERPARTYCONSIGNEE);
            req.makeRequest();
            listConsignee.remove(cc);
            tblConsignee.setItems(FXCollections.observableArrayList(listConsignee));
        }
    }

    /**
     * A confirmed contract removal changes only the in-memory list and the table; the model entry
     * is matched by id and the table row by the object itself, and the loop stops at the first
     * match.
     */
    private void removeContract(Window window, CounterpartyContract cc) {
        AlertDialog alert = new AlertDialog(
                window,
                Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"),cc.getName()),
                ButtonType.YES,
                ButtonType.NO
        );
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            for (int i = 0; i < counterparty.getContracts().size(); i++) {
                if (counterparty.getContracts().get(i).getId().equals(cc.getId())) {
                    counterparty.getContracts().remove(i);
                    tblContracts.getItems().remove(cc);
                    tblContracts.refresh();
                    return;
                }
            }
        }
    }

    /**
     * Entries are matched by warehouse id, so the warehouse is treated as the key of this list;
     * the first entry for the chosen warehouse is removed from the model list and the row from the
     * table.
     */
    private void removeAllowMoreReceipted(Window window, CounterpartyAllowMoreReceipted camr) {
        AlertDialog alert = new AlertDialog(
                window,
                Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"),camr.getWarehouse().getName()),
                ButtonType.YES,
                ButtonType.NO
        );
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            for (int i = 0; i < counterparty.getAllowMoreReceiptedList().size(); i++) {
                if (counterparty.getAllowMoreReceiptedList().get(i).getWarehouse().getId().equals(camr.getWarehouse().getId())) {
                    counterparty.getAllowMoreReceiptedList().remove(i);
                    tblAllowMoreReceipted.getItems().remove(camr);
                    tblAllowMoreReceipted.refresh();
                    return;
                }
            }
        }
    }

    /**
     * Dispatches on reqKey; any UI change is posted with Platform.runLater so it runs on the
     * JavaFX thread whichever thread delivers the reply.
     */
    @Override
    public void responseDone(Object value, String reqKey) {

        //Сохранить объект
        if (REQ_SAVE_COUNTERPARTY.equals(reqKey)) {
            // Resets the baseline so the close that follows is not treated as unsaved, sets OK as
            // the dialog result, then notifies other clients about the counterparty change and
            // closes the window.
            this.oldCounterparty = new Counterparty(this.counterparty);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("counterparty");
                stage.close();
            });
        }

        if (reqKey.equals(REQ_MAINCOUNTERPARTY)) {
            this.mainCounterparty = (Counterparty) value;
            String mainCounterpartyName = this.mainCounterparty.getName();
            Platform.runLater(() -> tfMainCounterparty.setText(mainCounterpartyName));
        }

        // The list is assigned inside the runLater block, so listConsignee is set only once the
        // JavaFX thread has run it.
        if (reqKey.equals(REQ_COUNTERPARTY_CONSIGNEE_COUNTERPARTY_LIST)) {
            Platform.runLater(() -> {
                listConsignee = (ArrayList<CounterpartyConsignee>) value;
                tblConsignee.setItems(FXCollections.observableArrayList(listConsignee));
            });
            logger.debug("Consignee loaded");
        }

        if (reqKey.equals(REQ_DELETE_COUNTERPARTYCONSIGNEE)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("counterparty_consignee");
            });
        }

        // The table gets a new observable copy while the counterparty keeps the reply list itself;
        // editContract and removeContract must therefore update both.
        if (reqKey.equals(REQ_COUNTERPARTYCONTRACT_COUNTERPARTY_LIST)) {
            Platform.runLater(() -> {
                tblContracts.setItems(FXCollections.observableArrayList(((ArrayList) value)));
            });
            logger.debug("Contract loaded");
            this.counterparty.setContracts((List<CounterpartyContract>) value);
        }

        if (reqKey.equals(REQ_DELETE_COUNTERPARTYCONTRACT)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("counterparty_contract");
            });
        }

        if (reqKey.equals(REq_COUNTERPARTY_ALLOW_MORE_RECEIPTED_LIST)) {
            Platform.runLater(() -> {
                tblAllowMoreReceipted.setItems(FXCollections.observableArrayList((ArrayList)value));
            });
            logger.debug("AllowMoreReceipted loaded");
            this.counterparty.setAllowMoreReceiptedList((List<CounterpartyAllowMoreReceipted>) value);
        }
    }

    /**
     * Tries to read the error message as a ServerResponse JSON; if it parses, the message key is
     * translated and formatted with the response data, falling back to the bare translation if
     * formatting throws. Otherwise the raw localized message or plain message is shown, or a
     * generic unknown-error text when both are null.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            //Сообщение не от сервера - показываем текст ошибки как есть
            logger.debug("Error message is not a server response", e);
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
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null?error.getLocalizedMessage():error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg,  ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Edits the counterparty's allow-more-receipted list in memory; a new object is appended to
     * both the model list and the table, while an edited one replaces the model entry with the
     * same warehouse id and the table is only refreshed.
     */
    private void editAllowMoreReceipted(Window window, CounterpartyAllowMoreReceipted camr) {
        CounterpartyAllowMoreReceiptedEditDialog dlg = new CounterpartyAllowMoreReceiptedEditDialog(window, camr, counterparty.getAllowMoreReceiptedList());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            CounterpartyAllowMoreReceipted counterpartyAllowMoreReceipted = dlg.getAllowMoreReceipted();
            if (!dlg.isNewObjectCreated()) {
                for (int i = 0; i < counterparty.getAllowMoreReceiptedList().size(); i++) {
                    if (counterparty.getAllowMoreReceiptedList().get(i).getWarehouse().getId().equals(counterpartyAllowMoreReceipted.getWarehouse().getId())) {
                        counterparty.getAllowMoreReceiptedList().set(i, counterpartyAllowMoreReceipted);
                        break;
                    }
                }
            } else {
                counterparty.getAllowMoreReceiptedList().add(counterpartyAllowMoreReceipted);
                tblAllowMoreReceipted.getItems().add(counterpartyAllowMoreReceipted);
            }
            tblAllowMoreReceipted.refresh();
        }
        tblAllowMoreReceipted.setCursor(Cursor.DEFAULT);
    }

    /**
     * Toggles only the form inputs and the picker and save buttons; the add buttons and tables are
     * left as they are.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        tfShortName.setDisable(!allow);
        tfAddress.setDisable(!allow);
        tfShipAddress.setDisable(!allow);
        tfEdrpou.setDisable(!allow);
        tfInn.setDisable(!allow);
        tfPhone.setDisable(!allow);
        tfEmail.setDisable(!allow);
        rbLawTypeJuridical.setDisable(!allow);
        rbLawTypeIndividual.setDisable(!allow);
        cbOwner.setDisable(!allow);
        cbSupplier.setDisable(!allow);
        cbCustomer.setDisable(!allow);
        cbProducer.setDisable(!allow);
        cbCarrier.setDisable(!allow);
        cbEmployee.setDisable(!allow);
        tfComment.setDisable(!allow);
        cbActive.setDisable(!allow);
        spAllowableSupplierExpirationDate.setDisable(!allow);

        bnStaticRoute.setVisible(allow);
        bnMainCounterparty.setVisible(allow);
        bnPartner.setVisible(allow);
        bnSave.setVisible(allow);
    }

    public void handleAddAllowMoreReceipted(ActionEvent actionEvent) {
        editAllowMoreReceipted(stage, null);
    }

    /**
     * Same click rules as the other tables; with no row selected, null is passed on, the same
     * value handleAddAllowMoreReceipted uses to add a new entry.
     */
    public void handleAllowMoreReceiptedTableClick(MouseEvent mouseEvent) {
        if (mouseEvent.getClickCount() == 1) {
            return;
        }
        if (tblAllowMoreReceipted.checkMouseEventOnHeader(mouseEvent)) {
            return;
        }
        CounterpartyAllowMoreReceipted camp = tblAllowMoreReceipted.getSelectionModel().getSelectedItem();
        editAllowMoreReceipted(stage, camp);
    }

    public void handleExportAllowMoreReceipted(ActionEvent actionEvent) {
    }
}
