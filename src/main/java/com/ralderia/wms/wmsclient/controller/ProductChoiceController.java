/*
 * Runs a product picker dialog. On init it requests the unit list for the unit filter. Each
 * search, sort change or reload builds a filtered, ordered page request from the text fields, the
 * checked units and the caller's constraints. Replies come back through responseDone, matched by
 * request key, and are applied to the table on the JavaFX thread; the previously selected product
 * is reselected if it is still present. Errors become a translated alert. Enter or a double click
 * closes the dialog with OK unless that product is already in the caller's list, and the caller
 * then reads it with getProduct.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Unit;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetMeterUnitListRequest;
import com.ralderia.wms.wmsclient.net.request.PostProductListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ProductGroupChoiceDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as its own network callback and sort listener, so both kinds of reply reach responseDone
 * and header sort changes reach handleSortChanged.
 */
public class ProductChoiceController extends DataScrollableController<Product> implements EditController,
    NetworkCallback<Object>, TableSortListener, ModelTableController<Product> {

  /**
   * Request keys passed with each request and compared in responseDone to tell the replies apart.
   */
  private static final String REQ_METER_UNITS = "meterunits";
  private static final String REQ_PRODUCT_LIST = "product_list";
  @FXML
  private ModelTable<Product> productListTable;
  @FXML
  private TextField tfCode;
  @FXML
  private TextField tfArticleNumber;
  @FXML
  private TextField tfName;
  @FXML
  private CheckComboBox<Unit> cbUnit;
  @FXML
  private TextField tfGroup;

  private final Logger logger = LoggerFactory.getLogger(ProductChoiceController.class);
  private AbstractEditDialog stage;
  private final ModelMetaData modelMetaData;
  private String productType;
  /**
   * Products the caller already holds; handleChoice will not pick any of them, and a null list
   * turns that check off.
   */
  private List<Product> products;
  /**
   * Set only by handleProductGroupChoice; getList sends its id while tfGroup is non-blank.
   */
  private ProductGroup productGroup;
  /**
   * Caller-supplied filters that getList sends unchanged whenever they are non-null.
   */
  private String productIds;
  private String nomenclatureGroupIds;
  private boolean onlyActive = false;

  public ProductChoiceController() {
    // The table metadata is fetched once from the shared cache and passed to the table in init.
    modelMetaData = ModelMetaDataCache.getInstance().get("product_choice");
  }

  @Override
  public AbstractEditDialog getStage() {
    return stage;
  }

  public void refreshContent() {
    // Reloads with the table's current sort and the inherited startRow and rowsCount, so the
    // current page is kept.
    getList(productListTable.getSort(), startRow, rowsCount);
  }

  public Product getProduct() {
    // Returns null when no row is selected.
    return productListTable.getSelectionModel().getSelectedItem();
  }

  public void setProductIds(String productIds) {
    this.productIds = productIds;
  }

  public void setNomenclatureGroupIds(String nomenclatureGroupIds) {
    this.nomenclatureGroupIds = nomenclatureGroupIds;
  }

  public void setOnlyActive(boolean onlyActive) {
    this.onlyActive = onlyActive;
  }

  /**
   * Joins the checked unit ids with commas, so two checked units give "a,b". With nothing checked
   * it returns null, which makes getList leave out the unit filter.
   */
  private String getUnitIds() {

    StringBuilder sb = new StringBuilder();
    ObservableList<Unit> units = cbUnit.getCheckModel().getCheckedItems();
    for (Unit u : units) {
      // A comma goes before every id except the first.
      if (! sb.toString().equals("")) {
        sb.append(",");
      }
      ;
      sb.append(u.getId().toString());
    }
    if (! sb.toString().equals("")) {
      return sb.toString();
    } else {
      return null;
    }
  }

  /**
   * Must run before any list request, since it stores the dialog, products and type that getList
   * and handleChoice use. It also registers the table with the paging base class and starts the
   * unit request.
   */
  public void init(AbstractEditDialog stage, String productType, List<Product> products) {

    this.stage = stage;
    this.products = products;
    this.productType = productType;
    setTable(productListTable);
    GetMeterUnitListRequest munitListRequest = new GetMeterUnitListRequest(this, REQ_METER_UNITS);
    munitListRequest.makeRequest();
    productListTable.setSortListener(this);
    productListTable.init(modelMetaData, this);
  }

  @Override
  public void getList(List<String> order, int start, int count) {

    // A null or empty order falls back to the table's current sort.
    if ((order == null) || (order.size() == 0)) {
      order = productListTable.getSort();
    }
    ;
    FilteredTableRequest params = new FilteredTableRequest();
    Map<String, Object> filterMap = params.getFilterMap();
    // Each user filter is added only when its field is non-blank, so an empty form sends just the
    // caller filters and paging.
    String unitIds = getUnitIds();
    if (! tfCode.getText().isBlank()) {
      filterMap.put("code", tfCode.getText());
    }
    ;
    if (! tfArticleNumber.getText().isBlank()) {
      filterMap.put("article_number", tfArticleNumber.getText());
    }
    ;
    if (! tfName.getText().isBlank()) {
      filterMap.put("product_name", tfName.getText());
    }
    ;
    if (! tfGroup.getText().isBlank()) {
      // The chosen group's id is sent, not the text shown in the field.
      filterMap.put("product_group", productGroup.getId());
    }
    ;
    if (unitIds != null) {
      filterMap.put("unit_ids", unitIds);
    }
    ;
    if (productIds != null) {
      filterMap.put("productIds", productIds);
    }
    ;
    if (nomenclatureGroupIds != null) {
      filterMap.put("nomenclatureGroupIds", nomenclatureGroupIds);
    }
    ;
    // The active filter is only ever sent as true; false sends nothing.
    if (onlyActive) {
      filterMap.put("active", true);
    }
    ;
    params.setOrder(order);
    params.setStart(start);
    params.setCount(count);
    // The reply arrives in responseDone under REQ_PRODUCT_LIST.
    PostProductListRequest req = new PostProductListRequest(params, productType, this, REQ_PRODUCT_LIST);
    req.makeRequest();
  }

  /**
   * Matches rows by id rather than by instance, because the table now holds the rows from the
   * latest reply. If no row has that id, nothing is selected.
   */
  private void selectObjectById(UUID id) {

    ObservableList<Product> rows = productListTable.getItems();
    for (Product p : rows) {
      if (p.getId().equals(id)) {
        productListTable.getSelectionModel().select(p);
        return;
      }
    }
  }

  @Override
  public void responseDone(Object resultInstance, String reqKey) {

    // Units are appended to the combo box's existing items, and the UI change runs on the JavaFX
    // thread.
    if (REQ_METER_UNITS.equals(reqKey)) {
      List<Unit> unitList = (List<Unit>) resultInstance;
      Platform.runLater(() -> {
        for (int i = 0; i < unitList.size(); i++) {
          cbUnit.getItems().add(unitList.get(i));
        }
        logger.debug("Meter units loaded");
      });
    }
    ;

    if (REQ_PRODUCT_LIST.equals(reqKey)) {
      FilteredTableResponse<Product> resp = (FilteredTableResponse<Product>) resultInstance;
      ObservableList<Product> rows = FXCollections.observableArrayList(resp.getRows());
      // The server's full match count, not the size of this page, goes into totalRows.
      int rowCount = resp.getFullCount();
      totalRows = rowCount;
      Platform.runLater(() -> {
        // The selection is read before the items are replaced so it can be restored by id
        // afterwards.
        Product p = productListTable.getSelectionModel().getSelectedItem();
        // Saves the first visible index for the inherited scroll logic before the rows are
        // swapped.
        lastScrollIndex = productListTable.getFirstVisibleIndex();
        productListTable.getItems().clear();
        productListTable.setItems(rows);
        productListTable.refresh();
        productListTable.updateWidth(productListTable.getWidth());
        productListTable.setCursor(Cursor.DEFAULT);
        loadedRows = rows.size();
        logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
        if (p != null) {
          selectObjectById(p.getId());
        }
        ;
        // Runs after the new rows and loadedRows are in place.
        addScrollBarListener();
      });
    }
    ;
  }

  @Override
  public void responseError(int status, Exception error, String reqKey) {

    // First tries to read the exception message as a JSON ServerResponse. If that works, its
    // message key is translated and, when data is present, used as a format string for that data.
    ObjectMapper om = new ObjectMapper();
    ServerResponse<LinkedHashMap> resp = null;
    try {
      if (error.getMessage() != null) {
        resp = om.readValue(error.getMessage(), ServerResponse.class);
      }
    } catch (JsonProcessingException e) {
      // not a server response, fall back to the exception message
      resp = null;
    }
    String msg;
    if (resp != null) {
      if (resp.getData() != null) {
        try {
          // If formatting the translation with the data throws, the plain translation is shown
          // instead.
          msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
        } catch (Exception e) {
          msg = Translation.translate(resp.getMessageKey());
        }
      } else {
        msg = Translation.translate(resp.getMessageKey());
      }
    } else {
      // When the message is not a server response, the localized message is preferred, and a
      // translated generic error is used only when both messages are null.
      if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
        msg = Translation.translate("error.server.unknown");
      } else {
        msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
      }
    }
    ;
    // Copied to an effectively final local so the lambda can capture it.
    String finalMsg = msg;
    Platform.runLater(() -> {
      AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
      alert.showAndWait();
    });
  }

  public void handleSearchButton(ActionEvent actionEvent) {
    // A search is handled as a sort change, so paging restarts at row 0.
    handleSortChanged(productListTable.getSort());
  }

  @Override
  public void handleSortChanged(List<String> sortFields) {

    // Resets the inherited paging fields to the first page before reloading, so the list starts
    // from the top.
    startRow = 0;
    rowsCount = ROWS_PER_PAGE;
    oldStartRow = startRow;
    oldRowsCount = rowsCount;
    loadedRows = 0;
    getList(sortFields, startRow, rowsCount);
  }

  public void handleProductGroupChoice() {
    // Blocks until the group dialog closes; only an OK result replaces the group and the field
    // text.
    ProductGroupChoiceDialog choiceDialog = new ProductGroupChoiceDialog(stage, null);
    choiceDialog.showAndWait();
    if (ButtonType.OK.equals(choiceDialog.getResult())) {
      productGroup = choiceDialog.getProductGroup();
      tfGroup.setText(productGroup.getName());
    }
  }

  @FXML
  public void handleTableKeyPress(KeyEvent ev) {
    // Enter picks the selected row. Arrow and page keys also call the inherited scroll handler, so
    // paging follows keyboard moves.
    if (ev.getCode().equals(KeyCode.ENTER)) {
      this.handleChoice(null);
    }
    ;
    if ((ev.getCode() == KeyCode.UP) || (ev.getCode() == KeyCode.KP_UP) || (ev.getCode() == KeyCode.PAGE_UP) ||
        (ev.getCode() == KeyCode.DOWN) || (ev.getCode() == KeyCode.KP_DOWN) || (ev.getCode() == KeyCode.PAGE_DOWN)) {
      handleScroll();
    }
    ;
  }

  @FXML
  public void handleTableClick(MouseEvent ev) {

    // Single clicks only select. A double click on the header is ignored so that sorting does not
    // pick a row.
    if (ev.getClickCount() == 1) {
      return;
    }
    ;
    if (productListTable.checkMouseEventOnHeader(ev)) {
      return;
    }
    ;
    this.handleChoice(null);
  }

  public void handleChoice(ActionEvent actionEvent) {
    Product product = productListTable.getSelectionModel().getSelectedItem();
    // With no row selected, the dialog stays open.
    if (product == null) {
      return;
    }
    ;
    boolean find = false;
    // The labelled block lets the loop stop at the first id match; a match leaves the dialog open
    // so a product the caller has cannot be picked twice.
    search:
    {
      if (products != null) {
        for (Product p : this.products) {
          if (p.getId().equals(product.getId())) {
            find = true;
            break search;
          }
        }
        ;
      }
    }

    if (find) {
      return;
    }
    ;
    // The result is set at once, while closing is queued on the JavaFX thread.
    stage.setResult(ButtonType.OK);
    Platform.runLater(() -> stage.close());
  }

  @Override
  public void handleClose() {
    // Cancel sets its result and closes immediately.
    stage.setResult(ButtonType.CANCEL);
    stage.close();
  }

  /**
   * The edit, remove and save hooks required by the interfaces do nothing in this chooser.
   */
  @Override
  public void editObject(Product object) {};

  @Override
  public void removeObject(Product object) {};

  @Override
  public void setAllowEdition(boolean allow) {}

  @Override
  public void handleSave() throws JsonProcessingException {}

  /**
   * Only the user filters are cleared; the caller's filters stay as they are, and paging restarts
   * at the first page.
   */
  public void handleClearFilter(ActionEvent actionEvent) {
    tfCode.setText("");
    tfArticleNumber.setText("");
    tfName.setText("");
    tfGroup.setText("");
    cbUnit.getCheckModel().clearChecks();
    handleSortChanged(productListTable.getSort());
  }

}
