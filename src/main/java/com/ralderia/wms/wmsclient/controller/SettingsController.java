/*
 * Drives the settings dialog. init copies the server address, interface language, scanner and
 * weight-scales serial ports, and print server address from the Settings singleton into the form.
 * doSave writes the language, port and printer values back into Settings. Languages are shown by
 * their translated names and mapped back to codes through localeMap. Each port list ends with a
 * translated "no port" entry that hides the baud-rate controls. handleSave persists the settings
 * and closes the dialog only after doSave accepts the input, and handleClose leaves without
 * writing anything.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.SerialConfig;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.scene.utils.SerialPortUtils;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class SettingsController implements EditController {

    private AbstractEditDialog stage;
    private TabHolder tabHolder;
    @FXML
    public TextField tfServerAddr;
    @FXML
    public ComboBox cbLocale;
    /**
     * Maps each language code to its translated display name; init fills it, and doSave searches
     * it in reverse.
     */
    private final Map<String, String> localeMap = new HashMap<>();
    @FXML
    private ComboBox<String> cbScannerPortName;
    @FXML
    private Label lblScannerBaudRate;
    @FXML
    private IntegerSpinner spScannerBaudRate;
    @FXML
    private ComboBox<String> cbWeightScalesPortName;
    @FXML
    private Label lblWeightScalesBaudRate;
    @FXML
    private IntegerSpinner spWeightScalesBaudRate;
    @FXML
    public TextField tfPrinterAddress;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfServerAddr.setText(Settings.getInstance().getServerUrl());
        localeMap.put("en", Translation.translate("language.en"));
        localeMap.put("uk", Translation.translate("language.uk"));
        localeMap.put("ru", Translation.translate("language.ru"));
        ObservableList<String> options = FXCollections.observableArrayList(
                localeMap.get("en"),
                localeMap.get("uk"),
                localeMap.get("ru")
        );
        cbLocale.setItems(options);
        // A saved language other than en, uk or ru has no display name, which leaves the box
        // empty.
        cbLocale.setValue(localeMap.get(Settings.getInstance().getLanguage()));
        cbScannerPortName.getItems().addAll(SerialPortUtils.getAvailablePorts());
        // The translated "no port" text is the sentinel that the handlers and doSave compare
        // against, so every check must use the same translation key.
        cbScannerPortName.getItems().add(Translation.translate("common.portnamenull"));
        SerialConfig scannerConfig = Settings.getInstance().getScannerConfig();
        // Fires on user choice and also on the programmatic selection below; picking a real port
        // always resets the baud rate to 115200, and picking the sentinel disables and hides the
        // spinner and its label.
        cbScannerPortName.setOnAction(event -> {
            if(cbScannerPortName.getValue().equals(Translation.translate("common.portnamenull"))) {
                spScannerBaudRate.setDisable(true);
                spScannerBaudRate.setVisible(false);
                lblScannerBaudRate.setVisible(false);
            } else {
                spScannerBaudRate.setDisable(false);
                spScannerBaudRate.setVisible(true);
                lblScannerBaudRate.setVisible(true);
                spScannerBaudRate.getValueFactory().setValue(115200);
            }
        });
        if(scannerConfig != null && scannerConfig.getPortName() != null) {
            //The port name must be selected first: its event handler resets the baudrate,
            //so the saved baudrate is set afterwards
            for(int i = 0; i < SerialPortUtils.getAvailablePorts().length; i++){
                // If the saved port is not among the ports available now, no item is selected and
                // the box value stays null.
                if(SerialPortUtils.getAvailablePorts()[i].equals(scannerConfig.getPortName())) {
                    cbScannerPortName.getSelectionModel().select(i);
                }
            }
            spScannerBaudRate.getValueFactory().setValue(scannerConfig.getBaudRate());
        } else {
            cbScannerPortName.getSelectionModel().select(Translation.translate("common.portnamenull"));
        }

        cbWeightScalesPortName.getItems().addAll(SerialPortUtils.getAvailablePorts());
        cbWeightScalesPortName.getItems().add(Translation.translate("common.portnamenull"));
        SerialConfig weightScalesConfig = Settings.getInstance().getWeightScalesConfig();
        // Same rules as the scanner handler, applied to the weight-scales spinner and label.
        cbWeightScalesPortName.setOnAction(event -> {
            if(cbWeightScalesPortName.getValue().equals(Translation.translate("common.portnamenull"))) {
                spWeightScalesBaudRate.setDisable(true);
                spWeightScalesBaudRate.setVisible(false);
                lblWeightScalesBaudRate.setVisible(false);
            } else {
                spWeightScalesBaudRate.setDisable(false);
                spWeightScalesBaudRate.setVisible(true);
                lblWeightScalesBaudRate.setVisible(true);
                spWeightScalesBaudRate.getValueFactory().setValue(115200);
            }
        });
        if(weightScalesConfig != null && weightScalesConfig.getPortName() != null) {
            //The port name must be selected first: its event handler resets the baudrate,
            //so the saved baudrate is set afterwards
            for(int i = 0; i < SerialPortUtils.getAvailablePorts().length; i++){
                if(SerialPortUtils.getAvailablePorts()[i].equals(weightScalesConfig.getPortName())) {
                    cbWeightScalesPortName.getSelectionModel().select(i);
                }
            }
            spWeightScalesBaudRate.getValueFactory().setValue(weightScalesConfig.getBaudRate());
        } else {
            cbWeightScalesPortName.getSelectionModel().select(Translation.translate("common.portnamenull"));
        }

        String printServerUrl = Settings.getInstance().getPrintServerUrl();
        Pattern pattern = Pattern.compile("(http:\\/\\/[a-zA-Z0-9\\.]+:?([0-9]+)?).*");
        Matcher matcher = pattern.matcher(printServerUrl);
        if(matcher.matches()) {
            tfPrinterAddress.setText(matcher.group(1));
        }
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        if (!doSave()) {
            return;
        }
        stage.setResult(ButtonType.OK);
        Translation.getBundle();
        // The result is set to OK first, then saving and closing are queued on the FX thread. If
        // doSave fails, its error alert has already been shown and the dialog stays open.
        Platform.runLater(() -> {
            Settings.getInstance().save();
            stage.close();
        });
    }

    public boolean doSave() {
        // Reverse lookup from display name to code. No match keeps the saved language.
        String language = localeMap.keySet().stream().filter(key -> localeMap.get(key).equals(cbLocale.getValue()))
                .findFirst().orElse(Settings.getInstance().getLanguage());
        // The language is stored in Settings even if the printer check later fails; nothing is
        // written out until handleSave calls save.
        Settings.getInstance().setLanguage(language);
        // No port is chosen when the saved port is not present now; its saved config is kept.
        String scannerPort = cbScannerPortName.getValue();
        if(scannerPort != null && !scannerPort.equals(Translation.translate("common.portnamenull"))) {
            // A new config with fixed framing, namely parity value 0, 8 data bits and 1 stop bit,
            // plus the spinner's baud rate.
            SerialConfig config = new SerialConfig();
            config.setPortName(scannerPort);
            config.setBaudRate(spScannerBaudRate.getValueFactory().getValue());
            config.setParity(0);
            config.setDataBits(8);
            config.setStopBits(1);
            Settings.getInstance().setScannerConfig(config);
        } else if (scannerPort != null) {
            // Choosing the sentinel clears the stored scanner config.
            Settings.getInstance().setScannerConfig(null);
        }
        String weightScalesPort = cbWeightScalesPortName.getValue();
        if(weightScalesPort != null && !weightScalesPort.equals(Translation.translate("common.portnamenull"))) {
            SerialConfig config = new SerialConfig();
            config.setPortName(weightScalesPort);
            config.setBaudRate(spWeightScalesBaudRate.getValueFactory().getValue());
            config.setParity(0);
            config.setDataBits(8);
            config.setStopBits(1);
            Settings.getInstance().setWeightScalesConfig(config);
        } else if (weightScalesPort != null) {
            Settings.getInstance().setWeightScalesConfig(null);
        }
        // An empty address returns true at once and leaves the existing print server URL
        // unchanged.
        String printerAddress = tfPrinterAddress.getText().trim();
        if(printerAddress != null && !"".equals(printerAddress)) {
            Pattern pattern = Pattern.compile("http:\\/\\/[a-zA-Z0-9\\.]+:?([0-9]+)?.*");
            Matcher matcher = pattern.matcher(printerAddress);
            if(!matcher.matches()) {
                String msg = Translation.translate("error.settings.printeraddress");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfPrinterAddress.requestFocus();
                return false;
            }
        } else {
            return true;
        }
        // Builds the API URL: an address ending in port 8080 becomes that address plus
        // "/pls/api/v0/", and a trailing slash the user typed is not doubled. Any path typed after
        // the port stays in front of the appended one.
        if(!printerAddress.endsWith("/")){
            printerAddress += "/";
        }
        printerAddress += "pls/api/v0/";
        Settings.getInstance().setPrintServerUrl(printerAddress);
        return true;
    }

    @Override
    public void handleClose() {
        // Closes with CANCEL without calling doSave, so nothing in Settings changes.
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    public boolean canBeClosed() {
        // Returns true in every case, so unsaved edits never trigger a confirmation prompt.
        return true;
    }
}
