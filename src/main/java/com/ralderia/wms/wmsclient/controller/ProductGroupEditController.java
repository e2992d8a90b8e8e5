/*
 * Backs the JavaFX dialog for creating or editing a product group: its code, name, parent group,
 * comment and two weight tolerances that must lie between 0 and 100. setProductGroup fills the
 * form and takes a snapshot, and init then sets the field limits, filters and weight values, so
 * setProductGroup has to run before init. handleSave validates the form, copies it into a copy of
 * the group and posts that copy. The server reply comes back through responseDone or
 * responseError. canBeClosed builds a group from the current form and compares it with the
 * snapshot to spot unsaved changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostProductGroupRequest;
import com.ralderia.wms.wmsclient.scene.widgets.NumericTextFilter;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ProductGroupChoiceDialog;

import java.util.LinkedHashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Stage;
import javafx.util.converter.DefaultStringConverter;

/**
 * <p>Description: контроллер диалога редактирования групп продуктов.</p>
 */

public class ProductGroupEditController implements EditController, NetworkCallback<Object> {
    /**
     * Key passed with the save request; responseDone acts only when the reply carries this same
     * key.
     */
    private static final String REQ_SAVE_PRODUCTGROUP = "productgroup_save";

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public Button bnProductGroupChoice;
    @FXML
    private TextField tfParentGroup;
    @FXML
    public TextArea taComment;
    @FXML
    public Button bnSave;
    @FXML
    TextField taPermissibleAdditionalWeight;
    @FXML
    TextField taPermissibleMissingWeight;


    private AbstractEditDialog stage;
    private ProductGroup productGroup;
    /**
     * Baseline for unsaved-change detection in canBeClosed; replaced after a successful save so
     * the saved state counts as clean.
     */
    private ProductGroup oldProductGroup;
    /**
     * Held apart from productGroup because handleProductGroupChoice changes it at once, while the
     * group itself receives it only when setProductGroupValues runs.
     */
    private UUID parentId;

    /**
     * @return Ссылка на основное окно диалога.
     */
    @Override
    public Stage getStage() {
        return stage;
    }


    /**
     * Установка значений для редактируемой группы продукта.
     *
     * @param productGroup группа продукта, значения которой предстоит отредактировать.
     */
    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
        // The weight fields are not filled here; init fills them from productGroup.
        if (productGroup != null) {
            parentId = productGroup.getParentId();
            tfParentGroup.setText(productGroup.getParentName() != null ? productGroup.getParentName() : "");
            tfCode.setText(productGroup.getCode());
            tfName.setText(productGroup.getName());
            taComment.setText(productGroup.getComment() != null ? productGroup.getComment() : "");
        } else {
            // A null argument means a new group; it gets a random id at once so
            // handleProductGroupChoice has an id to pass before anything is saved.
            this.productGroup = new ProductGroup();
            this.productGroup.setId(UUID.randomUUID());
        }
        // The snapshot is a copy, so later edits to productGroup do not change the baseline.
        oldProductGroup = new ProductGroup(this.productGroup);
    }

    /**
     * Инициализация контроллера.
     *
     * @param stage    Ссылка на основное окно диалога.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setMaxlength(ProductGroup.CODE_MAX_LENGTH);
        if (productGroup != null) {
            stage.setMainTitleText(productGroup.getName());
        }
        // Both weight fields start empty, and their input passes through NumericTextFilter.
        taPermissibleAdditionalWeight.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "",
                new NumericTextFilter()));
        taPermissibleMissingWeight.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "",
                new NumericTextFilter()));

        taPermissibleAdditionalWeight.setText(productGroup.getPermissibleAdditionalWeight() == null ? "" :
                String.valueOf(productGroup.getPermissibleAdditionalWeight()));
        taPermissibleMissingWeight.setText(productGroup.getPermissibleMissingWeight() == null ? "" :
                String.valueOf(productGroup.getPermissibleMissingWeight()));

        //Определение полномочий пользователя
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("productgroup",
                    EmployeePermissions.Permission.WRITE));
        });

    }

    /**
     * Проверка, может ли диалог быть закрыт; при несохранённых изменениях запрашивается подтверждение.
     *
     * @return true - если можно закрыть, false - если нельзя закрыть
     */
    public boolean canBeClosed() {
        // Works on a copy so that checking for changes never alters productGroup. Because blank
        // text maps to null, an untouched empty comment still equals a snapshot whose comment is
        // null. Changing only the name from "A" to "B" makes the two differ, which brings up the
        // confirmation.
        ProductGroup pg = new ProductGroup(productGroup);
        setProductGroupValues(pg);
        if (pg.equals(oldProductGroup)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, productGroup.getName() != null ? productGroup.getName() : "");
        AlertDialog alert = new AlertDialog(stage,
                Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Any answer other than YES keeps the dialog open.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * Обработчик нажатия кнопки сохранения изменений.
     *
     * @throws JsonProcessingException
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        // The form goes into a copy, so productGroup stays as it was until the server confirms the
        // save in responseDone.
        ProductGroup pg = new ProductGroup(productGroup);
        if (!doPresaveProductGroup(pg)) {                         //запустить проверку и сохранение, при неудаче - выход
            return;
        }
        PostProductGroupRequest req = new PostProductGroupRequest(pg, this,
                REQ_SAVE_PRODUCTGROUP);
        req.makeRequest();
    }

    /**
     * Занести в группу продукта введенные пользователем зачения.
     *
     * @param pg группа продукта, в которую заносятся значения
     */
    private void setProductGroupValues(ProductGroup pg) {
        // Text fields are trimmed, and blank text becomes null. For the weights, an empty field or
        // a lone "-" means no value. Anything else is parsed as a double, for example "12.5"
        // becomes 12.5.
        pg.setParentId(parentId);
        if (tfCode.getText() != null && !tfCode.getText().trim().equals("")) {
            pg.setCode(tfCode.getText().trim());
        }  else {
            pg.setCode(null);
        }
        if (tfName.getText() != null && !tfName.getText().trim().equals("")) {
            pg.setName(tfName.getText().trim());
        } else {
            pg.setName(null);
        }
        if (taComment.getText() != null && !taComment.getText().trim().equals("")) {
            pg.setComment(taComment.getText().trim());
        }  else {
            pg.setComment(null);
        }
        if (taPermissibleAdditionalWeight.getText() != null && !taPermissibleAdditionalWeight.getText().equals("")
                && !taPermissibleAdditionalWeight.getText().equals("-")) {
            pg.setPermissibleAdditionalWeight(Double.parseDouble(taPermissibleAdditionalWeight.getText()));
        } else {
            pg.setPermissibleAdditionalWeight(null);
        }
        if (taPermissibleMissingWeight.getText() != null && !taPermissibleMissingWeight.getText().equals("")
                && !taPermissibleMissingWeight.getText().equals("-")) {
            pg.setPermissibleMissingWeight(Double.parseDouble(taPermissibleMissingWeight.getText()));
        } else {
            pg.setPermissibleMissingWeight(null);
        }
    }

    /**
     * Предподготовка группы продукта к сохранению.
     *
     * @return true - можно сохранять, false - нельзя сохранять
     */
    private boolean doPresaveProductGroup(ProductGroup pg) {
        // Checks run in this order: code, name, additional weight, missing weight. The first
        // failure shows an error, focuses its field and returns false, so the later checks and the
        // copying of values are skipped.
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productgroup.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }
        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productgroup.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }
        // An empty weight field is allowed and is saved as null by setProductGroupValues.
        if (!taPermissibleAdditionalWeight.getText().trim().isEmpty()) {
            try {
                double value = Double.parseDouble(taPermissibleAdditionalWeight.getText().trim());
                // The range is inclusive: "0" and "100" pass, while "-1" and "100.5" fail.
                if (value < 0 || value > 100) {
                    AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR,
                            String.format(Translation
                                    .translate("error.notpercent"), Translation
                                    .translate("product.deviationInWeigh.permissibleAdditionalWeight")),
                            ButtonType.OK);
                    alert.showAndWait();
                    taPermissibleAdditionalWeight.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
                // Text that does not parse, such as a lone "-", gets the same percent error as a
                // value out of range.
                AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR,
                        String.format(Translation
                                .translate("error.notpercent"), Translation
                                .translate("product.deviationInWeigh.permissibleAdditionalWeight")),
                        ButtonType.OK);
                alert.showAndWait();
                taPermissibleAdditionalWeight.requestFocus();
                return false;
            }
        }
        if (!taPermissibleMissingWeight.getText().trim().isEmpty()) {
            try {
                double value = Double.parseDouble(taPermissibleMissingWeight.getText().trim());
                if (value < 0 || value > 100) {
                    AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR,
                            String.format(Translation
                                    .translate("error.notpercent"), Translation
                                    .translate("product.deviationInWeigh.permissibleMissingWeight")),
                            ButtonType.OK);
                    alert.showAndWait();
                    taPermissibleMissingWeight.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
                AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR,
                        String.format(Translation
                                .translate("error.notpercent"), Translation
                                .translate("product.deviationInWeigh.permissibleMissingWeight")),
                        ButtonType.OK);
                alert.showAndWait();
                taPermissibleMissingWeight.requestFocus();
                return false;
            }
        }
        // The form is copied into pg only after every check has passed.
        setProductGroupValues(pg);
        return true;
    }

    /**
     * Обработчик нажатия кнопки отмены изменений.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // CANCEL tells the caller that the dialog closed without saving.
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Обработчик ответов сервера на запросы сохранения группы продукта.
     *
     * @param resultInstance Десериализованный ответ
     * @param reqKey         Ключ запроса
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Replies that carry any other request key are ignored.
        if (REQ_SAVE_PRODUCTGROUP.equals(reqKey)) {
            // Applies the saved form to productGroup and resets the snapshot, so a later
            // canBeClosed finds no unsaved changes.
            setProductGroupValues(productGroup);
            oldProductGroup = new ProductGroup(productGroup);

            //закрыть диалог
            stage.setResult(ButtonType.OK);
            // The endpoint message "productgroup" and closing the stage are queued on the FX
            // thread. The result is set to OK before the stage closes.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("productgroup");
                stage.close();
            });
        }
    }

    /**
     * Обработчик ошибок запросов сохранения изменений.
     *
     * @param status Код ответа
     * @param errorBody Тело ответа с описанием ошибки.
     * @param reqKey Ключ запроса
     */
    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        // The error body must be a ServerResponse JSON.
        ObjectMapper om = new ObjectMapper();
        // Tries to read the body as a ServerResponse. A body that is not JSON, or a null body,
        // leaves resp null.
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        // Falls back in this order: the translated message key, then the raw body, then a generic
        // unknown-error text. A plain-text body such as "Internal error" is shown as it is; a null
        // body gives the generic text.
        String msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorBody != null ? errorBody : Translation.translate("error.server.unknown");

        // The alert is shown on the FX thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Обработчик нажатия кнопки выбора охватывающей группы.
     */
    public void handleProductGroupChoice() {
        // The id of the group being edited is passed to the choice dialog.
        ProductGroupChoiceDialog choiceDialog = new ProductGroupChoiceDialog(stage, productGroup.getId());
        choiceDialog.showAndWait();
        // Only OK applies the choice; cancelling keeps the earlier parent id and the name shown.
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            parentId = choiceDialog.getProductGroup().getId();
            tfParentGroup.setText(choiceDialog.getProductGroup().getName());
        }
    }

    /**
     * Задать возможность изменения данных или только просмотра в зависимости от полномочий пользователя.
     *
     * @param allow true - если допущено редактирование, false - просмотр, редактирование запрешено
     */
    @Override
    public void setAllowEdition(boolean allow) {
        // In read-only mode the inputs are disabled, while the parent-group field and the save
        // button are hidden instead.
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        bnProductGroupChoice.setDisable(!allow);
        tfParentGroup.setVisible(allow);
        taComment.setDisable(!allow);
        taPermissibleAdditionalWeight.setDisable(!allow);
        taPermissibleMissingWeight.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
