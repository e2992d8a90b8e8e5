/*
 * Holds the client's settings as one shared instance. getInstance with a name builds it once,
 * resolving which file to use, and loads it; every later getInstance call returns that instance,
 * and the no-argument form throws until it exists. Loading reads the JSON file key by key over
 * defaults set in the constructor, falling back to the bundled /settings.json. save writes the
 * instance back as indented JSON to the same file through Jackson; fields marked JsonIgnore, such
 * as version, icon and the log file, are not written. Translation reads its locale from here when
 * its class loads.
 */
package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {
    private static final Logger logger = LoggerFactory.getLogger(Settings.class);

    /**
     * Set only by getInstance with a file name; null until then.
     */
    private static Settings _instance;

    @JsonProperty("server")
    private String serverUrl;

    @JsonProperty("print_server")
    private String printServerUrl;

    @JsonProperty("socket_server")
    private String socketServerUrl;

    @JsonProperty("update_url")
    private String updateUrl;

    @JsonProperty("keyboard")
    private KeyboardConfig keyboardConfig;

    @JsonProperty("dialog_file_initial_directory")
    private String dialogFileInitialDirectory;

    @JsonProperty("http_log_level")
    private String httpLogLevel;

    @JsonProperty("opened_tabs")
    private List<String> openedTabs;

    @JsonProperty("window_state")
    private WindowState windowState = new WindowState();

    @JsonProperty("menu_splitter_positions")
    private double[] menuSplitterPositions;

    @JsonProperty("menu_minimized")
    private boolean menuMinimized;

    @JsonProperty("active_tab")
    private UUID activeTab;

    @JsonProperty("scanner_config")
    private SerialConfig scannerConfig;

    @JsonProperty("weight_scales_config")
    private SerialConfig weightScalesConfig;

    @JsonProperty("printer_config")
    private SerialConfig printerConfig;

    /**
     * Taken from Version.version on each load, never from the file.
     */
    @JsonIgnore
    private int version;


    /**
     * Path that load reads and save writes; fixed by the constructor.
     */
    @JsonIgnore
    private String settingsFile;

    @JsonIgnore
    private Image icon;

    /**
     * Set by main from the logfile= argument; null means output is not redirected.
     */
    @JsonIgnore
    private File logFile;


    ///// LOCALE
    // Язык интерфейса в виде BCP 47 тега
    @JsonProperty("language")
    private String language;


    /**
     * Resolves the file path. Null means settings.json in the .wms folder of the user's home. Any
     * other name is used as given if it names an existing file; otherwise it is looked up in that
     * .wms folder, and if it is absent there too, .wms/settings.json is used. Example:
     * "test.json", with no such file in the working directory or in .wms, resolves to
     * .wms/settings.json, not .wms/test.json.
     */
    private Settings(String settingsFileName) {

        if (settingsFileName == null){
            settingsFileName = "settings.json";
        } else {
            File f = new File(settingsFileName);
            if (f.isFile()) {
                settingsFile = settingsFileName;
            } else {
                settingsFileName = System.getProperty("user.home") + File.separator + ".wms"
                        + File.separator  + settingsFileName;
                File f1 = new File(settingsFileName);
                if (f1.isFile()){
                    settingsFile = settingsFileName;
                } else {
                    settingsFile = System.getProperty("user.home") + File.separator + ".wms"
                            + File.separator + "settings.json";
                }
            }

        }

        // Only the null-argument case reaches here with settingsFile still unset.
        if (settingsFile == null){
            settingsFile = System.getProperty("user.home") + File.separator + ".wms"
                    + File.separator  + settingsFileName;
        }

        // Defaults that load may overwrite: serverUrl is always replaced, while socketServerUrl
        // keeps this value when the file has no "socket_server" key.
        serverUrl = "https://localhost:443/api/";
        socketServerUrl = "wss://localhost:9443/wms/api/v0/updatesocket/";
        keyboardConfig = new KeyboardConfig();

        keyboardConfig = new KeyboardConfig();
        // Created here so that load can append to it and addOpenedTab works on a fresh instance.
        openedTabs = new ArrayList<>();

    } // settings



    /**
     * Lets callers test for the instance without the exception the no-argument getInstance throws.
     */
    public static boolean checkNull() {
        return _instance == null;
    }

    public static Settings getInstance()  {
        if (_instance == null){
            throw new RuntimeException("Settings is null");
        }
        return _instance;
    }

    /**
     * The name counts only on the first call; afterwards it is ignored and the existing instance
     * is returned. An IOException from load is only printed, and the instance is kept with
     * whatever values were set before it.
     */
    public static Settings getInstance(String settingsFileName)  {
        if (_instance == null) {
            _instance = new Settings(settingsFileName);
            try {
                _instance.load();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return _instance;
    }


    /**
     * Reads the settings file, or the bundled /settings.json when that file can't be opened or
     * parsed. The "server", "http_log_level" and "keyboard" keys, and "language" or else "locale",
     * are read without null checks, so they must be present; the others are optional.
     */
    private void load() throws IOException {

        ObjectMapper om = new ObjectMapper();
        InputStream is = null;

        try {
            is = new FileInputStream(settingsFile);
        } catch (FileNotFoundException e) {
        }

        // Used when the settings file can't be opened; that case is not logged.
        if (is == null){
            is = this.getClass().getResourceAsStream("/settings.json");
        }


        JsonNode rootNode;
        try {
            rootNode = om.readTree(is);
        } catch (JsonProcessingException e) {
            // A malformed file is read like a missing one: the bundled settings stand in.
            e.printStackTrace();
            // The bundled file is read again from its classpath URL, because the first stream has
            // already been consumed.
            rootNode = om.readTree(this.getClass().getResource("/settings.json"));
        } finally {
            // A close error is ignored.
            try {
                // Closes whichever stream was opened, the file or the bundled one, on both the
                // success and the failure path.
                is.close();
            } catch (Exception e){};
        }

        serverUrl = rootNode.get("server").textValue();

        if (rootNode.get("print_server") != null){
            printServerUrl = rootNode.get("print_server").textValue();
        }

        httpLogLevel = rootNode.get("http_log_level").textValue();
        // The language field is read from the "language" key, or from "locale" when that is absent.
        language = rootNode.get("language") != null ? rootNode.get("language").textValue()
                : rootNode.get("locale").textValue();

        if (rootNode.get("update_url") != null) {
            updateUrl = rootNode.get("update_url").textValue();
        }

        // keyboard config
        JsonNode kbdNode = rootNode.get("keyboard");
        // The whole "keyboard" object goes through Jackson, so each mapping's shortcut text is
        // parsed by KeyboardMapping.setShortcut.
        keyboardConfig = om.treeToValue(kbdNode, KeyboardConfig.class);

        if (rootNode.get("socket_server") != null) {
            socketServerUrl = rootNode.get("socket_server").textValue();
        }

        if (rootNode.get("dialog_file_initial_directory") != null) {
            dialogFileInitialDirectory = rootNode.get("dialog_file_initial_directory").textValue();
        }

        if (rootNode.get("opened_tabs") != null){
            JsonNode arr = rootNode.get("opened_tabs");
            if (arr.isArray()){
                for (JsonNode n : arr){
                    // Tabs are appended in file order to the list made in the constructor; an
                    // entry that is not text adds null, because textValue returns null for such
                    // nodes.
                    openedTabs.add(n.textValue());
                }
            }
        }

        JsonNode windowStateNode = rootNode.get("window_state");
        if (windowStateNode != null) {
            // The default WindowState is replaced only when the key exists.
            windowState = om.treeToValue(windowStateNode, WindowState.class);
        }

        if (rootNode.get("menu_minimized") != null){
            menuMinimized = rootNode.get("menu_minimized").asBoolean();
        }

        if (rootNode.get("menu_splitter_positions") != null){
            JsonNode arr = rootNode.get("menu_splitter_positions");
            if (arr.isArray()){
                // The array length comes from the JSON; asDouble turns entries that can't be read
                // as numbers into 0.0.
                menuSplitterPositions = new double[arr.size()];
                for(int i=0; i< arr.size(); i++){
                    menuSplitterPositions[i] = arr.get(i).asDouble();
                }
            }
        }

        // scanner config
        if (rootNode.get("scanner_config") != null){
            scannerConfig = om.treeToValue(rootNode.get("scanner_config"), SerialConfig.class);
        }

        // Guarantees a non-null config when the key is absent or its value converts to null; the
        // two configs below follow the same rule.
        if (scannerConfig == null){
            scannerConfig = new SerialConfig();
        }

        // weight scales config
        if (rootNode.get("weight_scales_config") != null){
            weightScalesConfig = om.treeToValue(rootNode.get("weight_scales_config"), SerialConfig.class);
        }

        if (weightScalesConfig == null){
            weightScalesConfig = new SerialConfig();
        }

        // printer config
        if (rootNode.get("printer_config") != null){
            printerConfig = om.treeToValue(rootNode.get("printer_config"), SerialConfig.class);
        }

        if (printerConfig == null){
            printerConfig = new SerialConfig();
        }

        // Active Tab
        try{
            if (rootNode.get("active_tab") != null){
                // An id that can't be parsed is ignored, and activeTab keeps its prior value,
                // which is null on a fresh load.
                activeTab = UUID.fromString(rootNode.get("active_tab").asText());
            }
        }catch (Exception e){}


        // Версия клиента берется из константы
        version = Version.version;

        logger.debug("Settings loaded:");

        // Logs the whole settings object at info level.
        logger.info(this.toString());
    }

    /**
     * Creates the .wms folder in the home directory first, even when settingsFile lies elsewhere,
     * then overwrites settingsFile. Any serialization or write failure is rethrown unchecked,
     * while a failure to close is only printed.
     */
    public void save(){

        // Создаем папку если ее нет

        File settingsDir = new File(System.getProperty("user.home") + File.separator + ".wms");
        if (!settingsDir.exists()){
            settingsDir.mkdirs();
        }


        ObjectMapper om = new ObjectMapper();

        om.enable(SerializationFeature.INDENT_OUTPUT);

        OutputStream os = null;
        try {
            os = new FileOutputStream(settingsFile);

            om.writeValue(os, this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try{if (os != null) os.close();} catch (Exception e){e.printStackTrace();}
        }

    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSocketServerUrl() {
        return socketServerUrl;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void  setUpdateUrl(String updateUrl){
        this.updateUrl = updateUrl;
    }

    /**
     * Loaded lazily from /images/icon128.png and then cached. Any failure is swallowed and leaves
     * icon null, so the next call tries again.
     */
    public Image getIcon() {

        if (icon == null) {
            InputStream is = null;

            try {
                is = Settings.class.getResourceAsStream("/images/icon128.png");

                icon = new Image(is);

            } catch (Exception e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return icon;
    }

    public Locale getLocale(){
        // Translation builds its bundle from this locale only when its class loads or
        // refreshBundle runs, so a setLanguage change reaches it only after refreshBundle.
        return Locale.forLanguageTag(language);
    }

    public KeyboardConfig getKeyboardConfig(){
        return  keyboardConfig;
    }


    public SerialConfig getScannerConfig() {
        return scannerConfig;
    }

    public void setScannerConfig(SerialConfig scannerConfig) {
        this.scannerConfig = scannerConfig;
    }

    public SerialConfig getWeightScalesConfig() {
        return weightScalesConfig;
    }

    public void setWeightScalesConfig(SerialConfig weightScalesConfig) {
        this.weightScalesConfig = weightScalesConfig;
    }

    public SerialConfig getPrinterConfig() {
        return printerConfig;
    }

    public void setPrinterConfig(SerialConfig printerConfig) {
        this.printerConfig = printerConfig;
    }

    public String getDialogFileInitialDirectory() {
        return dialogFileInitialDirectory;
    }

    public void setDialogFileInitialDirectory(String dialogFileInitialDirectory) {
        this.dialogFileInitialDirectory = dialogFileInitialDirectory;
    }

    public String getHttpLogLevel() {
        return httpLogLevel;
    }

    public void clearOpenedRTabs(){
        openedTabs.clear();
    }

    public void addOpenedTab(String tabId){
        openedTabs.add(tabId);
    }

    public List<String> getOpenedTabs() {
        // Returns the live list, so a caller's changes are written by the next save.
        return openedTabs;
    }

    public WindowState getWindowState() {
        return windowState;
    }

    public double[] getMenuSplitterPositions() {
        // Null when the file had no array under "menu_splitter_positions".
        return menuSplitterPositions;
    }

    public void setMenuSplitterPositions(double[] menuSplitterPositions){
        this.menuSplitterPositions = menuSplitterPositions;
    }

    public boolean isMenuMinimized(){
        return menuMinimized;
    }

    public void setMenuMinimized(boolean menuMinimized){
        this.menuMinimized = menuMinimized;
    }

    public UUID getActiveTab() {
        return activeTab;
    }

    public void setActiveTab(UUID activeTab) {
        this.activeTab = activeTab;
    }

    public void setLanguage(String language){
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }


    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "Settings{" +
                "serverUrl='" + serverUrl + '\'' +
                ", socketServerUrl='" + socketServerUrl + '\'' +
                ", printServerUrl='" + printServerUrl + '\'' +
                ", keyboardConfig=" + keyboardConfig +
                ", dialogFileInitialDirectory='" + dialogFileInitialDirectory + '\'' +
                ", httpLogLevel='" + httpLogLevel + '\'' +
                ", openedTabs=" + openedTabs +
                ", windowState=" + windowState +
                ", menuSplitterPositions=" + Arrays.toString(menuSplitterPositions) +
                ", menuMinimized=" + menuMinimized +
                ", activeTab=" + activeTab +
                ", scannerConfig=" + scannerConfig +
                ", weightScalesConfig=" + weightScalesConfig +
                ", settingsFile='" + settingsFile + '\'' +
                ", icon=" + icon +
                ", language='" + language + '\'' +
                '}';
    }

    public File getLogFile() {
        return logFile;
    }

    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    public String getPrintServerUrl() {
        return printServerUrl;
    }

    public void setPrintServerUrl(String printServerUrl) {
        this.printServerUrl = printServerUrl;
    }
}
