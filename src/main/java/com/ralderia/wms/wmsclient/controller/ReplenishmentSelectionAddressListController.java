/*
 * A JavaFX tab controller for creating replenishment assignments. It looks up a product by article
 * number, or lets the user pick one from a dialog. It then loads the product's selection
 * addresses, filtered by the checked warehouses or affiliates, and after that the storage places
 * holding the product. Every network request is asynchronous and answers through responseDone or
 * responseError, keyed by a request-key string, and widget updates are posted with
 * Platform.runLater. The product lookup, the selection address list and the storage place list are
 * chained inside those replies. Confirming posts one assignment whose pick list holds a single
 * item moving stock from the selected storage place to the selected selection address.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.DoubleFormat;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.PickList;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ProductSelectionAddress;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductByArticuleRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductSelectionAddressListWithItemsForProductAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductSelectionAddressListWithItemsForProductRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductSelectionAddressListWithItemsForProductWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntityItemsListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostReplenishmentAssignmentRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.NumberLetterTextFilter;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductChoiceDialog;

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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.BorderPane;
import javafx.util.converter.DefaultStringConverter;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplenishmentSelectionAddressListController implements ContentTabController, NetworkCallback, TableSortListener,
        ModelTableController<Object> {

    /**
     * Each key tags one kind of request, and responseDone and responseError receive it back;
     * dispatch compares keys with equals, so the values must stay distinct from one another.
     */
    private static final String REQ_PRODUCT_ARTICULE = "product_code";
    private static final String REQ_SELECTIONADDRESS_PRODUCT_LIST = "selectionaddress_product_list";
    private static final String REQ_SELECTIONADDRESS_PRODUCTAFFILIATE_LIST = "selectionaddress_productaffiliate_list";
    private static final String REQ_SELECTIONADDRESS_PRODUCTWAREHOUSE_LIST = "selectionaddress_productwarehouse_list";
    private static final String REQ_STORAGEPLACE_FILTERED_LIST = "storageplace_filtered_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_ASSIGNMENT_REPLENISHMENT_INSERT = "assignment_replenishment_insert";
    private final Logger logger = LoggerFactory.getLogger(ReplenishmentSelectionAddressListController.class);
    /**
     * Reassigned three times in init: it is first used for the WRITE permission check on
     * "assignment", and it ends up holding the "entityitem_view" metadata, which
     * getModelMetadataName then reports.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;

    @FXML
    private ModelTable<ProductSelectionAddress> tblSelectionAddresses;

    @FXML
    private ModelTable<EntityItem> tblStoragePlaces;

    /**
     * Set from the selection address reply as "browsing 1 - n from n", or "0 - 0 from 0" when the
     * list is empty, using translated words.
     */
    @FXML
    private Label lCountRowsSelectionAddress;

    @FXML
    private Label lCountRowsSelectionPlace;

    /**
     * Its checked items feed getAffiliateIds; closing its popup reloads cbWarehouse for the
     * checked affiliates, through the handler added in init.
     */
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private TextField tfProduct;

    /**
     * Limited by NumberLetterTextFilter in init; its text is the key getProduct sends, and a found
     * product's article number overwrites it.
     */
    @FXML
    private TextField tfProductArticuleNumber;

    @FXML
    private TextField tfProductUnit;

    /**
     * Hidden in init when the employee lacks WRITE permission on assignments; handleConfirm
     * disables it while a post is pending, and both the insert reply and responseError enable it
     * again.
     */
    @FXML
    private Button bnConfirm;

    @FXML
    private Button bnExportSelectionAddress;

    @FXML
    private Button bnExportStoragePlace;


    private TabHolder tabHolder;

    private ContentTab contentTab;

    /**
     * Taken from the Session in init; refreshContent reads it to choose between the admin and the
     * per-employee affiliate request, so init must come first.
     */
    private Employee currEmployee;

    private boolean permissionToEdit;

    /**
     * Set by the article lookup reply or by the product choice dialog, and set to null by
     * handleClearFilter; getStoragePlaceList and handleConfirm both read it.
     */
    private Product product;

    /**
     * Created only in refreshContent with one count per queued request; responseDone counts it
     * down for the affiliate, warehouse, product and list replies.
     */
    private CountDownLatch requestsToSent;

    private boolean listRequest = false;

    /**
     * Becomes true on the first search button press; from then on refreshContent repeats the
     * product lookup and sort changes can reload the storage places.
     */
    private boolean searchDown = false;

    /**
     * A snapshot of the checked affiliate ids, taken before the affiliate list is replaced, so the
     * reply can re-check the same entries in the new items.
     */
    private String affiliateSearchIds;

    /**
     * The warehouse counterpart of affiliateSearchIds; the warehouse reply re-checks the
     * warehouses whose ids appear in this snapshot.
     */
    private String warehouseSearchIds;

    /**
     * Joins the ids of the checked affiliates with commas, in check order. A comma goes before
     * every id but the first, since one is added only once the builder is non-empty; for example,
     * checked ids 7 and 9 give "7,9". With nothing checked it returns null rather than an empty
     * string, and every caller tests for null.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Same joining as getAffiliateIds, over the checked warehouses; it returns null when none is
     * checked, which makes the product reply fall back to the affiliate filter or to no filter.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Takes the current checks as snapshots first, because the affiliate reply clears and replaces
     * the items. An empty change list means a full refresh and reloads affiliates; so does a
     * change to affiliate, warehouse or storagearea. Admin users get the full affiliate list and
     * others only their own.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // Example: a change list of ["product"] makes this false, leaving requestCount at 0 and
        // sending no affiliate request.
        boolean affiliateChange = changedObjectNames.size() == 0 ||
                changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") ||
                changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(),
                        this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // The latch is built before any request goes out, since the replies count it down.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        // After a search, the lookup is repeated so that the tables follow the changed data. When
        // no affiliate request was queued, the latch is given one count for the product reply.
        if (searchDown) {
            if (requestCount == 0) {
                requestsToSent = new CountDownLatch(1);
            }
            getProduct();
        }
    }

    /**
     * Checks and items are emptied before the request, so warehouses of previously checked
     * affiliates cannot stay selectable while it runs; the REQ_WAREHOUSE_LIST reply refills the
     * box.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Wires the widgets, reads the employee and its permission, and binds both tables to their
     * view metadata; it must run before refreshContent and the button handlers.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        tfProductArticuleNumber.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumberLetterTextFilter()));
        currEmployee = Session.getInstance().getEmployee();
        modelMetaData = ModelMetaDataCache.getInstance().get("assignment");
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        if (!permissionToEdit) {
            bnConfirm.setVisible(false);
        }
        // On popup close, the warehouse snapshot is taken before the reload, so the reply can
        // re-check warehouses that are still offered. When no affiliate is checked, the warehouse
        // box is simply emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });
        modelMetaData = ModelMetaDataCache.getInstance().get("productselectionaddress_view");
        tblSelectionAddresses.init(modelMetaData, this);
        tblSelectionAddresses.setCursor(Cursor.DEFAULT);
        modelMetaData = ModelMetaDataCache.getInstance().get("entityitem_view");
        // The sort listener is registered before init on the storage place table only, so the
        // selection address table never triggers a reload when sorted.
        tblStoragePlaces.setSortListener(this);
        tblStoragePlaces.init(modelMetaData, this);
        tblStoragePlaces.setCursor(Cursor.DEFAULT);
    }

    /**
     * Sends the article number for a lookup whose reply carries REQ_PRODUCT_ARTICULE. A null or
     * empty field sends nothing and just empties both tables.
     */
    public void getProduct() {
        if (tfProductArticuleNumber.getText() != null && !tfProductArticuleNumber.getText().equals("")) {
            GetProductByArticuleRequest req = new GetProductByArticuleRequest(tfProductArticuleNumber.getText(), this,
                    REQ_PRODUCT_ARTICULE);
            req.makeRequest();
        } else {
            tblSelectionAddresses.getItems().clear();
            tblStoragePlaces.getItems().clear();
        }
    }

    /**
     * Needs a non-null product, because its id goes into the filter. An empty or null order falls
     * back to the table's current sort. The filter always holds the product id, the three type
     * names STORAGE, SURPLUS and BUFFER joined by commas, and onlyStorageAreas; affiliate and
     * warehouse ids are added only when something is checked. The start is 0 and the count -1.
     */
    public void getStoragePlaceList(List<String> order) {
        if (order == null || order.size() == 0) {
            order = tblStoragePlaces.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        StringBuilder sb = new StringBuilder();
        sb.append("STORAGE").append(",").
                append("SURPLUS").
                append(",").append("BUFFER");
        filterMap.put("productId", product.getId());
        filterMap.put("typeId", sb.toString());
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        filterMap.put("onlyStorageAreas", true);
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);
        PostEntityItemsListRequest req = new PostEntityItemsListRequest(params, this, REQ_STORAGEPLACE_FILTERED_LIST);
        req.makeRequest();
    }

    /**
     * One dispatcher for every successful reply. The results are cast to the type that goes with
     * each key, and widgets are touched only inside Platform.runLater.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A lone affiliate is checked automatically. Otherwise an affiliate is re-checked
                // when its id string occurs anywhere in the comma-joined snapshot.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else {
                    for (int i=0;i<affiliateList.size();i++) {
                        if (affiliateSearchIds != null &&
                                affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                // Once the affiliate checks are restored, the warehouses for them are reloaded,
                // and that reply restores the warehouse checks in turn.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                if (listRequest &&
                        (affiliateIds != null || affiliateSearchIds != null) &&
                        (affiliateIds == null || !affiliateIds.equals(affiliateSearchIds))) {
                    listRequest = false;
                    getStoragePlaceList(tblStoragePlaces.getSort());
                }
                logger.debug("Affiliates loaded ReplenishmentSelectionAddressListController");
            });
            // The affiliate count is released once the update is queued, not after it runs, unlike
            // the warehouse count, which is released inside the posted block.
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // Same rule as for affiliates: one warehouse is checked automatically, and
                // otherwise the warehouses whose ids occur in warehouseSearchIds are re-checked.
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else {
                    for (int i=0;i<warehouseList.size();i++) {
                        if (warehouseSearchIds != null &&
                                warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                if (listRequest &&
                        (warehouseIds != null || warehouseSearchIds != null) &&
                        (warehouseIds == null || !warehouseIds.equals(warehouseSearchIds))) {
                    listRequest = false;
                    getStoragePlaceList(tblStoragePlaces.getSort());
                }
                logger.debug("Warehouses loaded ReplenishmentSelectionAddressListController");
                requestsToSent.countDown();
            });
        }
        if (REQ_PRODUCT_ARTICULE.equals(reqKey)) {
            requestsToSent.countDown();
            // A null result means no product matches the article number: the fields and both
            // tables are emptied and a translated error is shown.
            if (resultInstance == null) {
                Platform.runLater(() -> {
                    tfProduct.setText("");
                    tfProductUnit.setText("");
                    tblSelectionAddresses.getItems().clear();
                    tblStoragePlaces.getItems().clear();
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                            Alert.AlertType.ERROR,
                            Translation.translate("error.product.notfound"),
                            ButtonType.OK);
                    alert.showAndWait();
                });
            } else {
                product = (Product) resultInstance;
                // Copied into a local because the lambda needs an effectively final value, and the
                // field may be reassigned before the posted block runs.
                Product found = product;
                Platform.runLater(() -> {
                    tfProduct.setText(found.getProductName() != null ? found.getProductName() : "");
                    tfProductArticuleNumber.setText(found.getArticleNumber() != null ? found.getArticleNumber() : "");
                    tfProductUnit.setText(found.getUnit() != null && found.getUnit().getUnitName() != null ? found.getUnit().getUnitName() : "");
                });
                // The narrowest filter wins: checked warehouses first, then checked affiliates,
                // then the product alone. For example, one checked affiliate and no warehouse
                // sends the affiliate request.
                if (getWarehouseIds() != null) {
                    GetProductSelectionAddressListWithItemsForProductWarehouseRequest req =
                            new GetProductSelectionAddressListWithItemsForProductWarehouseRequest(product.getId(),
                                    getWarehouseIds(), this, REQ_SELECTIONADDRESS_PRODUCTWAREHOUSE_LIST);
                    req.makeRequest();
                } else if (getAffiliateIds() != null) {
                    GetProductSelectionAddressListWithItemsForProductAffiliateRequest req =
                            new GetProductSelectionAddressListWithItemsForProductAffiliateRequest(product.getId(),
                                    getAffiliateIds(), this, REQ_SELECTIONADDRESS_PRODUCTAFFILIATE_LIST);
                    req.makeRequest();
                } else {
                    GetProductSelectionAddressListWithItemsForProductRequest req = new GetProductSelectionAddressListWithItemsForProductRequest(product.getId(), this,
                            REQ_SELECTIONADDRESS_PRODUCT_LIST);
                    req.makeRequest();
                }
            }
            logger.debug("Product loaded ReplenishmentSelectionAddressListController");
        }
        if (REQ_SELECTIONADDRESS_PRODUCT_LIST.equals(reqKey) ||
                REQ_SELECTIONADDRESS_PRODUCTAFFILIATE_LIST.equals(reqKey) ||
                REQ_SELECTIONADDRESS_PRODUCTWAREHOUSE_LIST.equals(reqKey)) {
            // All three selection address keys carry the same list type, so one branch handles
            // them.
            List<ProductSelectionAddress> selectionAddressList = (List<ProductSelectionAddress>) resultInstance;
            ObservableList<ProductSelectionAddress> selectionAddressesrows = FXCollections.observableArrayList(selectionAddressList);
            Platform.runLater(() -> {
                tblSelectionAddresses.getItems().clear();
                tblSelectionAddresses.setItems(selectionAddressesrows);
                tblSelectionAddresses.updateWidth(tblSelectionAddresses.getWidth());
                // Example: 7 rows give the translated form of "browsing 1 - 7 from 7"; an empty
                // list gives "0 - 0 from 0".
                lCountRowsSelectionAddress.setText(Translation.translate("common.browsing") +
                        (selectionAddressesrows.size() > 0 ? " 1" : " 0") + " - " +
                        selectionAddressesrows.size() + " " +
                        Translation.translate("common.from") + " " +
                        selectionAddressesrows.size());
                // The storage place request is sent from inside the posted block, after the
                // selection addresses are shown, and it uses the table's current sort.
                getStoragePlaceList(tblStoragePlaces.getSort());
            });
            requestsToSent.countDown();
            logger.debug("ProductSelectionAddresses loaded ReplenishmentSelectionAddressListController");
        }
        if (REQ_STORAGEPLACE_FILTERED_LIST.equals(reqKey)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(resp.getRows());
            Platform.runLater(() -> {
                tblStoragePlaces.getItems().clear();
                tblStoragePlaces.setItems(rows);
                tblStoragePlaces.updateWidth(tblStoragePlaces.getWidth());
                lCountRowsSelectionPlace.setText(Translation.translate("common.browsing") +
                        (rows.size() > 0 ? " 1" : " 0") + " - " +
                        rows.size() + " " +
                        Translation.translate("common.from") + " " +
                        rows.size());
            });
            requestsToSent.countDown();
            logger.debug("StoragePlaces loaded ReplenishmentSelectionAddressListController");
        }
        // A successful insert sends "assignment" over the session's update endpoint and returns
        // early, so the latch check below does not apply to it.
        if (REQ_ASSIGNMENT_REPLENISHMENT_INSERT.equals(reqKey)) {
            Platform.runLater(() -> {
                bnConfirm.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
            });
            return;
        }
        // While the latch still has counts, the method returns here. At zero, await does not
        // block, since a latch at zero returns at once.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
        });
    }

    /**
     * The error message is first parsed as a JSON ServerResponse; a parse failure is ignored and
     * leaves resp null. A parsed reply gives a translated message key, formatted with its data
     * when present, and the plain translation if formatting throws. Without a parsed reply, the
     * localized message, then the raw message, then a generic key is used. Any failed request
     * re-enables the confirm button.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        if(resp != null) {
            if(resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if(error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
            bnConfirm.setDisable(false);
        });
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Returns the name of whatever modelMetaData last held; after init that is the entityitem_view
     * metadata, not the assignment model.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    @Override
    public void editObject(Object object) {
    }

    @Override
    public void removeObject(Object object) {
    }

    /**
     * Marks that a search has happened, so that later refreshes repeat the lookup and storage
     * place sorts reload the list.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        getProduct();
    }

    /**
     * Checks run in this order: product chosen, address selected, storage place selected, product
     * active, address not blocked for input or inventory, free room left, source not blocked for
     * output or inventory, and source not fully reserved. The first failure shows its translated
     * error and stops; only when all pass is an assignment built and posted.
     */
    public void handleConfirm(ActionEvent actionEvent) {
        if(product == null) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    Translation.translate("error.replenishment.product.notselected"),
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }
        if(tblSelectionAddresses.getSelectionModel().getSelectedItem() == null) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    Translation.translate("error.replenishment.selectionaddresses.notselected"),
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }
        if(tblStoragePlaces.getSelectionModel().getSelectedItem() == null) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    Translation.translate("error.replenishment.entityitem.notselected"),
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }
        if(!product.isActiveBoolean()) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    Translation.translate("error.replenishment.product.blocked"),
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }
        ProductSelectionAddress selectionAddress = tblSelectionAddresses.getSelectionModel().getSelectedItem();
        if(selectionAddress.isBlockedIn() || selectionAddress.isBlockedInventory()) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    Translation.translate("error.replenishment.selectionaddresses.blockedin"),
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }
        // Free room is the maximum threshold minus the current and pick quantities. For example,
        // 100 - 60 - 40 = 0, which is below DoubleFormat.e, so the address counts as full.
        if(selectionAddress.getMaxThreshold() - selectionAddress.getCurrentQuantity() - selectionAddress.getCurrentPickQuantity() < DoubleFormat.e) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    Translation.translate("error.replenishment.selectionaddresses.maxfull"),
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }
        EntityItem entityItem = tblStoragePlaces.getSelectionModel().getSelectedItem();
        if(entityItem.isBlockedOut() || entityItem.isBlockedInventory()) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    Translation.translate("error.replenishment.entityitem.blockedout"),
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }
        // A source whose pick-out quantity equals its product quantity within DoubleFormat.e is
        // fully reserved; a null pick-out quantity skips this check.
        if(entityItem.getPickOutQuantity() != null &&
                Math.abs(entityItem.getProductQuantity().doubleValue() - entityItem.getPickOutQuantity().doubleValue()) < DoubleFormat.e) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    Translation.translate("error.replenishment.product.inreserve"),
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }
        // The ids of the assignment, pick list and pick item are all generated here with random
        // UUIDs before the post.
        Assignment a = new Assignment();
        a.setId(UUID.randomUUID());
        // The assignment starts at the source entity and place, while the pick item's place is the
        // selection address, the destination.
        a.setStartEntity(entityItem.getEntity());
        a.setStartPlace(entityItem.getPlace());
        a.setType(AssignmentType.REPLENISHMENT);
        PickList pickList = new PickList();
        pickList.setId(UUID.randomUUID());
        a.setPickList(pickList);
        PickListItem pickItem = new PickListItem();
        pickItem.setId(UUID.randomUUID());
        pickItem.setFullEntity(false);
        pickItem.setPlace(selectionAddress.getPlace());
        pickItem.setOrderItem(null);
        pickItem.setProduct(entityItem.getProduct());
        pickItem.setBatch(entityItem.getBatch());
        pickItem.setSeries(entityItem.getSeries());
        pickItem.setQuality(entityItem.getQuality());
        // The amount moved is the smaller of this free room and the source's stock minus its
        // pick-out quantity. For example, 100 - 30 - 10 = 60 free, with a source quantity of 80
        // and a pick-out of 50, moves 30. Start and finish amounts are set equal.
        double replenishmentValue = selectionAddress.getMaxThreshold() - selectionAddress.getCurrentQuantity() - selectionAddress.getCurrentPickQuantity();
        // unit type 2 is counted by weight; a product without a unit is counted by quantity
        if(entityItem.getProduct().getUnit() != null && entityItem.getProduct().getUnit().getUnitType() == 2) {
            double itemWeight = entityItem.getWeight();
            if(entityItem.getPickOutQuantity() != null) {
                itemWeight -= entityItem.getPickOutQuantity();
            }
            itemWeight = Math.min(replenishmentValue, itemWeight);
            pickItem.setStartWeight(itemWeight);
            pickItem.setFinishWeight(itemWeight);
        } else {
            double itemQuantity = entityItem.getQuantity();
            if(entityItem.getPickOutQuantity() != null) {
                itemQuantity -= entityItem.getPickOutQuantity();
            }
            itemQuantity = Math.min(replenishmentValue, itemQuantity);
            pickItem.setStartQuantity(itemQuantity);
            pickItem.setFinishQuantity(itemQuantity);
        }
        pickItem.setExpirationDate(entityItem.getExpirationDate());
        pickItem.setManufactureDate(entityItem.getManufactureDate());
        pickItem.setType(PickListItemType.REPLENISHMENT);
        pickItem.setStatus(PickListItemStatus.WORK);
        pickList.getItems().add(pickItem);
        // Disabled before sending so a second click cannot post again; the insert reply or
        // responseError enables it again.
        bnConfirm.setDisable(true);
        PostReplenishmentAssignmentRequest req = new PostReplenishmentAssignmentRequest(a, this, REQ_ASSIGNMENT_REPLENISHMENT_INSERT);
        req.makeRequest();
    }

    /**
     * A product chosen in the dialog fills the three text fields but sends no request, so the
     * tables change only on the next search. Choosing the product already held returns without
     * touching anything.
     */
    public void handleProductChoice() {
        StringBuilder sb = new StringBuilder();
        sb.append("P").append(",").
                append("S");
        ProductChoiceDialog dlg = new ProductChoiceDialog(tabHolder.getOwnerWindow(), sb.toString(), null, null, null,
                false);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            if (product != null && product.getId().equals(dlg.getProduct().getId())) {
                return;
            }
            product = dlg.getProduct();
            tfProduct.setText(product.getProductName() != null ? product.getProductName() : "");
            tfProductArticuleNumber.setText(product.getArticleNumber() != null ? product.getArticleNumber() : "");
            tfProductUnit.setText(product.getUnit() != null && product.getUnit().getUnitName() != null ? product.getUnit().getUnitName() : "");
        }
    }

    /**
     * Affiliate checks are kept when only one affiliate exists, so the auto-checked one stays.
     * Warehouse checks are cleared when either box holds more than one entry, and warehouse items
     * only when there are several affiliates. The product and both snapshots are reset while the
     * tables keep their rows, so sort changes are ignored until a product is set again.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 ||
                cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        tfProductArticuleNumber.setText("");
        tfProduct.setText("");
        tfProductUnit.setText("");
        product = null;
        affiliateSearchIds = null;
        warehouseSearchIds = null;
    }

    /**
     * Writes the selection address table to a temporary .xlsx file and opens it with the desktop's
     * default application; I/O failures are rethrown unchecked.
     */
    public void handleExportSelectionAddressButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("SelectionAddressList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblSelectionAddresses);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The table is rebuilt and the metadata posted even when the dialog is cancelled, in which
     * case the current metadata is reused. Rows are copied out, the table is emptied and
     * re-initialised with the metadata, and the copies are put back so the current rows survive
     * the column rebuild. The save reply goes through responseDone under REQ_SAVE_MODELMETADATA.
     */
    public void handleSelectionAddressListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblSelectionAddresses.getMetaData();
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        List<ProductSelectionAddress> selectionAddresses = new ArrayList<>();
        for (ProductSelectionAddress selectionAddress : tblSelectionAddresses.getItems()) {
            selectionAddresses.add(new ProductSelectionAddress(selectionAddress));
        }
        tblSelectionAddresses.setItems(FXCollections.observableArrayList());
        tblSelectionAddresses.init(md, this);
        tblSelectionAddresses.getItems().addAll(selectionAddresses);
        tblSelectionAddresses.refresh();
        tblSelectionAddresses.updateWidth(tblSelectionAddresses.getWidth());
        tblSelectionAddresses.setCursor(Cursor.DEFAULT);
        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Same export as for selection addresses, applied to the storage place table under a different
     * file prefix.
     */
    public void handleExportStoragePlaceButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("StoragePlacesList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblStoragePlaces);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same rebuild as for the selection address table, except that each copied item also has the
     * original's change time set on it explicitly.
     */
    public void handleStoragePlaceListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblStoragePlaces.getMetaData();
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        List<EntityItem> items = new ArrayList<>();
        for (EntityItem item : tblStoragePlaces.getItems()) {
            items.add(new EntityItem(item));
            items.get(items.size() - 1).setChangeTime(item.getChangeTime());
        }
        tblStoragePlaces.setItems(FXCollections.observableArrayList());
        tblStoragePlaces.init(md, this);
        tblStoragePlaces.getItems().addAll(items);
        tblStoragePlaces.refresh();
        tblStoragePlaces.updateWidth(tblStoragePlaces.getWidth());
        tblStoragePlaces.setCursor(Cursor.DEFAULT);
        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Sort changes before the first search or after a cleared filter are ignored, because
        // getStoragePlaceList needs a loaded product.
        if (!searchDown || product == null) {
            return;
        }
        // The sort fields are passed straight through; an empty list makes getStoragePlaceList
        // fall back to the table's own sort.
        getStoragePlaceList(sortFields);

    }

}
