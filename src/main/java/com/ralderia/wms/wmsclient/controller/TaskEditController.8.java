package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteControlListItemRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/**
 * Controller for the task edit dialog. Its tables use it as their model-table controller, and it
 * is the network callback for delete and metadata-save requests.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    @FXML
    private ModelTable<TaskTare> tblTare;
    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItems;
    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItemsAfterControl;
    @FXML
    private ModelTable<PickListTareItemExpense> tblPickListTareItems;
    @FXML
    private SearchableTablePane<ControlListItem> tblControlListItems;
    @FXML
    private TextField tfWeightWeightProduct;
    @FXML
    private TextField tfWeightOtherProduct;
    @FXML
    private TextField tfWeight;
    @FXML
    private TextField tfQuantity;
    @FXML
    private TextField tfTaskWeightWeightProduct;
    @FXML
    private TextField tfTaskQuantityOtherProduct;
    @FXML
    private TextField tfOrderWeightWeightProduct;
    @FXML
    private TextField tfOrderQuantityOtherProduct;
    @FXML
    private TextField tfTaskWeight;
    @FXML
    private TextField tfOrderWeight;
    @FXML
    private TextField tfWeightProduct;
    @FXML
    private TextField tfQuantityOtherProduct;
    @FXML
    private TextField tfTotalWeight;
    @FXML
    private TextField tfWeightProductAfterControl;
    @FXML
    private TextField tfQuantityOtherProductAfterControl;
    @FXML
    private TextField tfTotalWeightAfterControl;
    @FXML
    private TextField tfWeightProductControl;
    @FXML
    private TextField tfQuantityOtherProductControl;
    @FXML
    private TextField tfTotalWeightControl;
    @FXML
    private TextField tfStartTotalWeight;

    /**
     * Entity whose start weight viewControlWeight looks up in taskEntityList.
     */
    private Entity currentEntityControl;
    private DocOrder docOrder;
    private List<TaskOrderItem> taskOrderItemList;
    private List<TaskOrderItem> orderTaskOrderItemList;
    private List<TaskEntity> taskEntityList;
    private ControlList controlList;
    /**
     * Owner window for every dialog opened here and for the edit and remove helpers.
     */
    private AbstractEditDialog stage;
    /**
     * Counts outstanding requests. It is replaced, not reset, each time a delete is sent.
     */
    private CountDownLatch requestsToSent;

    public void handleExportPickListItemsAfterControl(ActionEvent actionEvent) {
        File file = null;
        try {
            // A failure to create or open the file is rethrown unchecked to the event handler. The
            // file is opened with the system's default application for .xlsx.
            file = File.createTempFile("PickListItemsAfterControl", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPickListItemsAfterControl.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsPickListItemsAfterControl(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListItemsAfterControl.getModelTable().getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        // The dialog always receives list-view-only, non-selectable metadata. The table's own
        // flags are saved above and written back on both outcomes.
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            // The dialog's result gets the table's original flags back before it is applied and
            // posted with modelmetadata_save, so the stored settings keep them.
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Rows are read before init and set back afterwards, so the table shows the same rows
            // under the new metadata.
            ObservableList<PickListItemExpense> list = tblPickListItemsAfterControl.getItems();
            tblPickListItemsAfterControl.init(md, this);
            tblPickListItemsAfterControl.setItems(list);
            tblPickListItemsAfterControl.refresh();
            tblPickListItemsAfterControl.getModelTable().updateWidth(tblPickListItemsAfterControl.getWidth());
            tblPickListItemsAfterControl.getModelTable().setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    public void handleExportControlListItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ControlListItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblControlListItems.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsControlListItems(ActionEvent actionEvent) {
        ModelMetaData md = tblControlListItems.getModelTable().getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            ObservableList<ControlListItem> list = tblControlListItems.getItems();
            tblControlListItems.init(md, this);
            tblControlListItems.setItems(list);
            tblControlListItems.refresh();
            tblControlListItems.getModelTable().updateWidth(tblControlListItems.getWidth());
            tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    public void handleExportPickListItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PickListItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPickListItems.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsPickListItems(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListItems.getModelTable().getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            ObservableList<PickListItemExpense> list = tblPickListItems.getItems();
            tblPickListItems.init(md, this);
            tblPickListItems.setItems(list);
            tblPickListItems.refresh();
            tblPickListItems.getModelTable().updateWidth(tblPickListItems.getWidth());
            tblPickListItems.getModelTable().setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    public void handleExportPickListTareItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PickListTareItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPickListTareItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsPickListTareItems(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListTareItems.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Each row is rebuilt with the copy constructor before init, and the copies are added
            // to the list that init leaves on the table.
            List<PickListTareItemExpense> tareItemExpenses = new ArrayList<>();
            for (PickListTareItemExpense listTareItemExpense : tblPickListTareItems.getItems()) {
                tareItemExpenses.add(new PickListTareItemExpense(listTareItemExpense));
            }
            tblPickListTareItems.init(md, this);
            tblPickListTareItems.getItems().addAll(tareItemExpenses);
            tblPickListTareItems.refresh();
            tblPickListTareItems.updateWidth(tblPickListTareItems.getWidth());
            tblPickListTareItems.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    public void handleExportTare(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblTare);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsTare(ActionEvent actionEvent) {
        ModelMetaData md = tblTare.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Same copy-before-init step as for the tare item table.
            List<TaskTare> taskTares = new ArrayList<>();
            for (TaskTare taskTare : tblTare.getItems()) {
                taskTares.add(new TaskTare(taskTare));
            }
            tblTare.init(md, this);
            tblTare.getItems().addAll(taskTares);
            tblTare.refresh();
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    private void removeControlListItem(Window window, ControlListItem controlListItem) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), controlListItem.getProductName()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();

        // Only YES continues; NO or any other closing result leaves the item in place.
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return; // Deletion not confirmed
        }

        DeleteControlListItemRequest req = new DeleteControlListItemRequest(controlListItem.getId(), this, "controllistitem_delete");
        // A CountDownLatch cannot be raised, so a new latch with one more count replaces the old
        // one. Code that waits for this delete must read the field after this line, because a
        // thread already waiting still holds the old latch. The field must be set before any
        // removal, or getCount throws NullPointerException.
        requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        req.makeRequest();
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    @Override
    public void editObject(Object object) {
        // A null object is ignored.
        if (object == null) {
            return;
        }
        // The checks are independent, not else-if. A ControlListItem is not handled here, only in
        // removeObject.
        if (object instanceof Assignment) {
            editAssignment(stage, (Assignment) object);
        }
        if (object instanceof TaskEntity) {
            editTaskEntity(stage, (TaskEntity) object);
        }
    }

    @Override
    public void removeObject(Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof Assignment) {
            removeAssignment(stage, (Assignment) object);
        }
        if (object instanceof TaskEntity) {
            removeTaskEntity(stage, (TaskEntity) object);
        }
        if (object instanceof ControlListItem) {
            removeControlListItem(stage, (ControlListItem) object);
        }
    }

    /**
     * Fills the order, task and order-task summary fields. docOrder, taskOrderItemList and
     * orderTaskOrderItemList must be non-null.
     */
    private void viewWeight() {
        double weightProductWeight = 0.0;
        double otherProductWeight = 0.0;
        double quantity = 0.0;

        // Unit type 2 marks weighed goods here. A row with no product or no unit falls into the
        // else branch, so its weight and quantity go to the non-weighed totals.
        for (OrderItem item : docOrder.getItems()) {
            // Проверяем unitType продукта
            if (item.getProduct() != null && item.getProduct().getUnit() != null &&
                    item.getProduct().getUnit().getUnitType() == 2) {

                if (item.getWeight() != null) {
                    weightProductWeight += item.getWeight();
                }
            } else {
                if (item.getWeight() != null) {
                    otherProductWeight += item.getWeight();
                }
                if (item.getQuantity() != null) {
                    quantity += item.getQuantity();
                }
            }
        }

        // "%.3f" uses the default locale, so the decimal separator follows system settings. Values
        // always show three decimals, e.g. 2.5 becomes 2.500.
        tfWeightWeightProduct.setText(String.format("%.3f", weightProductWeight));
        tfWeightOtherProduct.setText(String.format("%.3f", otherProductWeight));
        // The overall order weight is the sum of both groups, so it equals the two fields above
        // added together.
        tfWeight.setText(String.format("%.3f", weightProductWeight + otherProductWeight));
        tfQuantity.setText(String.format("%.3f", quantity));
        double taskWeightProductWeight = 0.0;
        double taskQuantityOtherProduct = 0.0;
        double taskWeight = 0.0;

        for (TaskOrderItem item : taskOrderItemList) {
            if (item.getTaskWeight() != null) {
                taskWeight += item.getTaskWeight();
            }

            // Rows with no task quantity, or a quantity of 0, count as weighed goods; any other
            // quantity goes to the piece total. Task weight enters the overall total either way.
            // Example: rows (weight 1.5, qty 0) and (weight 2.0, qty 3) give 1.500 weighed, 3.000
            // pieces and 3.500 total.
            if (item.getTaskQuantity() == null || item.getTaskQuantity() == 0) {
                if (item.getTaskWeight() != null) {
                    taskWeightProductWeight += item.getTaskWeight();
                }
            } else {
                taskQuantityOtherProduct += item.getTaskQuantity();
            }
        }

        tfTaskWeightWeightProduct.setText(String.format("%.3f", taskWeightProductWeight));
        tfTaskQuantityOtherProduct.setText(String.format("%.3f", taskQuantityOtherProduct));
        tfTaskWeight.setText(String.format("%.3f", taskWeight));

        double orderWeightProductWeight = 0.0;
        double orderQuantityOtherProduct = 0.0;
        double orderWeight = 0.0;

        for (TaskOrderItem item : orderTaskOrderItemList) {
            if (item.getTaskWeight() != null) {
                orderWeight += item.getTaskWeight();
            }

            // Same split as the task rows above, applied to the order's task items.
            if (item.getTaskQuantity() == null || item.getTaskQuantity() == 0) {
                if (item.getTaskWeight() != null) {
                    orderWeightProductWeight += item.getTaskWeight();
                }
            } else {
                orderQuantityOtherProduct += item.getTaskQuantity();
            }
        }

        tfOrderWeightWeightProduct.setText(String.format("%.3f", orderWeightProductWeight));
        tfOrderQuantityOtherProduct.setText(String.format("%.3f", orderQuantityOtherProduct));
        tfOrderWeight.setText(String.format("%.3f", orderWeight));
    }

    /**
     * Sums finish weights and quantities of the rows currently shown in the pick list table.
     */
    private void viewGatheringWeight() {
        double weightProductWeight = 0.0;
        double quantityOtherProduct = 0.0;
        double totalWeight = 0.0;

        for (PickListItemExpense item : tblPickListItems.getItems()) {
            if (item.getFinishWeight() != null) {
                totalWeight += item.getFinishWeight();
            }

            // Unlike viewWeight, product and unit are used without null checks, so every row needs
            // both. Unit types other than 2 add finish quantity; type 2 adds finish weight.
            if (item.getProduct().getUnit().getUnitType() != 2) {
                if (item.getFinishQuantity() != null) {
                    quantityOtherProduct += item.getFinishQuantity();
                }
            } else {
                if (item.getFinishWeight() != null) {
                    weightProductWeight += item.getFinishWeight();
                }
            }
        }

        tfWeightProduct.setText(String.format("%.3f", weightProductWeight));
        tfQuantityOtherProduct.setText(String.format("%.3f", quantityOtherProduct));
        tfTotalWeight.setText(String.format("%.3f", totalWeight));
    }

    /**
     * Same sums as viewGatheringWeight, taken from the after-control table.
     */
    private void viewGatheringAfterControlWeight() {
        double weightProductWeight = 0.0;
        double quantityOtherProduct = 0.0;
        double totalWeight = 0.0;

        for (PickListItemExpense item : tblPickListItemsAfterControl.getItems()) {
            if (item.getFinishWeight() != null) {
                totalWeight += item.getFinishWeight();
            }

            if (item.getProduct().getUnit().getUnitType() != 2) {
                if (item.getFinishQuantity() != null) {
                    quantityOtherProduct += item.getFinishQuantity();
                }
            } else {
                if (item.getFinishWeight() != null) {
                    weightProductWeight += item.getFinishWeight();
                }
            }
        }

        tfWeightProductAfterControl.setText(String.format("%.3f", weightProductWeight));
        tfQuantityOtherProductAfterControl.setText(String.format("%.3f", quantityOtherProduct));
        tfTotalWeightAfterControl.setText(String.format("%.3f", totalWeight));
    }

    /**
     * Sums the control list items, then shows the start weight of the task entity that matches
     * currentEntityControl. controlList must be non-null.
     */
    private void viewControlWeight() {
        double weightProductWeight = 0.0;
        double quantityOtherProduct = 0.0;
        double totalWeight = 0.0;

        for (ControlListItem item : controlList.getItems()) {
            if (item.getFinishWeight() != null) {
                totalWeight += item.getFinishWeight();
            }

            // Rows are classified by the finish product, not the original one; it and its unit
            // must be non-null.
            if (item.getFinishProduct().getUnit().getUnitType() != 2) {
                if (item.getFinishQuantity() != null) {
                    quantityOtherProduct += item.getFinishQuantity();
                }
            } else {
                if (item.getFinishWeight() != null) {
                    weightProductWeight += item.getFinishWeight();
                }
            }
        }

        tfWeightProductControl.setText(String.format("%.3f", weightProductWeight));
        tfQuantityOtherProductControl.setText(String.format("%.3f", quantityOtherProduct));
        tfTotalWeightControl.setText(String.format("%.3f", totalWeight));

        // The start weight is filled only when both are set. Otherwise, or when no task entity
        // matches, the field keeps its previous text.
        if (currentEntityControl == null || taskEntityList == null) {
            return;
        }
        for (TaskEntity taskEntity : taskEntityList) {
            // Only the first task entity with the same entity id is used. Each task entity needs
            // an entity with a non-null id.
            if (taskEntity.getEntity().getId().equals(currentEntityControl.getId())) {
                // A missing weight shows as an empty field rather than 0.000.
                tfStartTotalWeight.setText(taskEntity.getEntityWeight() != null ? String.format("%.3f", taskEntity.getEntityWeight()) : "");
                break;
            }
        }
    }


}
