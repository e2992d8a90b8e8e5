/*
 * A modal dialog for choosing one partner from a list that the server filters, sorts and pages.
 * getList sends the code and name filters, the supplier and customer flags, the sort order and a
 * row window in a PostPartnerListRequest. responseDone then replaces the table rows with that one
 * page. The paging fields it uses (startRow, rowsCount, totalRows, loadedRows, lastScrollIndex)
 * are inherited from DataScrollableController. Choosing a row stores it in selectedPartner and
 * closes the stage with an OK result, and closing without a choice sets CANCEL. init(stage) must
 * run first, and that stage must be a ResultableDialog because handleSave and handleClose cast it.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostPartnerListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ResultableDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartnerChoiceController extends DataScrollableController<Partner>
    implements EditController, NetworkCallback<Object>, TableSortListener, ModelTableController<Partner>
{
    private Stage stage;
    private final static String REQ_PARTNER_LIST = "partner_list";
    private final Logger logger = LoggerFactory.getLogger(PartnerChoiceController.class);
    private final ModelMetaData modelMetaData;
    /**
     * Stays null until handleSave finds a selected row, so a caller that reads it after a cancel
     * gets null or whatever was set through the setter.
     */
    private Partner selectedPartner;

    /**
     * @return the selectedPartner
     */
    public Partner getSelectedPartner()
    {
        return selectedPartner;
    }

    /**
     * @param selectedPartner the selectedPartner to set
     */
    public void setSelectedPartner(Partner selectedPartner)
    {
        this.selectedPartner = selectedPartner;
    }

    @FXML
    TextField tfFilterByCode;
    @FXML
    TextField tfFilterByName;
    @FXML
    public CheckBox cbSupplier;
    @FXML
    public CheckBox cbCustomer;

    @FXML
    ModelTable<Partner> tblPartner;

    @FXML
    public Button bnChoice;
    @FXML
    public Button bnClose;

    public PartnerChoiceController()
    {
        this.selectedPartner = null;

        modelMetaData = ModelMetaDataCache.getInstance().get("partner_choice");
    }

    public void init(Stage stage)
    {
        this.stage = stage;

        // The table is registered with the inherited paging logic before its metadata is applied.
        setTable(tblPartner);
        tblPartner.setSortListener(this);
        tblPartner.init(modelMetaData, this);
        // Up and down keys, including the keypad and page keys, call the inherited handleScroll,
        // just as scrolling with the mouse does.
        tblPartner.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event)
            {
                if (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.KP_UP || event.getCode() == KeyCode.PAGE_UP
                        || event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.KP_DOWN || event.getCode() == KeyCode.PAGE_DOWN)
                {
                    handleScroll();
                }
            }
        });
    }

    public boolean canBeClosed()
    {
        return true;
    }

    /**
     * refresh partners list by current table sort and filters
     */
    public void refreshContent()
    {
        // Fetches the same row window again with the table's current sort, so the current filters
        // are applied again.
        getList(tblPartner.getSort(), startRow, rowsCount);
    }

    public void getList(List<String> order, int start, int count)
    {
        // A null or empty order falls back to the table's sort.
        if (order == null || order.size() == 0)
            order = tblPartner.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        // A filter is sent only when its field is not blank or its box is checked. The text is
        // sent untrimmed, so a code of  A1  keeps its spaces.
        if (!tfFilterByCode.getText().isBlank())
        {
            filterMap.put("code", tfFilterByCode.getText());
        }
        if (!tfFilterByName.getText().isBlank())
        {
            filterMap.put("name", tfFilterByName.getText());
        }
        if (cbSupplier.isSelected())
            filterMap.put("supplier", true);
        if (cbCustomer.isSelected())
            filterMap.put("customer", true);
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostPartnerListRequest req = new PostPartnerListRequest(params, this, REQ_PARTNER_LIST);
        req.makeRequest();
    }
    /**
     * Select the table row of the partner with the given id
     */
    private void selectObjectById(UUID id)
    {
        // The selection runs in a later UI pass over the rows list that was current when this
        // method was called.
        ObservableList<Partner> rows = tblPartner.getItems();
        Platform.runLater(() ->
        {
            for (Partner partner : rows)
            {
                if (partner.getId().equals(id))
                {
                    tblPartner.getSelectionModel().select(partner);
                    break;
                }
            }
        });
    }
    @Override
    public void setAllowEdition(boolean allow)
    {
        // no rec-add
    }

    @Override
    public void editObject(Partner object)
    {
        // no edit
    }

    @Override
    public void removeObject(Partner object)
    {
        // no remove
    }

    /**
     * If no row is selected, nothing happens and the dialog stays open.
     */
    @Override
    public void handleSave() throws JsonProcessingException
    {
        selectedPartner = tblPartner.getSelectionModel().getSelectedItem();
        if (selectedPartner != null)
        {
            ((ResultableDialog) stage).setResult(ButtonType.OK);
            stage.close();
        }
    }

    @Override
    public void handleClose()
    {
        ((ResultableDialog) stage).setResult(ButtonType.CANCEL);
        stage.close();
    }

    public void handleSortChanged(List<String> sortFields)
    {

    }

    @FXML
    public void handleTableClick(MouseEvent ev) throws JsonProcessingException
    {
        // Only a double click on a row, and not on the header, confirms the choice.
        if (ev.getClickCount() == 1)
            return;
        if (tblPartner.checkMouseEventOnHeader(ev))
            return;
        handleSave();
    }
    @Override
    public Stage getStage()
    {
        return null;
    }

    public void responseDone(Object responseValue, String reqKey)
    {
        if (REQ_PARTNER_LIST.equals(reqKey))
        { // update partner list
            // The full count is the number of matches on the server, and the rows are just the
            // requested page.
            FilteredTableResponse<Partner> resp = (FilteredTableResponse<Partner>) responseValue;
            ObservableList<Partner> rows = FXCollections.observableArrayList(resp.getRows());
            int rowsCount = resp.getFullCount();
            Platform.runLater(() ->
            {
                // All paging state and the table are updated on the JavaFX thread. The selection
                // and first visible index are taken before the rows are cleared, and loadedRows is
                // set to this page's size.
                this.totalRows = rowsCount;
                Partner e = tblPartner.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblPartner.getFirstVisibleIndex();
                tblPartner.getItems().clear();

                tblPartner.setItems(rows);
                tblPartner.refresh();
                tblPartner.setCursor(Cursor.DEFAULT);
                tblPartner.updateWidth(tblPartner.getWidth());
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // The selection is found again by id because the reloaded rows are new objects.
                if (e != null) // try to set current selection
                    selectObjectById(e.getId());
                addScrollBarListener();
            });
        }
    }
    public void handleSearchButton(ActionEvent actionEvent)
    {
        // Starts again from the first page of ROWS_PER_PAGE rows, and the old start and count are
        // set equal to the new ones.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(tblPartner.getSort(), startRow, rowsCount);
    }

    @Override
    public void responseError(int status, Exception error, String reqKey)
    {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try
        {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        }
        catch (JsonProcessingException | IllegalArgumentException e)
        {
            resp = null;
        }

        String msg;
        if (resp != null)
        {
            if (resp.getData() != null)
            {
                try
                {
                    msg = String.format(Translation.translate(((ServerResponse<?>) resp).getMessageKey()), resp.getData());
                }
                catch (Exception e)
                {
                    msg = Translation.translate(((ServerResponse<?>) resp).getMessageKey());
                }
            }
            else
            {
                msg = Translation.translate(((ServerResponse<?>) resp).getMessageKey());
            }
        }
        else
        {
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null))
                msg = Translation.translate("error.server.unknown");
            else
            {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        String finalMsg = msg;
        Platform.runLater(() ->
        {
            // The error alert is owned by this dialog's stage, so it opens on top of the choice
            // window.
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }
    public void handleClearFilter(ActionEvent actionEvent)
    {
        // Every filter is cleared and the search runs again from the first page, so the full list
        // is shown.
        tfFilterByCode.setText("");
        tfFilterByName.setText("");
        cbSupplier.setSelected(false);
        cbCustomer.setSelected(false);
        handleSearchButton(actionEvent);
    }
}
