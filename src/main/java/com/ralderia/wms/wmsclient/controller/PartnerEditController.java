/*
 * Drives a JavaFX form for creating or editing one Partner with its list of SalePoint records, and
 * posts the result to the server. The caller sets the partner with setPartner before init, which
 * copies it into the controls and applies editing rights from the session employee's permissions.
 * setPartnerValues reads the controls back into a Partner copy, both for the unsaved-changes check
 * and for saving. Sale point edits and removals change the partner's own list directly and mirror
 * each change into the table. handleSave validates and sends a request; the reply arrives in
 * responseDone or responseError, which post their UI work to the FX thread.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.CounterpartyLawType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.SalePoint;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostPartnerRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.PhoneTextFilter;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.SalePointEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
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

public class PartnerEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Request key passed with the save request and matched in responseDone, so only the save reply
     * closes the form.
     */
    private static final String REQ_SAVE_PARTNER = "partner_save";

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public TextField tfShortName;
    @FXML
    public TextField tfAddress;
    @FXML
    public DatePicker dtpRegistrationDate;
    @FXML
    public TextField tfPhone;
    @FXML
    public TextField tfEmail;
    @FXML
    public RadioButton rbLawTypeJuridical;
    @FXML
    public RadioButton rbLawTypeIndividual;
    @FXML
    public CheckBox cbSupplier;
    @FXML
    public CheckBox cbCustomer;
    @FXML
    public TextArea tfComment;
    @FXML
    public ModelTable<SalePoint> tblSalePoints;
    @FXML
    public Button bnSave;
    @FXML
    public Button bnAddSalePoint;
    @FXML
    public Button bnExportSalePoint;
    @FXML
    public TabPane tabPane;
    @FXML
    public Tab tabSalePoint;

    /**
     * Dialog hosting this form, set in init; it owns every alert shown here and is the window
     * closed on save or cancel.
     */
    private AbstractEditDialog stage;

    /**
     * Working partner whose sale point list is changed in place by the sale point handlers.
     */
    private Partner partner;
    /**
     * Snapshot taken in setPartner and again after a successful save; canBeClosed compares the
     * current form state against it.
     */
    private Partner oldPartner;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Устаовка контрагента в форму
     *
     * @param partner the partner
     */
    public void setPartner(Partner partner) {
        this.partner = partner;
        // A null partner means a new record; it gets a random id at once so that editSalePoint can
        // pass partner.getId() to the sale point dialog before the first save.
        if (this.partner == null) {
            this.partner = new Partner();
            this.partner.setId(UUID.randomUUID());
        }
        // Taken after the null case so that a new, empty partner is also the baseline for
        // unsaved-change detection.
        oldPartner = new Partner(this.partner);
    }

    /**
     * Признак можно ли закрыть форму. Если были произведены изменения, запрашивается подтверждение
     *
     * @return признак можно закрыть форму
     */
    public boolean canBeClosed() {
        // Applies the current control values to a copy and compares it with the snapshot by
        // Partner.equals; an unchanged form closes without asking.
        Partner p = new Partner(partner);
        setPartnerValues(p);
        if (p.equals(oldPartner)) return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        // The name shown comes from the stored partner, not from the edited text field; a null
        // name becomes an empty string.
        String msg = String.format(fmt, partner.getName() != null ? partner.getName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Only YES allows closing; NO keeps the form open.
        if (alert.getResult().equals(ButtonType.YES)) return true;
        return false;
    }

    /**
     * Инициализация формы
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        tfCode.setMaxlength(Partner.CODE_MAX_LENGTH);

        // Phone input passes through PhoneTextFilter, and the formatter starts from an empty
        // string.
        tfPhone.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "",new PhoneTextFilter()));

        Employee currEmployee = Session.getInstance().getEmployee();

        ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("salepoint");

        // Write permission on "salepoint" gives an editable table; otherwise the extra true
        // argument is passed and the add button is hidden.
        if (currEmployee.havePermission("salepoint", EmployeePermissions.Permission.WRITE)) {
            tblSalePoints.init(modelMetaData, this);
        } else {
            tblSalePoints.init(modelMetaData, this, true);
            bnAddSalePoint.setVisible(false);
        }

        // If setPartner was not called first, partner is null and the controls stay empty.
        if (partner != null) {
            tfCode.setText(partner.getCode());
            tfName.setText(partner.getName());
            tfShortName.setText(partner.getShortName());
            tfAddress.setText(partner.getAddress());
            dtpRegistrationDate.setValue(partner.getRegistrationDate());
            tfPhone.setText(partner.getPhone());
            tfEmail.setText(partner.getEmail());
            tfComment.setText(partner.getComment());
            cbCustomer.setSelected(partner.isCustomer());
            cbSupplier.setSelected(partner.isSupplier());
            // Any law type other than INDIVIDUAL selects the juridical button; a null law type
            // leaves both unselected, which doPresavePartner later rejects.
            if (partner.getLawType() != null) {
                if (partner.getLawType().equals(CounterpartyLawType.INDIVIDUAL)) {
                    rbLawTypeIndividual.setSelected(true);
                } else rbLawTypeJuridical.setSelected(true);
            }
            // The table receives a new observable list copied from the partner's list, so later
            // changes must be applied to both lists, as editSalePoint and removeSalePoint do.
            tblSalePoints.setItems(FXCollections.observableArrayList((ArrayList) partner.getSalePoints()));
            tblSalePoints.updateWidth(tblSalePoints.getWidth());
            tblSalePoints.setCursor(Cursor.DEFAULT);
        }
        // Partner editing rights are applied through runLater, so they take effect after init
        // returns, on the FX thread.
        Platform.runLater(() -> setAllowEdition(currEmployee.havePermission("partner", EmployeePermissions.Permission.WRITE)));
    }

    /**
     * Text values are trimmed, and null or blank text is stored as null, e.g. "  Acme " becomes
     * "Acme" and "   " becomes null.
     */
    private void setPartnerValues(Partner p) {
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            p.setCode(null);
        } else p.setCode(tfCode.getText().trim());
        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            p.setName(null);
        } else p.setName(tfName.getText().trim());
        if (tfShortName.getText() == null || tfShortName.getText().trim().equals("")) {
            p.setShortName(null);
        } else p.setShortName(tfShortName.getText().trim());
        if (tfAddress.getText() == null || tfAddress.getText().trim().equals("")) {
            p.setAddress(null);
        } else p.setAddress(tfAddress.getText().trim());
        p.setRegistrationDate(dtpRegistrationDate.getValue());

        // Phone is not trimmed; an empty value becomes null, and any other value keeps only
        // digits, e.g. "+7 (912) 345-67-89" becomes "79123456789", while "  " becomes "" rather
        // than null.
        String phone = tfPhone.getText();
        if (phone!=null && phone.equals("")) phone = null;
        if (phone!=null) phone = phone.replaceAll("[^\\d]", "");
        p.setPhone(phone);

        if (tfEmail.getText() == null || tfEmail.getText().trim().equals("")) {
            p.setEmail(null);
        } else p.setEmail(tfEmail.getText().trim());
        if (tfComment.getText() == null || tfComment.getText().trim().equals("")) {
            p.setComment(null);
        } else p.setComment(tfComment.getText().trim());

        p.setCustomer(cbCustomer.isSelected());
        p.setSupplier(cbSupplier.isSelected());

        // If neither button is selected, p keeps the law type it already had from the copied
        // partner.
        if (rbLawTypeIndividual.isSelected()) {
            p.setLawType(CounterpartyLawType.INDIVIDUAL);
        }
        if (rbLawTypeJuridical.isSelected()) {
            p.setLawType(CounterpartyLawType.JURIDICAL);
        }
    }

    /**
     * Обработчик кнопки сохранения контрагента
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        // Validation and control values are applied to a copy; a failed check returns before any
        // request is sent.
        Partner p = new Partner(partner);
        if (!doPresavePartner(p)) return;

        //Сохранение на сервере
        PostPartnerRequest req = new PostPartnerRequest(p, this, REQ_SAVE_PARTNER);
        req.makeRequest();
    }

    /**
     * Checks code, name, short name and law type in that order; each later check runs only while
     * res is still true, so just the first missing field is reported. StringUtils.isBlank treats
     * null, empty and whitespace-only text as missing.
     */
    private boolean doPresavePartner(Partner p) {
        boolean res = true;
        String errField = "";

        if (StringUtils.isBlank(tfCode.getText())) {
            res = false;
            errField = Translation.translate("partner.code");
        }
        if (res&&StringUtils.isBlank(tfName.getText())) {
            res = false;
            errField = Translation.translate("partner.name");
        }
        if (res&&StringUtils.isBlank(tfShortName.getText())) {
            res = false;
            errField = Translation.translate("partner.shortname");
        }
        if (res&&!rbLawTypeJuridical.isSelected()&&!rbLawTypeIndividual.isSelected()) {
            res = false;
            errField = Translation.translate("partner.lawtype");
        }

        if (!res) {
            // The translated "error.notempty" pattern receives the translated label of the missing
            // field.
            String msg = String.format(Translation.translate("error.notempty"), errField);
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        // Values are copied into p only after every check has passed.
        setPartnerValues(p);
        return true;
    }

    /**
     * Обработчик кнопки закрытия формы
     */
    @Override
    public void handleClose() {
        // canBeClosed may ask for confirmation; the dialog result is CANCEL whenever the form
        // closes through this handler.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Обработчик нажатия мыши на таблице торговых точек
     *
     * @param ev the ev
     */
    @FXML
    public void handleSalePointTableClick(MouseEvent ev) {
        // Single clicks are ignored; any click count of two or more goes on to edit.
        if (ev.getClickCount() == 1) return;

        //Если было двойное нажатие мыши на заголовке, то ничего не делаем
        if (tblSalePoints.checkMouseEventOnHeader(ev)) return;

        editSelectedObject();
    }

    /**
     * Обработчик нажатия клавиш на таблице моделей
     *
     * @param ev the ev
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedObject();
        }
    }

    /**
     * Редактирование текущего объекта
     */
    private void editSelectedObject() {
        // Acts only while the sale point tab is selected, and only when a row is selected.
        if (tabSalePoint.isSelected()) {
            SalePoint salePoint = tblSalePoints.getSelectionModel().getSelectedItem();
            if (salePoint != null) {
                editObject(salePoint);
            }
        }
    }

    /**
     * Редактирование торговой точки в посредством диалогов
     *
     * @param sp the torg point sp
     */
    private void editSalePoint(SalePoint sp) {
        // The dialog receives the partner id and the current sale point list together with the
        // edited point, or null for a new one.
        SalePointEditDialog dlg = new SalePointEditDialog(stage, sp, partner.getId(), partner.getSalePoints());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            SalePoint salePoint = dlg.getSalePoint();
            // A non-null sp means an existing point: the list entry with the same id is replaced
            // and the table items are rebuilt from the list; if no id matches, nothing is stored.
            if (sp != null) {
                for (int i = 0; i < partner.getSalePoints().size(); i++) {
                    if (partner.getSalePoints().get(i).getId().equals(salePoint.getId())) {
                        partner.getSalePoints().set(i, salePoint);
                        tblSalePoints.setItems(FXCollections.observableArrayList(partner.getSalePoints()));
                        break;
                    }
                }
            } else {
                // A new point is appended to both the partner's list and the table items, keeping
                // them in the same order.
                partner.getSalePoints().add(salePoint);
                tblSalePoints.getItems().add(salePoint);
            }
            tblSalePoints.refresh();
        }
    }


    /**
     * Passing null makes editSalePoint treat the result as a new sale point.
     */
    public void handleAddSalePointButton(ActionEvent actionEvent) {
        editSalePoint(null);
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application; I/O failures are rethrown as RuntimeException.
     */
    public void handleExportSalePointButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("SalePointList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblSalePoints);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Обработчик кнопки редактиорвания элемента таблицы моделей
     *
     * @param object
     */
    @Override
    public void editObject(Object object) {
        // Objects of other types are ignored.
        if (object == null) return;
        if (object instanceof SalePoint) {
            editSalePoint((SalePoint) object);
        }
    }

    /**
     * Обработчик кнопки удаления элемента из таблицы моделей
     *
     * @param object
     */
    @Override
    public void removeObject(Object object) {
        if (object == null) return;
        if (object instanceof SalePoint) {
            removeSalePoint(stage, (SalePoint) object);
        }
    }

    /**
     * After a YES confirmation, removes the first list entry whose id matches sp and removes sp
     * from the table items, then returns; NO leaves both lists unchanged.
     */
    private void removeSalePoint(Window window, SalePoint sp) {
        AlertDialog alert = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), sp.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            for (int i=0; i<partner.getSalePoints().size(); i++)
                if (partner.getSalePoints().get(i).getId().equals(sp.getId())) {
                    partner.getSalePoints().remove(i);
                    tblSalePoints.getItems().remove(sp);
                    tblSalePoints.refresh();
                    return;
                }
        }
    }

    /**
     * Обработчик ответа с сервера
     *
     * @param value  значение
     * @param reqKey ключ запроса
     */
    @Override
    public void responseDone(Object value, String reqKey) {
        // Replies with other keys are ignored. The snapshot is refreshed so a later close does not
        // prompt, and the result is set to OK before the stage closes.
        if (REQ_SAVE_PARTNER.equals(reqKey)) {
            oldPartner = new Partner(partner);
            stage.setResult(ButtonType.OK);
            // The change notice for "partner" and closing the stage run on the JavaFX application
            // thread whichever thread delivers the callback.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("partner");
                stage.close();
            });
        }
    }

    /**
     * Обработчик ошибки ответа
     *
     * @param status the status
     * @param error  the error
     * @param reqKey the req key
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Tries to read the error message as a JSON ServerResponse; text that does not parse falls
        // back to showing the exception message itself.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                // Сообщение не в формате ответа сервера - показываем его как есть
                resp = null;
            }
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated message key is used as a format pattern with the response
                    // data as its single argument; if formatting throws, the plain translation is
                    // shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else msg = Translation.translate(resp.getMessageKey());
        } else if (error.getLocalizedMessage() != null || error.getMessage() != null) {
            // The localized message is preferred over the raw one; when both are null, the generic
            // "error.server.unknown" text is shown.
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        } else msg = Translation.translate("error.server.unknown");

        final String finalMsg = msg;
        // The alert is posted to the FX thread, and finalMsg gives the lambda an effectively final
        // copy of msg.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Устанока признака возможно редактиорвать форму
     *
     * @param allow признак редактирования
     */
    @Override
    public void setAllowEdition(boolean allow) {
        // Partner fields are disabled rather than hidden, while the save button is hidden; the
        // sale point table and add button are set separately in init by the "salepoint"
        // permission.
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        tfShortName.setDisable(!allow);
        tfAddress.setDisable(!allow);
        dtpRegistrationDate.setDisable(!allow);
        tfPhone.setDisable(!allow);
        tfEmail.setDisable(!allow);
        rbLawTypeJuridical.setDisable(!allow);
        rbLawTypeIndividual.setDisable(!allow);
        cbSupplier.setDisable(!allow);
        cbCustomer.setDisable(!allow);
        tfComment.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
