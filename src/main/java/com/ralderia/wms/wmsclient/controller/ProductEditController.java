/*
 * Backs a JavaFX dialog for viewing, creating and editing one Product together with its series,
 * packings, EANs, storage and selection address bindings and, for type code "S", a list of
 * component products. init must run after setProduct and setProductType: it applies the employee's
 * permissions to buttons, tabs and tables, then fires five list requests whose replies arrive in
 * responseDone and fill the combo boxes. Once the fifth reply counts requestsToSent down to zero,
 * a single FX-thread pass copies the product into the fields, or builds a new product, and records
 * oldProduct as the baseline. The child dialogs change product's lists in place; handleSave builds
 * a Product from product plus the field values and posts it, while handleClose restores product
 * from oldProduct after canBeClosed compares the fields with that baseline.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ActiveType;
import com.ralderia.wms.common.model.EAN;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions.Permission;
import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.common.model.NomenclatureKind;
import com.ralderia.wms.common.model.Packing;
import com.ralderia.wms.common.model.PackingKind;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ProductSelectionAddress;
import com.ralderia.wms.common.model.ProductSpec;
import com.ralderia.wms.common.model.ProductStatus;
import com.ralderia.wms.common.model.ProductStoragePivotAddress;
import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePrinciple;
import com.ralderia.wms.common.model.Unit;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetMeterUnitListRequest;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureKindListRequest;
import com.ralderia.wms.wmsclient.net.request.GetPackingKindListRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductStatusListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePrincipleListRequest;
import com.ralderia.wms.wmsclient.net.request.PostProductRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.NumericTextFilter;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EanEditDialog;
import com.ralderia.wms.wmsclient.stage.NomenclatureGroupChoiceDialog;
import com.ralderia.wms.wmsclient.stage.PackingEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductGroupChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ProductListChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ProductSelectionAddressEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductStoragePivotAddressEditDialog;
import com.ralderia.wms.wmsclient.stage.SeriesEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.DefaultStringConverter;

/**
 * Контроллер свойств номенклатуры
 */
public class ProductEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
	
	/** Коды запросов к серверу для идентификации ответов */
    private static final String REQ_METER_UNITS = "meterunits";
    /**
     * The five list keys and REQ_SAVE_PRODUCT travel with each request and come back as reqKey in
     * responseDone or responseError, which is how replies are told apart; each list reply counts
     * requestsToSent down exactly once, while the save reply never touches the latch.
     */
    private static final String REQ_PRODUCT_STATUS = "productstatus";
    private static final String REQ_NOMENCLATURE_KIND = "nomenclaturekind";
    private static final String REQ_PACKING_KIND = "packingkind";
    private static final String REQ_STORAGE_PRINCIPLE = "storageprinciple";
    
    /**
     * Only handleSave sends this key; its reply rebuilds oldProduct, sets the OK result and closes
     * the dialog, returning before the latch check so that a save reply cannot trigger the
     * first-load pass.
     */
    private static final String REQ_SAVE_PRODUCT = "saveproduct";
    
    /**
     * init caps this field at Product.CODE_MAX_LENGTH; validateInput rejects it when nothing is
     * left after trimming, yet doPreSaveProduct stores the text untrimmed, so " A1 " is saved with
     * its spaces.
     */
    @FXML
    private TextFieldLimited tfCode;
    /**
     * Capped at Product.ARTICULE_NUMBER_MAX_LENGTH in init; it has no validation and is saved
     * exactly as typed, empty text included.
     */
    @FXML
    private TextFieldLimited tfArticleNumber;
    /**
     * Must be non-blank for validateInput; doPreSaveProduct saves it trimmed, and the first-load
     * pass also puts the loaded product name into the dialog title.
     */
    @FXML
    private TextField tfName;
    @FXML
    private TextField tfClass;
    /**
     * Items come from the REQ_METER_UNITS reply and are appended on the FX thread. validateInput
     * requires a selection. After the first-load pass a listener pushes each new non-null
     * selection into every packing through setPackingsUnit, so changing the unit here rewrites the
     * unit of all packings already in the table.
     */
    @FXML
    public ComboBox<Unit> cbUnit;
    /**
     * Displays only the name of the productGroup field; doPreSaveProduct reads the group object,
     * not this text, and after loading only handleProductGroupChoice changes it.
     */
    @FXML
    private TextField tfGroup;
    /**
     * Same arrangement as tfGroup, backed by the nomenclatureGroup field and changed through
     * handleNomenclatureGroupChoice.
     */
    @FXML
    private TextField tfNomenclatureGroup;
    /**
     * This box, like cbPackingKind, cbNomenclatureKind and cbStoragePrinciple, gets its items from
     * a server list reply in responseDone and its selection from product in the first-load pass;
     * validateInput does not check any of them, so an empty selection is saved as null.
     */
    @FXML
    private ComboBox<ProductStatus> cbStatus;
    @FXML
    private ComboBox<PackingKind> cbPackingKind;
    @FXML
    private ComboBox<NomenclatureKind> cbNomenclatureKind;
    /**
     * Usable only while cbControlOfExpirationDates is ticked: unticking clears the value to null
     * and disables the spinner. validateInput demands a value above 0 when the box is ticked, and
     * doPreSaveProduct saves null for both null and 0.
     */
    @FXML
    private IntegerSpinner spStoragePeriod;
    /**
     * A new product starts at Product.PRODUCT_CONFIGURATION_PRIORITY_DEFAULT; the spinner value is
     * saved unchanged.
     */
    @FXML
    private IntegerSpinner spConfigurationPriority;
    @FXML
    private CheckBox cbPartyAccounting;
    @FXML
    private CheckBox cbProduced;
    /**
     * Drives spStoragePeriod through the listener added in init; setAllowEdition disables this box
     * only for employees without product WRITE and does not apply its allow flag to it.
     */
    @FXML
    private CheckBox cbControlOfExpirationDates;
    @FXML
    private TextArea taComment;
    @FXML
    private ComboBox<StoragePrinciple> cbStoragePrinciple;
    /**
     * Used only for product type code "S": it lists the products of product's spec, grows through
     * handleAddProduct and shrinks through removeObject and removeProduct.
     */
    @FXML
    private ModelTable<Product> tblProducts;
    /**
     * Each of these tables is set up in init with this controller as its ModelTableController,
     * whose editObject and removeObject pick the matching edit or remove method by item type;
     * table items are separate observable lists holding the same objects as product's lists, so
     * those methods change both.
     */
    @FXML
    private ModelTable<Series> tblSeries;
    @FXML
    private ModelTable<Packing> tblPacking;
    @FXML
    private ModelTable<EAN> tblEans;
    @FXML
    private ModelTable<ProductStoragePivotAddress> tblStoragePivotAddresses;
    @FXML
    private ModelTable<ProductSelectionAddress> tblSelectionAddresses;
    /**
     * init hides it only when permissionToEdit, permissionStoragePivotAddressToAdd and
     * permissionSelectionAddressToAdd are all false, so an employee who may only add address
     * bindings can still save.
     */
    @FXML
    public Button bnSave;
    /**
     * Hidden in init when permissionToEdit is false, which includes an existing product whose
     * isSafeToEdit is false.
     */
    @FXML
    Button bnAddProduct;
    @FXML
    Button bnAddSeries;
    @FXML
    Button bnAddPack;
    @FXML
    Button bnAddEan;
    @FXML
    Button bnAddStoragePivotAddress;
    @FXML
    Button bnAddSelectionAddress;
    @FXML
    Button bnProductGroupChoice;
    @FXML
    Button bnNomenclatureGroupChoice;
    /**
     * Both import buttons are shown or hidden only by setAllowEdition, following its allow flag.
     */
    @FXML
    Button bnBundlingImport;
    @FXML
    Button bnPalletizingImport;
    /**
     * init removes this tab unless the product type code is "S"; the series, packing and EAN tabs
     * are removed when the matching read permission is missing, and no code here adds a removed
     * tab back.
     */
    @FXML
    Tab productTab;
    @FXML
    Tab seriesTab;
	@FXML
	Tab packingTab;
	@FXML
	Tab eanTab;
    @FXML
    TabPane tabPane;
    /**
     * Holds a percentage: validateInput accepts 0 to 100 when the text is not blank, and
     * doPreSaveProduct saves null for empty text or a lone "-".
     */
    @FXML
    TextField tfPermissibleAdditionalWeight;
    @FXML
    TextField tfPermissibleMissingWeight;
	/**
	 * Offers every ActiveType value, shown through Translation of getDisplay in both the list
	 * cells and the button cell; a new product starts as ActiveType.TRUE.
	 */
	@FXML
	ComboBox<ActiveType> cbActive;

    /**
     * The bundling fields for item, subbox, box, layer and pallet each get a NumericTextFilter in
     * init, are filled with toString of the product values or empty text, and are saved as null
     * when blank or through Double.parseDouble otherwise.
     */
    @FXML
    private TextField tfBundlingItemWNet;
    @FXML
    private TextField tfBundlingItemL;
    @FXML
    private TextField tfBundlingItemW;
    @FXML
    private TextField tfBundlingItemH;
    @FXML
    private TextField tfBundlingItemV;
    @FXML
    private TextField tfBundlingItemWGross;

    @FXML
    private TextField tfBundlingSubboxL;
    @FXML
    private TextField tfBundlingSubBoxW;
    @FXML
    private TextField tfBundlingSubboxH;
    @FXML
    private TextField tfBundlingSubboxV;
    @FXML
    private TextField tfBundlingSUbboxWGross;

    @FXML
    private TextField tfBundlingBoxL;
    @FXML
    private TextField tfBundlingBoxW;
    @FXML
    private TextField tfBundlingBoxH;
    @FXML
    private TextField tfBundlingBoxV;
    @FXML
    private TextField tfBundlingBoxWGross;

    @FXML
    private TextField tfBundlingLayerL;
    @FXML
    private TextField tfBundlingLayerW;
    @FXML
    private TextField tfBundlingLayerH;
    @FXML
    private TextField tfBundlingLayerV;
    @FXML
    private TextField tfBundlingLayerWGross;

    @FXML
    private TextField tfBundlingPalletL;
    @FXML
    private TextField tfBundlingPalletW;
    @FXML
    private TextField tfBundlingPalletH;
    @FXML
    private TextField tfBundlingPalletV;
    @FXML
    private TextField tfBundlingPalletWGross;

    /**
     * Each of these four fields gets a text listener in init that calls
     * handleCalculatePalletizing, so the three derived fields below follow every edit, including
     * the setText calls of the first-load pass.
     */
    @FXML
    private TextField tfPalletizingSubboxStandard;
    @FXML
    private TextField tfPalletizingBoxStandard;
    @FXML
    private TextField tfPalletizingLayerStandard;
    @FXML
    private TextField tfPalletizingPalletStandard;

    /**
     * Written only by handleCalculatePalletizing; they get no formatter in init and
     * doPreSaveProduct does not read them.
     */
    @FXML
    private TextField tfItemPerSubBoxStandard;
    @FXML
    private TextField tfItemPerPalletStandard;
    @FXML
    private TextField tfBoxPerPalletStandard;

    /** текущий сотрудник **/
	private Employee currEmployee;
	
	/** Разрешение на редактирование */
    private boolean permissionToEdit;
    
	/** Разрешение на чтение серий */
    private boolean permissionSeriesToRead;
	/** Разрешение на чтение упаковок */
    private boolean permissionPackingToRead;
	/** Разрешение на чтение штрихкода */
    private boolean permissionEANToRead;
	/** Разрешение на чтение привязки к местам хранения */
    private boolean permissionStoragePivotAddressToRead;
    /** Разрешение на чтение привязки к местам отборки */
    private boolean permissionSelectionAddressToRead;
    
	/** Разрешение на добавление серий */
    private boolean permissionSeriesToAdd;
    /** Разрешение на добавление упаковок */
    private boolean permissionPackingToAdd;
    /** Разрешение на добавление штрихкода */
    private boolean permissionEANToAdd;
    /** Разрешение на добавление привязки к местам хранения */
    private boolean permissionStoragePivotAddressToAdd;
    /** Разрешение на добавление привязки к местам отборки */
    private boolean permissionSelectionAddressToAdd;
	
    /** Класс, поддерживающий компонент */
    private AbstractEditDialog stage;

    /** текущая номенклатура из таблицы */
	private Product product;
	/** исходная номенклатура из таблицы */
	private Product oldProduct;
	
	/** текущая группа товаров */
	private ProductGroup productGroup;
	/** текущая номенклатурная группа */
	private NomenclatureGroup nomenclatureGroup;
	
    /** тип номенклатуры */
    private String productType;

    /**
     * Устанавливает номенклатуру, с которой связан контроллер
     * @param product номенклатура
     */
    public void setProduct(Product product) {
        // Must be called before init, which reads product to decide permissions and table modes;
        // null means a new product, which the first-load pass replaces with a fresh Product.
        this.product = product;
    }

    /**
     * Устанавливает тип номенклатуры
     * @param type тип
     */
    public void setProductType(String type) {
        // Must be non-null before init, because init calls productType.equals("S"), which throws
        // NullPointerException on null. For a new product this code also becomes its product type
        // code.
        this.productType = type;
    }
    
    /**
     * признак, что контроллер инициализирован (то есть выполнен первый запрос и его результаты)
     */
    private volatile boolean initialized = false;
    
    /** для отслеживания количества окончания запросов сервера */
    private CountDownLatch requestsToSent;

    /**
     * Возвращает окно свойств номенклатуры
     * @return окно свойств номенклатуры
     */
    @Override
    public Stage getStage() {
        // Returns the dialog passed to init, or null before init; validateInput uses it as the
        // owner of its error alerts.
        return stage;
    }

    /**
     * Инициализация контроллера
     * @param stage объект, поддерживающий компонент
     */
    public void init(AbstractEditDialog stage) {
        // Order matters and setProduct and setProductType must already have run. The method stores
        // the dialog, sets up formatters and listeners, derives the permission flags, hides
        // buttons and removes tabs, initialises the tables, creates the latch before sending the
        // five list requests, and finally queues setAllowEdition(permissionToEdit) on the FX
        // thread. Fields are not filled here; that happens in responseDone after the last list
        // reply.
        this.stage = stage;
        tfCode.setMaxlength(Product.CODE_MAX_LENGTH);
        tfArticleNumber.setMaxlength(Product.ARTICULE_NUMBER_MAX_LENGTH);
        
        // Each numeric field gets its own TextFormatter with a DefaultStringConverter, an initial
        // value of empty text and a NumericTextFilter that screens edits.
        tfPermissibleAdditionalWeight.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfPermissibleMissingWeight.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));

        tfBundlingItemWNet.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingItemL.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingItemW.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingItemH.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingItemV.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingItemWGross.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));

        tfBundlingSubboxL.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingSubBoxW.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingSubboxH.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingSubboxV.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingSUbboxWGross.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));

        tfBundlingBoxL.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingBoxW.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingBoxH.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingBoxV.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingBoxWGross.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));

        tfBundlingLayerL.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingLayerW.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingLayerH.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingLayerV.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingLayerWGross.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));

        tfBundlingPalletL.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingPalletW.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingPalletH.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingPalletV.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfBundlingPalletWGross.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));

        tfPalletizingSubboxStandard.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfPalletizingBoxStandard.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfPalletizingLayerStandard.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));
        tfPalletizingPalletStandard.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new NumericTextFilter()));

        // These listeners also fire on programmatic setText, so the first-load pass recalculates
        // the derived totals as soon as all four standards are filled.
        tfPalletizingSubboxStandard.textProperty().addListener((observable, oldValue, newValue) -> handleCalculatePalletizing());
        tfPalletizingBoxStandard.textProperty().addListener((observable, oldValue, newValue) -> handleCalculatePalletizing());
        tfPalletizingLayerStandard.textProperty().addListener((observable, oldValue, newValue) -> handleCalculatePalletizing());
        tfPalletizingPalletStandard.textProperty().addListener((observable, oldValue, newValue) -> handleCalculatePalletizing());

        // Unticking clears the storage period to null and disables the spinner; ticking only
        // re-enables it and leaves the value as it was. The println calls write to standard
        // output.
        cbControlOfExpirationDates.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                spStoragePeriod.getValueFactory().setValue(null);
                spStoragePeriod.setDisable(true);
                System.out.println("Storage period disabled");
            } else {
                spStoragePeriod.setDisable(false);
                System.out.println("storage period enabled");
            }
        });

        // The component-products tab stays only for type code "S"; for other codes tblProducts is
        // never initialised.
        if (!productType.equals("S")) {
            tabPane.getTabs().remove(productTab);
        }
        
        // The employee from Session is kept for the flags below and for later checks in
        // setAllowEdition and editEan.
        currEmployee = Session.getInstance().getEmployee();

        // Editing needs product WRITE and either a new product or one whose isSafeToEdit is true.
        // Example: an employee with WRITE who opens a product whose isSafeToEdit is false gets
        // false, so bnAddProduct is hidden and setAllowEdition later disables the fields.
        permissionToEdit = false;
        if (currEmployee.havePermission("product", Permission.WRITE) && (product == null || product.isSafeToEdit())) {
            permissionToEdit = true;
        }
        if (!permissionToEdit) {
            bnAddProduct.setVisible(false);
        }

        // The series, packing and EAN add flags follow the same WRITE-plus-isSafeToEdit rule,
        // while their read flags depend on READ alone, so a product that is not safe to edit still
        // shows these tabs, only without add buttons.
        permissionSeriesToAdd = false;
        if (currEmployee.havePermission("series", Permission.WRITE) && (product == null || product.isSafeToEdit())) {
        	permissionSeriesToAdd = true;
        }
        permissionSeriesToRead = false;
        if (currEmployee.havePermission("series", Permission.READ)) {
        	permissionSeriesToRead = true;
        }

        permissionPackingToAdd = false;
        if (currEmployee.havePermission("packing", Permission.WRITE) && (product == null || product.isSafeToEdit())) {
        	permissionPackingToAdd = true;
        }
        permissionPackingToRead = false;
        if (currEmployee.havePermission("packing", Permission.READ)) {
        	permissionPackingToRead = true;
        }
        
        permissionEANToAdd = false;
        if (currEmployee.havePermission("ean", Permission.WRITE)  && (product == null || product.isSafeToEdit())) {
        	permissionEANToAdd = true;
        }
        permissionEANToRead = false;
        if (currEmployee.havePermission("ean", Permission.READ)) {
        	permissionEANToRead = true;
        }

        // The storage and selection address flags ignore isSafeToEdit, so an employee with WRITE
        // can add these bindings to a product whose other data is locked.
        permissionStoragePivotAddressToAdd = false;
        if (currEmployee.havePermission("productstoragepivotaddress", Permission.WRITE)) {
        	permissionStoragePivotAddressToAdd = true;
        }
        permissionStoragePivotAddressToRead = false;
        if (currEmployee.havePermission("productstoragepivotaddress", Permission.READ)) {
        	permissionStoragePivotAddressToRead = true;
        }

        permissionSelectionAddressToAdd = false;
        if (currEmployee.havePermission("productselectionaddress", Permission.WRITE)) {
        	permissionSelectionAddressToAdd = true;
        }
        permissionSelectionAddressToRead = false;
        if (currEmployee.havePermission("productselectionaddress", Permission.READ)) {
        	permissionSelectionAddressToRead = true;
        }

        // Add buttons are hidden rather than disabled; the dialogs opened from existing rows get
        // their own read-only flags in editSeries, editPacking and editEan.
        if (!permissionSeriesToAdd) {
            bnAddSeries.setVisible(false);
        }
        if (!permissionPackingToAdd) {
            bnAddPack.setVisible(false);
        }
        // This button follows the raw "ean" write permission, not permissionEANToAdd. Its
        // visibility therefore does not depend on isSafeToEdit. editEan uses the same raw check
        // for its read-only flag, and also locks an existing EAN without permissionEANToAdd.
        if (!currEmployee.havePermission("ean", Permission.WRITE)) {
            bnAddEan.setVisible(false);
        }
        if (!permissionStoragePivotAddressToAdd) {
            bnAddStoragePivotAddress.setVisible(false);
        }
        if (!permissionSelectionAddressToAdd) {
            bnAddSelectionAddress.setVisible(false);
        }

        // A missing read permission removes the series, packing and EAN tabs entirely, but only
        // makes the two address tables invisible.
        if (!permissionSeriesToRead) {
            tabPane.getTabs().remove(seriesTab);
		}		
        if (!permissionPackingToRead) {
            tabPane.getTabs().remove(packingTab);
        }
        if (!permissionEANToRead) {
            tabPane.getTabs().remove(eanTab);
        }
        if (!permissionStoragePivotAddressToRead) {
            tblStoragePivotAddresses.setVisible(false);
        }
        if (!permissionSelectionAddressToRead) {
            tblSelectionAddresses.setVisible(false);
        }

		//инициализация списка номенклатуры
        if (productType.equals("S")) {
            // Type "S" uses the "set_product" metadata; like the series, packing and EAN tables,
            // it takes the three-argument init with true when an existing product's isSafeToEdit
            // is false and the two-argument form otherwise.
            ModelMetaData metaData = ModelMetaDataCache.getInstance().get("set_product");
            if (product != null && !product.isSafeToEdit()) {
                tblProducts.init(metaData, this, true);
            } else {
                tblProducts.init(metaData, this);
            }
            // This selection listener has an empty body, as do those on the other tables.
            tblProducts.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            });
        }
        
		//инициализация списка серий
		ModelMetaData metaData = ModelMetaDataCache.getInstance().get("series");
        if (product != null && !product.isSafeToEdit()) {
            tblSeries.init(metaData, this, true);
        } else {
            tblSeries.init(metaData, this);
        }

        tblSeries.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            //при изменении выделения нового объекта
        });
        
		//инициализация списка упаковок
		metaData = ModelMetaDataCache.getInstance().get("packing");
        if (product != null && !product.isSafeToEdit()) {
            tblPacking.init(metaData, this, true);
        } else {
            tblPacking.init(metaData, this);
        }

        tblPacking.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            //при изменении выделения нового объекта
        });

        metaData = ModelMetaDataCache.getInstance().get("ean");
        if (product != null && !product.isSafeToEdit()) {
            tblEans.init(metaData, this, true);
        } else {
            tblEans.init(metaData, this);
        }

        tblEans.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            //при изменении выделения нового объекта
        });

		//инициализация списка привязки к местам хранения
		metaData = ModelMetaDataCache.getInstance().get("productstoragepivotaddress");
        // Both address tables use the two-argument init whatever isSafeToEdit returns, in line
        // with the address permission flags.
        tblStoragePivotAddresses.init(metaData, this);
        tblStoragePivotAddresses.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            //при изменении выделения нового объекта
        });

		//инициализация списка привязки к местам отборки
		metaData = ModelMetaDataCache.getInstance().get("productselectionaddress");
        tblSelectionAddresses.init(metaData, this);
        tblSelectionAddresses.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            //при изменении выделения нового объекта
        });

		//инициализация списка активности
		cbActive.getItems().addAll(ActiveType.values());

		// The cell factory renders items in the drop-down list as translated display texts; empty
		// cells get null text.
		cbActive.setCellFactory((tableView) -> {
			return new ListCell<>() {
				@Override
				protected void updateItem(ActiveType item, boolean empty) {
					super.updateItem(item, empty);
					if (empty || item == null) {
						setText(null);
					} else {
						setText(Translation.translate(item.getDisplay()));
					}
				}
			};
		});
        // A ComboBox draws its selected value with the button cell, which the cell factory does
        // not affect, so the same translation is set up here as well.
        cbActive.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(ActiveType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
		
        //создаем запросы на сервер для обновления полей ввода, доступных для редактировании
        GetMeterUnitListRequest munitListRequest = new GetMeterUnitListRequest(this, REQ_METER_UNITS);
        // Each request carries this controller as callback and its own key, which responseDone and
        // responseError match against.
        GetProductStatusListRequest statusListRequest = new GetProductStatusListRequest(this, REQ_PRODUCT_STATUS);
        GetNomenclatureKindListRequest nomenclatureKindListRequest = new GetNomenclatureKindListRequest(this, REQ_NOMENCLATURE_KIND);
        GetPackingKindListRequest packingKindListRequest = new GetPackingKindListRequest(this, REQ_PACKING_KIND);
        GetStoragePrincipleListRequest storagePrincipleListRequest = new GetStoragePrincipleListRequest(this, REQ_STORAGE_PRINCIPLE);
        // The count of 5 equals the number of list requests below; the latch must exist before the
        // first makeRequest so that a reply handled straight away finds it set.
        requestsToSent = new CountDownLatch(5);

        //посылаем запросы
		munitListRequest.makeRequest();
		statusListRequest.makeRequest();
		nomenclatureKindListRequest.makeRequest();
		packingKindListRequest.makeRequest();
		storagePrincipleListRequest.makeRequest();

		//если нет ни одного разрешения на редактирование, то скрываем кнопку Сохранить
		if (!permissionToEdit && !permissionStoragePivotAddressToAdd && !permissionSelectionAddressToAdd) {
			// Hidden only when all three editing flags are false; in every other case the employee
			// can save.
			bnSave.setVisible(false);
		}

        //если нет разрешения на редактирование, то запретим его
        Platform.runLater(() -> setAllowEdition(permissionToEdit));
    }

    /**
     * Обработка полученных ответов с сервера
     * @param resultInstance полученный результат
     * @param reqKey код посылаемого запроса для идентификации
     */
    @Override
	public void responseDone(Object resultInstance, String reqKey) {
		// Replies are routed by reqKey. Each list branch casts the result to the expected list
		// type, queues the combo box fill on the FX thread and only then counts the latch down. A
		// count of zero therefore means all five fills are already queued, and Platform.runLater
		// runs runnables in posting order, so the selections in the first-load pass find their
		// items.
		if (reqKey.equals(REQ_METER_UNITS)) {
			List<Unit> unitList = (List<Unit>) resultInstance;
            // Controls are changed only on the FX thread; the loop appends to any items already
            // present, in the order received.
            Platform.runLater(() -> {
                for (int i = 0; i < unitList.size(); i++) {
                    cbUnit.getItems().add(unitList.get(i));
                }
            });
            System.out.println("Meter units loaded");
            requestsToSent.countDown();
		}
		if (reqKey.equals(REQ_PRODUCT_STATUS)) {
			List<ProductStatus> statusList = (List<ProductStatus>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < statusList.size(); i++) {
                    cbStatus.getItems().add(statusList.get(i));
                }
            });
            System.out.println("Statuses loaded");
            requestsToSent.countDown();
		}
		if (reqKey.equals(REQ_NOMENCLATURE_KIND)) {
            List<NomenclatureKind> nomenclatureKindList = (List<NomenclatureKind>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < nomenclatureKindList.size(); i++) {
                    cbNomenclatureKind.getItems().add(nomenclatureKindList.get(i));
                }
            });
            System.out.println("Nomenclature kinds loaded");
            requestsToSent.countDown();
		}
        if (reqKey.equals(REQ_PACKING_KIND)) {
            List<PackingKind> packingKindList = (List<PackingKind>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < packingKindList.size(); i++) {
                    cbPackingKind.getItems().add(packingKindList.get(i));
                }
            });
            System.out.println("Packing kinds loaded");
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_STORAGE_PRINCIPLE)) {
            List<StoragePrinciple> storagePrincipleList = (List<StoragePrinciple>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < storagePrincipleList.size(); i++) {
                    cbStoragePrinciple.getItems().add(storagePrincipleList.get(i));
                }
            });
            System.out.println("Storage principles loaded");
            requestsToSent.countDown();
        }
        // A successful save rebuilds oldProduct from product and marks the dialog result OK, then
        // on the FX thread sends "product" through the session's update endpoint and closes the
        // dialog. The return keeps a save reply away from the latch check and the first-load pass.
        if (reqKey.equals(REQ_SAVE_PRODUCT)) {
            oldProduct = new Product(product);
            stage.setResult(ButtonType.OK);
            //сохранение прошло успешно, закрываем диалог с положительным результатом
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("product");
                stage.close();
            });
            return;
        }
        
        // Replies that leave the count above zero stop here; only the reply that takes it to zero
        // goes on to the load. A reply with any other key also reaches this check and, once the
        // count is zero, ends at the initialized guard.
        if (requestsToSent.getCount() != 0) {
            // если не все запросы обработаны, то выходим 
            return;
        }
        
		//ждем завершения всех запросов
		try {
            //максимальное время ожидания = 15 секунд
            requestsToSent.await(15L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// An interrupted wait is only printed, and the load is still queued.
			e.printStackTrace();
		}
		
        //основная инициализация выполнится только при первой загрузке номенклатуры при переходе в JAVA FX Application Thread
        //при последующем обновлении статусов не будет выполнятьсч
    	Platform.runLater(() -> {
            // The volatile initialized flag lets this pass run once per controller; a later reply
            // that reaches here finds it true and changes nothing. The flag is set on the FX
            // thread before any field work.
            if (!initialized) {
                initialized = true;
                if (product != null) {
                    // For an existing product, the title and every field, combo box and table are
                    // loaded from it.
                    stage.setMainTitleText(product.getProductName());
                    tfCode.setText(product.getCode());
					tfArticleNumber.setText(product.getArticleNumber());
                    tfName.setText(product.getProductName());
                    tfClass.setText(product.getProdClass());
                    cbUnit.getSelectionModel().select(product.getUnit());
					
					// productGroup is set from product here and again after the if/else, so both
					// paths end with the group fields matching product.
					productGroup = product.getProductGroup();
					tfGroup.setText(product.getProductGroup() != null ? product.getProductGroup().getName() : "");
					
					tfNomenclatureGroup.setText(product.getNomenclatureGroup() != null ? product.getNomenclatureGroup().getName() : "");

					cbNomenclatureKind.getSelectionModel().select(product.getNomenclatureKind());
					cbPackingKind.getSelectionModel().select(product.getPackingKind());
					spStoragePeriod.getValueFactory().setValue(product.getStoragePeriod());
					spConfigurationPriority.getValueFactory().setValue(product.getConfigurationPriority());
                    cbProduced.setSelected(product.isProduced());
                    cbControlOfExpirationDates.setSelected(product.isControlOfExpirationDates());
                    // With expiry control off the spinner shows 0 and is disabled. Example: a
                    // product with control off and a null storage period shows 0, doPreSaveProduct
                    // turns that 0 back into null, and canBeClosed finds no change.
                    if (!cbControlOfExpirationDates.isSelected()) {
                        spStoragePeriod.setDisable(true);
                        spStoragePeriod.getValueFactory().setValue(0);
                    }

                    cbPartyAccounting.setSelected(product.isPartyAccounting());

                    cbStatus.getSelectionModel().select(product.getStatus());

					taComment.setText(product.getComment());
					
                    cbStoragePrinciple.getSelectionModel().select(product.getStoragePrinciple());

                    // Null weights become empty text, which doPreSaveProduct maps back to null.
                    tfPermissibleAdditionalWeight.setText(product.getPermissibleAdditionalWeight() == null ? "" : String.valueOf(product.getPermissibleAdditionalWeight()));
                    tfPermissibleMissingWeight.setText(product.getPermissibleMissingWeight() == null ? "" : String.valueOf(product.getPermissibleMissingWeight()));

					// cbActive is set through setValue; its items come from init rather than from
					// a server reply, so they are already present.
					cbActive.setValue(product.getActive());
					
					//заполнение списка доступных серий
                    ObservableList<Series> seriesrows = FXCollections.observableArrayList(product.getSeries());
                    // observableArrayList builds a new list holding the same objects, so the table
                    // and product.getSeries() are separate lists; the edit and remove methods keep
                    // them in step by changing both.
                    tblSeries.setItems(seriesrows);
					//заполнение списка доступных единиц фасовки
					ObservableList<Packing> packrows = FXCollections.observableArrayList(product.getPackings());
                    tblPacking.setItems(packrows);
					//заполнение списка доступных ШК
					ObservableList<EAN> eanrows = FXCollections.observableArrayList(product.getEans());
                    tblEans.setItems(eanrows);
					//заполнение списка доступных складов для привязки
					ObservableList<ProductStoragePivotAddress> storagePivotAddressesrows = FXCollections.observableArrayList(product.getStoragePivotAddresses());
                    tblStoragePivotAddresses.setItems(storagePivotAddressesrows);
					//заполнение списка доступных складов для места отборки
					ObservableList<ProductSelectionAddress> selectionAddressesrows = FXCollections.observableArrayList(product.getSelectionAddresses());
                    tblSelectionAddresses.setItems(selectionAddressesrows);

                    // Null dimensions and weights show as empty text; non-null ones use toString,
                    // which a later save parses back with Double.parseDouble.
                    tfBundlingItemWNet.setText(product.getBundlingItemWNet() != null ? product.getBundlingItemWNet().toString() : "");
                    tfBundlingItemL.setText(product.getBundlingItemL() != null ? product.getBundlingItemL().toString() : "");
                    tfBundlingItemW.setText(product.getBundlingItemW() != null ? product.getBundlingItemW().toString() : "");
                    tfBundlingItemH.setText(product.getBundlingItemH() != null ? product.getBundlingItemH().toString() : "");
                    tfBundlingItemV.setText(product.getBundlingItemV() != null ? product.getBundlingItemV().toString() : "");
                    tfBundlingItemWGross.setText(product.getBundlingItemWGross() != null ? product.getBundlingItemWGross().toString() : "");
                    
                    tfBundlingSubboxL.setText(product.getBundlingSubboxL() != null ? product.getBundlingSubboxL().toString() : "");
                    tfBundlingSubBoxW.setText(product.getBundlingSubBoxW() != null ? product.getBundlingSubBoxW().toString() : "");
                    tfBundlingSubboxH.setText(product.getBundlingSubboxH() != null ? product.getBundlingSubboxH().toString() : "");
                    tfBundlingSubboxV.setText(product.getBundlingSubboxV() != null ? product.getBundlingSubboxV().toString() : "");
                    tfBundlingSUbboxWGross.setText(product.getBundlingSUbboxWGross() != null ? product.getBundlingSUbboxWGross().toString() : "");
                    
                    tfBundlingBoxL.setText(product.getBundlingBoxL() != null ? product.getBundlingBoxL().toString() : "");
                    tfBundlingBoxW.setText(product.getBundlingBoxW() != null ? product.getBundlingBoxW().toString() : "");
                    tfBundlingBoxH.setText(product.getBundlingBoxH() != null ? product.getBundlingBoxH().toString() : "");
                    tfBundlingBoxV.setText(product.getBundlingBoxV() != null ? product.getBundlingBoxV().toString() : "");
                    tfBundlingBoxWGross.setText(product.getBundlingBoxWGross() != null ? product.getBundlingBoxWGross().toString() : "");
                    
                    tfBundlingLayerL.setText(product.getBundlingLayerL() != null ? product.getBundlingLayerL().toString() : "");
                    tfBundlingLayerW.setText(product.getBundlingLayerW() != null ? product.getBundlingLayerW().toString() : "");
                    tfBundlingLayerH.setText(product.getBundlingLayerH() != null ? product.getBundlingLayerH().toString() : "");
                    tfBundlingLayerV.setText(product.getBundlingLayerV() != null ? product.getBundlingLayerV().toString() : "");
                    tfBundlingLayerWGross.setText(product.getBundlingLayerWGross() != null ? product.getBundlingLayerWGross().toString() : "");

                    tfBundlingPalletL.setText(product.getBundlingPalletL() != null ? product.getBundlingPalletL().toString() : "");
                    tfBundlingPalletW.setText(product.getBundlingPalletW() != null ? product.getBundlingPalletW().toString() : "");
                    tfBundlingPalletH.setText(product.getBundlingPalletH() != null ? product.getBundlingPalletH().toString() : "");
                    tfBundlingPalletV.setText(product.getBundlingPalletV() != null ? product.getBundlingPalletV().toString() : "");
                    tfBundlingPalletWGross.setText(product.getBundlingPalletWGross() != null ? product.getBundlingPalletWGross().toString() : "");

                    // Each of these setText calls fires the palletizing listener; the totals are
                    // written once all four texts are non-blank.
                    tfPalletizingSubboxStandard.setText(product.getPalletizingSubboxStandard() != null ? product.getPalletizingSubboxStandard().toString() : "");
                    tfPalletizingBoxStandard.setText(product.getPalletizingBoxStandard() != null ? product.getPalletizingBoxStandard().toString() : "");
                    tfPalletizingLayerStandard.setText(product.getPalletizingLayerStandard() != null ? product.getPalletizingLayerStandard().toString() : "");
                    tfPalletizingPalletStandard.setText(product.getPalletizingPalletStandard() != null ? product.getPalletizingPalletStandard().toString() : "");

                    // The component list is loaded only for type "S" and only when the product
                    // already has a spec; otherwise tblProducts stays empty until handleAddProduct
                    // creates one.
                    if (productType.equals("S") && product.getSpec() != null) {
                        ObservableList<Product> productrows = FXCollections.observableArrayList(product.getSpec().getProducts());
                        tblProducts.setItems(productrows);
                    }
                } else {

                    // A new product gets the chosen type code, a random UUID as id, the default
                    // storage period and configuration priority, and ActiveType.TRUE both in the
                    // model and in cbActive.
                    product = new Product();
                    product.setProductTypeCode(productType);
                    product.setId(UUID.randomUUID());
                    product.setStoragePeriod(Product.PRODUCT_STORAGE_PERIOD_DEFAULT);
                    product.setConfigurationPriority(Product.PRODUCT_CONFIGURATION_PRIORITY_DEFAULT);
                    product.setActive(ActiveType.TRUE);
                    cbActive.getSelectionModel().select(ActiveType.TRUE);
                }

                // oldProduct is the baseline for canBeClosed and for handleClose, which copies it
                // back into product; it is built after loading, so only later user edits count as
                // changes.
                oldProduct = new Product(product);
                
                //группа продуктов
                productGroup = product.getProductGroup();

                //номенклатурная группа
                nomenclatureGroup = product.getNomenclatureGroup();

                // Each table gets updateWidth with its current width and the default cursor;
                // tblProducts is included only for type "S", since other types never initialise
                // it.
                if (productType.equals("S")) {
                    tblProducts.updateWidth(tblProducts.getWidth());
                    tblProducts.setCursor(Cursor.DEFAULT);
                }

                tblSeries.updateWidth(tblSeries.getWidth());
                tblSeries.setCursor(Cursor.DEFAULT);
                
                tblPacking.updateWidth(tblPacking.getWidth());
                tblPacking.setCursor(Cursor.DEFAULT);

                tblEans.updateWidth(tblEans.getWidth());
                tblEans.setCursor(Cursor.DEFAULT);

                tblStoragePivotAddresses.updateWidth(tblStoragePivotAddresses.getWidth());
                tblStoragePivotAddresses.setCursor(Cursor.DEFAULT);

                tblSelectionAddresses.updateWidth(tblSelectionAddresses.getWidth());
                tblSelectionAddresses.setCursor(Cursor.DEFAULT);

                // Recalculates the totals for the loaded standards; a new product has blank
                // standards, so the call returns without writing anything.
                handleCalculatePalletizing();

                // Registered last, after cbUnit was set from the product, so loading does not call
                // setPackingsUnit; from here on each user selection rewrites the unit of all
                // packings.
                cbUnit.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                    if (newValue != null) {
                        setPackingsUnit(newValue);
                    }
                });
            }
        });
	}

    /**
     * Сохранение номенклатуры
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        // A new Product is built from product before validation, and doPreSaveProduct writes the
        // field values into this p, not into product; only p is sent, and product is read again
        // when the save reply rebuilds oldProduct.
        Product p = new Product(product);
        //если поля номенклатуры заполнены неверно, выдаем ошибку
        if (!validateInput()) {
            return;
        }

        doPreSaveProduct(p);

        // The reply arrives in responseDone with REQ_SAVE_PRODUCT, or in responseError, which
        // shows the server message and leaves the dialog open.
        PostProductRequest req = new PostProductRequest(p, this, REQ_SAVE_PRODUCT);
        req.makeRequest();
    }

	/**
     * Обработчик щелчка по серии, чтобы запустить менеджер для ее изменения
     * @param ev событие щелчка
     */
	public void handleSeriesTableClick(MouseEvent ev) {
        // Only a double click opens the editor: a single click returns, and a click on the header
        // row is ignored. With nothing selected the selected item is null, the same value
        // handleAddSeries passes to create a new series.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblSeries.checkMouseEventOnHeader(ev)) {
            return;
        }
		Series s = tblSeries.getSelectionModel().getSelectedItem();
        editSeries(stage, s);
    }

    /**
     * Обработчик щелчка по упаковке, чтобы запустить менеджер для ее изменения
     * @param ev событие щелчка
     */
    public void handlePackingsTableClick(MouseEvent ev) {
        // Same double-click and header rules as the series table; the packing editor gets the
        // selected packing or null.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblPacking.checkMouseEventOnHeader(ev)) {
            return;
        }
        Packing p = tblPacking.getSelectionModel().getSelectedItem();
        editPacking(stage, p);
    }

    /**
     * Обработчик щелчка по EAN, чтобы запустить менеджер для его изменения
     * @param ev событие щелчка
     */
    public void handleEansTableClick(MouseEvent ev) {
        // EAN rows follow the same double-click and header rules before editEan.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblEans.checkMouseEventOnHeader(ev)) {
            return;
        }
        EAN e = tblEans.getSelectionModel().getSelectedItem();
        editEan(stage, e);
    }

    /**
     * Обработчик щелчка по привязки к складам, чтобы запустить менеджер для ее изменения
     * @param ev событие щелчка
     */
    public void handleStoragePivotAddressesTableClick(MouseEvent ev) {
        // Same click rules; the chosen binding goes to editStoragePivotAddress.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblStoragePivotAddresses.checkMouseEventOnHeader(ev)) {
            return;
        }
        ProductStoragePivotAddress pa = tblStoragePivotAddresses.getSelectionModel().getSelectedItem();
        editStoragePivotAddress(stage, pa);
    }

    /**
     * Обработчик щелчка по месту отборки, чтобы запустить менеджер для ее изменения
     * @param ev событие щелчка
     */
    public void handleSelectionAddressesTableClick(MouseEvent ev) {
        // Same click rules; the chosen binding goes to editSelectionAddress.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblSelectionAddresses.checkMouseEventOnHeader(ev)) {
            return;
        }
        ProductSelectionAddress sa = tblSelectionAddresses.getSelectionModel().getSelectedItem();
        editSelectionAddress(stage, sa);
    }

    /**
     * Обработчик кнопки добавления номенклатуры в сортовой, запускает диалог выбора товаров
     * @param actionEvent событие щелчка
     */
    public void handleAddProduct(ActionEvent actionEvent) {
        //загрузка текущего сортового
        List<Product> products;
        // The current spec products, or a new empty list, seed ProductListChoiceDialog together
        // with "P" and the product id. On OK the chosen list replaces the spec's products, a spec
        // with the product's id is created when missing, and the table gets a fresh list.
        if (product.getSpec() != null) {
            products = product.getSpec().getProducts();
        } else {
            products = new ArrayList<>();
        }
        //запуск диалога выбора товаров
        ProductListChoiceDialog dlg = new ProductListChoiceDialog(stage, "P", product.getId(), products);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            products = dlg.getProducts();
            //сохранение сортового
            ProductSpec spec = product.getSpec();
            if (spec == null) {
                spec = new ProductSpec();
                spec.setId(product.getId());
                product.setSpec(spec);
            }
            product.getSpec().setProducts(products);
            ObservableList<Product> productrows = FXCollections.observableArrayList(product.getSpec().getProducts());
            tblProducts.setItems(productrows);
        }
    }

    /**
     * Удаление номенклатуры из сортового
     * @param window      инициирующее окно
     * @param p номенклатура на удаление
     */
    private void removeProduct(Window window, Product p) {
        // Asks for confirmation using the product's toString; any answer other than YES leaves
        // everything as it was.
        AlertDialog dlg =
                new AlertDialog(
                        window,
                        Alert.AlertType.CONFIRMATION,
                        String.format(Translation.translate("confirm.delete"), p.toString()),
                        ButtonType.YES,
                        ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }

        // The first spec entry with the same id is removed, then the object is removed from the
        // table by equals. tblProducts is filled only from an existing spec, so a spec is present
        // when one of its rows is removed.
        for (int i = 0; i < product.getSpec().getProducts().size(); i++) {
            if (product.getSpec().getProducts().get(i).getId().equals(p.getId())) {
                //нашли объект, удаляем
                product.getSpec().getProducts().remove(i);
                tblProducts.getItems().remove(p);
                break;
            }
        }
    }
    
    /**
     * Обработчик щелчка по серии, чтобы создать серию
     * @param actionEvent событие щелчка
     */
    public void handleAddSeries(ActionEvent actionEvent) {
        //передаем null - значит создание новой серии
        editSeries(stage, null);
    }

    /**
     * Удаление серии
     * @param window      инициирующее окно
     * @param s серия на удаление
     */
    private void removeSeries(Window window, Series s) {
        // The confirmation shows the series' toString; only YES continues.
        AlertDialog dlg =
                new AlertDialog(
                        window,
                        Alert.AlertType.CONFIRMATION,
                        String.format(Translation.translate("confirm.delete"), s.toString()),
                        ButtonType.YES,
                        ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }

        // Removes the first series with the same id from product, then the object from the table;
        // without a match both stay untouched.
        for (int i = 0; i < product.getSeries().size(); i++) {
            if (product.getSeries().get(i).getId().equals(s.getId())) {
                //нашли объект, удаляем
                product.getSeries().remove(i);
                tblSeries.getItems().remove(s);
                break;
            }
        }
    }

	/**
     * Обработчик щелчка по упаковке, чтобы создать упаковку
     * @param actionEvent событие щелчка
     */
	public void handleAddPack(ActionEvent actionEvent) {
        //передаем null - значит создание новой упаковки
        editPacking(stage, null);
    }

    /**
     * Удаление упаковки
     * @param window      инициирующее окно
     * @param p упаковка на удаление
     */
    private void removePacking(Window window, Packing p) {
        // The confirmation names the packing type, or shows empty text when the packing has none.
        AlertDialog dlg =
                new AlertDialog(
                        window,
                        Alert.AlertType.CONFIRMATION,
                        String.format(Translation.translate("confirm.delete"), p.getPackingType() != null ? p.getPackingType().toString() : ""),
                        ButtonType.YES,
                        ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }

        // Matched by id, the packing leaves both product.getPackings() and the table's own list.
        for (int i = 0; i < product.getPackings().size(); i++) {
            if (product.getPackings().get(i).getId().equals(p.getId())) {
                //нашли объект, удаляем
                product.getPackings().remove(i);
                tblPacking.getItems().remove(p);
                break;
            }
        }
    }

	/**
     * Обработчик щелчка по ШК, чтобы создать ШК
     * @param actionEvent событие щелчка
     */
	public void handleAddEAN(ActionEvent actionEvent) {
        //передаем null - значит создание нового ШК
        editEan(stage, null);
    }

    /**
     * Удаление EAN
     * @param window      инициирующее окно
     * @param e EAN на удаление
     */
    private void removeEAN(Window window, EAN e) {
        // The confirmation shows the EAN code.
        AlertDialog dlg =
                new AlertDialog(
                        window,
                        Alert.AlertType.CONFIRMATION,
                        String.format(Translation.translate("confirm.delete"), e.getCode()),
                        ButtonType.YES,
                        ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }

        // Matched by id, the EAN is removed from product and from the table.
        for (int i = 0; i < product.getEans().size(); i++) {
            if (product.getEans().get(i).getId().equals(e.getId())) {
                //нашли объект, удаляем
                product.getEans().remove(i);
                tblEans.getItems().remove(e);
                break;
            }
        }
    }

	/**
     * Обработчик щелчка по привязке к складу, чтобы создать привязку к складу
     * @param actionEvent событие щелчка
     */
	public void handleAddStoragePivotAddress(ActionEvent actionEvent) {
        //передаем null - значит создание новой привязки к складу
        editStoragePivotAddress(stage, null);
    }

    /**
     * Удаление привязки к складу
     * @param window      инициирующее окно
     * @param pivotAddress привязка к складу на удаление
     */
    private void removeStoragePivotAddress(Window window, ProductStoragePivotAddress pivotAddress) {
        // The confirmation uses a generic translated label instead of a field of the binding.
        AlertDialog dlg =
                new AlertDialog(
                        window,
                        Alert.AlertType.CONFIRMATION,
                        String.format(Translation.translate("confirm.delete"), Translation.translate("productstoragepivotaddress.this.delete")),
                        ButtonType.YES,
                        ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }

        // Bindings are matched by warehouse id, not by their own id, so the first binding to the
        // same warehouse is the one removed from product.
        for (int i = 0; i < product.getStoragePivotAddresses().size(); i++) {
            if (product.getStoragePivotAddresses().get(i).getWarehouse().getId().equals(pivotAddress.getWarehouse().getId())) {
                //нашли объект, удаляем
                product.getStoragePivotAddresses().remove(i);
                tblStoragePivotAddresses.getItems().remove(pivotAddress);
                break;
            }
        }
    }


	/**
     * Обработчик щелчка по привязке к месту отборки, чтобы создать привязку к месту отборки
     * @param actionEvent событие щелчка
     */
	public void handleAddSelectionAddress(ActionEvent actionEvent) {
        //передаем null - значит создание новой привязки к месту отборки
        editSelectionAddress(stage, null);
    }
    
    /**
     * Удаление привязки к месту отборки
     * @param window      инициирующее окно
     * @param selectionAddress привязка к месту отборки на удаление
     */
    private void removeSelectionAddress(Window window, ProductSelectionAddress selectionAddress) {
        // As with storage bindings, the message is a generic translated label.
        AlertDialog dlg =
                new AlertDialog(
                        window,
                        Alert.AlertType.CONFIRMATION,
                        String.format(Translation.translate("confirm.delete"), Translation.translate("productselectionaddress.this.delete")),
                        ButtonType.YES,
                        ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }

        // Selection bindings, unlike storage bindings, are matched by their own id.
        for (int i = 0; i < product.getSelectionAddresses().size(); i++) {
            if (product.getSelectionAddresses().get(i).getId().equals(selectionAddress.getId())) {
                //нашли объект, удаляем
                product.getSelectionAddresses().remove(i);
                tblSelectionAddresses.getItems().remove(selectionAddress);
                break;
            }
        }
    }

	/**
     * Редактирование серии
     * @param window      инициирующее окно
     * @param s серия на редактирование
     */
    private void editSeries(Window window, Series s) {
        // The dialog is read-only without permissionSeriesToAdd and receives product's series
        // list. On OK an edited series replaces the element with the same id in product, while a
        // new one is added to product and to the table; refresh redraws the rows. On any other
        // result only the cursor is reset.
        SeriesEditDialog dlg = new SeriesEditDialog(window, s, product.getSeries(),!permissionSeriesToAdd);
		dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            if (!dlg.isNewObjectCreated()) {
                for (int i = 0; i < product.getSeries().size(); i++) {
                    if (product.getSeries().get(i).getId().equals(dlg.getSeries().getId())) {
                        product.getSeries().set(i, dlg.getSeries());
                        break;
                    }
                }
            } else {
                product.getSeries().add(dlg.getSeries());
                tblSeries.getItems().add(dlg.getSeries());
            }
            tblSeries.refresh();
        }
        tblSeries.setCursor(Cursor.DEFAULT);
    }

    /**
     * Редактирование упаковки
     * @param window      инициирующее окно
     * @param p упаковка на редактирование
     */
    private void editPacking(Window window, Packing p) {
        // The dialog also receives the product's unit and is read-only without
        // permissionPackingToAdd. On OK both branches rebuild the table from product.getPackings()
        // sorted by packing type number; the new-object branch first adds the dialog's packing to
        // product.
        PackingEditDialog dlg = new PackingEditDialog(window, p, product.getPackings(), product.getUnit(),!permissionPackingToAdd);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            if (!dlg.isNewObjectCreated()) {
                for (int i = 0; i < product.getPackings().size(); i++) {
                    if (product.getPackings().get(i).getId().equals(dlg.getPacking().getId())) {
                        ObservableList<Packing> packrows = FXCollections.observableArrayList(product.getPackings());
                        // Sorted ascending by packing type number: types 3 and 1 give 3 - 1 = 2,
                        // so the packing with type 1 comes first. Only the table list is sorted;
                        // product.getPackings() keeps its order.
                        packrows.sort( (packing1, packing2) -> packing1.getPackingType().getNumber().intValue() - packing2.getPackingType().getNumber().intValue());
                        tblPacking.setItems(packrows);
                        break;
                    }
                }
            } else {
                product.getPackings().add(dlg.getPacking());
                ObservableList<Packing> packrows = FXCollections.observableArrayList(product.getPackings());
                packrows.sort( (packing1, packing2) -> packing1.getPackingType().getNumber().intValue() - packing2.getPackingType().getNumber().intValue());
                tblPacking.setItems(packrows);
            }
            tblPacking.refresh();
        }
        tblPacking.setCursor(Cursor.DEFAULT);
    }

    /**
     * Устанавливает единицу измерения всем упаковкам
     * @param unit единица измерения
     */
    private void setPackingsUnit(Unit unit) {
        // Sets the unit on every packing in product and redraws the table, which shows those same
        // objects; an empty list only triggers the refresh.
        for (Packing p : product.getPackings()) {
            p.setUnit(unit);
        }
        tblPacking.refresh();
    }

	/**
     * Редактирование ШК
     * @param window      инициирующее окно
     * @param ean ШК на редактирование
     */
    private void editEan(Window window, EAN ean) {
        // Read-only follows the raw "ean" write permission, and for an existing EAN also
        // permissionEANToAdd. An edited EAN replaces the element
        // with the same id, and a new one goes into both the list and the table.
        EanEditDialog dlg = new EanEditDialog(window, ean , product.getEans(),!currEmployee.havePermission("ean", Permission.WRITE) || (ean != null && !permissionEANToAdd));
		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
            EAN e = dlg.getEan();
            if (!dlg.isNewObjectCreated()) {
                for (int i = 0; i < product.getEans().size(); i++) {
                    if (product.getEans().get(i).getId().equals(e.getId())) {
                        product.getEans().set(i, e);
                        break;
                    }
                }
			} else {
                product.getEans().add(e);
                tblEans.getItems().add(e);
            }
            tblEans.refresh();
		}
        tblEans.setCursor(Cursor.DEFAULT);
    }

	/**
     * Редактирование привязки к складу
     * @param window      инициирующее окно
     * @param pa привязка к складу на редактирование
     */
    private void editStoragePivotAddress(Window window, ProductStoragePivotAddress pa) {
        // Unlike the series, packing and EAN editors, no read-only flag is passed. An edited
        // binding replaces the first element with the same warehouse id, and a new one goes into
        // product and the table.
        ProductStoragePivotAddressEditDialog dlg = new ProductStoragePivotAddressEditDialog(window, pa, product.getStoragePivotAddresses());
		dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            ProductStoragePivotAddress pivotAddress = dlg.getProductStoragePivotAddress();
			if (!dlg.isNewObjectCreated()) {
                for (int i = 0; i < product.getStoragePivotAddresses().size(); i++) {
                    if (product.getStoragePivotAddresses().get(i).getWarehouse().getId().equals(pivotAddress.getWarehouse().getId())) {
						product.getStoragePivotAddresses().set(i, pivotAddress);
						break;
					}
				}
			} else {
				product.getStoragePivotAddresses().add(pivotAddress);
                tblStoragePivotAddresses.getItems().add(pivotAddress);
            }
            tblStoragePivotAddresses.refresh();
        }
        tblStoragePivotAddresses.setCursor(Cursor.DEFAULT);
    }

	/**
     * Редактирование привязки к месту отборки
     * @param window      инициирующее окно
     * @param sa привязка к месту отборки на редактирование
     */
    private void editSelectionAddress(Window window, ProductSelectionAddress sa) {
        // The product itself is passed as well. An edited binding replaces the element with the
        // same id; a new one is added to product and to the table.
        ProductSelectionAddressEditDialog dlg = new ProductSelectionAddressEditDialog(window, sa, product.getSelectionAddresses(), product);
		dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            ProductSelectionAddress selectionAddress = dlg.getProductSelectionAddress();
			if (!dlg.isNewObjectCreated()) {
                for (int i = 0; i < product.getSelectionAddresses().size(); i++) {
                    if (product.getSelectionAddresses().get(i).getId().equals(selectionAddress.getId())) {
						product.getSelectionAddresses().set(i, selectionAddress);
						break;
					}
				}
			} else {
				product.getSelectionAddresses().add(selectionAddress);
                tblSelectionAddresses.getItems().add(selectionAddress);
            }
            tblSelectionAddresses.refresh();
        }
        tblSelectionAddresses.setCursor(Cursor.DEFAULT);
    }

    /**
     * Проверка по валидации введенных данных
     * @return false если есть ошибки
     */
    private boolean validateInput() {
        // Checks run in a fixed order: code, name, unit, additional weight, storage period,
        // missing weight. The first failure shows one error alert and returns false, so only one
        // problem is reported per save attempt; the last three checks also move the focus to the
        // field at fault.
        if (tfCode.getText().trim().equals("")) {
            AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR, String.format(Translation.translate("error.notempty"), Translation.translate("product.code")), ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        if (tfName.getText().trim().equals("")) {
            AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR, String.format(Translation.translate("error.notempty"), Translation.translate("product.name")), ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        if (cbUnit.getSelectionModel().getSelectedItem() == null) {
            AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR, String.format(Translation.translate("error.notempty"), Translation.translate("product.unit")), ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        //доп. вес: от 0 до 100
        if (!tfPermissibleAdditionalWeight.getText().trim().isEmpty()) {
            try {
                // Example: "150" parses but exceeds 100 and fails; "-" throws
                // NumberFormatException and fails with the same message; "0" and "100" pass.
                double value = Double.parseDouble(tfPermissibleAdditionalWeight.getText().trim());
                if (value < 0 || value > 100) {
                    AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR, String.format(Translation.translate("error.notpercent"), Translation.translate("product.deviationInWeigh.permissibleAdditionalWeight")), ButtonType.OK);
                    alert.showAndWait();
                    tfPermissibleAdditionalWeight.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
                AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR, String.format(Translation.translate("error.notpercent"), Translation.translate("product.deviationInWeigh.permissibleAdditionalWeight")), ButtonType.OK);
                alert.showAndWait();
                tfPermissibleAdditionalWeight.requestFocus();
                return false;
            }
        }
        //срок годности при контроле сроков: больше 0
        if (cbControlOfExpirationDates.isSelected() && (spStoragePeriod.getValue() == null || spStoragePeriod.getValue() <= 0)) {
            // Example: with the box ticked, a spinner at 0 or null fails here; with it unticked,
            // the value is not checked at all.
            AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR, String.format(Translation.translate("error.notnatural"), Translation.translate("product.storageperiod")), ButtonType.OK);
            alert.showAndWait();
            spStoragePeriod.requestFocus();
            return false;
        }
        //недостача веса: от 0 до 100
        if (!tfPermissibleMissingWeight.getText().trim().isEmpty()) {
            try {
                double value = Double.parseDouble(tfPermissibleMissingWeight.getText().trim());
                if (value < 0 || value > 100) {
                    AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR, String.format(Translation.translate("error.notpercent"), Translation.translate("product.deviationInWeigh.permissibleMissingWeight")), ButtonType.OK);
                    alert.showAndWait();
                    tfPermissibleMissingWeight.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
                AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR, String.format(Translation.translate("error.notpercent"), Translation.translate("product.deviationInWeigh.permissibleMissingWeight")), ButtonType.OK);
                alert.showAndWait();
                tfPermissibleMissingWeight.requestFocus();
                return false;
            }
        }
        // All checks passed; the bundling and palletizing fields are not validated here.
        return true;
    }

    /**
     * Переносит значения полей ввода в номенклатуру
     * @param p номенклатура для заполнения
     */
    private void doPreSaveProduct(Product p) {
        // Copies every editable control into p; the groups come from the productGroup and
        // nomenclatureGroup fields rather than from the text fields. handleSave and canBeClosed
        // both use it, so they see the same mapping from field text to values.
        p.setCode(tfCode.getText());
        p.setProductName(tfName.getText().trim());
        p.setUnit(cbUnit.getValue());
        p.setProductGroup(productGroup);
        p.setNomenclatureKind(cbNomenclatureKind.getValue());
        p.setNomenclatureGroup(nomenclatureGroup);
        p.setPackingKind(cbPackingKind.getValue());
        p.setArticleNumber(tfArticleNumber.getText());
        // 0 and null both map to null. Example: a spinner at 0 with expiry control off saves null.
        if (spStoragePeriod.getValue() == null || spStoragePeriod.getValue() == 0) {
            p.setStoragePeriod(null);
        } else {
            p.setStoragePeriod(spStoragePeriod.getValue());
        }
        p.setConfigurationPriority(spConfigurationPriority.getValue());
        p.setPartyAccounting(cbPartyAccounting.isSelected());
        p.setProduced(cbProduced.isSelected());
        p.setControlOfExpirationDates(cbControlOfExpirationDates.isSelected());
        p.setStatus(cbStatus.getValue());
        p.setComment(taComment.getText());
        p.setStoragePrinciple(cbStoragePrinciple.getValue());
        // Empty text or a lone "-" becomes null; any other text goes through Double.parseDouble,
        // so text that cannot be parsed throws NumberFormatException out of this method.
        if (tfPermissibleAdditionalWeight.getText() == null || tfPermissibleAdditionalWeight.getText().equals("") || tfPermissibleAdditionalWeight.getText().equals("-")) {
            p.setPermissibleAdditionalWeight(null);
        } else {
            p.setPermissibleAdditionalWeight(Double.parseDouble(tfPermissibleAdditionalWeight.getText()));
        }
        if (tfPermissibleMissingWeight.getText() == null || tfPermissibleMissingWeight.getText().equals("") || tfPermissibleMissingWeight.getText().equals("-")) {
            p.setPermissibleMissingWeight(null);
        } else {
            p.setPermissibleMissingWeight(Double.parseDouble(tfPermissibleMissingWeight.getText()));
        }
        p.setActive(cbActive.getValue());

        // Blank means empty or whitespace only and maps to null; other text is parsed as a double,
        // so "12.5" becomes 12.5.
        p.setBundlingItemWNet(tfBundlingItemWNet.getText().isBlank() ? null : Double.parseDouble(tfBundlingItemWNet.getText()));
        p.setBundlingItemL(tfBundlingItemL.getText().isBlank() ? null : Double.parseDouble(tfBundlingItemL.getText()));
        p.setBundlingItemW(tfBundlingItemW.getText().isBlank() ? null : Double.parseDouble(tfBundlingItemW.getText()));
        p.setBundlingItemH(tfBundlingItemH.getText().isBlank() ? null : Double.parseDouble(tfBundlingItemH.getText()));
        p.setBundlingItemV(tfBundlingItemV.getText().isBlank() ? null : Double.parseDouble(tfBundlingItemV.getText()));
        p.setBundlingItemWGross(tfBundlingItemWGross.getText().isBlank() ? null : Double.parseDouble(tfBundlingItemWGross.getText()));

        p.setBundlingSubboxL(tfBundlingSubboxL.getText().isBlank() ? null : Double.parseDouble(tfBundlingSubboxL.getText()));
        p.setBundlingSubBoxW(tfBundlingSubBoxW.getText().isBlank() ? null : Double.parseDouble(tfBundlingSubBoxW.getText()));
        p.setBundlingSubboxH(tfBundlingSubboxH.getText().isBlank() ? null : Double.parseDouble(tfBundlingSubboxH.getText()));
        p.setBundlingSubboxV(tfBundlingSubboxV.getText().isBlank() ? null : Double.parseDouble(tfBundlingSubboxV.getText()));
        p.setBundlingSUbboxWGross(tfBundlingSUbboxWGross.getText().isBlank() ? null : Double.parseDouble(tfBundlingSUbboxWGross.getText()));

        p.setBundlingBoxL(tfBundlingBoxL.getText().isBlank() ? null : Double.parseDouble(tfBundlingBoxL.getText()));
        p.setBundlingBoxW(tfBundlingBoxW.getText().isBlank() ? null : Double.parseDouble(tfBundlingBoxW.getText()));
        p.setBundlingBoxH(tfBundlingBoxH.getText().isBlank() ? null : Double.parseDouble(tfBundlingBoxH.getText()));
        p.setBundlingBoxV(tfBundlingBoxV.getText().isBlank() ? null : Double.parseDouble(tfBundlingBoxV.getText()));
        p.setBundlingBoxWGross(tfBundlingBoxWGross.getText().isBlank() ? null : Double.parseDouble(tfBundlingBoxWGross.getText()));

        p.setBundlingLayerL(tfBundlingLayerL.getText().isBlank() ? null : Double.parseDouble(tfBundlingLayerL.getText()));
        p.setBundlingLayerW(tfBundlingLayerW.getText().isBlank() ? null : Double.parseDouble(tfBundlingLayerW.getText()));
        p.setBundlingLayerH(tfBundlingLayerH.getText().isBlank() ? null : Double.parseDouble(tfBundlingLayerH.getText()));
        p.setBundlingLayerV(tfBundlingLayerV.getText().isBlank() ? null : Double.parseDouble(tfBundlingLayerV.getText()));
        p.setBundlingLayerWGross(tfBundlingLayerWGross.getText().isBlank() ? null : Double.parseDouble(tfBundlingLayerWGross.getText()));

        p.setBundlingPalletL(tfBundlingPalletL.getText().isBlank() ? null : Double.parseDouble(tfBundlingPalletL.getText()));
        p.setBundlingPalletW(tfBundlingPalletW.getText().isBlank() ? null : Double.parseDouble(tfBundlingPalletW.getText()));
        p.setBundlingPalletH(tfBundlingPalletH.getText().isBlank() ? null : Double.parseDouble(tfBundlingPalletH.getText()));
        p.setBundlingPalletV(tfBundlingPalletV.getText().isBlank() ? null : Double.parseDouble(tfBundlingPalletV.getText()));
        p.setBundlingPalletWGross(tfBundlingPalletWGross.getText().isBlank() ? null : Double.parseDouble(tfBundlingPalletWGross.getText()));

        p.setPalletizingSubboxStandard(tfPalletizingSubboxStandard.getText().isBlank() ? null : Double.parseDouble(tfPalletizingSubboxStandard.getText()));
        p.setPalletizingBoxStandard(tfPalletizingBoxStandard.getText().isBlank() ? null : Double.parseDouble(tfPalletizingBoxStandard.getText()));
        p.setPalletizingLayerStandard(tfPalletizingLayerStandard.getText().isBlank() ? null : Double.parseDouble(tfPalletizingLayerStandard.getText()));
        p.setPalletizingPalletStandard(tfPalletizingPalletStandard.getText().isBlank() ? null : Double.parseDouble(tfPalletizingPalletStandard.getText()));

    }
    
	/**
	 * Обработчик кнопки "Закрыть"
	 */
    @Override
    public void handleClose() {
    	// canBeClosed may ask the user first. When closing is allowed, product is restored from
    	// oldProduct, since the child dialogs changed product's lists in place; then the result is
    	// CANCEL and the dialog closes.
    	if (canBeClosed()) {
    		//возвращаем в product исходные данные (они могли измениться, если пользователь работал с их таблицами)
            product.copyFrom(oldProduct);
    		stage.setResult(ButtonType.CANCEL);
    		stage.close();
    	}
    }
    
	/**
	 * Проверка возможности закрытия диалога
	 */
    public boolean canBeClosed() {
        // A null product means a new product not yet built by the first-load pass, so there is
        // nothing to lose.
        if (product == null) return true;
        // A Product built from product with the field values applied is compared with oldProduct
        // through equals; if they differ the user has to confirm discarding.
        Product p = new Product(product);
        doPreSaveProduct(p);
		//сравнение данных номенклатуры из полей с полученными ранее
		if (p.equals(oldProduct)) {
			return true;
		} else {
			//данные изменены и не сохранены, спрашиваем у пользователя, что делать?
            String fmt = Translation.translate("confirm.closeunsaved");
            // The message gets the product name, or empty text when it is null.
            String msg = String.format(fmt, product.getProductName() != null ? product.getProductName() : "");
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
			alert.showAndWait();
			// YES allows closing; NO or any other result keeps the dialog open.
			if (alert.getResult().equals(ButtonType.YES)) {
				return true;
			}
		}
		return false;
    }
    
    /**
     * Вызывает диалог создания или редактирования объекта в зависимости, от его типа
     */
    @Override
    public void editObject(Object object) {
    	// Dispatches by runtime type to one of five editors; a Product, null or any other type
    	// does nothing.
    	if (object == null) {
    		return;
    	}
    	if (object instanceof Series) {
    		editSeries(stage, (Series) object);
    	}
        if (object instanceof Packing) {
            editPacking(stage, (Packing) object);
        }
    	if (object instanceof EAN) {
            editEan(stage, (EAN) object);
    	}
    	if (object instanceof ProductStoragePivotAddress) {
            editStoragePivotAddress(stage, (ProductStoragePivotAddress) object);
    	}
    	if (object instanceof ProductSelectionAddress) {
            editSelectionAddress(stage, (ProductSelectionAddress) object);
    	}
    }

    /**
     * Удаляет объект в зависимости, от его типа
     */
    @Override
    public void removeObject(Object object) {
    	// Covers six types, including Product for the component list; null or any other type does
    	// nothing.
    	if (object == null) {
    		return;
    	}
    	if (object instanceof Product) {
            removeProduct(stage, (Product) object);
    	}
    	if (object instanceof Series) {
            removeSeries(stage, (Series) object);
    	}
        if (object instanceof Packing) {
            removePacking(stage, (Packing) object);
        }
    	if (object instanceof EAN) {
			removeEAN(stage, (EAN) object);
    	}
    	if (object instanceof ProductStoragePivotAddress) {
            removeStoragePivotAddress(stage, (ProductStoragePivotAddress) object);
    	}
		if (object instanceof ProductSelectionAddress) {
            removeSelectionAddress(stage, (ProductSelectionAddress) object);
		}
	}
    
    /**
     * Обработка ошибок сервера
     * @param status    статус ошибки
     * @param errorBody тело результата
     * @param reqKey    код посылаемого запроса для идентификации
     */
    @Override
    public void responseError(int status, String errorBody, String reqKey) {
    	// The error body is read as a ServerResponse; a body Jackson cannot parse leaves resp null
    	// and yields the generic unknown-error text.
    	ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		try {
			resp = om.readValue(errorBody, ServerResponse.class);
		} catch (JsonProcessingException | IllegalArgumentException ignored) {
		}
		String msg;
		if (resp != null) {
			if (resp.getData() != null) {
				try {
					// When data is present the translated message key serves as a String.format
					// pattern with the data as its single argument; any exception from that falls
					// back to the plain translation.
					msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
				} catch (Exception e) {
					msg = Translation.translate(resp.getMessageKey());
				}
			} else {
				msg = Translation.translate(resp.getMessageKey());
			}
		} else {
			// Used when the body could not be read as a ServerResponse.
			msg = Translation.translate("error.server.unknown");
		}
    	final String finalMsg = msg;
    	// The alert is queued to the FX thread; the dialog and the edited data stay as they were.
    	Platform.runLater(() -> {
            //если получили ошибку - выдаем ее в окне ошибок
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Обработчик нажатия на кнопку "..." возле полей с группами продуктов. Вызов диалога выбора группы товаров
     */
	public void handleProductGroupChoice() {
        // The choice dialog is opened with null as its second argument; on OK the chosen group
        // replaces productGroup and its name replaces the text, while any other result keeps the
        // current group.
        ProductGroupChoiceDialog choiceDialog = new ProductGroupChoiceDialog(stage, null);
		choiceDialog.showAndWait();
		if (ButtonType.OK.equals(choiceDialog.getResult())) {
            //пользователь выбрал новую группу
            productGroup = choiceDialog.getProductGroup();
            tfGroup.setText(productGroup.getName());
        }
    }

	/**
	 * Обработчик нажатия на кнопку "..." возле полей с номенклатурными группами. Вызов диалога выбора номенклатурной группы
	 */
	public void handleNomenclatureGroupChoice() {
        // Same flow as handleProductGroupChoice, writing nomenclatureGroup and
        // tfNomenclatureGroup.
        NomenclatureGroupChoiceDialog choiceDialog = new NomenclatureGroupChoiceDialog(stage, null);
		choiceDialog.showAndWait();
		if (ButtonType.OK.equals(choiceDialog.getResult())) {
            //пользователь выбрал новую группу
            nomenclatureGroup = choiceDialog.getNomenclatureGroup();
            tfNomenclatureGroup.setText(nomenclatureGroup.getName());
		}
	}

    /**
     * Расчет итоговых нормативов паллетизации, если заполнены все исходные нормативы
     */
    public void handleCalculatePalletizing() {
        // Returns without writing until all four standards have text. Example: pallet 2, layer 3,
        // box 4, subbox 5 give items per subbox 4*5 = 20.0, items per pallet 2*3*4*5 = 120.0 and
        // boxes per pallet 2*3*4 = 24.0, written with Double.toString.
        if (tfPalletizingPalletStandard.getText().isBlank() || tfPalletizingLayerStandard.getText().isBlank() ||
                tfPalletizingBoxStandard.getText().isBlank() || tfPalletizingSubboxStandard.getText().isBlank()) {
            return;
        }
        // Double.parseDouble throws NumberFormatException for text it cannot parse, and the
        // exception leaves the text listener that called this method.
        double palletStandard = Double.parseDouble(tfPalletizingPalletStandard.getText());
        double layerStandard = Double.parseDouble(tfPalletizingLayerStandard.getText());
        double boxStandard = Double.parseDouble(tfPalletizingBoxStandard.getText());
        double subboxStandard = Double.parseDouble(tfPalletizingSubboxStandard.getText());

        tfItemPerSubBoxStandard.setText(Double.toString(boxStandard * subboxStandard));
        tfItemPerPalletStandard.setText(Double.toString(palletStandard * layerStandard * boxStandard * subboxStandard));
        tfBoxPerPalletStandard.setText(Double.toString(palletStandard * layerStandard * boxStandard));
    }

    /**
     * Блокировка/разблокировка редактирования всех полей вводов и некоторых кнопок
     *
     * @param allow признак разблокировки редактирования
     */
    @Override
    public void setAllowEdition(boolean allow) {
        // Most inputs, and all bundling and palletizing fields, follow allow directly.
        tfCode.setDisable(!allow);
        tfArticleNumber.setDisable(!allow);
        tfName.setDisable(!allow);
        tfClass.setDisable(!allow);
        cbUnit.setDisable(!allow);
        tfGroup.setDisable(!allow);
        tfNomenclatureGroup.setDisable(!allow);
        cbStatus.setDisable(!allow);
        cbPackingKind.setDisable(!allow);
        cbNomenclatureKind.setDisable(!allow);
        spConfigurationPriority.setDisable(!allow);
        cbPartyAccounting.setDisable(!allow);
        cbProduced.setDisable(!allow);
        taComment.setDisable(!allow);
        cbStoragePrinciple.setDisable(!allow);
        // These five controls do not follow allow: they are disabled when the employee lacks
        // product WRITE, and otherwise this method leaves their state alone, so spStoragePeriod
        // stays under the control of the expiry checkbox.
        if (!currEmployee.havePermission("product", Permission.WRITE)) {
            cbActive.setDisable(true);
            tfPermissibleAdditionalWeight.setDisable(true);
            tfPermissibleMissingWeight.setDisable(true);
            cbControlOfExpirationDates.setDisable(true);
            spStoragePeriod.setDisable(true);
        }
        tfBundlingItemWNet.setDisable(!allow);
        tfBundlingItemL.setDisable(!allow);
        tfBundlingItemW.setDisable(!allow);
        tfBundlingItemH.setDisable(!allow);
        tfBundlingItemV.setDisable(!allow);
        tfBundlingItemWGross.setDisable(!allow);

        tfBundlingSubboxL.setDisable(!allow);
        tfBundlingSubBoxW.setDisable(!allow);
        tfBundlingSubboxH.setDisable(!allow);
        tfBundlingSubboxV.setDisable(!allow);
        tfBundlingSUbboxWGross.setDisable(!allow);

        tfBundlingBoxL.setDisable(!allow);
        tfBundlingBoxW.setDisable(!allow);
        tfBundlingBoxH.setDisable(!allow);
        tfBundlingBoxV.setDisable(!allow);
        tfBundlingBoxWGross.setDisable(!allow);

        tfBundlingLayerL.setDisable(!allow);
        tfBundlingLayerW.setDisable(!allow);
        tfBundlingLayerH.setDisable(!allow);
        tfBundlingLayerV.setDisable(!allow);
        tfBundlingLayerWGross.setDisable(!allow);

        tfBundlingPalletL.setDisable(!allow);
        tfBundlingPalletW.setDisable(!allow);
        tfBundlingPalletH.setDisable(!allow);
        tfBundlingPalletV.setDisable(!allow);
        tfBundlingPalletWGross.setDisable(!allow);

        tfPalletizingSubboxStandard.setDisable(!allow);
        tfPalletizingBoxStandard.setDisable(!allow);
        tfPalletizingLayerStandard.setDisable(!allow);
        tfPalletizingPalletStandard.setDisable(!allow);

        // The group choice and import buttons are hidden rather than disabled.
        bnProductGroupChoice.setVisible(allow);
        bnNomenclatureGroupChoice.setVisible(allow);
        bnBundlingImport.setVisible(allow);
        bnPalletizingImport.setVisible(allow);
    }

    /**
     * Exports the component products table to a new temporary .xlsx file and opens it with the
     * desktop's default application; an IOException from either step is rethrown as
     * RuntimeException.
     */
    public void handleExportProduct(ActionEvent actionEvent) {
        File file = null;
        try {
            // createTempFile adds a unique part between the "ProductList" prefix and the suffix,
            // so each export writes its own file.
            file = File.createTempFile("ProductList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblProducts);
            // Desktop.getDesktop throws UnsupportedOperationException on a platform without
            // desktop support.
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same steps for the series table, with the prefix "SeriesList".
     */
    public void handleExportSeries(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("SeriesList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblSeries);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same steps for the packing table, with the prefix "PackingList".
     */
    public void handleExportPacking(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PackingList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPacking);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same steps for the EAN table, with the prefix "EansList".
     */
    public void handleExportEans(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("EansList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblEans);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same steps for the selection address table, with the prefix "SelectionAddressesList".
     */
    public void handleExportSelectionAddresses(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("SelectionAddressesList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblSelectionAddresses);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same steps for the storage binding table, with the prefix "StoragePivotAddressesList".
     */
    public void handleExportStoragePivotAddresses(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("StoragePivotAddressesList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblStoragePivotAddresses);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
