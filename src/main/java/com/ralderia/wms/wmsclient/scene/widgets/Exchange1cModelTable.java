package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.common.model.Exchange1CReport;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.Exchange1CController;
import com.ralderia.wms.wmsclient.controller.ModelTableController;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

/**
 * Model table that adds a fixed-width resend button column after the columns built by the base
 * class.
 */
public class Exchange1cModelTable<T> extends ModelTable<T> {

    @Override
    public void init(ModelMetaData metaData, ModelTableController controller) {
        super.init(metaData, controller);

        AutoWidthTableColumn<T, String> colResend = new AutoWidthTableColumn<T, String>("", null);
        // The button cell reads the row item directly, so the column is bound to no property.
        colResend.setCellValueFactory(new PropertyValueFactory<T, String>(null) );
        colResend.setCellFactory(new Callback<TableColumn<T, String>, TableCell< T, String>>() {
            @Override
            public TableCell<T, String> call(TableColumn<T, String> param) {

                // The button is shown only on rows whose item returns true from isCanTryAgain.
                ButtonCell btnCell = new ButtonCell("", Translation.translate("exchange1creport.resend"), "/images/reload.png", "isCanTryAgain");
                btnCell.getCellButton().setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        if (controller == null)
                            return;

                        // Assumes the rows hold Exchange1CReport items and the controller is an
                        // Exchange1CController. Otherwise these casts throw.
                        Exchange1CReport object  = (Exchange1CReport) btnCell.getTableRow().getItem();

                        ((Exchange1CController)controller).resendRequest(object);
                    }
                });


                return btnCell;
            }
        });

        colResend.setMaxWidth(ButtonCell.ButtonCellWidth);
        // The minimum equals the maximum so the column keeps exactly ButtonCellWidth.
        colResend.setMinWidth(colResend.getMaxWidth());
        colResend.setSortable(false);
        getColumns().add(colResend);

    }

    /**
     * The resend column's fixed width is left out of what the percent columns share.
     */
    @Override
    public void updateWidth(Double newValue) {
        super.updateWidth(newValue - ButtonCell.ButtonCellWidth);
    }
}
