/*
 * Lets the user pick one retail warehouse from a table that the server filters and the user can
 * sort by column. init stores the owning dialog and an optional type, asks the server for
 * affiliates and prepares the table. The search and clear handlers build a filter request through
 * getList. Replies come back to responseDone and responseError under the request key that was
 * sent, and UI changes are posted to the JavaFX application thread with Platform.runLater. A
 * double click or save stores the selected row and closes the dialog with OK, which callers read
 * through getSelectedRetailWarehouse.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.PostRetailWarehouseListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetailWarehouseChoiceController implements EditController,NetworkCallback<Object>, ModelTableController<RetailWarehouse> {
    /**
     * Keys passed with each network request and handed back to responseDone or responseError,
     * which compare them to tell which reply has arrived.
     */
    private static final String REQ_RETAILWAREHOUSE_LIST="retailwarehouse_list";
    private static final String REQ_RETAILWAREHOUSE_ALL_LIST="retailwarehouse_all_list";
    private static final String REQ_RETAILWAREHOUSE_DELETE="retailwarehouse_delete";
    private static final String REQ_AFFILIATE_LIST="affiliate_list";
    private final Logger logger = LoggerFactory.getLogger(RetailWarehouseChoiceController.class);
    @FXML
    Button bnStaticRoute;
    @FXML
    TextField tfCode;
    @FXML
    TextField tfName;
    @FXML
    TextField tfAddress;
    @FXML
    TextField tfStaticRoute;
    @FXML
    CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    ModelTable<RetailWarehouse> retailWarehouseListTable;

    private FilteredList<RetailWarehouse> filteredRows;
    private AbstractEditDialog stage;
    protected ModelMetaData modelMetaData;
    private List<RetailWarehouse> retailWarehouseList;
    private RetailWarehouse retailWarehouse;
    /**
     * Set only by handleSave, so it stays null when the dialog is cancelled or closed with no row
     * selected.
     */
    private RetailWarehouse selectedRetailWarehouse=null;
    /**
     * Route picked in the route choice dialog and cleared by handleClearFilter; getList sends its
     * id whenever tfStaticRoute is not blank.
     */
    private StaticRoute staticRoute;
    /**
     * Optional filter given to init; when null, getList adds no type entry.
     */
    private Integer type;

    public RetailWarehouse getSelectedRetailWarehouse() {
        return selectedRetailWarehouse;
    }

    public RetailWarehouseChoiceController(){
        // Metadata is read from the cache once, at construction, under the key
        // "retailwarehouse_choice", and is later passed to the table in init.
        modelMetaData= ModelMetaDataCache.getInstance().get("retailwarehouse_choice");
    }

    /**
     * Joins the ids of the checked affiliates with commas, so two checked items give "id1,id2".
     * With nothing checked it returns null, and getList then leaves the affiliate filter out.
     */
    private String getAffiliateIds() {
        StringBuilder sb=new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a:affiliates){
            // A comma is added only before the second and later ids, so there is no leading
            // separator.
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) return sb.toString();
        else return null;
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Confirms only when a row is selected; otherwise the dialog stays open and nothing
        // changes.
        selectedRetailWarehouse=retailWarehouseListTable.getSelectionModel().getSelectedItem();
        if (selectedRetailWarehouse!=null) {
            stage.setResult(ButtonType.OK);
            stage.close();
        }
    }

    @Override
    public void handleClose() {
        // Closes with CANCEL and does not touch selectedRetailWarehouse.
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    public boolean canBeClosed() {
        return true;
    }

    @FXML
    public void handleTableClick(MouseEvent ev) throws JsonProcessingException {
        // A single click just selects a row. A double or later click confirms the row, but not
        // when the click is on the header, so clicking a column to sort never makes a choice.
        if (ev.getClickCount()==1) return;
        if (retailWarehouseListTable.checkMouseEventOnHeader(ev)) return;
        handleSave();
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    public void refreshContent() {
        getList(retailWarehouseListTable.getSort());
    }

    /**
     * Must run before any search, since getList reads type and the handlers use stage. The
     * affiliate list loads in the background and arrives later in responseDone.
     */
    public void init(AbstractEditDialog stage, Integer type) {
        this.stage=stage;
        this.type=type;
        GetAffiliateListRequest req = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
        req.makeRequest();
        retailWarehouseListTable.init(modelMetaData, this);

    }

    /**
     * Matches rows by id because a reload creates new row objects. If no row has that id, the
     * selection is left empty.
     */
    private void selectObjectById(UUID id){
        ObservableList<RetailWarehouse> rows = retailWarehouseListTable.getItems();
        for(RetailWarehouse rwh:rows){
            if (rwh.getId().equals(id)) {
                retailWarehouseListTable.getSelectionModel().select(rwh);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        // Replaces all combo items with the new affiliates. When exactly one affiliate exists, it
        // is checked at once so the filter already covers it.
        if (reqKey.equals(REQ_AFFILIATE_LIST)){
            List<Affiliate> affiliateList=(List<Affiliate>)responseValue;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            Platform.runLater(()->{
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (affiliateList.size()==1) cbAffiliate.getCheckModel().check(0);
                logger.debug("Affiliates loaded");
            });

        }
        if (REQ_RETAILWAREHOUSE_LIST.equals(reqKey) || REQ_RETAILWAREHOUSE_ALL_LIST.equals(reqKey)) {
            // Rows are wrapped in a FilteredList and then a SortedList whose comparator is bound
            // to the table's comparator, so clicking a header re-sorts the rows locally.
            FilteredTableResponse<RetailWarehouse> resp = (FilteredTableResponse<RetailWarehouse>)responseValue;
            ObservableList<RetailWarehouse> rows= FXCollections.observableArrayList(resp.getRows());
            filteredRows = new FilteredList<>(rows);
            SortedList<RetailWarehouse> sortedRows=new SortedList<>(filteredRows);
            logger.debug(String.valueOf(filteredRows.size()));
            Platform.runLater(()-> {
                // The current selection is read before setItems replaces the list, then restored
                // by id after the new rows are shown.
                RetailWarehouse rwh=retailWarehouseListTable.getSelectionModel().getSelectedItem();
                retailWarehouseListTable.setItems(sortedRows);
                retailWarehouseListTable.refresh();
                sortedRows.comparatorProperty().bind(retailWarehouseListTable.comparatorProperty());
                retailWarehouseListTable.setCursor(Cursor.DEFAULT);
                retailWarehouseListTable.updateWidth(retailWarehouseListTable.getWidth());
                if (rwh!=null){
                    selectObjectById(rwh.getId());
                }
            });
        }
        // After a delete reply, the session's update endpoint is sent "retailwarehouse" on the
        // JavaFX thread.
        if (REQ_RETAILWAREHOUSE_DELETE.equals(reqKey)) {
            Platform.runLater(()->{
                Session.getInstance().getUpdateClientEndpoint().sendMessage("retailwarehouse");
            });

        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // First tries to read the exception message as a JSON ServerResponse. If that works, its
        // message key is translated and formatted with the data; if formatting throws, the plain
        // translation is used. If parsing fails, the localized message is used, then the raw
        // message, then a translated unknown-server-error text.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (Exception e) {
            // not a server response body: fall back to the exception message
            resp = null;
        }
        String msg;
        if (resp!=null){
            if (resp.getData()!=null){
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }catch (Exception e){
                    msg = Translation.translate(resp.getMessageKey());
                }
            }else msg = Translation.translate(resp.getMessageKey());
        }
        else
        {
            if ((error.getLocalizedMessage()==null) && error.getMessage()==null) msg = Translation.translate("error.server.unknown");
            else msg = error.getLocalizedMessage()!=null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(()->{
            // The alert is owned by this dialog's stage and blocks until the user dismisses it.
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

    @Override
    public void editObject(RetailWarehouse obj) {
    }

    @Override
    public void removeObject(RetailWarehouse obj) {
    }

    private void editSelectedRetailWarehouse() {
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        getList(retailWarehouseListTable.getSort());
    }

    public void handleAddButton(ActionEvent actionEvent) {
    }

    public void getList(List<String> order) {
        // A null or empty order falls back to the table's current sort.
        if (order==null || order.size()==0) order = retailWarehouseListTable.getSort();
        // Only non-blank text fields become filter entries, so blank fields put no limit on the
        // query. The request always starts at 0 with count -1 and is sent under
        // REQ_RETAILWAREHOUSE_LIST.
        FilteredTableRequest params=new FilteredTableRequest();
        Map<String, Object> filterMap=params.getFilterMap();
        String afiliateIds=getAffiliateIds();
        if (type!=null) filterMap.put("type",type);
        if (!tfCode.getText().isBlank()) filterMap.put("code",tfCode.getText());
        if (!tfName.getText().isBlank()) filterMap.put("name",tfName.getText());
        if (!tfAddress.getText().isBlank()) filterMap.put("address",tfAddress.getText());
        // The filter carries the id of the chosen route, not the text shown in the field.
        if (!tfStaticRoute.getText().isBlank()) filterMap.put("static_route_id",staticRoute.getId());
        if (afiliateIds!=null) filterMap.put("affiliateIds",afiliateIds);
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);
        PostRetailWarehouseListRequest req=new PostRetailWarehouseListRequest(params,this, REQ_RETAILWAREHOUSE_LIST);
        req.makeRequest();
    }
    /**
     * Resets every text field, the affiliate checks and the chosen route, then reloads. The type
     * set in init still applies, because getList always reads it.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfCode.setText("");
        tfName.setText("");
        tfAddress.setText("");
        cbAffiliate.getCheckModel().clearChecks();
        staticRoute=null;
        tfStaticRoute.setText("");
        getList(retailWarehouseListTable.getSort());
    }

    public void handleStaticRouteChoice(ActionEvent actionEvent) {
        // showAndWait blocks until the route dialog closes. Only an OK result replaces the stored
        // route and the text shown, so cancelling keeps the earlier choice.
        StaticRouteChoiceDialog dlg=new StaticRouteChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())){
            staticRoute=dlg.getSelectedStaticRoute();
            if (staticRoute!=null && staticRoute.getId()!=null){
                logger.debug(staticRoute.getId().toString());
            }
            tfStaticRoute.setText(staticRoute.getName());
        }

    }
}
