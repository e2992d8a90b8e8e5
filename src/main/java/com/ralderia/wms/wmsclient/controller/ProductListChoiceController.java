/*
 * Lets the user pick products from a filtered, sorted and paged server list shown in a dialog, and
 * adds the ticked ones to a list supplied by the caller. init stores the dialog and selection
 * context, binds the table and sends an asynchronous unit-list request, and the table's own init
 * then drives getList. Each getList call turns the filter fields into a FilteredTableRequest and
 * sends it. responseDone tells the two kinds of reply apart by their request key and applies them
 * on the JavaFX thread. Search, sort change and clear filter all reset paging through
 * handleSortChanged before reloading, and handleChoice closes the dialog with OK only when at
 * least one eligible row is ticked.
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

import java.util.ArrayList;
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

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductListChoiceController extends DataScrollableController<Product> implements EditController,
        NetworkCallback<Object>, TableSortListener, ModelTableController<Product> {

    private final Logger logger = LoggerFactory.getLogger(ProductStatusListController.class);

    /**
     * Keys passed with each request and handed back to responseDone or responseError, so one
     * callback can tell which reply arrived.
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

    private AbstractEditDialog stage;
    /**
     * Fetched from the shared cache when the controller is created and handed to the table in
     * init.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("product_list_choi\u0441e");
    /**
     * Sent with every product list request.
     */
    private String productType;
    /**
     * Result list shared with the caller; it may be null until handleChoice creates one, and
     * getProducts returns it.
     */
    private List<Product> products;
    /**
     * A product id that handleChoice never adds, even when it is ticked.
     */
    private UUID excludedId;
    /**
     * Set only through the group choice dialog, and used for the group filter.
     */
    private ProductGroup productGroup;

    @Override
    public AbstractEditDialog getStage() {
        return this.stage;
    }

    public void refreshContent() {
        getList(this.productListTable.getSort(), startRow, rowsCount);
    }

    public List<Product> getProducts() {
        return this.products;
    }

    /**
     * Joins the ids of the checked units with commas, so two checked units give "id1,id2". The
     * emptiness check before each append puts commas only between ids. Returns null when nothing
     * is checked, so getList leaves the unit filter out.
     */
    private String getUnitIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Unit> units = this.cbUnit.getCheckModel().getCheckedItems();
        for (Unit u : units) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(u.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * The table, its sort listener and its metadata are set before productListTable.init runs. The
     * unit request is asynchronous, so the unit combo fills only when its reply arrives.
     */
    public void init(AbstractEditDialog stage, String productType, UUID excludedId, List<Product> products) {
        this.stage = stage;
        this.products = products;
        this.excludedId = excludedId;
        this.productType = productType;

        setTable(productListTable);

        GetMeterUnitListRequest munitListRequest = new GetMeterUnitListRequest(this, REQ_METER_UNITS);
        munitListRequest.makeRequest();

        this.productListTable.setSortListener(this);
        this.productListTable.init(modelMetaData, this);
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        // A null or empty order falls back to the table's current sort.
        if (order == null || order.size() == 0) {
            order = this.productListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String unitIds = getUnitIds();
        // Only non-blank fields become filters, so an empty form requests the unfiltered list.
        if (!tfCode.getText().isBlank()) {
            filterMap.put("code", this.tfCode.getText());
        }
        if (!tfArticleNumber.getText().isBlank()) {
            filterMap.put("article_number", this.tfArticleNumber.getText());
        }
        if (!tfName.getText().isBlank()) {
            filterMap.put("product_name", this.tfName.getText());
        }
        // The filter sends the id of the group picked in handleProductGroupChoice, not the text in
        // the field.
        if (!tfGroup.getText().isBlank()) {
            filterMap.put("product_group", productGroup.getId());
        }
        if (unitIds != null) {
            filterMap.put("unit_ids", unitIds);
        }
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostProductListRequest req = new PostProductListRequest(params, productType, this, REQ_PRODUCT_LIST);
        req.makeRequest();
    }

    /**
     * Looks the row up by id because a reload fills the table with new objects; if the id is not
     * on the loaded page, nothing gets selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Product> rows = this.productListTable.getItems();
        for (Product p : rows) {
            if (p.getId().equals(id)) {
                this.productListTable.getSelectionModel().select(p);
                return;
            }
        }
    }

    /**
     * Every change to controls and the table is wrapped in Platform.runLater so it runs on the
     * JavaFX application thread.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_METER_UNITS.equals(reqKey)) {
            final List<Unit> unitList = (List<Unit>) resultInstance;
            Platform.runLater(() -> {
                // Units are appended to the combo items, not replacing them.
                for (int i = 0; i < unitList.size(); i++) {
                    this.cbUnit.getItems().add(unitList.get(i));
                }
                logger.debug("Meter units loaded");
            });
        }

        if (REQ_PRODUCT_LIST.equals(reqKey)) {
            FilteredTableResponse<Product> resp = (FilteredTableResponse<Product>) resultInstance;
            ObservableList<Product> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // The response is read into local values before runLater. Inside it, the selection and
            // the first visible index are captured before the items are cleared, because clearing
            // drops the selection. totalRows holds the server's full count, while loadedRows holds
            // only the size of this page.
            Platform.runLater(() -> {
                totalRows = rowCount;
                Product p = this.productListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = this.productListTable.getFirstVisibleIndex();
                this.productListTable.getItems().clear();
                this.productListTable.setItems(rows);
                this.productListTable.refresh();
                this.productListTable.updateWidth(this.productListTable.getWidth());
                this.productListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                if (p != null) {
                    selectObjectById(p.getId());
                }
                // Calls the base class's scroll listener hook after each load.
                addScrollBarListener();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        String msg;
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // The error message is first read as a JSON ServerResponse; a parse failure leaves resp
        // null and falls through to the raw exception text.
        try {
            // The error message is read as a JSON ServerResponse. If it cannot be parsed, it is
            // shown as it is.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        if (resp != null) {
            if (resp.getData() != null) {
                // When data is present, the translated text is used as a format pattern with the
                // data as its argument; if formatting throws, the plain translation is shown
                // instead.
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // With no parsed response, the localized message is preferred, then the plain message,
            // then a generic translated server error.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        // The alert is built and shown modally on the JavaFX thread, owned by the dialog.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        handleSortChanged(this.productListTable.getSort());
    }

    /**
     * Any new sort or search restarts at the first page of ROWS_PER_PAGE rows, with the old paging
     * values set equal to the new ones and no rows counted as loaded.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    @Override
    public void editObject(Product object) {
        // Not applied
    }

    @Override
    public void removeObject(Product object) {
        // Not applied
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Not applied
    }

    /**
     * The group and its text change only when the dialog ends with OK; cancelling keeps the
     * previous choice.
     */
    public void handleProductGroupChoice() {
        ProductGroupChoiceDialog choiceDialog = new ProductGroupChoiceDialog(this.stage, null);
        choiceDialog.showAndWait();
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            this.productGroup = choiceDialog.getProductGroup();
            this.tfGroup.setText(this.productGroup.getName());
        }
    }

    /**
     * Walks every loaded row and checks its isSelected flag, not the table's selection model. It
     * skips excludedId and any id already in products, so repeated choices add no duplicates. A
     * non-null caller list is extended in place; a null one is replaced by a new list, which is
     * reachable through getProducts. If no eligible row is ticked, the method returns and the
     * dialog stays open.
     */
    public void handleChoice(ActionEvent actionEvent) {
        boolean selected = false;
        for (int i = 0; i < productListTable.getItems().size(); i++) {
            Product product = productListTable.getItems().get(i);
            if (product.isSelected() && (excludedId == null || !product.getId().equals(excludedId))) {
                selected = true;
                boolean find = false;
                if (products != null) {
                    for (Product p : products) {
                        if (p.getId().equals(product.getId())) {
                            find = true;
                            break;
                        }
                    }
                }
                if (!find) {
                    if (products == null) {
                        products = new ArrayList<>();
                    }
                    products.add(product);
                }
            }
        }
        if (!selected) {
            return;
        }
        // The result is set before the deferred close, so the caller sees OK once the dialog has
        // closed.
        this.stage.setResult(ButtonType.OK);
        Platform.runLater(() -> this.stage.close());
    }

    /**
     * Enter acts like the choose button, and arrow and page keys run the base class scroll
     * handling so keyboard navigation is treated like scrolling.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            handleChoice(null);
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP
                || ev.getCode() == KeyCode.PAGE_UP || ev.getCode() == KeyCode.DOWN
                || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Closes with CANCEL and leaves products unchanged.
     */
    @Override
    public void handleClose() {
        this.stage.setResult(ButtonType.CANCEL);
        this.stage.close();
    }

    /**
     * Clears the text fields and the unit checks, then reloads from the first page. productGroup
     * stays set, but a blank group field drops the group filter.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfCode.setText("");
        tfArticleNumber.setText("");
        tfName.setText("");
        tfGroup.setText("");
        this.cbUnit.getCheckModel().clearChecks();
        handleSortChanged(this.productListTable.getSort());
    }
}
