/*
 * Drives the dialog that creates or edits one Series of a product. init fills the form from an
 * existing series, or creates a new one with a random UUID, and keeps a copy as the baseline for
 * change detection. OK runs required-field and per-product uniqueness checks against
 * productSeriesList, which must be set before OK is pressed, and only then writes the trimmed form
 * values into series, the object getSeries returns. Cancel goes through canBeClosed, which
 * compares a snapshot of the form with the baseline and asks before discarding changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class SeriesEditController implements EditDialogController<Series> {

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public TextFieldLimited tfSerialNumber;
    @FXML
    public TextArea taComment;
    @FXML
    private Button bnOk;

    private Series series;
    private Series oldSeries;
    private List<Series> productSeriesList;
    /**
     * Read when the runnable posted by init runs, not during init, so setDisable still takes
     * effect if called right after init.
     */
    private boolean disable;

    private AbstractEditDialog stage;

    public Stage getStage() {
        return stage;
    }

    public Series getSeries() {
        return series;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public void setProductSeriesList(List<Series> productSeriesList) {
        this.productSeriesList = productSeriesList;
    }

    @Override
    public void init(Series series, AbstractEditDialog stage) {
        this.stage = stage;
        // Limit field lengths
        tfCode.setMaxlength(Series.CODE_MAX_LENGTH);
        tfSerialNumber.setMaxlength(Series.SERIAL_NUMBER_MAX_LENGTH);

        if(series != null) {
            stage.setMainTitleText(series.getName());
        }
        this.series = series;
        if (series != null) {
            //Fill controls with values.
            tfCode.setText(series.getCode());
            tfName.setText(series.getName());
            tfSerialNumber.setText(series.getSerialNumber() != null ? series.getSerialNumber() : "");
            taComment.setText(series.getComment() != null ? series.getComment() : "");
        } else {
            this.series = new Series();
            this.series.setId(UUID.randomUUID());
        }
        // The baseline is taken after a new series gets its id, so the snapshot built in
        // canBeClosed from the same series carries the same id.
        oldSeries = new Series(this.series);
        Platform.runLater(() -> setAllowEdition(!disable));
    }

    @Override
    public boolean canBeClosed() {
        // The current form is applied to a copy, so checking for changes never alters series;
        // blank fields become null in the copy, and the comparison relies on Series.equals.
        Series s = new Series(series);
        setSeriesValues(s);
        if (s.equals(oldSeries)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, series.getName()!=null?series.getName():"");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Choosing NO keeps the dialog open with the edits intact.
        if (alert.getResult().equals(ButtonType.YES))
            return true;
        return false;
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        // On failure the dialog stays open and series is unchanged, because its fields are written
        // only at the end of doPresaveSeries.
        if(!doPresaveSeries()) {
            return;
        }
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    /**
     * Each field is trimmed and stored, or set to null when empty or whitespace-only, e.g. "  A1 "
     * becomes "A1" and "   " becomes null.
     */
    private void setSeriesValues(Series s) {
        if (tfCode.getText() != null && !tfCode.getText().trim().equals("")) {
            s.setCode(tfCode.getText().trim());
        } else {
            s.setCode(null);
        }
        if (tfName.getText() != null && !tfName.getText().trim().equals("")) {
            s.setName(tfName.getText().trim());
        } else {
            s.setName(null);
        }
        if (tfSerialNumber.getText() != null && !tfSerialNumber.getText().trim().equals("")) {
            s.setSerialNumber(tfSerialNumber.getText().trim());
        } else {
            s.setSerialNumber(null);
        }
        if (taComment.getText() != null && !taComment.getText().trim().equals("")) {
            s.setComment(taComment.getText().trim());
        } else {
            s.setComment(null);
        }
    }

    /**
     * Checks if the following properties are unique:
     * - tfCode
     * - tfName
     * - tfSerialNumber
     *
     * @return true if all three are unique
     */
    private boolean checkSeries() {
        // Code and name are trimmed without null checks because doPresaveSeries has already
        // rejected null or blank values for both; entries in the list must have non-null code and
        // name.
        String code = tfCode.getText().trim();
        String name = tfName.getText().trim();
        String serialNumber = tfSerialNumber.getText() != null ? tfSerialNumber.getText().trim() : null;

        // Here we've got list of series of current product
        for(Series s: productSeriesList) {
            // The series being edited is matched by id and skipped, so saving it unchanged does
            // not conflict with itself.
            if(s.getId().equals(series.getId()))  //skip this series as the series to check
                continue;

            // Values are compared exactly and case-sensitively; the first conflicting entry shows
            // a single error and stops the scan.
            if(s.getCode().equals(code)) {
                //Same code already exists! Wrong!!
                String msg = Translation.translate("error.notunique.series.product.code");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfCode.requestFocus();
                return false;
            } else if(!StringUtils.isBlank(serialNumber) && !StringUtils.isBlank(s.getSerialNumber()) && s.getSerialNumber().equals(serialNumber)) {
                    //Same serial number has been found for this product! Wrong!
                    String msg = Translation.translate("error.notunique.series.product.serialnumber");
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    tfSerialNumber.requestFocus();
                    return false;
            } else if((StringUtils.isBlank(serialNumber) && StringUtils.isBlank(s.getSerialNumber()) || Objects.equals(s.getSerialNumber(), serialNumber)) && s.getName().equals(name)) {
                //Same name for the same serial number! It is wrong!
                String msg = Translation.translate("error.notunique.series.product.name");
                // Equal non-blank serial numbers are already rejected above, so this branch fires
                // only when both serial numbers are blank, counting null and whitespace as blank,
                // and the names match. Two series both named "Red" without a serial number
                // conflict, while "Red" with S1 and "Red" with S2 are allowed.
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfName.requestFocus();
                return false;
            }
        }
        return true;
    }

    private boolean doPresaveSeries() {
        // The checks run in this order and stop at the first failure, which focuses the offending
        // field: code present, name present, then uniqueness.
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),  Translation.translate("series.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("series.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        if(!checkSeries()) {
            return false;
        }

        // Only here is the model written, with trimmed values and blanks stored as null.
        setSeriesValues(series);
        return true;
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        tfSerialNumber.setDisable(!allow);
        taComment.setDisable(!allow);
        // In read-only mode the OK button is hidden rather than disabled, so the dialog can only
        // be cancelled.
        bnOk.setVisible(allow);
    }
}
