package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.CloseDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.CloseDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.FinishGatheringDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.FinishLoadingDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.NeedAndAllowAddGatheringRequest;
import com.ralderia.wms.wmsclient.net.request.PostFinishAssignmentControlRequest;
import com.ralderia.wms.wmsclient.net.request.PostFinishAssignmentControlWithCorrectionRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

/**
 * Controller of the task edit dialog. It is also the network callback for its own requests, which
 * are told apart by their request key strings.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    /**
     * Handles a failed request. The server body is read from the exception message as a
     * ServerResponse. Any button disabled before sending under the same reqKey is enabled again.
     * Status 452 also refreshes tasks and closes the dialog with OK.
     */
    @Override
    public void responseError( int status, Exception error, String reqKey ) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // A body that is not valid JSON leaves resp null, so the raw exception text is shown
            // instead.
            resp = om.readValue( error.getMessage(), ServerResponse.class );
        }
        catch ( JsonProcessingException e ) {
        }
        String msg;
        if ( resp != null ) {
            if ( resp.getData() != null ) {
                try {
                    // The data map is passed as the single format argument. If the translated
                    // pattern does not fit it, the unformatted translation is shown.
                    msg = String.format( Translation.translate( resp.getMessageKey() ), resp.getData() );
                }
                catch ( Exception e ) {
                    msg = Translation.translate( resp.getMessageKey() );
                }
            }
            else
                msg = Translation.translate( resp.getMessageKey() );
        }
        else {
            if ( error.getLocalizedMessage() == null && error.getMessage() == null )
                msg = Translation.translate( "error.server.unknown" );
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        // The callback may run off the FX thread, so dialogs and button state are changed through
        // runLater. finalMsg exists because the lambda needs an effectively final value.
        Platform.runLater( () -> {
            AlertDialog alert = new AlertDialog( stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK );
            alert.showAndWait();
            if ( "picklistitem_save".equals( reqKey ) ) {
                bnPickListItemSave.setDisable( false );
                bnPickListItemAfterControlSave.setDisable( false );
            }
            if ( "picklisttareitem_save".equals( reqKey ) )
                bnPickListTareItemSave.setDisable( false );
            if ( "assignment_finishcontrol_withcorrection".equals( reqKey ) || "assignment_finishcontrol".equals( reqKey ) ) {
                bnFinishControlWithoutCorrection.setDisable( false );
                bnFinishControlWithCorrection.setDisable( false );
            }
            if ( "controllistitem_save".equals( reqKey ) ) {
                bnControlListItemAdd.setDisable( false );
                bnControlListItemDefect.setDisable( false );
            }
            if ( "controllistitem_finishquantity_save".equals( reqKey ) )
                bnControlListItemSave.setDisable( false );
            if ( "docorder_finishgathering".equals( reqKey ) || "employee_finishgathering".equals( reqKey ) )
                bnFinishGathering.setDisable( false );
            // Only "docorder_finishgathering" re-enables the after-control button.
            // "employee_finishgathering" re-enables only bnFinishGathering.
            if ( "docorder_finishgathering".equals( reqKey ) )
                bnFinishGatheringAfterControl.setDisable( false );
            if ( "docorder_finishloading".equals( reqKey ) )
                bnFinishLoading.setDisable( false );
            if ( "docorder_invoice_close".equals( reqKey ) ) {
                bnCloseInvoice.setDisable( false );
            }
            if ( "docorder_close".equals( reqKey ) ) {
                bnCloseDocOrder.setDisable( false );
            }
            // After status 452 the task list is refreshed through the update endpoint with "task",
            // and the dialog reports OK rather than CANCEL.
            if ( status == 452 ) {
                Session.getInstance().getUpdateClientEndpoint().sendMessage( "task" );
                stage.setResult( ButtonType.OK );
                stage.close();
            }
        } );
    }

    /**
     * Always true, so handleClose always closes the dialog with CANCEL.
     */
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    @Override
    public void handleClose() {
        if ( canBeClosed() ) {
            stage.setResult( ButtonType.CANCEL );
            stage.close();
        }
    }

    @FXML
    private Button bnCloseInvoice;
    
    @FXML
    private Button bnCloseDocOrder;
    
    @FXML
    private Button bnFinishGathering;

    @FXML
    private Button bnFinishGatheringAfterControl;

    @FXML
    private Button bnFinishLoading;

    @FXML
    private Button bnFinishControlWithoutCorrection;

    @FXML
    private Button bnFinishControlWithCorrection;

    @FXML
    private Button bnPickListItemSave;

    @FXML
    private Button bnPickListTareItemSave;

    @FXML
    private Button bnPickListItemAfterControlSave;

    @FXML
    private ComboBox<Entity> cbEntityControl;

    @FXML
    private CheckBox cbScanAllProduct;

    @FXML
    private DoubleSpinner spFinishTotalWeight;

    @FXML
    private Button bnControlListItemAdd;
    @FXML
    private Button bnControlListItemDefect;
    @FXML
    private Button bnControlListItemSave;

    private Entity currentEntityControl;

    private DocOrderInvoice invoice;

    private DocOrder docOrder;

    private Task task;

    private List<TaskOrderItem> orderTaskOrderItemList;

    private List<TaskEntity> taskEntityList;

    private List<TaskTare> taskTareList;

    private List<PickListItemExpense> pickListItemExpenseList;

    private List<PickListItemExpense> pickListItemExpenseAfterControlList;

    private List<PickListTareItemExpense> pickListTareItemExpenseList;

    private AbstractEditDialog stage;

    private CountDownLatch requestsToSent;

    private boolean isProductWeighing;

    private StringBuilder sbGathering = new StringBuilder( "" );

    /**
     * True only when every assignment has a finish date. An empty assignment list gives true.
     */
    private boolean checkAssignments() {
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishDate() == null )
                return false;
        }
        return true;
    }

    private boolean checkAllProductsReceived() {
        for ( TaskOrderItem item : orderTaskOrderItemList ) {
            // Defect items and items without an order item are skipped. A negative difference is a
            // shortfall, for example ordered 10 and received 8 gives -2. It fails unless
            // checkPermissibleMissing accepts it for the product.
            if ( ( item.getQuality() == null || !item.getQuality().isDefect() ) && item.getOrderItem() != null ) {
                Double productQuantity = item.getProductQuantity();
                Double orderQuantity = item.getOrderProductQuantity();
                Double difference = item.getDifference();
                if ( difference < 0 && !TaskOrderItem.checkPermissibleMissing( item.getProduct(), productQuantity, orderQuantity ) ) {
                    return false;
                }
            }
        }
        for ( TaskTare tare : taskTareList ) {
            // Tare counts are compared as ints, so fractions are dropped: 3.7 received against 3
            // ordered gives 3 > 3, which passes. Only received tare above the ordered count fails.
            if ( tare.getOrderTare() != null && tare.getQuantity().intValue() > tare.getOrderTareTypeQuantity().intValue() )
                return false;
        }
        return true;
    }

    public void handleCloseInvoice( ActionEvent actionEvent ) {
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorderinvoice.close.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.CONFIRMATION, Translation.translate( "docorderinvoice.close.confirm" ), ButtonType.YES, ButtonType.NO );
        dlg.showAndWait();
        if ( !dlg.getResult().equals( ButtonType.YES ) )
            return;
        // When some product is short or a tare is over-received, no second question is asked and
        // only the invoice is closed.
        if ( checkAllProductsReceived() ) {
            dlg = new AlertDialog( stage, Alert.AlertType.CONFIRMATION, Translation.translate( "docorderinvoice.allproductsreceived.confirm" ), ButtonType.YES, ButtonType.NO );
            dlg.showAndWait();
            // Declining the "all products received" question closes the whole doc order instead of
            // the invoice, under the "docorder_close" key.
            if ( !dlg.getResult().equals( ButtonType.YES ) ) {
                bnCloseDocOrder.setDisable( true );
                CloseDocOrderRequest req = new CloseDocOrderRequest( invoice.getDocOrder(), this, "docorder_close" );
                // A CountDownLatch cannot be raised, so a new latch is built with one more pending
                // request than the old one. Whatever still waits on the old latch keeps its old
                // count. requestsToSent must be set before any handler sends a request.
                requestsToSent = new CountDownLatch( (int)requestsToSent.getCount() + 1 );
                req.makeRequest();
                return;
            }
        }
        bnCloseInvoice.setDisable( true );
        CloseDocOrderInvoiceRequest req = new CloseDocOrderInvoiceRequest( invoice, this, "docorder_invoice_close" );
        requestsToSent = new CountDownLatch( (int)requestsToSent.getCount() + 1 );
        req.makeRequest();
    }
    
    public void handleCloseDocOrder( ActionEvent actionEvent ) {
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.close.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.CONFIRMATION, Translation.translate( "docorder.close.confirm" ), ButtonType.YES, ButtonType.NO );
        dlg.showAndWait();
        if ( !dlg.getResult().equals( ButtonType.YES ) )
            return;
        bnCloseDocOrder.setDisable( true );
        // The doc order is taken from the invoice, not from the docOrder field.
        CloseDocOrderRequest req = new CloseDocOrderRequest( invoice.getDocOrder(), this, "docorder_close" );
        requestsToSent = new CountDownLatch( (int)requestsToSent.getCount() + 1 );
        req.makeRequest();
    }

    private boolean checkPickListItems() {
        for ( PickListItemExpense pickListItem : pickListItemExpenseList ) {
            // While weighing, only items of the areas already gathered are checked
            if ( isProductWeighing && sbGathering.toString().indexOf( pickListItem.getArea().getId().toString() ) < 0 )
                continue;
            // An item counts as gathered when either its finish quantity or its finish weight is
            // set.
            if ( pickListItem.getFinishQuantity() == null && pickListItem.getFinishWeight() == null )
                return false;
        }
        return true;
    }

    private boolean checkPickListTareItems() {
        for ( PickListTareItemExpense pickListItem : pickListTareItemExpenseList ) {
            if ( pickListItem.getFinishQuantity() == null )
                return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order and the first failure shows its own message: pick lists, then
     * finish entity, then finish place, then finished assignments. After that the server is asked
     * whether another gathering is needed. No button is disabled and the latch is not changed
     * here.
     */
    public void handleFinishGathering( ActionEvent actionEvent ) {
        if ( !checkPickListItems() || !checkPickListTareItems() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.picklist.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishEntity() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.entitynull.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishPlace() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.placenull.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        NeedAndAllowAddGatheringRequest req = new NeedAndAllowAddGatheringRequest( docOrder.getId(), this, "needandallowaddgathering" );
        req.makeRequest();
    }

    /**
     * Unlike checkPickListItems, every item is checked here, with no area filter while weighing.
     */
    private boolean checkPickListItemsAfterControl() {
        for ( PickListItemExpense pickListItem : pickListItemExpenseAfterControlList ) {
            if ( pickListItem.getFinishQuantity() == null && pickListItem.getFinishWeight() == null )
                return false;
        }
        return true;
    }

    public void handleFinishGatheringAfterControl( ActionEvent actionEvent ) {
        if ( !checkPickListItemsAfterControl() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.picklist.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        for ( Assignment a : task.getAssignments() ) {
            // Every assignment that has a control list must have its finish total weight set
            // before gathering can finish.
            if ( a.getControlList() != null && a.getControlList().getFinishTotalWeight() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.control.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishEntity() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.entitynull.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishPlace() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.placenull.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        // Disabled before sending. responseError enables it again on a "docorder_finishgathering"
        // failure.
        bnFinishGatheringAfterControl.setDisable( true );
        FinishGatheringDocOrderRequest req = new FinishGatheringDocOrderRequest( invoice.getDocOrder(), false, this, "docorder_finishgathering" );
        requestsToSent = new CountDownLatch( (int)requestsToSent.getCount() + 1 );
        req.makeRequest();
    }

    /**
     * Fills the control list from the form. The start weight is written before validation, so it
     * stays set even when false is returned. Returns false only when the finish total weight is
     * empty or zero while some item has a quantity or weight.
     */
    private boolean setControlListValues( Assignment assignment ) {
        if ( currentEntityControl != null ) {
            for ( TaskEntity taskEntity : taskEntityList ) {
                if ( taskEntity.getEntity().getId().equals( currentEntityControl.getId() ) ) {
                    if ( taskEntity.getEntityWeight() != null )
                        assignment.getControlList().setStartTotalWeight( taskEntity.getEntityWeight() );
                    break;
                }
            }
        }
        // Values below 1e-6 in magnitude count as zero, so a spinner showing 0.0 is treated like
        // an empty one.
        if ( spFinishTotalWeight.getValue() == null || Math.abs( spFinishTotalWeight.getValue() ) < 1e-6 ) {
            boolean noneSelected = true;
            for ( ControlListItem controlListItem : assignment.getControlList().getItems() ) {
                // && binds tighter than ||, so an item counts as filled when it has a positive
                // quantity or a weight above 1e-6.
                if ( controlListItem.getFinishQuantity() != null && controlListItem.getFinishQuantity() > 0 || controlListItem.getFinishWeight() != null && controlListItem.getFinishWeight() > 1e-6 ) {
                    noneSelected = false;
                    break;
                }
            }
            if ( !noneSelected ) {
                String msg = String.format( Translation.translate( "error.notempty" ), Translation.translate( "controllist.finishtotalweight" ) );
                AlertDialog alert = new AlertDialog( stage, Alert.AlertType.ERROR, msg, ButtonType.OK );
                alert.showAndWait();
                spFinishTotalWeight.requestFocus();
                spFinishTotalWeight.getEditor().end();
                return false;
            }
        }
        // This may store null or zero when no item is filled.
        assignment.getControlList().setFinishTotalWeight( spFinishTotalWeight.getValue() );
        assignment.getControlList().setScanAllProduct( cbScanAllProduct.isSelected() );
        return true;
    }

    public void handleFinishControlWithoutCorrection( ActionEvent actionEvent ) {
        // Without a selected control entity the click does nothing and shows no message.
        if ( cbEntityControl.getValue() == null )
            return;
        Assignment assignment = getAssignmentByEntity( cbEntityControl.getValue(), StepType.CONTROL, AssignmentType.CONTROL );
        if ( assignment == null )
            return;
        // The control assignment must have a finish date before its control can be closed.
        if ( assignment.getFinishDate() == null ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishcontrol.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        if ( !setControlListValues( assignment ) )
            return;
        // Task, order and invoice are attached so the request carries them together with the
        // assignment.
        assignment.setTask( new Task( task ) );
        assignment.setOrder( new DocOrder( docOrder ) );
        assignment.setInvoice( new DocOrderInvoice( task.getInvoice() ) );
        // Both finish-control buttons are disabled together. responseError enables both again for
        // either request key.
        bnFinishControlWithoutCorrection.setDisable( true );
        bnFinishControlWithCorrection.setDisable( true );
        PostFinishAssignmentControlRequest req = new PostFinishAssignmentControlRequest( assignment, this, "assignment_finishcontrol" );
        requestsToSent = new CountDownLatch( (int)requestsToSent.getCount() + 1 );
        req.makeRequest();
    }

    public void handleFinishControlWithCorrection( ActionEvent actionEvent ) {
        if ( cbEntityControl.getValue() == null )
            return;
        Assignment assignment = getAssignmentByEntity( cbEntityControl.getValue(), StepType.CONTROL, AssignmentType.CONTROL );
        if ( assignment == null )
            return;
        if ( assignment.getFinishDate() == null ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishcontrol.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        if ( !setControlListValues( assignment ) )
            return;
        assignment.setTask( new Task( task ) );
        assignment.setOrder( new DocOrder( docOrder ) );
        assignment.setInvoice( new DocOrderInvoice( task.getInvoice() ) );
        bnFinishControlWithoutCorrection.setDisable( true );
        bnFinishControlWithCorrection.setDisable( true );
        PostFinishAssignmentControlWithCorrectionRequest req = new PostFinishAssignmentControlWithCorrectionRequest( assignment, this, "assignment_finishcontrol_withcorrection" );
        requestsToSent = new CountDownLatch( (int)requestsToSent.getCount() + 1 );
        req.makeRequest();
    }

    public void handleFinishLoading( ActionEvent actionEvent ) {
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishloading.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        bnFinishLoading.setDisable( true );
        // The doc order is taken from the invoice. Loading may finish only when every assignment
        // has a finish date.
        FinishLoadingDocOrderRequest req = new FinishLoadingDocOrderRequest( invoice.getDocOrder(), this, "docorder_finishloading" );
        requestsToSent = new CountDownLatch( (int)requestsToSent.getCount() + 1 );
        req.makeRequest();
    }
}
