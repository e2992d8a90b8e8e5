/*
 * Drives the employee edit dialog: it loads lookup lists from the server, fills the form from an
 * employee record, checks and collects the user's edits, and posts the result back. init sends
 * three asynchronous list requests. Their replies arrive through responseDone, which fills the
 * position combo and affiliate table, then waits on a shared latch before filling the form once on
 * the JavaFX thread. Edits go into a copy of the employee, built by doPreSaveEmployee, so the
 * original stays untouched until the server confirms the save. The warehouse and area pickers are
 * the exception: they write into the edited employee directly, and closing without saving reverts
 * them from the snapshot taken in setEmployee.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Position;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetMakeRestoreCodeRequest;
import com.ralderia.wms.wmsclient.net.request.GetPositionsRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListRequest;
import com.ralderia.wms.wmsclient.net.request.PostEmployeeRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.PermissionsTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeListForPermissionsDialog;
import com.ralderia.wms.wmsclient.stage.StorageAreaEmployeeListChoiceDialog;
import com.ralderia.wms.wmsclient.stage.WarehouseEmployeeListChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class EmployeeEditController implements EditController, NetworkCallback<Object> {

    /**
     * Request keys are handed to each request and come back in responseDone and responseError,
     * where they select which reply is being handled.
     */
    private final static String REQ_POSITIONS = "positions";
    private final static String REQ_AFFILIATE_LIST = "affiliates";
    private final static String REQ_WAREHOUSE_LIST = "warehouses";
    private final static String REQ_MAKE_RESTORE_CODE = "make_restorecode";
    private final static String REQ_SAVE_EMPLOYEE = "employee_save";

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfLname;
    @FXML
    public TextField tfFname;
    @FXML
    public TextField tfMname;
    @FXML
    public TextField tfEmail;
    @FXML
    public ComboBox<Position> cbPosition;
    @FXML
    public ModelTable<Affiliate> tblAffiliates;

    /**
     * Every warehouse returned by the server. It stays null until the warehouse list reply
     * arrives, and updateEmployeeWarehouses reads it to pick a default warehouse.
     */
    private List<Warehouse> warehouses;

    @FXML
    public TextField tfLogin;
    @FXML
    public PasswordField tfPassword;
    @FXML
    public PasswordField tfPassword2;
    @FXML
    public CheckBox cbBlockUser;
    @FXML
    public CheckBox cbAdmin;
    @FXML
    public CheckBox cbApi;
    @FXML
    public CheckBox cbAllowCancelAssignment;
    @FXML
    public PermissionsTable tblPermissions;

    @FXML
    public Button bnCopyPermissions;

    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    /**
     * The record being edited. The warehouse and area handlers change it in place, while saving
     * works on copies of it.
     */
    private Employee employee;
    /**
     * Snapshot used to detect unsaved changes and to undo in-place edits on close. It is refreshed
     * after a successful save.
     */
    private Employee oldEmployee;
    /**
     * Copy that was posted by handleSave, kept so that the save reply can apply it to employee.
     */
    private Employee savedEmployee;

    /**
     * Counts down once for each of the three lookup replies: positions, affiliates and warehouses.
     * The form is filled only after it reaches zero or its wait times out.
     */
    private CountDownLatch requestsToSent;

    /**
     * Set on the JavaFX thread by the first form-filling task, so later list replies do not fill
     * the form again.
     */
    private volatile boolean initialized = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before init's requests reply, because the form is filled from this record. A
     * null argument starts a new employee with a random id and cancel-assignment allowed.
     */
    public void setEmployee(Employee emp) {
        this.employee = emp;
        System.out.println("this employee " + employee);
        if (employee == null) {
            this.employee = new Employee();
            employee.setId(UUID.randomUUID());
            employee.setAllowCancelAssignment(true);
        }
        // The snapshot is taken after defaults are applied, so a new employee that is closed
        // untouched compares equal and needs no confirmation.
        oldEmployee = new Employee(this.employee);
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setMaxlength(Employee.CODE_MAX_LENGTH);
        tblAffiliates.init(ModelMetaDataCache.getInstance().get("employee_affiliates"), null);

        GetPositionsRequest posreq = new GetPositionsRequest(this, REQ_POSITIONS);
        GetAffiliateListRequest afreq = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
        GetWarehouseListRequest whreq = new GetWarehouseListRequest(this, REQ_WAREHOUSE_LIST);

        // The latch count of 3 matches the three requests sent below. Each of their reply branches
        // in responseDone counts it down once.
        requestsToSent = new CountDownLatch(3);
        posreq.makeRequest();
        afreq.makeRequest();
        whreq.makeRequest();

        // Deferred to the JavaFX thread. Without WRITE permission on "employee", the inputs are
        // disabled and the save button is hidden.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("employee", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * Builds a throwaway copy with the current form values and compares it with the snapshot.
     * Close is allowed when they are equal or when the user answers YES.
     */
    public boolean canBeClosed() {
        Employee e = new Employee(employee);
        doPreSaveEmployee(e);
        if (e.equals(oldEmployee))
            return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, employee.getFullName());

        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }

        return false;
    }

    /**
     * Checks run in a fixed order, and only the first failure is reported. They are: admin needs a
     * login; a new login needs a password; the two password fields must match after trimming; last
     * name, first name and position are required; a non-blank email must match the pattern.
     */
    private boolean validateInput() {
        if (cbAdmin.isSelected() && tfLogin.getText().trim().equals("")) {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    Translation.translate("error.emptylogin"), ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        // The password is required only when no user account exists yet. For an existing account,
        // an empty password passes this check.
        if (tfLogin.getText() != null && !tfLogin.getText().trim().equals("") && employee.getUser() == null && (tfPassword.getText() == null || tfPassword.getText().trim().equals(""))) {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    Translation.translate("error.emptypassword"), ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        if (tfPassword.getText() != null && !tfPassword.getText().trim().equals(tfPassword2.getText().trim())) {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    Translation.translate("error.passwords_not_same"), ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        if (tfLname.getText() == null || tfLname.getText().trim().equals("")) {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    String.format(Translation.translate("error.notempty"), Translation.translate("employee.lname")),
                    ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        if (tfFname.getText() == null || tfFname.getText().trim().equals("")) {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    String.format(Translation.translate("error.notempty"), Translation.translate("employee.fname")),
                    ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        if (cbPosition.getSelectionModel().getSelectedItem() == null) {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    String.format(Translation.translate("error.notempty"), Translation.translate("employee.position")),
                    ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        String email = tfEmail.getText();
        if (email != null) {
            email = email.trim();
            if (!email.equals("")) {
                final Pattern p = Pattern.compile("^[\\w-\\.]+@([\\w-]+\\.)+[\\w-]{2,}$");
                final Matcher m = p.matcher(email);
                if (m.matches() == false) {
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                            String.format(Translation.translate("error.invalid_format"), Translation.translate("employee.email")),
                            ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }

            }
        }
        return true;
    }



    /**
     * Writes the form state into e, which callers pass as a copy of employee. The user account is
     * attached or updated only when the login field is not blank; otherwise e keeps whatever user
     * it already had.
     */
    private void doPreSaveEmployee(Employee e) {
        User u = e.getUser();
        if (u == null) {
            u = new User();
            u.setId(UUID.randomUUID());
        }
        if (!StringUtils.isBlank(tfLogin.getText())) {
            u.setAdmin(cbAdmin.isSelected());
            u.setApi(cbApi.isSelected());
            u.setLogin(tfLogin.getText().trim());
            // The password is copied trimmed, so a blank password field stores an empty string on
            // the user.
            u.setPw(tfPassword.getText().trim());
            u.setBlocked(cbBlockUser.isSelected());
            e.setUser(u);
        }
        e.setCode(tfCode.getText());
        e.setLname(tfLname.getText());
        e.setFname(tfFname.getText());
        e.setMname(tfMname.getText());
        e.setEmail(tfEmail.getText());
        e.setAllowCancelAssignment(cbAllowCancelAssignment.isSelected());

        // The combo holds a single choice, so the position list becomes a one-element list, or
        // null when nothing is selected.
        Position pos = cbPosition.getSelectionModel().getSelectedItem();
        if (pos != null) {
            List<Position> lst = new ArrayList<>();
            lst.add(pos);
            e.setPositionList(lst);
        } else {
            e.setPositionList(null);
        }

        // The affiliate list is rebuilt from the table's checked rows. Clearing it in place keeps
        // the existing list object when there is one.
        if (e.getAffiliates() != null) {
            e.getAffiliates().clear();
        } else {
            e.setAffiliates(new ArrayList<Affiliate>());
        }

        for (int i = 0; i < tblAffiliates.getItems().size(); i++) {
            if (e.getAffiliates() == null) {
                List<Affiliate> affiliates = new ArrayList<>();
                e.setAffiliates(affiliates);
            }
            Affiliate a = tblAffiliates.getItems().get(i);

            if (a.isSelected()) {
                e.getAffiliates().add(a);
            } else {
                //cleanup warehouses
                for (int j = e.getWarehouses().size() - 1; j >= 0; j--) {
                    if (e.getWarehouses().get(j).getAffiliate().getId().equals(a.getId())) {
                        e.getWarehouses().remove(e.getWarehouses().get(j));
                    }
                }
                //cleanup storage areas
                for (int j = e.getAreas().size() - 1; j >= 0; j--) {
                    if (e.getAreas().get(j).getWh().getAffiliate().getId().equals(a.getId())) {
                        e.getAreas().remove(e.getAreas().get(j));
                    }
                }
            }
        }

        //cleanup storage areas if warehouses not contains storage area
        for (int j = e.getAreas().size() - 1; j >= 0; j--) {
            boolean find = false;
            for (Warehouse wh : e.getWarehouses()) {
                if (wh.getId().equals(e.getAreas().get(j).getWh().getId())) {
                    find = true;
                    break;
                }
            }
            if (!find) e.getAreas().remove(e.getAreas().get(j));
        }

        // Permissions are taken straight from the permissions table's item list.
        e.setPermissions(tblPermissions.getItems());
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        if (!validateInput()) return;
        // The edit goes into a copy. employee changes only in the save reply, so a failed save
        // leaves both employee and the snapshot as they were.
        Employee e = new Employee(employee);
        doPreSaveEmployee(e);

        savedEmployee = e;
        PostEmployeeRequest req = new PostEmployeeRequest(e, this, REQ_SAVE_EMPLOYEE);
        req.makeRequest();
    }

    @Override
    public void handleClose() {
        if(canBeClosed()) {
            // Restores the values saved in the snapshot. This undoes the in-place changes that the
            // warehouse and area handlers make to employee.
            employee.copyFrom(this.oldEmployee);
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Runs the same validation as saving, but the request carries only the employee id.
     */
    public void handleSendRestoreCode(ActionEvent actionEvent) {
        Employee e = new Employee(employee);

        if (!validateInput()) return;

        doPreSaveEmployee(e);

        GetMakeRestoreCodeRequest req = new GetMakeRestoreCodeRequest(e.getId(), this, REQ_MAKE_RESTORE_CODE);
        req.makeRequest();
    }

    public void handleCopyPermissions(ActionEvent actionEvent) {
        // The copy dialog receives the permissions table's item list.
        EmployeeListForPermissionsDialog dlg = new EmployeeListForPermissionsDialog(getStage(), tblPermissions.getItems());
        dlg.showAndWait();
    }

    public void handleExportPermissions(ActionEvent actionEvent) {
        File file = null;
        try {
            // The export goes to a new temp .xlsx file, which is then opened with the desktop's
            // default handler for that type. I/O failures are rethrown unchecked.
            file = File.createTempFile("ControlListItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportEmployeeToExcel(tblPermissions, file);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Makes sure employee has a user record, creating one with a random id if needed, and copies
     * the admin checkbox into it. This changes employee itself, not a copy.
     */
    private void updateEmployeeIsAdmin() {
        User u = employee.getUser();
        if (u == null) {
            u = new User();
            u.setId(UUID.randomUUID());
            employee.setUser(u);

        }
        u.setAdmin(cbAdmin.isSelected());
    }

    /**
     * Replaces employee's affiliates with the rows currently checked in the table.
     */
    private void updateEmployeeAffiliates() {
        List<Affiliate> affiliates = new ArrayList<>();
        for (int i = 0; i < tblAffiliates.getItems().size(); i++) {
            Affiliate a = tblAffiliates.getItems().get(i);
            if (a.isSelected()){
                affiliates.add(a);
            }
        }
        employee.setAffiliates(affiliates);
    }

    /**
     * Syncs employee's warehouses with the affiliate checkboxes. A checked affiliate with no
     * assigned warehouse gets one only if it owns exactly one warehouse in the loaded list. For
     * example, an affiliate with [W1] gets a copy of W1, while one with [W1, W2] gets nothing. An
     * unchecked affiliate loses all its warehouses.
     */
    private void updateEmployeeWarehouses() {
        //update warehouses
        for (int i = 0; i < tblAffiliates.getItems().size(); i++) {
            Affiliate a = tblAffiliates.getItems().get(i);
            if (a.isSelected()) {
                boolean find = false;
                for (Warehouse wh : employee.getWarehouses()) {
                    if (wh.getAffiliate().getId().equals(a.getId())) {
                        find = true;
                        break;
                    }
                }
                if(!find) {
                    int warehouseCount = 0;
                    Warehouse warehouse = null;
                    for (Warehouse wh : warehouses) {
                        if (wh.getAffiliate().getId().equals(a.getId())) {
                            warehouseCount++;
                            warehouse = wh;
                        }
                    }
                    if (warehouseCount == 1) {
                        employee.getWarehouses().add(new Warehouse(warehouse));
                    }
                }
            } else {
                for (int j = employee.getWarehouses().size() - 1; j >= 0; j--) {
                    if (employee.getWarehouses().get(j).getAffiliate().getId().equals(a.getId())) {
                        employee.getWarehouses().remove(j);
                    }
                }
            }
        }
    }

    /**
     * Brings admin, affiliates and warehouses up to date from the form before opening the picker.
     * The picker needs at least one affiliate. On OK, its selection replaces employee's
     * warehouses.
     */
    public void handleWarehouses(ActionEvent actionEvent) {
        updateEmployeeIsAdmin();
        updateEmployeeAffiliates();
        if (employee.getAffiliates().size()==0){
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, Translation.translate("error.employee.affiliatesnotfound"),  ButtonType.OK);
            alert.showAndWait();
            return;
        }
        updateEmployeeWarehouses();

        WarehouseEmployeeListChoiceDialog dlg = new WarehouseEmployeeListChoiceDialog(getStage(), employee.getAffiliates(), employee);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            employee.setWarehouses(dlg.getWarehouses());
        }
    }

    /**
     * Same preparation as handleWarehouses, but the picker needs at least one warehouse after the
     * default assignment. On OK, its selection replaces employee's storage areas.
     */
    public void handleAreas(ActionEvent actionEvent) {
        updateEmployeeIsAdmin();
        updateEmployeeAffiliates();
        updateEmployeeWarehouses();
        if (employee.getWarehouses().size() == 0){
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, Translation.translate("error.employee.warehousesnotfound"),  ButtonType.OK);
            alert.showAndWait();
            return;
        }

        StorageAreaEmployeeListChoiceDialog dlg = new StorageAreaEmployeeListChoiceDialog(getStage(), employee.getWarehouses(), employee);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            employee.setAreas(dlg.getStorageAreas());
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        if (reqKey.equals(REQ_POSITIONS)) {
            List<Position> posList = (List<Position>) resultInstance;

            // Items are added on the JavaFX thread, and the task is posted before the countdown.
            // Platform.runLater runs tasks in the order they are posted, so the combo and table
            // are filled before the later form-filling task matches against them.
            Platform.runLater(() -> {
                for (int i = 0; i < posList.size(); i++) {
                    cbPosition.getItems().add(posList.get(i));
                }
            });

            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_AFFILIATE_LIST)) {
            List<Affiliate> affiliates = (List<Affiliate>) resultInstance;

            Platform.runLater(() -> {
                for (int i = 0; i < affiliates.size(); i++) {
                    tblAffiliates.getItems().add(affiliates.get(i));
                }
                tblAffiliates.setCursor(Cursor.DEFAULT);
            });

            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            // Warehouses are only stored, not displayed, so this needs no JavaFX thread.
            warehouses = (List<Warehouse>) resultInstance;
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_SAVE_EMPLOYEE)) {
            // Applies the confirmed copy to employee and refreshes the snapshot. Any later close
            // check then sees no unsaved changes.
            employee.copyFrom(savedEmployee);
            oldEmployee = new Employee(employee);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                // Sends "employee" on the session's update endpoint, then closes the dialog.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("employee");
                stage.close();
            });
            return;
        }

        if (reqKey.equals(REQ_MAKE_RESTORE_CODE)) {
            Platform.runLater(() -> {
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.INFORMATION, Translation.translate("info.restore_code_created"),  ButtonType.OK);
                alert.showAndWait();
            });
            return;
        }

        // Each lookup reply waits here until all three have counted down, or for at most 15
        // seconds. If the wait times out, the form may be filled before every list has arrived.
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        System.out.println(employee.toString());
        Platform.runLater(() -> {

                // Up to three replies can post this task, and only the first one that runs fills
                // the form.
                if (initialized) {
                    return;
                }
                initialized = true;

                tfCode.setText(employee.getCode());
                tfLname.setText(employee.getLname());
                tfFname.setText(employee.getFname());
                tfMname.setText(employee.getMname());
                tfEmail.setText(employee.getEmail());

                cbAllowCancelAssignment.setSelected(employee.isAllowCancelAssignment());

                if (employee.getPositionList() != null && employee.getPositionList().size() > 0) {
                    cbPosition.getSelectionModel().select(employee.getPositionList().get(0));
                }

                if (employee.getUser() != null) {
                    User u = employee.getUser();
                    cbAdmin.setSelected(u.isAdmin());
                    cbApi.setSelected(u.isApi());
                    // The login is filled in, but the password fields are left empty.
                    tfLogin.setText(u.getLogin());
                    cbBlockUser.setSelected(u.isBlocked());
                }



                // Affiliates are matched by id against the table rows, and the matching rows are
                // checked. refresh redraws the table so the new check marks appear.
                if (employee.getAffiliates() != null && employee.getAffiliates().size() > 0) {
                    for (int i = 0; i < employee.getAffiliates().size(); i++) {
                        Affiliate ea = employee.getAffiliates().get(i);
                        for (int j = 0; j < tblAffiliates.getItems().size(); j++) {
                            Affiliate a = tblAffiliates.getItems().get(j);
                            if (ea.getId().equals(a.getId())) {
                                a.setSelected(true);
                                break;
                            }
                        }
                    }
                    tblAffiliates.refresh();
                }
                List<EmployeePermissions> perms = new ArrayList<>();

                // The permissions table receives copies of the employee's permission entries, not
                // the objects themselves.
                if (employee.getPermissions() != null) {
                    for (int i = 0; i < employee.getPermissions().size(); i++) {
                        EmployeePermissions p = new EmployeePermissions(employee.getPermissions().get(i));
                        perms.add(p);
                    }
                }
                tblPermissions.init(perms);
                tblPermissions.refresh();


        });
    }

    /**
     * The error body is expected to be a ServerResponse in JSON. Its messageKey is translated, and
     * a generic message is shown when the key is absent. A body that is not JSON is shown as it
     * is.
     */
    @Override
    public void responseError(int status, String errorMessage, String reqKey) {
        System.out.println(errorMessage);

        ObjectMapper om = new ObjectMapper();
        try {
            // Jackson rejects a null body with IllegalArgumentException, so a null body lands in
            // the catch below. There it is replaced by the generic message.
            ServerResponse r = om.readValue(errorMessage, ServerResponse.class);
            Platform.runLater(() -> {
                String msg = Translation.translate("error.server.unknown");
                if (r != null && r.getMessageKey() != null) {
                    msg = Translation.translate(r.getMessageKey());
                }

                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
            });
        } catch (JsonProcessingException | IllegalArgumentException e) {
            String msg = errorMessage != null ? errorMessage : Translation.translate("error.server.unknown");
            Platform.runLater(() -> new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK).showAndWait());
        }
    }

    @Override
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfLname.setDisable(!allow);
        tfFname.setDisable(!allow);
        tfMname.setDisable(!allow);
        tfEmail.setDisable(!allow);
        cbPosition.setDisable(!allow);
        tblAffiliates.setDisable(!allow);
        tfLogin.setDisable(!allow);
        tfPassword.setDisable(!allow);
        tfPassword2.setDisable(!allow);
        cbBlockUser.setDisable(!allow);
        cbAllowCancelAssignment.setDisable(!allow);
        cbAdmin.setDisable(!allow);
        cbApi.setDisable(!allow);
        tblPermissions.setDisable(!allow);
        bnCopyPermissions.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
