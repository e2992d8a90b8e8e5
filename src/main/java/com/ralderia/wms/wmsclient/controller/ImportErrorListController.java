/*
 * Shows a read-only dialog table of import errors. Each error arrives as JSON and gets a
 * translated message before display. The constructor loads the table's metadata from the cache.
 * setErrorsList must run before init, because init copies the current errors list into the table
 * rows, so a later call to setErrorsList does not reach the table. Users can export the rows to a
 * temporary Excel file and edit the column settings. Those settings are posted to the server with
 * this controller as the callback, so a failed save ends in responseError, which shows an alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ImportError;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class ImportErrorListController implements EditController, NetworkCallback<Object>, ModelTableController<ImportError> {

    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private AbstractEditDialog stage;

    private final ModelMetaData modelMetaData;

    @FXML
    public ModelTable<ImportError> errorsListTable;

    @FXML Label lCountRows;
    @FXML
    public Button bnClose;

    /**
     * Starts empty, so init shows zero rows if setErrorsList was never called or its JSON failed
     * to parse.
     */
    private List<ImportError> errors=new ArrayList<>();

    public void setErrorsList(String errorsList){
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // List.of makes the list itself unmodifiable, but the ImportError objects in it are
            // still updated in place by the loop below.
            errors = List.of(objectMapper.readValue(errorsList, ImportError[].class));

            for (int i=0; i<errors.size(); i++){
                ImportError error = errors.get(i);
                String msg;
                if(error.getData()!=null) {
                    try {
                        // When data is present, the translated text is used as a format pattern
                        // with data as its only argument. If formatting throws, for example
                        // because the pattern does not match the argument, the plain translated
                        // text is used instead.
                        msg = String.format(Translation.translate(error.getMessageKey()), error.getData());
                    } catch (Exception e) {
                        msg = Translation.translate(error.getMessageKey());
                    }
                } else {
                    msg = Translation.translate(error.getMessageKey());
                }
                error.setMessage(msg);
            }
        } catch (JsonProcessingException e) {
            // On malformed JSON, errors keeps its previous value and no message is shown to the
            // user.
            e.printStackTrace();
        }
    }

    public ImportErrorListController() {
        // Reads metadata under the fixed key "import_errors", so every instance shares the column
        // layout stored under that key.
        modelMetaData = ModelMetaDataCache.getInstance().get("import_errors");
    }

    public void init(AbstractEditDialog stage) {

        this.stage = stage;

        errorsListTable.init(modelMetaData, this);

        ObservableList<ImportError> rows = FXCollections.observableArrayList(errors);

        // The sorted view wraps rows without copying them. Binding its comparator below to the
        // table's comparator makes column-header clicks reorder the view while rows keeps its
        // original order.
        SortedList<ImportError> sortedRows = new SortedList<>(rows);

        // The table, title and label updates are queued to run later on the JavaFX application
        // thread.
        Platform.runLater(()->{
            stage.setMainTitleText(Translation.translate("importerror.list"));

            errorsListTable.setItems(sortedRows);
            errorsListTable.refresh();
            errorsListTable.updateWidth(errorsListTable.getWidth());
            sortedRows.comparatorProperty().bind(errorsListTable.comparatorProperty());
            errorsListTable.setCursor(Cursor.DEFAULT);
            // Builds a range such as "browsing 1 - 5 from 5" for five rows, or "0 - 0 from 0" when
            // there are no errors. The words come from the translation keys.
            lCountRows.setText(Translation.translate("common.browsing")
                    +(rows.size()>0?" 1":" 0")
                    + " - "+rows.size()
                    + " "+Translation.translate("common.from")
                    + " "+rows.size());
        });

    }

    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleSave() throws JsonProcessingException {

    }

    @Override
    public void handleClose() {
        // The result is set to CANCEL before closing, so callers reading the dialog result see a
        // cancel.
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    @Override
    public void editObject(ImportError object) {
    }

    @Override
    public void removeObject(ImportError object) {
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // A message that is not ServerResponse JSON leaves resp null, and the fallback
            // branches below run.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if(resp!=null){
            if(resp.getData()!=null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if(error.getLocalizedMessage()==null&&error.getMessage()==null){
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage()!=null?error.getLocalizedMessage():error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(()-> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;

        try {
            // Creates a uniquely named .xlsx file in the system temp directory. IOExceptions here
            // and from opening the file are rethrown unchecked.
            file = File.createTempFile("ImportErrorsList",".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if(file!=null){
            ExcelExporter.exportToExcel(file, errorsListTable);

            Desktop desktop = Desktop.getDesktop();
            try {
                // Opens the exported file with the desktop's default application for .xlsx files.
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = errorsListTable.getMetaData();
        // Saves the current flags, forces listViewOnly on and selectable off while the settings
        // dialog is open, and then restores them in both branches below.
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if(ButtonType.OK.equals(dlg.getResult())) {
            // The flags are restored onto the metadata object the dialog returns, so the settings
            // that are saved keep the table's original flags.
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Сохраняем то, что было в списке.
            List<ImportError> importErrors = new ArrayList<>();
            // Copies each row with the ImportError copy constructor before the table is cleared
            // and re-initialised with the new metadata. The copies are then added back.
            for(ImportError importError : errorsListTable.getItems()) importErrors.add(new ImportError(importError));
            // Пересоздаем таблицу
            errorsListTable.setItems(FXCollections.observableArrayList());
            errorsListTable.init(md, this);
            errorsListTable.getItems().addAll(importErrors);
            errorsListTable.refresh();
            errorsListTable.updateWidth(errorsListTable.getWidth());
            errorsListTable.setCursor(Cursor.DEFAULT);
            // Провоцируем сохранение настроек
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            // Only failures produce visible output, through responseError, because responseDone
            // does nothing.
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }
}
