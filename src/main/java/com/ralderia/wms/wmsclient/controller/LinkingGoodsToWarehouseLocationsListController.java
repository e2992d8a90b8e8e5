/*
 * Drives a JavaFX tab that lists products linked to warehouse locations, filtered by affiliate,
 * warehouse, storage area, storage place, type, unit, product name, article and a
 * without-remainders flag. The location filters cascade: checking affiliates loads their
 * warehouses, checking warehouses loads their areas, and the checked areas feed a place choice
 * dialog. Lookup answers arrive in responseDone under a request key. Each one counts down the
 * shared requestsToSent latch, refills its combo box on the FX thread and restores earlier checks
 * from the comma-joined id strings kept in the *SearchIds fields. The refresh and sort paths
 * request products only after the search button has been pressed once, and the listRequest flag
 * holds that request back until the pending lookups have answered. One filter map layout serves
 * paging, Excel export and saved filters, and edited column settings are posted back as model
 * metadata.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.Unit;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetMeterUnitListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostProductToLinkingGoodsRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldWithTooltip;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.StoragePlaceListForWarehouseChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkingGoodsToWarehouseLocationsListController extends DataScrollableController<Product>
    implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<Product> {

  private final Logger logger =
      LoggerFactory.getLogger(LinkingGoodsToWarehouseLocationsListController.class);

  /**
   * Request keys are passed with each request and come back to responseDone or responseError,
   * which branch on them, so each key must stay distinct among the requests this controller sends.
   */
  private static final String REQ_AFFILIATE_LIST = "affiliate_list";
  private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
  private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
  private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
  private static final String REQ_TYPE_LIST = "type_list";
  private static final String REQ_METER_UNITS = "meterunits";
  private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

  /**
   * Two keys for the same product request: one fills the visible page, the other feeds the Excel
   * export.
   */
  private static final String REQ_PRODUCT_LIST = "product_list";
  private static final String REQ_PRODUCT_LIST_EXPORT = "product_list_export";

  /**
   * Keys for loading, saving and deleting the filter stored under this table's model metadata id.
   */
  private static final String REQ_SAVEDFILTER = "savedfilter";
  private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
  private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

  /**
   * Table metadata for this screen, taken once from the client cache in the constructor and reused
   * for the visible table, the export table and the saved filter's owner id.
   */
  private final ModelMetaData modelMetaData;

  /**
   * Shows the browsing counter written after each page of products loads.
   */
  @FXML Label lCountRows;
  @FXML public ModelTable<Product> tblLinkingGoodsToWarehouseLocations;
  @FXML public Button bnExport;

  /**
   * Type and unit checks are put back from typeSearchIds and unitSearchIds whenever their lists
   * reload.
   */
  @FXML private CheckComboBox<SPType> cbType;
  @FXML private CheckComboBox<Affiliate> cbAffiliate;
  @FXML private CheckComboBox<Warehouse> cbWarehouse;
  @FXML private CheckComboBox<ClientStorageArea> cbArea;
  /**
   * Shows the chosen storage places by their display text; the ids sent to the server come from
   * places instead.
   */
  @FXML private TextFieldWithTooltip tfStoragePlaces;
  @FXML public Button bnStoragePlacesChoice;
  @FXML private TextField tfProductName;
  @FXML private TextField tfProductArticle;
  @FXML private CheckBox cbWithoutRemainders;
  @FXML private CheckComboBox<Unit> cbUnit;

  private TabHolder tabHolder;
  private ContentTab contentTab;
  private Employee currEmployee;
  /**
   * Storage places picked in the choice dialog. The list is replaced on OK there, and cleared when
   * the checked areas change or the filter is cleared. Its ids become storagePlaceIds.
   */
  private List<StoragePlace> places = new ArrayList<>();

  /**
   * Set by refreshContent when the product list must wait for pending lookup answers. The handler
   * that sees the lookups settle requests the list, and the product list answer resets the flag.
   */
  private boolean listRequest = false;
  /**
   * Becomes true on the first press of the search button and stays true. Until then, sort changes
   * and refreshes do not request products.
   */
  private boolean searchDown = false;
  /**
   * Comma-joined ids kept across list reloads, so checks can be put back after a combo box is
   * cleared and refilled; they come from the current checks or from a loaded saved filter.
   */
  private String affiliateSearchIds;
  private String warehouseSearchIds;
  private String areaSearchIds;
  private String placeSearchIds;
  private String typeSearchIds;
  private String unitSearchIds;
  private SavedFilter savedFilter;

  /**
   * Counts the lookup answers still expected after a refresh or a saved filter load. It starts at
   * zero, so answers that arrive with no refresh pending pass straight through to the end of
   * responseDone.
   */
  private CountDownLatch requestsToSent = new CountDownLatch(0);

  /**
   * The employee read here decides, in refreshContent and in the saved filter branch, whether all
   * affiliates or only the employee's own affiliates are loaded.
   */
  public LinkingGoodsToWarehouseLocationsListController() {
    modelMetaData = ModelMetaDataCache.getInstance().get("product_linking_goods_to_warehouse");
    currEmployee = Session.getInstance().getEmployee();
  }

  /**
   * Joins the ids of the checked affiliates with commas in check order; two checked affiliates
   * give "id1,id2". It returns null rather than an empty string when nothing is checked, and
   * callers test for null to mean no filter.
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
   * Same joining over the checked warehouses. A null result makes getList and the export empty the
   * table instead of sending a request.
   */
  private String getWarehouseIds() {
    StringBuilder sb = new StringBuilder();
    ObservableList<com.ralderia.wms.common.model.Warehouse> warehouses =
        cbWarehouse.getCheckModel().getCheckedItems();

    for (com.ralderia.wms.common.model.Warehouse wh : warehouses) {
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
   * Same joining over the checked storage areas; null when none is checked.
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
   * Joins the ids of the places chosen in the dialog rather than any combo box checks; null when
   * places is null or empty.
   */
  private String getPlaceIds() {
    if (places == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();

    for (StoragePlace sp : places) {
      if (!sb.toString().equals("")) {
        sb.append(",");
      }
      sb.append(sp.getId().toString());
    }
    if (!sb.toString().equals("")) {
      return sb.toString();
    }
    return null;
  }

  /**
   * Same joining over the checked storage place types; null when none is checked.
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

  /**
   * Same joining over the checked units; null when none is checked.
   */
  private String getUnitIds() {
    StringBuilder sb = new StringBuilder();
    ObservableList<Unit> units = cbUnit.getCheckModel().getCheckedItems();

    for (Unit unit : units) {
      if (!sb.toString().equals("")) {
        sb.append(",");
      }
      sb.append(unit.getId().toString());
    }

    if (!sb.toString().equals("")) {
      return sb.toString();
    }

    return null;
  }

  /**
   * Wires the cascade handlers, which run when a combo box popup closes, and binds the table to
   * this controller for sorting. It then asks for the saved filter, whose answer starts the first
   * lookups.
   */
  @Override
  public void init(TabHolder tabHolder, ContentTab contentTab) {
    this.tabHolder = tabHolder;
    this.contentTab = contentTab;
    setTable(tblLinkingGoodsToWarehouseLocations);

    // The lower levels' checks are saved before loadWarehouses clears them, so the warehouse and
    // area answers can re-check the same ids. With no affiliate checked, both lower lists are
    // emptied and nothing is requested.
    cbAffiliate.addEventHandler(
        ComboBox.ON_HIDDEN,
        event -> {
          String afiliateIds = getAffiliateIds();
          warehouseSearchIds = getWarehouseIds();
          areaSearchIds = getAreaIds();
          placeSearchIds = getPlaceIds();

          if (afiliateIds != null) {
            loadWarehouses(afiliateIds);
          } else {
            cbWarehouse.getCheckModel().clearChecks();
            cbArea.getCheckModel().clearChecks();
            cbWarehouse.getItems().clear();
            cbArea.getItems().clear();
          }
        });

    // Same pattern one level down: the area and place ids are saved, then areas are reloaded for
    // the checked warehouses, or the area list is emptied.
    cbWarehouse.addEventHandler(
        ComboBox.ON_HIDDEN,
        event -> {
          String warehouseIds = getWarehouseIds();
          areaSearchIds = getAreaIds();
          placeSearchIds = getPlaceIds();

          if (warehouseIds != null) {
            loadStorageAreas(warehouseIds);
          } else {
            cbArea.getCheckModel().clearChecks();
            cbArea.getItems().clear();
          }
        });

    // The old and new area id strings are compared, and any difference clears the chosen places,
    // including a change to or from none. For example, "a1" becoming "a1,a2" clears them, while
    // closing the popup with unchanged checks keeps them.
    cbArea.addEventHandler(
        ComboBox.ON_HIDDEN,
        event -> {
          String areaSearchIdsOld = areaSearchIds;
          areaSearchIds = getAreaIds();
          if ((areaSearchIdsOld == null && areaSearchIds != null)
              || (areaSearchIdsOld != null && areaSearchIds == null)
              || (areaSearchIdsOld != null
                  && areaSearchIds != null
                  && !areaSearchIdsOld.equals(areaSearchIds))) {
            placeSearchIds = null;
            places.clear();
            tfStoragePlaces.setText("");
          }
        });

    // Header sort changes come back through handleSortChanged.
    tblLinkingGoodsToWarehouseLocations.setSortListener(this);
    tblLinkingGoodsToWarehouseLocations.init(modelMetaData, this);
    tblLinkingGoodsToWarehouseLocations.setCursor(Cursor.DEFAULT);
    tblLinkingGoodsToWarehouseLocations.setEditProduct(true);
    // The answer arrives in responseDone under REQ_SAVEDFILTER, where it is checked for null
    // before use.
    GetSavedFilterRequest req =
        new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
    req.makeRequest();
  }

  /**
   * Warehouse and area lists and their checks are emptied before the request, so stale entries
   * never mix with the answer; the answer re-checks from warehouseSearchIds.
   */
  private void loadWarehouses(String affiliateIds) {
    cbWarehouse.getCheckModel().clearChecks();
    cbWarehouse.getItems().clear();

    cbArea.getCheckModel().clearChecks();
    cbArea.getItems().clear();

    GetWarehouseWmsListForAffiliatesRequest req =
        new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
    req.makeRequest();
  }

  /**
   * Areas are emptied the same way before the request; the answer re-checks from areaSearchIds.
   */
  private void loadStorageAreas(String warehouseIds) {
    cbArea.getCheckModel().clearChecks();
    cbArea.getItems().clear();

    GetStorageAreaListForWarehousesRequest req =
        new GetStorageAreaListForWarehousesRequest(
            warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
    req.makeRequest();
  }

  /**
   * Reloads the lookup lists named in changedObjectNames, or all of them when the list is empty,
   * then the product list if a search was run. The latch is sized for every answer expected,
   * including the warehouse and area lists the affiliate answer will chain to.
   */
  public void refreshContent(List<String> changedObjectNames) {
    // All current checks are saved first, because the answers clear and refill each combo box and
    // restore checks from these strings.
    affiliateSearchIds = getAffiliateIds();
    typeSearchIds = getTypeIds();
    warehouseSearchIds = getWarehouseIds();
    areaSearchIds = getAreaIds();
    placeSearchIds = getPlaceIds();
    unitSearchIds = getUnitIds();
    GetAffiliateListRequest affiliateListRequest = null; // preload affiliates
    GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
    GetSPTypeListRequest sptReq = null; // preload type list
    GetMeterUnitListRequest munitListRequest = null; // preload unit list
    int requestCount = 0;

    // Any change in the location hierarchy reloads affiliates, because warehouse and area lists
    // are only reached through the affiliate answer.
    boolean affiliateChange =
        changedObjectNames.size() == 0
            || changedObjectNames.contains("affiliate")
            || changedObjectNames.contains("warehouse")
            || changedObjectNames.contains("storagearea")
            || changedObjectNames.contains("storageplace");

    if (affiliateChange) {
      requestCount++;
      if (currEmployee.getUser().isAdmin()) {
        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
      } else {
        affiliateListForEmployeeRequest =
            new GetAffiliateListForEmployeeRequest(
                currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
      }
    }

    boolean spTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("sptype");
    if (spTypeChange) {
      requestCount++;
      sptReq = new GetSPTypeListRequest(this, REQ_TYPE_LIST);
    }
    boolean munitChange = changedObjectNames.size() == 0 || changedObjectNames.contains("unit");
    if (munitChange) {
      requestCount++;
      munitListRequest = new GetMeterUnitListRequest(this, REQ_METER_UNITS);
    }
    // Worked count for an empty name list with affiliates and warehouses checked: affiliate 1,
    // type 1, unit 1, chained warehouse list 1, chained area list 1, giving 5. With only "unit"
    // named, the count is 1.
    if (affiliateChange && affiliateSearchIds != null) {
      requestCount++;
    }
    if (affiliateChange && warehouseSearchIds != null) {
      requestCount++;
    }

    // The latch is replaced before any request is sent, so every answer counts down this latch and
    // not the previous one.
    requestsToSent = new CountDownLatch(requestCount);

    if (sptReq != null) {
      sptReq.makeRequest();
    }

    if (munitListRequest != null) {
      munitListRequest.makeRequest();
    }
    if (affiliateListRequest != null) {
      affiliateListRequest.makeRequest();
    }
    if (affiliateListForEmployeeRequest != null) {
      affiliateListForEmployeeRequest.makeRequest();
    }

    // With lookups pending, the list waits for the listRequest check in the answer handlers. With
    // none pending, a latch of one is set and the current page is requested at once with the
    // table's sort.
    if (searchDown) {
      if (requestCount != 0) {
        listRequest = true;
      } else {
        requestsToSent = new CountDownLatch(1);
        getList(tblLinkingGoodsToWarehouseLocations.getSort(), startRow, rowsCount);
      }
    }
  }

  /**
   * Requests one page of products for the current filters under REQ_PRODUCT_LIST. Without a
   * checked warehouse the table is emptied and no request is made, so a search needs at least one
   * warehouse.
   */
  @Override
  public void getList(List<String> order, int start, int count) {
    if (getWarehouseIds() == null) {
      tblLinkingGoodsToWarehouseLocations.getItems().clear();
      return;
    }
    // A missing or empty order falls back to the table's current sort.
    if (order == null || order.size() == 0) {
      order = tblLinkingGoodsToWarehouseLocations.getSort();
    }

    FilteredTableRequest params = new FilteredTableRequest();
    Map<String, Object> filterMap = params.getFilterMap();
    String afiliateIds = getAffiliateIds();
    String warehouseIds = getWarehouseIds();
    String areaIds = getAreaIds();
    String placeIds = getPlaceIds();
    String typeIds = getTypeIds();
    String unitsIds = getUnitIds();

    // Only filters with a value are put into the map, so unchecked lists and blank fields send no
    // key at all.
    if (typeIds != null) {
      filterMap.put("typeIds", typeIds);
    }
    if (afiliateIds != null) {
      filterMap.put("affiliateIds", afiliateIds);
    }
    if (warehouseIds != null) {
      filterMap.put("warehouseIds", warehouseIds);
    }

    if (areaIds != null) {
      filterMap.put("storageAreaIds", areaIds);
    }

    if (placeIds != null) {
      filterMap.put("storagePlaceIds", placeIds);
    }

    if (unitsIds != null) {
      filterMap.put("unit_ids", unitsIds);
    }

    // The flag is sent as true only when ticked; an unticked box sends no key.
    if (cbWithoutRemainders.isSelected()) {
      filterMap.put("withoutRemainders", true);
    }

    // Blank or whitespace-only text sends no key, but non-blank text is sent as typed, including
    // any surrounding spaces.
    if (tfProductArticle.getText().trim() != null
        && !tfProductArticle.getText().trim().equals("")) {
      filterMap.put("productArticle", tfProductArticle.getText());
    }

    if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
      filterMap.put("productName", tfProductName.getText());
    }

    params.setFilterMap(filterMap);
    params.setOrder(order);
    params.setStart(start);
    params.setCount(count);
    PostProductToLinkingGoodsRequest request =
        new PostProductToLinkingGoodsRequest(params, "P", this, REQ_PRODUCT_LIST);
    request.makeRequest();
  }

  @Override
  public boolean canBeClosed() {
    return true;
  }

  @Override
  public String getModelMetadataName() {
    return modelMetaData.getModelName();
  }

  private void selectObjectById(UUID id) {}

  /**
   * One callback serves every request. Each lookup branch counts down requestsToSent and then
   * moves its UI work to the FX thread with Platform.runLater. After all branches, the list is
   * requested if the latch has reached zero and listRequest is set.
   */
  @Override
  public void responseDone(Object resultInstance, String reqKey) {
    // A loaded saved filter seeds the *SearchIds strings, fills the text fields and checkbox, and
    // requests only the lookups whose ids were saved. Their answers re-check the saved ids and
    // carry the cascade down.
    if (reqKey.equals(REQ_SAVEDFILTER)) {
      savedFilter = (SavedFilter) resultInstance;

      if (savedFilter != null) {
        Map<String, Object> filterMap = savedFilter.getFilterMap();
        if (filterMap.get("affiliateIds") != null) {
          affiliateSearchIds = filterMap.get("affiliateIds").toString();
        }
        if (filterMap.get("warehouseIds") != null) {
          warehouseSearchIds = filterMap.get("warehouseIds").toString();
        }
        if (filterMap.get("storageAreaIds") != null) {
          areaSearchIds = filterMap.get("storageAreaIds").toString();
        }
        if (filterMap.get("storagePlaceIds") != null) {
          placeSearchIds = filterMap.get("storagePlaceIds").toString();
        }

        if (filterMap.get("unit_ids") != null) {
          unitSearchIds = filterMap.get("unit_ids").toString();
        }
        if (filterMap.get("typeIds") != null) {
          typeSearchIds = filterMap.get("typeIds").toString();
        }
        // The text controls are changed on the FX thread. The withoutRemainders key only needs to
        // be present to tick the box.
        Platform.runLater(
            () -> {
              if (filterMap.get("productArticle") != null) {
                tfProductArticle.setText(filterMap.get("productArticle").toString());
              }
              if (filterMap.get("productName") != null) {
                tfProductName.setText(filterMap.get("productName").toString());
              }
              if (filterMap.get("withoutRemainders") != null) {
                cbWithoutRemainders.setSelected(true);
              }
            });

        GetAffiliateListRequest affiliateListRequest = null; // preload affiliates
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetSPTypeListRequest sptReq = null; // preload type list
        GetMeterUnitListRequest munitListRequest = null; // preload unit list
        int requestCount = 0;

        // Here the latch counts only the lookups sent: affiliate, type and unit, so at most three.
        if (affiliateSearchIds != null) {
          requestCount++;
          if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
          } else {
            affiliateListForEmployeeRequest =
                new GetAffiliateListForEmployeeRequest(
                    currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
          }
        }
        if (typeSearchIds != null) {
          requestCount++;
          sptReq = new GetSPTypeListRequest(this, REQ_TYPE_LIST);
        }
        if (unitSearchIds != null) {
          requestCount++;
          munitListRequest = new GetMeterUnitListRequest(this, REQ_METER_UNITS);
        }

        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {
          affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
          affiliateListForEmployeeRequest.makeRequest();
        }
        if (munitListRequest != null) {
          munitListRequest.makeRequest();
        }
        if (sptReq != null) {
          sptReq.makeRequest();
        }
      }
    }

    // Save and delete only confirm success in a dialog; no state changes here.
    if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
      Platform.runLater(
          () -> {
            AlertDialog info =
                new AlertDialog(
                    tabHolder.getOwnerWindow(),
                    Alert.AlertType.CONFIRMATION,
                    Translation.translate("common.savefilter.success"),
                    ButtonType.OK);
            info.showAndWait();
          });
    }

    if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
      Platform.runLater(
          () -> {
            AlertDialog info =
                new AlertDialog(
                    tabHolder.getOwnerWindow(),
                    Alert.AlertType.CONFIRMATION,
                    Translation.translate("common.deletesavefilter.success"),
                    ButtonType.OK);
            info.showAndWait();
          });
    }

    // The unit list is cleared and refilled, then each unit whose id string occurs inside
    // unitSearchIds is checked. A single unit is not checked automatically.
    if (REQ_METER_UNITS.equals(reqKey)) {
      List<Unit> unitList = (List<Unit>) resultInstance;
      requestsToSent.countDown();
      Platform.runLater(
          () -> {
            cbUnit.getCheckModel().clearChecks();
            cbUnit.getItems().clear();
            cbUnit.getItems().addAll(unitList);
            if (unitSearchIds != null) {
              // For example, with unitSearchIds "u1,u3", the units whose ids print as u1 and u3
              // get checked.
              for (int i = 0; i < unitList.size(); i++) {
                if (unitSearchIds != null
                    && unitSearchIds.indexOf(unitList.get(i).getId().toString()) >= 0) {
                  cbUnit.getCheckModel().check(i);
                }
              }
            }
            logger.debug("Meter units loaded");
          });
    }

    // Both affiliate request keys share this branch. A single affiliate is checked automatically;
    // otherwise the saved ids are re-checked, and any resulting check starts the warehouse load.
    if (REQ_AFFILIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
      List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
      ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
      requestsToSent.countDown();
      Platform.runLater(
          () -> {
            cbAffiliate.getCheckModel().clearChecks();
            cbAffiliate.getItems().clear();
            cbAffiliate.getItems().addAll(rows);

            if (affiliateList.size() == 1) {
              cbAffiliate.getCheckModel().check(0);
            } else {
              if (affiliateSearchIds != null) {
                for (int i = 0; i < affiliateList.size(); i++) {
                  if (affiliateSearchIds != null
                      && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                    cbAffiliate.getCheckModel().check(i);
                  }
                }
              }
            }
            // The checks are read back after restoring them, and this decides whether the cascade
            // continues.
            String affiliateIds = getAffiliateIds();
            if (affiliateIds != null) {
              loadWarehouses(affiliateIds);
            }

            // The list is reloaded here only when no affiliate stays checked although some were
            // saved before the refresh. Otherwise the next level restores its checks first, or the
            // end of responseDone reloads.
            if (listRequest
                && affiliateIds == null && affiliateSearchIds != null) {
              listRequest = false;
              getList(tblLinkingGoodsToWarehouseLocations.getSort(), startRow, rowsCount);
            }
          });

      logger.debug("Affiliates loaded...StoragePlaceListController");
    }

    // Warehouse answer: the same restore rules as for affiliates, then areas are loaded for the
    // resulting checks.
    if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
      List<com.ralderia.wms.common.model.Warehouse> warehouseList =
          (List<com.ralderia.wms.common.model.Warehouse>) resultInstance;
      ObservableList<com.ralderia.wms.common.model.Warehouse> rows =
          FXCollections.observableArrayList(warehouseList);
      requestsToSent.countDown();
      Platform.runLater(
          () -> {
            cbWarehouse.getCheckModel().clearChecks();
            cbWarehouse.getItems().clear();
            cbWarehouse.getItems().addAll(rows);

            if (warehouseList.size() == 1) {
              cbWarehouse.getCheckModel().check(0);
            } else {
              if (warehouseSearchIds != null) {
                for (int i = 0; i < warehouseList.size(); i++) {
                  if (warehouseSearchIds != null
                      && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                    cbWarehouse.getCheckModel().check(i);
                  }
                }
              }
            }

            String warehouseIds = getWarehouseIds();

            if (warehouseIds != null) {
              loadStorageAreas(warehouseIds);
            }

            // Mirrors the affiliate case: the list is reloaded here only when the saved warehouses
            // no longer match any entry, since otherwise the area answer follows.
            if (listRequest
                && warehouseIds == null && warehouseSearchIds != null) {
              listRequest = false;
              getList(tblLinkingGoodsToWarehouseLocations.getSort(), startRow, rowsCount);
            }
          });

      logger.debug("Warehouses loaded...StoragePlaceListController");
    }

    // Types are always restored from typeSearchIds; unlike the location lists, a single type is
    // not checked automatically.
    if (REQ_TYPE_LIST.equals(reqKey)) {
      List<SPType> typeList = (List<SPType>) resultInstance;
      requestsToSent.countDown();
      ObservableList<SPType> olist = FXCollections.observableArrayList(typeList);
      Platform.runLater(
          () -> {
            cbType.getCheckModel().clearChecks();
            cbType.getItems().clear();
            cbType.getItems().addAll(olist);
            for (int i = 0; i < olist.size(); i++) {
              if (typeSearchIds != null
                  && typeSearchIds.indexOf(olist.get(i).getId().toString()) >= 0) {
                cbType.getCheckModel().check(i);
              }
            }
          });
      logger.debug("Types loaded StoragePlaceListController");
    }

    // Last level of the cascade. After the area checks are restored, the list is reloaded here if
    // the saved areas found no match.
    if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
      List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
      ObservableList<ClientStorageArea> rows =
          FXCollections.observableArrayList(storageAreasList);
      requestsToSent.countDown();
      Platform.runLater(
          () -> {
            cbArea.getCheckModel().clearChecks();
            cbArea.getItems().clear();
            cbArea.getItems().addAll(rows);

            if (storageAreasList.size() == 1) {
              cbArea.getCheckModel().check(0);
            } else {
              for (int i = 0; i < storageAreasList.size(); i++) {
                if (areaSearchIds != null
                    && areaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                  cbArea.getCheckModel().check(i);
                }
              }
            }
            String areaIds = getAreaIds();
            if (listRequest
                && areaIds == null && areaSearchIds != null) {
              listRequest = false;
              getList(tblLinkingGoodsToWarehouseLocations.getSort(), startRow, rowsCount);
            }
          });
      logger.debug("Storageareas loaded StoragePlaceListController");
    }

    // Page answer: listRequest is cleared, then, on the FX thread, the paging totals are stored,
    // the rows replaced and the counter rewritten.
    if (REQ_PRODUCT_LIST.equals(reqKey)) {
      FilteredTableResponse<Product> resp = (FilteredTableResponse<Product>) resultInstance;
      ObservableList<Product> rows = FXCollections.observableArrayList(resp.getRows());
      int rowCount = resp.getFullCount();
      listRequest = false;

      Platform.runLater(
          () -> {
            totalRows = rowCount;
            startRow = resp.getStart();
            Product p =
                    tblLinkingGoodsToWarehouseLocations.getSelectionModel().getSelectedItem();

            // The first visible index is kept in lastScrollIndex before the items are replaced.
            lastScrollIndex = tblLinkingGoodsToWarehouseLocations.getFirstVisibleIndex();
            tblLinkingGoodsToWarehouseLocations.getItems().clear();
            tblLinkingGoodsToWarehouseLocations.setItems(rows);
            tblLinkingGoodsToWarehouseLocations.refresh();
            tblLinkingGoodsToWarehouseLocations.setCursor(Cursor.DEFAULT);

            loadedRows = rows.size();
            logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
            // For example, start 0, 50 rows loaded and 120 in total show 1 - 50 from 120. With 0
            // in total the first number is 0 rather than startRow + 1, so it shows 0 - 0.
            lCountRows.setText(
                Translation.translate("common.browsing")
                    + " "
                    + (totalRows > 0 ? startRow + 1 : 0)
                    + " - "
                    + (startRow + loadedRows)
                    + " "
                    + Translation.translate("common.from")
                    + " "
                    + totalRows);

            if (p != null) {
              selectObjectById(p.getId());
            }

            addScrollBarListener();
          });
    }

    // Export answer: the rows go into a separate ModelTable built from the same metadata, are
    // written to a new temporary .xlsx file, and the file is opened with the desktop's default
    // application. A failure to create or open the file is rethrown unchecked.
    if (reqKey.equals(REQ_PRODUCT_LIST_EXPORT)) {
      FilteredTableResponse<Product> resp = (FilteredTableResponse<Product>) resultInstance;
      ObservableList<Product> rows = FXCollections.observableArrayList(resp.getRows());
      File file = null;
      ModelTable<Product> tblExport = new ModelTable<Product>();
      tblExport.init(modelMetaData, this);
      tblExport.getItems().clear();
      tblExport.setItems(rows);

      try {
        file = File.createTempFile("LinkingGoodsToWarehouseLocationsList", ".xlsx");
      } catch (IOException e) {
        throw new RuntimeException(e);
      }

      if (file != null) {
        ExcelExporter.exportToExcel(file, tblExport);
        Desktop desktop = Desktop.getDesktop();

        try {
          desktop.open(file);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
    // While answers are still expected, this call ends here; the answer that brings the latch to
    // zero falls through.
    if (requestsToSent.getCount() > 0) {
      return;
    }
    // The latch is already at zero here, so await returns at once.
    try {
      requestsToSent.await(15, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // The deferred product list is requested once no lookup is outstanding.
    Platform.runLater(
        () -> {
          if (listRequest) {
            getList(tblLinkingGoodsToWarehouseLocations.getSort(), startRow, rowsCount);
          }
        });
  }

  /**
   * The error message is parsed as a JSON ServerResponse. A message that is not JSON, or none,
   * reaches the raw message branch.
   */
  @Override
  public void responseError(int status, java.lang.Exception error, String reqKey) {
    if (REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey) || REQ_TYPE_LIST.equals(reqKey) || REQ_METER_UNITS.equals(reqKey)) {
      // A failed filter list counts as answered, together with the dependent lists it
      // would have requested.
      requestsToSent.countDown();
      boolean affiliate = REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
      if (affiliate && affiliateSearchIds != null) requestsToSent.countDown();
      if ((affiliate || REQ_WAREHOUSE_LIST.equals(reqKey)) && warehouseSearchIds != null) requestsToSent.countDown();
      // The list is requested only when this error brought the latch to zero.
      if (requestsToSent.getCount() == 0) {
        Platform.runLater(() -> {
          if (listRequest) {
            getList(tblLinkingGoodsToWarehouseLocations.getSort(), startRow, rowsCount);
          }
        });
      }
    }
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
          // Message keys may hold format placeholders filled from the response data; a formatting
          // failure falls back to the bare translated key.
          msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
        } catch (Exception e) {
          msg = Translation.translate(resp.getMessageKey());
        }
      } else {
        msg = Translation.translate(resp.getMessageKey());
      }
    } else {
      // With no message text at all, a generic translated error is shown; otherwise the localized
      // message is preferred.
      if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
        msg = Translation.translate("error.server.unknown");
      } else {
        msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
      }
    }

    String finalMsg = msg;
    // The alert is shown on the FX thread for every error, including the lookup errors settled
    // above.
    Platform.runLater(
        () -> {
          AlertDialog alert =
              new AlertDialog(
                  tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
          alert.showAndWait();
        });
  }

  /**
   * Single clicks and double clicks on the header return early; other double clicks lead to no
   * further action here.
   */
  @FXML
  public void handleTableClick(MouseEvent ev) {
    if (ev.getClickCount() == 1) {
      return;
    }

    if (tblLinkingGoodsToWarehouseLocations.checkMouseEventOnHeader(ev)) {
      return;
    }
  }

  @Override
  public void editObject(Product object) {}

  @Override
  public void removeObject(Product object) {}

  /**
   * Ignored until a search has been run. Otherwise paging restarts at the first page of
   * ROWS_PER_PAGE rows with the new sort.
   */
  @Override
  public void handleSortChanged(List<String> sortFields) {
    if (!searchDown) {
      return;
    }
    startRow = 0;
    rowsCount = ROWS_PER_PAGE;
    oldStartRow = startRow;
    oldRowsCount = rowsCount;

    loadedRows = 0;
    getList(sortFields, startRow, rowsCount);
  }

  /**
   * Opens the place choice dialog for the checked areas and does nothing when no area is checked.
   * On OK, places is replaced and the field shows the places' display text joined with commas,
   * while searches send their ids.
   */
  public void handleStoragePlacesChoice() {
    String areaIds = getAreaIds();

    if (areaIds == null) {
      return;
    }

    ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
    StoragePlaceListForWarehouseChoiceDialog choiceDialog =
        new StoragePlaceListForWarehouseChoiceDialog(
            tabHolder.getOwnerWindow(), null, areas, new ArrayList<>());
    choiceDialog.showAndWait();

    if (ButtonType.OK.equals(choiceDialog.getResult())) {
      places = choiceDialog.getPlaces();
      StringBuilder sb = new StringBuilder();
      for (StoragePlace sp : places) {
        if (!sb.toString().equals("")) {
          sb.append(",");
        }
        sb.append(sp.toString());
      }

      tfStoragePlaces.setText(sb.toString());
    }
  }

  /**
   * Marks that a search was run, which also enables reloads on refresh and sort, then loads the
   * first page.
   */
  public void handleSearchButton(ActionEvent actionEvent) {
    searchDown = true;
    handleSortChanged(tblLinkingGoodsToWarehouseLocations.getSort());
  }

  /**
   * Builds the same filter map as getList but sets no start or count, so the request carries the
   * filters and the table's sort; the answer is exported. With no warehouse checked, the table is
   * emptied instead.
   */
  public void handleExportButton(ActionEvent actionEvent) {
    if (getWarehouseIds() == null) {
      tblLinkingGoodsToWarehouseLocations.getItems().clear();
      return;
    }

    List<String> order = tblLinkingGoodsToWarehouseLocations.getSort();

    FilteredTableRequest params = new FilteredTableRequest();
    Map<String, Object> filterMap = params.getFilterMap();
    String afiliateIds = getAffiliateIds();
    String warehouseIds = getWarehouseIds();
    String areaIds = getAreaIds();
    String placeIds = getPlaceIds();
    String typeIds = getTypeIds();
    String unitsIds = getUnitIds();

    if (typeIds != null) {
      filterMap.put("typeIds", typeIds);
    }
    if (afiliateIds != null) {
      filterMap.put("affiliateIds", afiliateIds);
    }
    if (warehouseIds != null) {
      filterMap.put("warehouseIds", warehouseIds);
    }

    if (areaIds != null) {
      filterMap.put("storageAreaIds", areaIds);
    }

    if (placeIds != null) {
      filterMap.put("storagePlaceIds", placeIds);
    }

    if (unitsIds != null) {
      filterMap.put("unit_ids", unitsIds);
    }

    if (cbWithoutRemainders.isSelected()) {
      filterMap.put("withoutRemainders", true);
    }

    if (tfProductArticle.getText().trim() != null
        && !tfProductArticle.getText().trim().equals("")) {
      filterMap.put("productArticle", tfProductArticle.getText());
    }

    if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
      filterMap.put("productName", tfProductName.getText());
    }

    params.setFilterMap(filterMap);
    params.setOrder(order);
    PostProductToLinkingGoodsRequest request =
        new PostProductToLinkingGoodsRequest(params, "P", this, REQ_PRODUCT_LIST_EXPORT);
    request.makeRequest();
  }

  /**
   * Opens the column settings dialog with list-view-only forced on and selection off, and puts
   * both flags back afterwards whatever the result.
   */
  public void handleListSettingsButton(ActionEvent actionEvent) {
    ModelMetaData md = tblLinkingGoodsToWarehouseLocations.getMetaData();
    boolean listViewOnly = md.isListViewOnly();
    boolean selectable = md.isSelectable();
    md.setListViewOnly(true);
    md.setSelectable(false);
    ModelTableSettingsEditDialog dlg =
        new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
    dlg.showAndWait();
    if (dlg.getResult() == ButtonType.OK) {
      md = dlg.getModelMetaData(); // modelmetadata from dialog
      md.setListViewOnly(listViewOnly);
      md.setSelectable(selectable);
      // The rows are copied, change time included, before the table is rebuilt with the edited
      // metadata, then added again so the visible page survives.
      List<Product> products = new ArrayList<>();
      for (Product product : tblLinkingGoodsToWarehouseLocations.getItems()) {
        products.add(new Product(product));
        products.get(products.size() - 1).setChangeTime(product.getChangeTime());
      }
      // reinitialize the table with the new modelmetadata
      tblLinkingGoodsToWarehouseLocations.setItems(FXCollections.observableArrayList());
      tblLinkingGoodsToWarehouseLocations.init(md, this);
      tblLinkingGoodsToWarehouseLocations.getItems().addAll(products);

      tblLinkingGoodsToWarehouseLocations.refresh();
      tblLinkingGoodsToWarehouseLocations.updateWidth(tblLinkingGoodsToWarehouseLocations.getWidth());
      tblLinkingGoodsToWarehouseLocations.setCursor(Cursor.DEFAULT);

      // The edited metadata is posted to the server; its answer has no branch of its own in
      // responseDone.
      PostModelMetaDataRequest req =
          new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
      req.makeRequest();
    } else {
      md.setListViewOnly(listViewOnly);
      md.setSelectable(selectable);
    }
  }

  /**
   * The loaded filter's id is reused, so the same saved filter id is sent again; a first save gets
   * a new random id. The map holds the same keys getList sends, taken from the current controls.
   */
  public void handleSaveFilterButton(ActionEvent actionEvent) {
    if (savedFilter == null) {
      savedFilter = new SavedFilter();
      savedFilter.setId(UUID.randomUUID());
    }

    Map<String, Object> filterMap = new HashMap<>();
    savedFilter.setModelMetaDataId(modelMetaData.getId());
    String afiliateIds = getAffiliateIds();
    String warehouseIds = getWarehouseIds();
    String areaIds = getAreaIds();
    String placeIds = getPlaceIds();
    String typeIds = getTypeIds();
    String unitsIds = getUnitIds();

    if (typeIds != null) {
      filterMap.put("typeIds", typeIds);
    }
    if (afiliateIds != null) {
      filterMap.put("affiliateIds", afiliateIds);
    }
    if (warehouseIds != null) {
      filterMap.put("warehouseIds", warehouseIds);
    }

    if (areaIds != null) {
      filterMap.put("storageAreaIds", areaIds);
    }

    if (placeIds != null) {
      filterMap.put("storagePlaceIds", placeIds);
    }

    if (unitsIds != null) {
      filterMap.put("unit_ids", unitsIds);
    }

    if (cbWithoutRemainders.isSelected()) {
      filterMap.put("withoutRemainders", true);
    }

    if (tfProductArticle.getText().trim() != null
        && !tfProductArticle.getText().trim().equals("")) {
      filterMap.put("productArticle", tfProductArticle.getText());
    }

    if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
      filterMap.put("productName", tfProductName.getText());
    }

    savedFilter.setFilterMap(filterMap);

    // The answer arrives under REQ_SAVE_SAVEDFILTER and shows the success dialog.
    PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
    req.makeRequest();
  }

    /**
     * Does nothing when no saved filter is present. Its id is passed to the request before the
     * field is cleared.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
      if (savedFilter == null) {
        return;
      }
      DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
      savedFilter = null;
      req.makeRequest();
  }

  /**
   * Lists with a single entry keep their automatic check. For example, one affiliate with two
   * warehouses keeps the affiliate checked but clears the warehouse checks. When there is more
   * than one affiliate, the warehouse and area lists are emptied entirely, since they depend on
   * the affiliate choice.
   */
  public void handleClearFilter(ActionEvent actionEvent) {
    cbType.getCheckModel().clearChecks();
    if (cbArea.getItems().size() > 1) {
        cbArea.getCheckModel().clearChecks();
        places.clear();
        tfStoragePlaces.setText("");
    }

    if (cbAffiliate.getItems().size() > 1) {
      cbAffiliate.getCheckModel().clearChecks();
    }
    if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
      cbWarehouse.getCheckModel().clearChecks();
    }
    if (cbAffiliate.getItems().size() > 1) {
        cbWarehouse.getItems().clear();

        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();

        places.clear();
        tfStoragePlaces.setText("");
    }
    cbUnit.getCheckModel().clearChecks();

      cbType.getCheckModel().clearChecks();
      tfProductName.setText("");
      tfProductArticle.setText("");
      cbWithoutRemainders.setSelected(false);

      // All saved id strings are dropped, so later list answers restore no checks.
      affiliateSearchIds = null;
      typeSearchIds = null;
      warehouseSearchIds = null;
      areaSearchIds = null;
      placeSearchIds = null;
      unitSearchIds = null;
  }
}
