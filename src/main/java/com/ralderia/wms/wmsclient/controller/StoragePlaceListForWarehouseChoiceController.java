/*
 * Runs a dialog for choosing storage places of one warehouse, filtered by the place types and
 * storage areas the user checks, and adds the chosen places to a list the caller supplies. init
 * stores the dialog, warehouse id and target list, asks the server for place types and either asks
 * for the warehouse's areas or uses areas passed in, and then wires up the table. Each server
 * reply comes back through responseDone, where the request key picks the branch, and control
 * updates run later on the JavaFX thread. Table pages load through getList, which builds the
 * filter from the checked boxes and the inherited paging fields. handleChoice merges the checked
 * rows into the shared list and closes the dialog with OK.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoragePlaceListForWarehouseChoiceController extends DataScrollableController<ClientStoragePlace> implements EditController, NetworkCallback<Object>, TableSortListener, ModelTableController<ClientStoragePlace> {
    private final Logger logger = LoggerFactory.getLogger(StoragePlaceListForWarehouseChoiceController.class);
    /**
     * These keys tag each request so that responseDone can tell which reply has arrived; each key
     * only has to differ from the other two.
     */
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGEPLACE_TYPE_LIST = "storageplace_type_list";
    private static final String REQ_STORAGEPLACE_FILTERED_LIST = "storageplace_filtered_list";
    @FXML
    private CheckComboBox<SPType> cbType;
    @FXML
    private CheckComboBox<ClientStorageArea> cbArea;
    @FXML
    public ModelTable<ClientStoragePlace> tblStoragePlaces;
    private AbstractEditDialog stage;
    /**
     * Fetched from the shared cache when the controller is built and handed to the table in init.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("storageplace_choice");
    /**
     * Created in init with a count of 2, counted down once when the type list arrives and once
     * when the areas arrive or are supplied by the caller. Filtered-list replies count it down as
     * well, which has no effect once the count is zero.
     */
    private CountDownLatch requestsToSent;
    /**
     * This is the caller's own list: handleChoice adds to it and getPlaces returns the same
     * reference.
     */
    private List<StoragePlace> places;
    private UUID warehouseId;

    @Override
    public AbstractEditDialog getStage() {
        return stage;
    }

    /**
     * Reloads the current page window (inherited startRow and rowsCount) with the table's current
     * sort.
     */
    public void refreshContent() {
        getList(tblStoragePlaces.getSort(), startRow, rowsCount);
    }

    public List<StoragePlace> getPlaces() {
        return places;
    }

    /**
     * Joins the ids of the checked areas with commas, so two checked areas give "id1,id2". The
     * empty-builder test puts a comma only between ids. It returns null when nothing is checked,
     * so getList leaves out the area filter.
     */
    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for (ClientStorageArea a : areas) {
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
     * Builds the type filter the same way as getAreaIds: ids joined by commas, or null when no
     * type is checked.
     */
    private String getTypeIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<SPType> spTypes = cbType.getCheckModel().getCheckedItems();
        for (SPType spType : spTypes) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(spType.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    public void init(AbstractEditDialog stage, UUID warehouseId, List<ClientStorageArea> areas, List<StoragePlace> places) {
        this.stage = stage;
        this.places = places;
        this.warehouseId = warehouseId;
        setTable(tblStoragePlaces);
        GetSPTypeListRequest sptReq = new GetSPTypeListRequest(this, REQ_STORAGEPLACE_TYPE_LIST);
        GetStorageAreaListForWarehouseRequest areaReq = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        // One count for each of the two start-up lists, types and areas.
        requestsToSent = new CountDownLatch(2);
        sptReq.makeRequest();
        // Areas handed in by the caller are offered checked instead of loading the warehouse's.
        if (areas != null) {
            // The area request is not sent in this branch, so its count is released here. Only the
            // given areas are offered, all of them checked.
            requestsToSent.countDown();
            cbArea.getItems().addAll(areas);
            cbArea.getCheckModel().checkAll();
        } else {
            areaReq.makeRequest();
        }
        // Sorting a column header calls handleSortChanged on this controller, which reloads from
        // the first page.
        tblStoragePlaces.setSortListener(this);
        tblStoragePlaces.init(modelMetaData, this);
        // Arrow and page keys go to the inherited handleScroll, so keyboard moves use the same
        // path as scrolling.
        tblStoragePlaces.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.UP ||
                        event.getCode() == KeyCode.KP_UP ||
                        event.getCode() == KeyCode.PAGE_UP ||
                        event.getCode() == KeyCode.DOWN ||
                        event.getCode() == KeyCode.KP_DOWN ||
                        event.getCode() == KeyCode.PAGE_DOWN) {
                    handleScroll();
                }
            }
        });
    }

    /**
     * A null or empty order falls back to the table's sort. warehouseId is always sent, and
     * typeIds and areaIds only when something is checked; with no checks the filter holds only the
     * warehouse. The reply is handled in the filtered-list branch of responseDone.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = tblStoragePlaces.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String typeIds = getTypeIds();
        String areaIds = getAreaIds();
        if (typeIds != null) {
            filterMap.put("typeIds", typeIds);
        }
        filterMap.put("warehouseId", warehouseId);
        if (areaIds != null) {
            filterMap.put("areaIds", areaIds);
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostStoragePlaceListRequest req = new PostStoragePlaceListRequest(params, this, REQ_STORAGEPLACE_FILTERED_LIST);
        req.makeRequest();
    }

    /**
     * Matches by id rather than by object, because a reload replaces every row with a new
     * instance. It does nothing when no row has that id.
     */
    private void selectObjectById(UUID id) {
        ObservableList<ClientStoragePlace> rows = tblStoragePlaces.getItems();
        for (ClientStoragePlace sp : rows) {
            if (sp.getId().equals(id)) {
                tblStoragePlaces.getSelectionModel().select(sp);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_STORAGEPLACE_TYPE_LIST.equals(reqKey)) {
            List<SPType> typeList = (List<SPType>) resultInstance;
            requestsToSent.countDown();
            ObservableList<SPType> olist = FXCollections.observableArrayList(typeList);
            Platform.runLater(() -> {
                // Checks are cleared before the items, so a repeated reply replaces the list
                // instead of adding to it.
                cbType.getCheckModel().clearChecks();
                cbType.getItems().clear();
                cbType.getItems().addAll(olist);
            });
            logger.debug("Types loaded");
        }
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbArea.getItems().addAll(rows);
                // A warehouse with exactly one area gets that area checked, so the area filter
                // applies at once.
                if (storageAreasList.size() == 1) {
                    cbArea.getCheckModel().check(0);
                }
            });
            logger.debug("Storageareas loaded");
        }
        if (reqKey.equals(REQ_STORAGEPLACE_FILTERED_LIST)) {
            FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
            // fullCount is the number of matching rows on the server, kept in totalRows for
            // paging, while rows holds only this page.
            int rowCount = resp.getFullCount();
            requestsToSent.countDown();
            totalRows = rowCount;
            Platform.runLater(() -> {
                // The selection and the first visible index are read before the items are
                // replaced, so that the same place can be selected again by id and the scroll
                // position kept in lastScrollIndex.
                ClientStoragePlace sp = tblStoragePlaces.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblStoragePlaces.getFirstVisibleIndex();
                logger.debug(String.format("lastScrollIndex = %d", lastScrollIndex));
                tblStoragePlaces.getItems().clear();
                tblStoragePlaces.setItems(rows);
                tblStoragePlaces.refresh();
                tblStoragePlaces.updateWidth(tblStoragePlaces.getWidth());
                tblStoragePlaces.setCursor(Cursor.DEFAULT);
                // loadedRows is the size of this page only, for example 50 rows loaded starting at
                // startRow.
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                if (sp != null) {
                    selectObjectById(sp.getId());
                }
                addScrollBarListener();
            });
            logger.debug("Storageplaces loaded");
        }
    }

    /**
     * The error message is parsed as a JSON ServerResponse. If parsing fails, the message is
     * shown as it is.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // When the response carries data, the translated text is used as a format
                    // pattern with that data. If formatting throws, the plain translated text is
                    // shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception ignored) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // A message that is not JSON is shown as is, the localized text first; if neither
            // message exists, the translated unknown-error text is shown.
            if (error.getLocalizedMessage() != null || error.getMessage() != null) {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            } else {
                msg = Translation.translate("error.server.unknown");
            }
        }
        String finalMsg = msg;
        // The alert is built and shown on the JavaFX thread, and it waits there until the user
        // presses OK.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        // The search runs like a sort change with the current sort: it returns to the first page
        // and applies the checked filters.
        handleSortChanged(tblStoragePlaces.getSort());
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // The page window goes back to the first ROWS_PER_PAGE rows, the old window values are set
        // to match, and the loaded count is cleared before the reload.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void editObject(ClientStoragePlace object) {

    }

    @Override
    public void removeObject(ClientStoragePlace object) {

    }

    @Override
    public void handleSave() throws JsonProcessingException {

    }

    @Override
    public void handleClose() {
        // Closing with CANCEL leaves the caller's places list unchanged.
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    /**
     * Clearing the checks means getTypeIds and getAreaIds return null on the next load.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getCheckModel().clearChecks();
        cbArea.getCheckModel().clearChecks();
        // Reloads from the first page with only the warehouse filter.
        handleSortChanged(tblStoragePlaces.getSort());
    }

    public void handleChoice(ActionEvent actionEvent) {
        // It scans only the rows of the loaded page and reads each row's own isSelected flag, not
        // the table's selection model. Ids already in places are skipped, so if places holds A and
        // rows A and B are checked, only B is added.
        boolean selected = false;
        for (int i = 0; i < tblStoragePlaces.getItems().size(); i++) {
            ClientStoragePlace place = tblStoragePlaces.getItems().get(i);
            if (place.isSelected()) {
                selected = true;
                boolean find = false;
                if (places != null) {
                    for (StoragePlace p : places) {
                        if (p.getId().equals(place.getId())) {
                            find = true;
                            break;
                        }
                    }
                }
                if (!find) {
                    places.add(place);
                }
            }
        }
        // If no row is checked, the dialog stays open and nothing is set as its result.
        if (!selected) return;
        stage.setResult(ButtonType.OK);
        // The close runs later on the JavaFX thread, after the OK result has been set.
        Platform.runLater(() -> stage.close());
    }
}
