/*
 * Boots a JavaFX warehouse client and takes it from command-line arguments to a working main
 * window. main turns the arguments into a settings file and a dated log file, then launches. start
 * rotates and redirects the log and shows a login dialog, and an OK result leads to showMainScene.
 * showMainScene builds the window from FXML, loads metadata and version parameters, starts a local
 * print service if needed, opens the serial scanner and scales, then connects the update socket.
 * refresh, restart and stop replace or release the same static stage, controller and devices.
 */
package com.ralderia.wms.wmsclient;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.ralderia.wms.wmsclient.config.LogCompressor;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.SerialConfig;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.config.VersionParams;
import com.ralderia.wms.wmsclient.controller.MainController;
import com.ralderia.wms.wmsclient.device.Scanner;
import com.ralderia.wms.wmsclient.device.ScannerListener;
import com.ralderia.wms.wmsclient.device.WeightScales;
import com.ralderia.wms.wmsclient.device.WeightScalesListener;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;
import com.ralderia.wms.wmsclient.net.UpdateClientEndpoint;
import com.ralderia.wms.wmsclient.scene.MainScene;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CustomTitleStage;
import com.ralderia.wms.wmsclient.stage.LoginDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.websocket.DeploymentException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMSClient extends Application {
    /**
     * Resolved against the process working directory by startPrintServer, not against the jar
     * location.
     */
    private final String PRINT_SERVICE_JAR = "printlabel.jar";
    /**
     * STARTED and NOT_STARTED are only returned for a loopback host. REMOTE also covers an unset
     * or unparsable URL and an unresolvable host.
     */
    private enum PrintServerState {
        NOT_STARTED,
        STARTED,
        REMOTE
    }

    private static final Logger logger = LoggerFactory.getLogger(WMSClient.class);

    /**
     * Set in init, which JavaFX calls on the instance that launch creates, so the getter returns
     * null until the application has been launched.
     */
    private static WMSClient applicationInstance;
    public static WMSClient getApplicationInstance(){
        return applicationInstance;
    }

    /**
     * Filled by main from a "settings=" argument, else from settings.json beside the jar, else the
     * relative name settings.json.
     */
    private static String settingsFileName = null;

    /**
     * Both fields are replaced each time showMainScene or refresh builds a new window.
     */
    private static MainController mainController;
    private static CustomTitleStage mainStage;

    @Override
    public void init(){
        applicationInstance = this;
    }

    @Override
    public void start(Stage stage) throws IOException {
        System.setProperty("javafx.sg.warn", "false");
        // main cannot hand the log file to this instance directly, because launch creates it, so
        // the file is passed through Settings.
        File logFile = Settings.getInstance().getLogFile();
        LocalDateTime currDt = LocalDateTime.now();
        LocalDateTime logFileDt = LocalDateTime.now();
        if (logFile!=null) {
            currDt = LocalDateTime.now();
            // Truncates the modification time to whole seconds and adds one day. For example, a
            // file last written at 23:10 maps to the next day, whose midnight falls 50 minutes
            // later.
            logFileDt = LocalDateTime.ofInstant(Instant.ofEpochSecond((logFile.lastModified()/1000) + 24 * 60 * 60), ZoneId.systemDefault());
        }
        // Once the current time passes midnight after the day of the last write, the old log is
        // compressed (if it is a regular file) and deleted, so each day starts with a fresh file.
        if ( logFile != null && currDt.isAfter(LocalDateTime.of(logFileDt.getYear(), logFileDt.getMonth(), logFileDt.getDayOfMonth(), 0, 0)) ) {
            if (logFile.isFile())  {
                LogCompressor lc = new LogCompressor();
                lc.compressOldLog(logFile);
            }
            logFile.delete();
        }

        if (logFile!=null) {
            // Opens in append mode and sends both standard streams there, so every printStackTrace
            // call in this class also ends up in the log.
            PrintStream ps = new PrintStream(new FileOutputStream(logFile, true));
            System.setOut(ps);
            System.setErr(ps);
        }

        LoginDialog dlg = new LoginDialog();
        dlg.setOnShowing(event -> {
            dlg.checkVersion();
        });
        // Only an OK result opens the main window. Any other result simply hides the dialog.
        dlg.setOnHiding(ev -> {
            Object o = ev.getSource();
            if (o instanceof LoginDialog ) {
                LoginDialog ldlg = (LoginDialog) o;
                if (ldlg.getResult().equals(ButtonType.OK)) {
                    try {
                        showMainScene();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        dlg.show();
    }

    private PrintServerState checkPrintServer() {
        try {
            if (Settings.getInstance().getPrintServerUrl()!=null) {
                Pattern p = Pattern.compile("http:\\/\\/([^:]+):([0-9]*)\\/.*");
                Matcher m = p.matcher(Settings.getInstance().getPrintServerUrl());
                String host = null;
                int port = 80;
                if (m.matches() && m.groupCount() > 0) {
                    host = m.group(1);
                    if (m.groupCount() > 1) {
                        try {
                            port = Integer.parseInt(m.group(2));
                        } catch (NumberFormatException e) {
                            logger.error("Invalid printer port, check settings");
                        }
                    }
                }
                if (host == null) {
                    return PrintServerState.REMOTE;
                }
                InetAddress hostaddr = InetAddress.getByName(host);
                // Only a loopback print server is probed. A plain TCP connect that succeeds is
                // treated as the service running, and a refused connection as NOT_STARTED.
                if (hostaddr.isLoopbackAddress()) {
                    SocketAddress addr = new InetSocketAddress(host, port);
                    Socket sock = new Socket();
                    try {
                        sock.connect(addr);
                        sock.close();
                    } catch (IOException e) {
                        return PrintServerState.NOT_STARTED;
                    }
                    return PrintServerState.STARTED;
                } else {
                    return PrintServerState.REMOTE;
                }
            } else {
                return PrintServerState.REMOTE;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return PrintServerState.REMOTE;
    }
    private void startPrintServer() {
        // Path.of("") made absolute is the working directory. If printlabel.jar is not there,
        // nothing is started and no error is reported.
        Path cwd = Path.of("").toAbsolutePath();
        File currentDir = cwd.toFile();
        File printServiceJar = new File(currentDir,PRINT_SERVICE_JAR);
        if (printServiceJar.isFile()) {
            try {
                // Runs the jar in a separate JVM using the "java" found on the system path. The
                // child process is not tracked afterwards.
                Runtime.getRuntime().exec(new String[] {"java", "-jar", printServiceJar.getAbsolutePath().toString()});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the main view with the current translation bundle and carries over the window
     * geometry and the tabs passed in. The new stage is shown before the old one is closed.
     */
    public void refresh(Stage oldStage, Map<String, Tab> openedTabs) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/mainview.fxml"));
        loader.setResources(Translation.getBundle());
        Parent parent = loader.load();
        MainScene scene = new MainScene(parent);

        MainController controller = loader.getController();
        CustomTitleStage stage = new CustomTitleStage("SMK WMS");
        // A maximized old window is reproduced as full screen. Otherwise only the old width and
        // height are copied.
        if (oldStage.isFullScreen() || oldStage.isMaximized()) {
            stage.setFullScreenExitHint("");
            stage.setFullScreen(true);
        } else {
            stage.setFullScreen(false);
            stage.setMaximized(false);
            stage.setWidth(oldStage.getWidth());
            stage.setHeight(oldStage.getHeight());
        }
        stage.setMinWidth(oldStage.getMinWidth());
        stage.setMinHeight(oldStage.getMinHeight());
        stage.setScene(scene);
        // Consuming the close event vetoes closing while the controller reports it cannot be
        // closed. Otherwise onClosing runs before the window goes away.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            public void handle(WindowEvent event) {
                if ( event.getEventType().equals(WindowEvent.WINDOW_HIDDEN) ||
                        event.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST) ) {
                    if (!controller.canBeClosed()) {
                        event.consume();
                        return;
                    }
                    controller.onClosing();

                }
            }
        });
        stage.createStage(false);
        stage.show();
        // The static fields and AppState point at the new stage only after it is shown, and
        // reopenTabs runs after the old stage is closed.
        mainController = controller;
        mainStage = stage;
        AppState.getInstance().setMainStage(stage);
        oldStage.close();
        controller.reopenTabs(openedTabs);
    }

    /**
     * Runs from the login dialog's hiding handler, so everything up to show executes on the JavaFX
     * thread and the UI waits for the loads below.
     */
    private void showMainScene() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/mainview.fxml"));
        loader.setResources(Translation.getBundle());
        Parent parent = loader.load();
        MainScene scene = new MainScene(parent);

        mainController = loader.getController();
        mainStage = new CustomTitleStage("");
        mainStage.setTitleText("SMK WMS");
        // The scene's initial size becomes both the starting size and the minimum size of the
        // window.
        mainStage.setWidth(scene.getWidth());
        mainStage.setHeight(scene.getHeight());
        mainStage.setMinWidth(scene.getWidth());
        mainStage.setMinHeight(scene.getHeight());
        mainStage.setScene(scene);
        mainStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            public void handle(WindowEvent event) {
                if ( event.getEventType().equals(WindowEvent.WINDOW_HIDDEN) ||
                        event.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST) ) {
                    // Reads the static mainController when the event fires rather than a captured
                    // local.
                    if (!mainController.canBeClosed()) {
                        event.consume();
                        return;
                    } else {
                        mainController.onClosing();
                    }
                }
            }
        });
        logger.debug("[" + LocalDateTime.now().toString() + "] showMainScene");
        AppState.getInstance().setMainStage(mainStage);

        // Load metadata
        ModelMetaDataCache.getInstance().loadFromDB();
        // Polls every 10 ms until the cache reports it is loaded, with no timeout. An interrupt
        // ends startup with a RuntimeException. Metadata is loaded before version parameters.
        while(!ModelMetaDataCache.getInstance().isLoaded()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        logger.debug("[" + LocalDateTime.now().toString() + "] ModelMetaDataCache.getInstance().loadFromDB()");

        // Load params
        VersionParams.getInstance().loadFromDB();
        while(!VersionParams.getInstance().isLoaded()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        logger.debug("[" + LocalDateTime.now().toString() + "] VersionParams.getInstance().loadFromDB()");

        // Launches the local print jar only when a loopback server was configured but did not
        // accept a connection.
        if (checkPrintServer().equals(PrintServerState.NOT_STARTED)) {
            startPrintServer();
        }

        // Init scanner if defined
        SerialConfig scannerConfig = Settings.getInstance().getScannerConfig();
        if (scannerConfig !=null && scannerConfig.getPortName()!=null) {
            try {
                // Data bits, stop bits, parity and baud rate are all applied before openPort.
                SerialPort port = SerialPort.getCommPort(scannerConfig.getPortName());
                port.setNumDataBits(scannerConfig.getDataBits());
                port.setNumStopBits(scannerConfig.getStopBits());
                port.setParity(scannerConfig.getParity());
                port.setBaudRate(scannerConfig.getBaudRate());
                // Only a successfully opened port gets the Scanner as data listener, marks the
                // config successful and is stored in Scanner. A failed open is logged and the port
                // is left unused.
                if (port.openPort()) {
                    port.addDataListener(Scanner.getInstance());
                    scannerConfig.setSucccessful(true);
                    Scanner.getInstance().setPort(port);
                } else {
                    logger.error("Cannot open scanner port " + scannerConfig.getPortName());
                }
                // This debug listener is registered even when the port failed to open.
                Scanner.getInstance().addListener(new ScannerListener() {
                    @Override
                    public void onBarcodeScanned(String barcode) {
                        logger.debug(barcode);
                    }
                });
            } catch (SerialPortInvalidPortException e) {
                e.printStackTrace();
            }

        }

        // Init weight scales if defined
        SerialConfig weightScalesConfig = Settings.getInstance().getWeightScalesConfig();
        if (weightScalesConfig!=null && weightScalesConfig.getPortName()!=null) {
            try {
                SerialPort port = SerialPort.getCommPort(weightScalesConfig.getPortName());
                port.setNumDataBits(weightScalesConfig.getDataBits());
                port.setNumStopBits(weightScalesConfig.getStopBits());
                port.setParity(weightScalesConfig.getParity());
                port.setBaudRate(weightScalesConfig.getBaudRate());
                // Follows the same rules as the scanner. The scales listener only receives data
                // once the port has opened.
                if (port.openPort()) {
                    port.addDataListener(WeightScales.getInstance());
                    weightScalesConfig.setSucccessful(true);
                    WeightScales.getInstance().setPort(port);
                } else {
                    logger.error("Cannot open weight scales port " + weightScalesConfig.getPortName());
                }
                WeightScales.getInstance().addListener(new WeightScalesListener() {
                    @Override
                    public void onWeightReceived(double weight) {
                        logger.debug(String.valueOf(weight));
                    }
                });
            } catch (SerialPortInvalidPortException e) {
                e.printStackTrace();
            }

        }


        mainStage.createStage(false);
        mainStage.show();
        // Window state is restored after show, once the stage exists on screen.
        mainController.restoreWindowState();
        // Deferred so that tab reopening and the socket connection run after the window has been
        // displayed.
        Platform.runLater(() -> {
            try {
                mainController.reopenSavedTabs();
            }catch (RuntimeException e) {
                logger.debug("[" + LocalDateTime.now().toString() + "] controller.reopenSavedTabs() Error");
            }
            UpdateClientEndpoint updateClientEndpoint = null;
            try {
                updateClientEndpoint = new UpdateClientEndpoint(mainStage,loader.getController());
                Session.getInstance().setUpdateClientEndpoint(updateClientEndpoint);
                updateClientEndpoint.connectToServer();
            } catch (DeploymentException e) {
                Platform.runLater(() -> {
                    AlertDialog alert = new AlertDialog(mainStage,Alert.AlertType.INFORMATION,Translation.translate("error.socketconnection"),ButtonType.OK);
                    alert.showAndWait();
                    RetrofitHelper.getInstance().shutdown();
                    Platform.exit();
                });
                throw new RuntimeException(e);
            } catch (URISyntaxException e) {
                Platform.runLater(() -> {
                    AlertDialog alert = new AlertDialog(mainStage,Alert.AlertType.INFORMATION,Translation.translate("error.socketconnection"),ButtonType.OK);
                    alert.showAndWait();
                    RetrofitHelper.getInstance().shutdown();
                    Platform.exit();
                });
                throw new RuntimeException(e);
            } catch (IOException e) {
                Platform.runLater(() -> {
                    AlertDialog alert = new AlertDialog(mainStage,Alert.AlertType.INFORMATION,Translation.translate("error.socketconnection"),ButtonType.OK);
                    alert.showAndWait();
                    RetrofitHelper.getInstance().shutdown();
                    Platform.exit();
                });
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                Platform.runLater(() -> {
                    AlertDialog alert = new AlertDialog(mainStage,Alert.AlertType.INFORMATION,Translation.translate("error.socketconnection"),ButtonType.OK);
                    alert.showAndWait();
                    RetrofitHelper.getInstance().shutdown();
                    Platform.exit();
                });
                throw new RuntimeException(e);
            } catch (KeyManagementException e) {
                Platform.runLater(() -> {
                    AlertDialog alert = new AlertDialog(mainStage,Alert.AlertType.INFORMATION,Translation.translate("error.socketconnection"),ButtonType.OK);
                    alert.showAndWait();
                    RetrofitHelper.getInstance().shutdown();
                    Platform.exit();
                });
                throw new RuntimeException(e);
            }

        });
    }

    /**
     * Called by JavaFX on exit. It closes the update socket first, then saves settings, then shuts
     * down the devices and finally the HTTP client.
     */
    @Override
    public void stop() throws Exception {

        logger.debug("[" + LocalDateTime.now().toString() + "] stop()");
        UpdateClientEndpoint clientEndpoint = Session.getInstance().getUpdateClientEndpoint();
        if (clientEndpoint != null) {
            clientEndpoint.closeConnection();
        } else {
            logger.debug("[" + LocalDateTime.now().toString() + "] stop() clientEndpoint == null");
        }

        Settings.getInstance().save();

        if (Scanner.getInstance()!=null)
            Scanner.getInstance().shutdown();

        if (WeightScales.getInstance()!=null)
            WeightScales.getInstance().shutdown();

        // Shut down retrofit client
        RetrofitHelper.getInstance().shutdown();

    }
    /**
     * Accepts "settings=<path>" and "logfile=<name>" arguments in any order. Any other argument is
     * ignored.
     */
    public static void main(String[] args) {
        File logFile = null;

        if (args.length>0) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("settings=")) {
                    settingsFileName = args[i].substring(args[i].indexOf('=')+1);
                }
                // Runs once per argument, using whatever settings name has been seen so far.
                Settings settings = Settings.getInstance(settingsFileName);

                if (args[i].startsWith("logfile=")) {
                    String logFileName = args[i].substring(args[i].indexOf('=')+1);
                    LocalDate dt = LocalDate.now();
                    DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy_MM_dd");

                    // Inserts today's date before the extension and forces ".log". For example,
                    // "client.txt" becomes client_<yyyy_MM_dd>.log, and "client" gets the same
                    // suffix. A name whose only dot is at position 0 keeps it and has the suffix
                    // appended.
                    int dotPlace = logFileName.lastIndexOf('.');
                    if (dotPlace>0) {
                        logFileName = logFileName.substring(0,dotPlace)+"_"+df.format(dt)+".log";
                    } else {
                        logFileName+="_"+df.format(dt)+".log";
                    }
                    logFile = new File(logFileName);
                }
            }
        }

        if (settingsFileName == null ) { // Trying to find settings.json near executable jar
            File jarFile;
            try {
                // The URI form decodes escaped characters in the jar path. If that conversion
                // fails, the raw URL path is used instead.
                jarFile = new File(WMSClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            } catch (URISyntaxException | IllegalArgumentException e) {
                jarFile = new File(WMSClient.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            }
            File jarDir = new File(jarFile.getParentFile().getPath());
            File f = new File(jarDir,"settings.json");

            // settings.json next to the jar is used only if it already exists.
            if (f.exists()) {
                settingsFileName = f.getAbsolutePath();
            }
            logger.debug("Settings file = "+settingsFileName);
        }

        if (settingsFileName==null) {
            settingsFileName = "settings.json";
        }

        // Creates the Settings instance from the resolved name only when Settings.checkNull()
        // returns true, that is, when the argument loop did not already do so.
        if (Settings.checkNull()) {
            Settings settings = Settings.getInstance(settingsFileName);
        }

        Settings.getInstance().setLogFile(logFile);
        // Blocks until the JavaFX application exits.
        launch();
    }
    /**
     * Releases the same resources as stop, in the same order, then replaces the main window with a
     * fresh login dialog.
     */
    public void restart() throws IOException {
        logger.debug("[" + LocalDateTime.now().toString() + "] stop()");
        UpdateClientEndpoint clientEndpoint = Session.getInstance().getUpdateClientEndpoint();
        if (clientEndpoint != null) {
            clientEndpoint.closeConnection();
        } else {
            logger.debug("[" + LocalDateTime.now().toString() + "] stop() clientEndpoint == null");
        }

        Settings.getInstance().save();

        if (Scanner.getInstance()!=null)
            Scanner.getInstance().shutdown();

        if (WeightScales.getInstance()!=null)
            WeightScales.getInstance().shutdown();

        // Shut down retrofit client
        RetrofitHelper.getInstance().shutdown();

        // Implicit exit is turned off so that closing the main stage, possibly the last open
        // window, does not end the JavaFX runtime before the new dialog appears. It is switched
        // back on once the dialog is shown.
        Platform.setImplicitExit(false);
        Platform.runLater(() -> {
            Button closeBtn = mainStage.getCloseBtn();
            // Closes the current main window by firing its close button, so the same path as a
            // user click is taken.
            closeBtn.fire();
            LoginDialog dlg = null;
            try {
                dlg = new LoginDialog();
                LoginDialog finalDlg = dlg;
                dlg.setOnShowing(event -> {
                    finalDlg.checkVersion();
                });
                // Same result handling as in start, so a successful login builds a completely new
                // main scene.
                dlg.setOnHiding(ev -> {
                    Object o = ev.getSource();
                    if (o instanceof LoginDialog) {
                        LoginDialog ldlg = (LoginDialog) o;
                        if (ldlg.getResult().equals(ButtonType.OK)) {
                            try {
                                showMainScene();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                dlg.show();
                Platform.setImplicitExit(true);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
