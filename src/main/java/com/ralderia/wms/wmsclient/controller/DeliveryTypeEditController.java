package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostDeliveryTypeRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * контроллер диалога редактирования ТО DeliveryType
 */
public class DeliveryTypeEditController implements EditController, NetworkCallback<Object> {

    /**
     * Request key passed to the save request and matched in responseDone, so the shared callback
     * can tell which request answered.
     */
    private static final String REQ_SAVE_DELIVERYTYPE = "deliverytype_save";

    @FXML
    public TextField tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public CheckBox cbPickup;
    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;

    /**
     * редактируемый объект ТО
     */
    private DeliveryType deliveryType;

    /**
     * сохраненный старый объект ТО
     */
    private DeliveryType oldDeliveryType;


    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * инициализация контроллера: передача редактируемого объекта типа доставки
     */
    public void setDeliveryType(DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
        if (deliveryType != null) {
            tfCode.setText(deliveryType.getCode());
            tfName.setText(deliveryType.getName());
            cbPickup.setSelected(deliveryType.isPickup());
        } else {
            // With no object passed, the dialog edits a new delivery type. It gets a random id
            // here, so the save request always carries one.
            this.deliveryType = new DeliveryType();
            this.deliveryType.setId(UUID.randomUUID());
        }
        // Snapshot used by canBeClosed to detect unsaved edits. It is a separate copy, so later
        // changes to deliveryType do not alter it.
        oldDeliveryType = new DeliveryType(this.deliveryType);
    }

    /**
     * привязка к окну и установка доступности редактирования по правам текущего сотрудника
     *
     * @param stage контейнер, содержащий это окно
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        // Deferred to the JavaFX thread. Controls are enabled only if the current employee has
        // WRITE permission on "deliverytype".
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("deliverytype", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * метод проверяет, может ли быть окно закрыто
     *
     * @return признак можно ли закрыть - только если не было изменений относительно последнего сохранения
     */
    public boolean canBeClosed() {
        // Applies the current form values to a copy, so closing never changes the edited object.
        // Equality with the snapshot means nothing changed and the dialog closes without asking.
        DeliveryType dt = new DeliveryType(deliveryType);
        setDeliveryTypeValues(dt);
        if (dt.equals(oldDeliveryType)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        // The prompt shows the stored name, not the text being typed. A missing name is shown as
        // an empty string.
        String msg = String.format(fmt, deliveryType.getName() != null ? deliveryType.getName() : "");
        AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * метод-обработчик события - нажатие на кнопку Save.
     * Сохранить в объект данные по типу доставки: передать запрос на сервер
     *
     * @exception com.fasterxml.jackson.core.JsonProcessingException при сериализации объекта сданными
     */
    @Override
    public void handleSave() throws com.fasterxml.jackson.core.JsonProcessingException {
        // Validation and form values go into a copy. If validation fails, deliveryType is left
        // untouched.
        DeliveryType dt = new DeliveryType(deliveryType);
        if (!doPresaveDeliveryType(dt)) {
            return;
        }
        PostDeliveryTypeRequest req = new PostDeliveryTypeRequest(dt, this, REQ_SAVE_DELIVERYTYPE);
        req.makeRequest();
    }

    /**
     * установка нового значения в объект типа доставки DeliveryType из полей объект
     *
     * @param dt задаваемый (меняемый) объект типа доставки
     */
    private void setDeliveryTypeValues(DeliveryType dt) {
        // The code is trimmed, so "  A1 " is stored as "A1".
        dt.setCode(tfCode.getText().trim());
        // A blank or whitespace-only name is stored as null rather than "". A field left empty
        // therefore compares equal to a delivery type that never had a name.
        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            dt.setName(null);
        } else {
            dt.setName(tfName.getText().trim());
        }
        dt.setPickup(cbPickup.isSelected());
    }

    /**
     * Предсохранение во временный объект - проверка и установка значений
     *
     * @param dt задаваемый (меняемый) объект типа доставки
     * @return признак - сохраняемо ли значение
     */
    private boolean doPresaveDeliveryType(DeliveryType dt) {
        // Code is checked before name, so only the first empty field is reported. Focus moves to
        // that field.
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productstatus.code"));
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }
        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productstatus.name"));
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }
        setDeliveryTypeValues(dt);
        return true;
    }

    /**
     * обработчик события - нажатие на кнопку Close - если возможно закрыть, закрыть стаге
     */
    @Override
    public void handleClose() {
        if (this.canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * метод-callback, вызывается при успешном получении ответа от сервера
     *
     * @param resultInstance присоединенная к ответу	полезная нагрузка - объект типа доставки
     * @param reqKey         ключ-идентификатор вызванного запроса - для идентификации тела вызываемого метода
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        //если сохранился элемент, сохранить из него данные в тек объект
        if (REQ_SAVE_DELIVERYTYPE.equals(reqKey)) {
            stage.setResult(ButtonType.OK);
            //разослать оповещение об обновлении и закрыть стаге
            Platform.runLater(() -> {
                // On a successful save the form values go into the edited object and the snapshot
                // is refreshed, so a later close does not prompt. The form is read on the FX thread.
                setDeliveryTypeValues(deliveryType);
                oldDeliveryType = new DeliveryType(deliveryType);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("deliverytype");
                stage.close();
            });
        }
    }

    /**
     * Callback разбора полученной от сервера ошибки после обращения к серверу.
     * Десериализует ошибку в ServerResponse и выводит сообщение по ключу из нее.
     *
     * @param status       номер статуса, полученный при работе с сервером
     * @param errorBody    тело обработанной ошибки
     * @param reqKey       ключ-идентификатор вызванного запроса - для идентификации тела вызываемого метода
     *                     так как CB общий для вызываемых из разных мест, идентифицируемых!
     */
    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // A body that is not ServerResponse JSON is shown as it is.
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorBody != null ? errorBody : Translation.translate("error.server.unknown");
        // The alert is shown on the JavaFX thread because this callback may arrive on another
        // thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Включить/отключить доступность к ред-нию элементов страницы
     *
     * @param allow доступность
     */
    @Override
    public void setAllowEdition(boolean allow) {
        this.tfCode.setDisable(!allow);
        this.tfName.setDisable(!allow);
        this.cbPickup.setDisable(!allow);
        // Without permission the save button is hidden, not just disabled.
        this.bnSave.setVisible(allow);
    }
}
