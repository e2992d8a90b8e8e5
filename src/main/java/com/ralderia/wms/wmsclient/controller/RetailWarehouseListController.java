/*
 * Shows a filterable list of retail warehouses in a content tab and keeps it in step with the
 * server through asynchronous requests that all report back to one callback. Refreshes reload the
 * affiliate choices and re-check the selected static route, and a CountDownLatch counts those
 * outstanding loads. A search issued while they are pending is postponed through a flag, and the
 * last response or error to arrive runs it. Search, sort, edit, delete, export and column-settings
 * actions come from UI handlers. Each result is applied to the controls inside Platform.runLater,
 * because callbacks may arrive off the JavaFX thread.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostRetailWarehouseListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseEditDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetailWarehouseListController implements ContentTabController, NetworkCallback<Object>, TableSortListener,
                                                          ModelTableController<RetailWarehouse> {

    /**
     * Request keys passed to each request and matched in responseDone and responseError to tell
     * the replies apart.
     */
    private static final String REQ_RETAILWAREHOUSE_LIST_FILTERED = "retailwarehouse_list_filtered";
    private static final String REQ_RETAILWAREHOUSE_DELETE = "retailwarehouse_delete";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private final Logger logger = LoggerFactory.getLogger(RetailWarehouseListController.class);
    private final ModelMetaData modelMetaData;
    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    Button bnStaticRoute;
    @FXML
    private Button bnExport;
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
    Label lCountRows;

    @FXML
    ModelTable<RetailWarehouse> retailWarehouseListTable;
    /**
     * Route chosen as a filter; it is set to null when the server reports it missing or deleted.
     */
    private StaticRoute staticRoute;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    /**
     * Both permission flags are derived from the WRITE permission on this model.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private RetailWarehouse retailWarehouse;
    /**
     * Counts the refresh requests still outstanding; it is replaced on every refresh and counted
     * down by each matching response or error.
     */
    private CountDownLatch requestsToSent;
    /**
     * Set when a search has to wait for pending refresh requests; a later response runs the list
     * request and clears it.
     */
    private boolean listRequest = false;
    /**
     * Becomes true on the first Search press and is never reset, so refreshes and sort changes
     * reload the list only after that.
     */
    private boolean searchDown = false;
    /**
     * Snapshot of the checked affiliate ids taken before the affiliate list is reloaded, because
     * the reload clears all checks.
     */
    private String affiliateSearchIds;

    public RetailWarehouseListController() {
        // Both the metadata cache entry and the session employee must already be available when
        // the controller is built, since they are dereferenced at once.
        modelMetaData = ModelMetaDataCache.getInstance().get("retailwarehouse");
        currEmployee = Session.getInstance().getEmployee();

        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;

        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToAdd = true;
    }

    /**
     * Получить ID складов, которые указаны в фильтре
     *
     * @return ID складов
     */
    private String getAffiliateIds() {
        // Joins the ids of the checked affiliates with commas, for example "idA,idB" for two
        // checked items; with nothing checked it returns null, so callers can skip the filter.
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();

        for (Affiliate a : affiliates) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * An empty list of changed names means refresh everything; for example ["staticroute"] with a
     * route chosen sends one request, and ["affiliate"] sends one affiliate request.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;

        boolean affiliateChange = (changedObjectNames.size() == 0) || changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins receive the full affiliate list, and other employees receive only the
            // affiliates tied to their own id.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this,
                        REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }

        boolean staticRouteChange = (changedObjectNames.size() == 0) || changedObjectNames.contains("staticroute");
        if (staticRouteChange) {
            if (staticRoute != null) {
                staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
                requestCount++;
            }
        }

        // The latch is created before any request starts, so that a fast reply cannot count down
        // an older latch.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (staticRouteChange && (staticRoute != null)) {
            staticRouteRequest.makeRequest();
        }

        // After a search has been run, the list reloads as well: it is deferred through
        // listRequest if loads are pending, or sent at once with a fresh latch of one.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(retailWarehouseListTable.getSort());
            }
        }
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        retailWarehouseListTable.setSortListener(this);
        retailWarehouseListTable.init(modelMetaData, this);
        retailWarehouseListTable.setCursor(Cursor.DEFAULT);
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Selects the first row whose id equals the given id; if no row matches, the selection is left
     * alone.
     */
    private void selectObjectById(UUID id) {
        ObservableList<RetailWarehouse> rows = retailWarehouseListTable.getItems();

        for (RetailWarehouse rwh : rows) {
            if (rwh.getId().equals(id)) {
                retailWarehouseListTable.getSelectionModel().select(rwh);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        // Replaces the affiliate choices and restores the previous checks; an affiliate is checked
        // again when its id string appears anywhere inside the saved comma-joined ids.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) responseValue;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();

            // Clearing the checks first keeps stale checks from outliving the old items.
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                //Если всего 1 склад почему то не выбрался - выбираем его
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else {
                    if (affiliateSearchIds != null) {
                        for (int i = 0; i < affiliateList.size(); i++) {
                            if (affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                                cbAffiliate.getCheckModel().check(i);
                            }
                        }
                    }
                }
            });
            logger.debug("Affiliates loaded...RetailWarehouseListController");
        }
        // A null or deleted route clears both the text field and the field, so getList then omits
        // the route filter.
        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            staticRoute = (StaticRoute) responseValue;
            requestsToSent.countDown();
            if ((staticRoute != null) && !staticRoute.isDeleted()) {
                String routeName = staticRoute.getName();
                Platform.runLater(() -> tfStaticRoute.setText(routeName));
            } else {
                Platform.runLater(() -> tfStaticRoute.setText(""));
                staticRoute = null;
            }
        }
        // The previously selected row is looked up by id in the new list, because the rows are new
        // objects and the old instance is not among them.
        if (REQ_RETAILWAREHOUSE_LIST_FILTERED.equals(reqKey)) {
            FilteredTableResponse<RetailWarehouse> resp = (FilteredTableResponse<RetailWarehouse>) responseValue;
            ObservableList<RetailWarehouse> rows = FXCollections.observableArrayList(resp.getRows());
            requestsToSent.countDown();
            listRequest = false;
            Platform.runLater(() -> {
                RetailWarehouse rwh = retailWarehouseListTable.getSelectionModel().getSelectedItem();
                retailWarehouseListTable.setItems(rows);
                retailWarehouseListTable.refresh();
                retailWarehouseListTable.setCursor(Cursor.DEFAULT);
                if (rwh != null) {
                    selectObjectById(rwh.getId());
                }
                // The counter takes both the shown count and the total from the returned rows: 25
                // rows give "1 - 25 from 25", and 0 rows give "0 - 0 from 0", around the
                // translated words.
                lCountRows.setText(
                        Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " +
                                Translation.translate("common.from") + " " + rows.size());
            });
            logger.debug("RetailWarehouseList loaded...RetailWarehouseListController");
        }
        // After a successful delete, the "retailwarehouse" change is announced through the session
        // update endpoint.
        if (REQ_RETAILWAREHOUSE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("retailwarehouse");
            });
        }
        // Only the response that brings the latch to zero goes on to run a deferred list request;
        // earlier ones return here.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getList(retailWarehouseListTable.getSort());
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Failed refresh loads still count down, so a postponed search runs even when the
        // affiliate or route request fails.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_STATICROUTE_CHECK.equals(reqKey)) {
            requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(retailWarehouseListTable.getSort());
                    }
                });
            }
        }
        // The error text is first read as a JSON server response; if parsing fails, the raw
        // exception message is shown instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            //Сообщение не является ответом сервера - показываем его как есть
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated message key is used as a format pattern for the response
                    // data; if formatting throws, the plain translation is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The localized message is preferred over the plain message, and a generic translated
            // error is used when both are null.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        // Enter opens the edit dialog for the selected row, and does nothing if no row is
        // selected.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedRetailWarehouse();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Only double (or more) clicks on the body open the editor; clicks on the column header
        // are left to sorting.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (retailWarehouseListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedRetailWarehouse();
    }

    /**
     * Marks that a search has happened, which enables reloads on refresh and on sort changes.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        getList(retailWarehouseListTable.getSort());
    }

    public void handleStaticRouteChoice(ActionEvent actionEvent) {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        // The text field is filled only when the dialog closes with OK; getList treats non-blank
        // text as a chosen route.
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfStaticRoute.setText(staticRoute.getName());
        }
    }

    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            // Exports to a new temporary .xlsx file and opens it with the desktop's default
            // application; an I/O failure is rethrown unchecked.
            file = File.createTempFile("RetailWarehouseList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, retailWarehouseListTable);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = retailWarehouseListTable.getMetaData();
        // The dialog is opened with listViewOnly forced to true and selectable to false, and both
        // original values are restored whichever way it closes.
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Rows are copied, with their change time carried over, before the table is
            // re-initialized with the new metadata and the copies are added back.
            List<RetailWarehouse> retailWarehouses = new ArrayList<>();
            //Делаем несвязанную копию записей
            for (RetailWarehouse retailWarehouse : retailWarehouseListTable.getItems()) {
                retailWarehouses.add(new RetailWarehouse(retailWarehouse));
                retailWarehouses.get(retailWarehouses.size() - 1).setChangeTime(retailWarehouse.getChangeTime());
            }
            retailWarehouseListTable.setItems(FXCollections.observableArrayList());
            retailWarehouseListTable.init(md, this);
            retailWarehouseListTable.getItems().addAll(retailWarehouses);
            retailWarehouseListTable.refresh();
            retailWarehouseListTable.updateWidth(retailWarehouseListTable.getWidth());
            retailWarehouseListTable.setCursor(Cursor.DEFAULT);
            //Отправляем метаданные на сервер для записи
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else { //Восстанавливаем изначальные настройки
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(RetailWarehouse rwh) {
        // A null row is ignored, and the dialog opens in the tab holder's owner window.
        if (rwh == null) {
            return;
        }
        RetailWarehouseEditDialog dlg = new RetailWarehouseEditDialog(tabHolder.getOwnerWindow(), rwh);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(RetailWarehouse rwh) {
        if (rwh == null) {
            return;
        }
        // Deletion requires a YES in the confirmation dialog; any other answer sends nothing.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), rwh.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            //Server call
            DeleteRetailWarehouseRequest req = new DeleteRetailWarehouseRequest(rwh.getId(), this, REQ_RETAILWAREHOUSE_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedRetailWarehouse() {
        RetailWarehouse rwh = retailWarehouseListTable.getSelectionModel().getSelectedItem();
        if (rwh != null) {
            editObject(rwh);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        RetailWarehouseEditDialog dlg = new RetailWarehouseEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    public void getList(List<String> order) {
        // An empty or null order falls back to the table's current sort.
        if ((order == null) || (order.size() == 0)) {
            order = retailWarehouseListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        // Each filter is added only when its field is non-blank; for example, code "A1" with name
        // and address blank sends only {"code": "A1"} plus any checked affiliates.
        String afiliateIds = getAffiliateIds();
        if (!tfCode.getText().isBlank()) {
            filterMap.put("code", tfCode.getText());
        }
        if (!tfName.getText().isBlank()) {
            filterMap.put("name", tfName.getText());
        }
        if (!tfAddress.getText().isBlank()) {
            filterMap.put("address", tfAddress.getText());
        }
        // Non-blank route text implies staticRoute is set, because the text is only ever filled
        // from a chosen or re-checked route and cleared together with it.
        if (!tfStaticRoute.getText().isBlank()) {
            filterMap.put("static_route_id", staticRoute.getId());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        // Start 0 and count -1 are sent unchanged; the row counter above treats the reply as the
        // whole result.
        params.setStart(0);
        params.setCount(-1);
        PostRetailWarehouseListRequest req = new PostRetailWarehouseListRequest(params, this, REQ_RETAILWAREHOUSE_LIST_FILTERED);
        req.makeRequest();
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        tfCode.setText("");
        tfName.setText("");
        tfAddress.setText("");
        // When only one affiliate exists, its check is kept, matching the automatic check made on
        // load.
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        staticRoute = null;
        tfStaticRoute.setText("");
        // Clearing the saved ids keeps the next affiliate reload from checking the old choices
        // again.
        affiliateSearchIds = null;
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Sort clicks before the first search change only the column order and fetch nothing.
        if (!searchDown) {
            return;
        }
        getList(sortFields);
    }
}
