/*
 * Drives the client's main window: a tree menu and a pane of content tabs sit on either side of a
 * split divider, and a logo is shown whenever no tab is open. Menu selections, mouse clicks and
 * keyboard shortcuts are routed to click handlers. Most of these open one form per class, or
 * select that form's tab if it is already open, and a tab map keyed by each form's UUID records
 * what is open. initialize hides the menu items the employee may not read, registers every item in
 * two static lookup maps and attaches the listeners that tie menu, divider and tabs together.
 * reopenSavedTabs or reopenTabs then restores tabs and turns on the selectMenuTreeItem flag that
 * links menu and tab selection. onClosing writes the open tabs, active tab, window size and
 * divider position back to Settings, and scanned barcodes go to the selected tab.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.WMSClient;
import com.ralderia.wms.wmsclient.config.DesignParams;
import com.ralderia.wms.wmsclient.config.KeyboardConfig;
import com.ralderia.wms.wmsclient.config.MenuMetaData;
import com.ralderia.wms.wmsclient.config.MenuMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.config.WindowState;
import com.ralderia.wms.wmsclient.device.Scanner;
import com.ralderia.wms.wmsclient.device.ScannerListener;
import com.ralderia.wms.wmsclient.scene.forms.ActivateDocOrderAdditionListForm;
import com.ralderia.wms.wmsclient.scene.forms.ActivateDocOrderExpenseListForm;
import com.ralderia.wms.wmsclient.scene.forms.ActivateDocOrderIncomeListForm;
import com.ralderia.wms.wmsclient.scene.forms.ActivateDocOrderWritingOffListForm;
import com.ralderia.wms.wmsclient.scene.forms.ActivatedDocOrderExpenseListForm;
import com.ralderia.wms.wmsclient.scene.forms.AffiliateListForm;
import com.ralderia.wms.wmsclient.scene.forms.AffiliateTypeListForm;
import com.ralderia.wms.wmsclient.scene.forms.AssignmentAreasSettingsListForm;
import com.ralderia.wms.wmsclient.scene.forms.CheckingConfigurationListForm;
import com.ralderia.wms.wmsclient.scene.forms.CheckingConfigurationTareListForm;
import com.ralderia.wms.wmsclient.scene.forms.ConfigurationHistoryListForm;
import com.ralderia.wms.wmsclient.scene.forms.ConfirmationAssignmentsListForm;
import com.ralderia.wms.wmsclient.scene.forms.ConfirmationAssignmentsTareListForm;
import com.ralderia.wms.wmsclient.scene.forms.ContentContainer;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.forms.CorrectionHistoryListForm;
import com.ralderia.wms.wmsclient.scene.forms.CorrectionOfBalanceListForm;
import com.ralderia.wms.wmsclient.scene.forms.CorrectionOfDocorderinvoiceIncomeListForm;
import com.ralderia.wms.wmsclient.scene.forms.CounterpartyListForm;
import com.ralderia.wms.wmsclient.scene.forms.DeliveryTypeListForm;
import com.ralderia.wms.wmsclient.scene.forms.DeliveryZoneListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderAdditionListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderExpenseListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderIncomeListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderInvoiceArchiveExpenseListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderInvoiceArchiveIncomeListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderInvoiceExpenseListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderInvoiceFinishIncomeListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderInvoiceIncomeListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderMovingListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderTypeStorageAreaListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderWritingOffImplementationListForm;
import com.ralderia.wms.wmsclient.scene.forms.DocOrderWritingOffListForm;
import com.ralderia.wms.wmsclient.scene.forms.EmployeeListForm;
import com.ralderia.wms.wmsclient.scene.forms.EntitiesListForm;
import com.ralderia.wms.wmsclient.scene.forms.EntityTypeListForm;
import com.ralderia.wms.wmsclient.scene.forms.Exchange1CForm;
import com.ralderia.wms.wmsclient.scene.forms.HistoryWritingOffListForm;
import com.ralderia.wms.wmsclient.scene.forms.IntrawarehouseMovementsListForm;
import com.ralderia.wms.wmsclient.scene.forms.IntrawarehouseMovementsTareListForm;
import com.ralderia.wms.wmsclient.scene.forms.InventoryActivationListForm;
import com.ralderia.wms.wmsclient.scene.forms.InventoryAnalysisListForm;
import com.ralderia.wms.wmsclient.scene.forms.InventoryCreateListForm;
import com.ralderia.wms.wmsclient.scene.forms.InventoryHistoryListForm;
import com.ralderia.wms.wmsclient.scene.forms.InventoryImplementationListForm;
import com.ralderia.wms.wmsclient.scene.forms.LinkingGoodsToWarehouseLocationsListForm;
import com.ralderia.wms.wmsclient.scene.forms.MovementHistoryListForm;
import com.ralderia.wms.wmsclient.scene.forms.MovementHistoryTareListForm;
import com.ralderia.wms.wmsclient.scene.forms.NomenclatureGroupListForm;
import com.ralderia.wms.wmsclient.scene.forms.NomenclatureKindListForm;
import com.ralderia.wms.wmsclient.scene.forms.NomenclatureTypeListForm;
import com.ralderia.wms.wmsclient.scene.forms.OccupancyOfPlacesListForm;
import com.ralderia.wms.wmsclient.scene.forms.PackingKindListForm;
import com.ralderia.wms.wmsclient.scene.forms.PackingTypeListForm;
import com.ralderia.wms.wmsclient.scene.forms.PartnerListForm;
import com.ralderia.wms.wmsclient.scene.forms.PersonListForm;
import com.ralderia.wms.wmsclient.scene.forms.PlaceLabelPrintForm;
import com.ralderia.wms.wmsclient.scene.forms.PlacementHistoryListForm;
import com.ralderia.wms.wmsclient.scene.forms.ProductGroupListForm;
import com.ralderia.wms.wmsclient.scene.forms.ProductGroupStorageAreaListForm;
import com.ralderia.wms.wmsclient.scene.forms.ProductListForm;
import com.ralderia.wms.wmsclient.scene.forms.ProductSpecListForm;
import com.ralderia.wms.wmsclient.scene.forms.ProductStatusListForm;
import com.ralderia.wms.wmsclient.scene.forms.QualityListForm;
import com.ralderia.wms.wmsclient.scene.forms.ReplenishmentSelectionAddressListForm;
import com.ralderia.wms.wmsclient.scene.forms.ReportsComparisonOfBalancesListForm;
import com.ralderia.wms.wmsclient.scene.forms.ReportsProductsRemaindersListForm;
import com.ralderia.wms.wmsclient.scene.forms.ReportsTareRemaindersListForm;
import com.ralderia.wms.wmsclient.scene.forms.ReserveRequestsListForm;
import com.ralderia.wms.wmsclient.scene.forms.RetailWarehouseListForm;
import com.ralderia.wms.wmsclient.scene.forms.RouteListForm;
import com.ralderia.wms.wmsclient.scene.forms.SPTypeListForm;
import com.ralderia.wms.wmsclient.scene.forms.SelectedDocOrderInvoiceListForm;
import com.ralderia.wms.wmsclient.scene.forms.ShipmentProductWeighingWorkstationMenuListForm;
import com.ralderia.wms.wmsclient.scene.forms.StatementOfProductInStorageAreaListForm;
import com.ralderia.wms.wmsclient.scene.forms.StaticRouteListForm;
import com.ralderia.wms.wmsclient.scene.forms.StorageAreaListForm;
import com.ralderia.wms.wmsclient.scene.forms.StoragePlaceListForm;
import com.ralderia.wms.wmsclient.scene.forms.TareCorrectionHistoryListForm;
import com.ralderia.wms.wmsclient.scene.forms.TareTypeListForm;
import com.ralderia.wms.wmsclient.scene.forms.UnlockingAddressesListForm;
import com.ralderia.wms.wmsclient.scene.forms.VehicleListForm;
import com.ralderia.wms.wmsclient.scene.forms.ViewExpirationDatesListForm;
import com.ralderia.wms.wmsclient.scene.forms.WarehouseListForm;
import com.ralderia.wms.wmsclient.scene.forms.WarehouseOperativenessListForm;
import com.ralderia.wms.wmsclient.scene.forms.WorkflowListForm;
import com.ralderia.wms.wmsclient.stage.SettingsEditDialog;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes itself as the TabHolder argument of every form it constructs and registers itself as a
 * ScannerListener at the end of initialize; the listener is removed again in onClosing or after a
 * settings rebuild.
 */
public class MainController implements TabHolder, Initializable, ScannerListener {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * The debug output for shortcut matches and window size changes, and the error for unknown
     * menu ids, are written through this logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(MainController.class);

    /**
     * Holds the logo. While no tab is open, the width and height listeners installed by
     * reopenSavedTabs and reopenTabs fit imageLogo to this box's size. It is public, so the FXML
     * loader can inject it without an FXML annotation.
     */
    public HBox hboxImage;
    public AnchorPane mainScrollPane;
    /**
     * Every tab put here is cast to ContentTab by onTabSelected, onClosing, onBarcodeScanned and
     * the tabclose shortcut, so only ContentTab instances may be added. Its scene also supplies
     * the owner window and the width used to turn pixel widths into divider fractions.
     */
    @FXML
    private TabPane mainTabPane;

    /**
     * Visible only while at least one tab is open; onTabsCountChanged keeps it in step with the
     * tab count.
     */
    @FXML
    public Button bnCloseAllTabs;

    /**
     * Shown in place of the tabs when none are open and fitted to hboxImage. Window resizes and
     * divider moves hide it and reset its fit to 400 by 400 until hboxImage reports a new size.
     */
    @FXML
    public ImageView imageLogo;

    /**
     * Raw-typed tree. Its selection listener acts only while selectMenuTreeItem is true, and
     * onTabSelected pushes the selected tab's tree item back into its selection.
     */
    @FXML
    private TreeView mainMenuTreeView;

    /**
     * Public, so they are injected by fx:id. initialize removes the two affiliate items when the
     * employee lacks READ on "affiliatetype" or "affiliate". Unlike most items, they have no
     * return after their handleSelect branch.
     */
    @FXML
    public TreeItem warehousetopologyMenu, warehousetopologyAffiliateTypesMenu, warehousetopologyAffiliatesMenu;

    /**
     * Each leaf is matched by identity in handleSelect and registered under its field name in
     * treeItemList. Renaming a field therefore means changing its fx:id and that string key
     * together.
     */
    @FXML
    private TreeItem warehousesMenu, retailwarehousesMenu, storageareasMenu,
            placestypesMenu, taretypesMenu, carrierstypesMenu, carriersMenu, storageplacesMenu, bindingproductgrouptostorageareaMenu, bindingdocordertypetostorageareaMenu;

    /**
     * bindingOfCertificatesMenu routes to a handler with an empty body. productSetsMenu opens
     * ProductSpecListForm and is hidden without READ on "productspec".
     */
    @FXML
    private TreeItem dictionariesMenu, productgroupsMenu, nomenclaturetypesMenu, nomenclaturekindsMenu, nomenclaturegroupsMenu,
            productsMenu, counterpartiesMenu, partnersMenu, personsMenu, qualityStatusesMenu, productSetsMenu, bindingOfCertificatesMenu, packagingTypesMenu, packagingKindsMenu;

    /**
     * initialize removes the whole adminMenu branch for a user whose isAdmin() is false.
     * menuAdminEmployeesClicked repeats that check, because the keyboard path does not go through
     * the menu.
     */
    @FXML
    private TreeItem adminMenu, adminEmployeeMenu, adminPlaceLabelsMenu, adminProductLabelsMenu, adminEquipmentMenu, adminWorkflowMenu, adminAssignmentAreasSettingsMenu;

    /**
     * Each of these items routes through handleSelect to a handler with an empty body, so
     * selecting one opens no tab.
     */
    @FXML
    private TreeItem productionMenu, productionReasonForRejectionMenu, productionReceptionFromProductionMenu;

    /**
     * Six of the shipment items, together with historyConfigurationMenu, are hidden as a group
     * without READ on "docorder_invoice_expense". shipmentMenu and shipmentNewShipmentsMenu depend
     * on "docorder_expense", and the weighing item depends on "docorder_invoice_productweighing".
     */
    @FXML
    private TreeItem shipmentMenu, shipmentActiveShipmentsMenu, shipmentArchiveOfShipmentsMenu, shipmentCollectedOrdersMenu, shipmentProductWeighingWorkstationMenu,
            shipmentCheckingTheConfigurationMenu, shipmentCheckingTheConfigurationTareMenu, shipmentItemsToCollectMenu, shipmentNewShipmentsMenu;

    /**
     * All three leaves route to handlers with empty bodies.
     */
    @FXML
    private TreeItem graphicalAnalysisMenu, graphicalAnalysisShipmentsMenu, graphicalAnalysisLoadCapacityOfWarehouseMenu, graphicalAnalysisSuppliesMenu;

    /**
     * Only the static-route and route items open forms, gated by READ on "staticroute" and
     * "route"; the other two leaves route to empty handlers.
     */
    @FXML
    private TreeItem expeditionMenu, expeditionStaticRoutesMenu, expeditionRoutesMenu, expeditionOrdersWithoutRouteMenu, expeditionDownloadControlMenu;

    /**
     * Only the warehouse-operativeness and statement-of-products items open forms, and initialize
     * removes none of these items. handleSelect has no branch for the movement-of-tare,
     * internal-orders or balance-as-of-date items.
     */
    @FXML
    private TreeItem analyticalReportsMenu, analyticalReportsMovementOfProductsMenu, analyticalReportsUderloadMenu, analyticalReportsWarehouseOperativenessMenu,
            analyticalReportsMovementOfTareMenu, analyticalReportsReportOnInternalOrdersMenu, analyticalReportsBalanceOnTheItemAsOfDateMenu, analyticalReportsStatementOfProductsInWarehousesMenu;

    /**
     * The warehouse-content item opens ReserveRequestsListForm and the exchange-interface-errors
     * item opens Exchange1CForm. The occupancy item is hidden together with storageplacesMenu when
     * READ on "storageplace" is missing. operationalReportsUserMenu has no handleSelect branch.
     */
    @FXML
    private TreeItem operationalReportsMenu, operationalReportsWarehouseContentMenu, operationalReportsOccupancyOfPlacesMenu, operationalReportsProductsRemaindersMenu, operationalReportsTareRemaindersMenu,
            operationalReportsComparisonOfBalancesMenu, operationalReportsExchangeInterfaceErrorsMenu, operationalReportsExpiryDateErrorsMenu, operationalReportsUserMenu,
            operationalReportsLinkingGoodsToWarehouseLocationsMenu, operationalReportsViewExpirationDatesMenu;

    /**
     * Each history item is removed in initialize together with the menu items of the document kind
     * whose permission it shares. For example, historyWritingOffMenu goes with the writing-off
     * items under "docorder_writingoff".
     */
    @FXML
    private TreeItem historyMenu, historyConfigurationMenu, historyPlacementMenu, historyMovementProductMenu,
            historyMovementTareMenu, historyInventoryMenu, historyCorrectionMenu, historyTareCorrectionMenu, historyWritingOffMenu, historyAdditionMenu;

    /**
     * The single leaf routes to a handler with an empty body.
     */
    @FXML
    private TreeItem personnelKPIMenu, personnelKPINumberOfPositionsPerMonthMenu;

    /**
     * suppliesMenu also opens a form itself, DocOrderIncomeListForm, when selected. It is hidden
     * together with the activation item without READ on "docorder_income".
     */
    @FXML
    private TreeItem suppliesMenu, suppliesOrdersForActivationMenu, suppliesSuppliesReceptionMenu, suppliesReceivedSuppliesMenu, suppliesArchiveOfSuppliesMenu;

    /**
     * These items are gated on WRITE rather than READ. The product items and
     * warehouseMovementsMenu need both "assignment" and "picklistitem", and the tare items need
     * both "assignment" and "picklisttareitem".
     */
    @FXML
    private TreeItem warehouseMovementsMenu, warehouseMovementsMovementsDocOrderListMenu, warehouseMovementsMovementsBetweenAreasProductMenu,
            warehouseMovementsMovementsBetweenAreasTareMenu, warehouseMovementsConfirmationAssignmentsProductMenu,
            warehouseMovementsConfirmationAssignmentsTareMenu, warehouseMovementsReplenishmentSelectionAddressMenu;

    /**
     * initialize runs no permission check for these four items; each opens its own list form.
     */
    @FXML
    private TreeItem productStatusMenu, deliveryTypeMenu, deliveryZoneMenu, vehicleMenu;
    /**
     * Without READ on "docorder_inventory", the whole inventory branch, each of its leaves and
     * historyInventoryMenu are removed.
     */
    @FXML
    private TreeItem inventoryMenu, inventoryCreateMenu, inventoryActivationMenu, inventoryImplementationMenu, inventoryAnalysisMenu, inventoryPlaceUnlockingMenu;

    /**
     * correctionOfBalanceMenu follows "correction", while correctionOfDocorderinvoiceIncomeMenu
     * follows "correction_docorder_invoice_income".
     */
    @FXML
    private TreeItem correctionMenu, correctionOfDocorderinvoiceIncomeMenu, correctionOfBalanceMenu;

    /**
     * The writing-off and addition groups are gated on "docorder_writingoff" and
     * "docorder_addition". additionToBalanceMenu routes to a handler with an empty body.
     */
    @FXML
    private TreeItem writingOffMenu, writingOffForActivationMenu, writingOffBalanceMenu, additionMenu, additionForActivationMenu, additionToBalanceMenu;

    /**
     * Selecting this item calls handleSettingsAction with a null event, which opens the settings
     * dialog.
     */
    @FXML
    private TreeItem settingsMenu;

    /**
     * Its min, pref and max widths, divided by the scene width, give the divider fractions treated
     * as minimised, default and maximised.
     */
    @FXML
    private BorderPane mainMenuBorderPane;

    /**
     * Divider 0 separates the menu from the tabs. Its position is a fraction from 0 to 1, compared
     * against pixel widths divided by the scene width.
     */
    @FXML
    private SplitPane split;

    /**
     * Shows a right arrow while the menu is open and a left arrow while it is minimised; the
     * divider listener swaps the image.
     */
    @FXML
    private ImageView splitButtonImageView;

    /**
     * Taken from Session in initialize and null until then. menuAdminEmployeesClicked reads it, so
     * no handler may run before initialize.
     */
    private User currUser;

    /**
     * Taken from Session in initialize. Every permission check in initialize, handleMenuAction,
     * reopenSavedTabs and reopenTabs reads it.
     */
    private Employee currEmployee;

    /**
     * Gate for menu-driven navigation. While false, the tree's selection listener ignores changes
     * and onTabSelected neither syncs the menu nor refreshes stale tabs. It starts false and is
     * set to true by reopenSavedTabs, reopenTabs, handleCloseAllClick and the minimising branch of
     * the divider listener. Close-all and minimising switch it off briefly so that their own
     * selection changes open nothing.
     */
    private boolean selectMenuTreeItem = false;

    /**
     * Keyed by the tab's UUID as a string. It holds the tabs added through addTab, and closeTab
     * and the onClosed handler remove entries. activateTab relies on it to find an open form by
     * id.
     */
    private Map<String, Tab> tabMap = new HashMap<>();

    /**
     * Static, so it is shared by every controller instance; each initialize overwrites the entries
     * with its own tree items. It maps a form class to the menu item passed into that form's
     * constructor, both by the click handlers and by the reflective reopen methods.
     */
    private final static HashMap<Class, TreeItem> listFormsTreeItems = new HashMap<>();

    /**
     * Static map from an fx:id string to its tree item. loadChildrenMenu uses it to rebuild the
     * menu from MenuMetaData, whose ids must match these keys.
     */
    private final static HashMap<String, TreeItem> treeItemList = new HashMap<>();

    /**
     * Registers the tab, shows it and selects it. The onClosed handler keeps tabMap and the
     * close-all button in step when the user closes the tab from its header.
     */
    @Override
    public void addTab(ContentTab tab) {
        tab.setOnClosed(ev -> {
            tabMap.remove(tab.getTabId().toString());
            // A size of zero after removal means the last tab has gone, so the logo comes back.
            onTabsCountChanged(tabMap.size() == 0);
        });
        // The key is the tab's UUID. A form class with a fixed UUID can therefore occupy only one
        // entry, and a second put with the same id replaces the earlier tab reference.
        tabMap.put(tab.getTabId().toString(), tab);
        mainTabPane.getTabs().add(tab);
        // Selecting the new tab fires the pane's selection listener, so onTabSelected runs before
        // this method returns.
        mainTabPane.getSelectionModel().select(tab);
        onTabsCountChanged(false);
    }

    @Override
    public boolean activateTab(UUID tabId) {
        if (tabMap.containsKey(tabId.toString())) {
            mainTabPane.getSelectionModel().select(tabMap.get(tabId.toString()));
            return true;
        }
        return false;
    }

    @Override
    public void closeTab(UUID tabId) {
        if (tabMap.containsKey(tabId.toString())) {
            Tab tab = tabMap.get(tabId.toString());
            EventHandler<Event> closingHandler = tab.getOnCloseRequest();
            // call  closing if set
            Event e = new Event(Tab.TAB_CLOSE_REQUEST_EVENT);
            // A handler that consumes the event vetoes the close, so the tab stays in both the
            // pane and tabMap. Without a handler the tab is always removed.
            if (closingHandler != null) {
                closingHandler.handle(e);
                if (!e.isConsumed()) {
                    tabMap.remove(tabId.toString());
                    mainTabPane.getTabs().remove(tab);
                }
            } else {
                tabMap.remove(tabId.toString());
                mainTabPane.getTabs().remove(tab);
            }
        }
        // Reads the pane's tab list rather than tabMap to decide whether the logo returns. This
        // runs even when the close was vetoed or the id was unknown.
        onTabsCountChanged(mainTabPane.getTabs().size() == 0);
    }

    private void onTabsCountChanged(boolean allTabsClosed) {
        // The close-all button and the logo are shown as opposites: one is visible exactly when
        // the other is hidden.
        bnCloseAllTabs.setVisible(!allTabsClosed);
        if (allTabsClosed) {
            // Sizes the logo to the current box before it is shown, so it fills the space the tabs
            // left.
            imageLogo.setFitHeight(hboxImage.getHeight());
            imageLogo.setFitWidth(hboxImage.getWidth());
        }
        imageLogo.setVisible(allTabsClosed);
    }

    @Override
    public Window getOwnerWindow() {
        // Valid only once mainTabPane is in a scene attached to a window. Dialogs and the restore
        // methods use it as their owner or stage.
        return mainTabPane.getScene().getWindow();
    }

    /**
     * The main window may close only when the controller of every open tab agrees.
     */
    public boolean canBeClosed() {
        for (Tab tab : mainTabPane.getTabs()) {
            // Tabs that are not ContentTab instances never block closing; the first controller
            // that refuses ends the check.
            if (tab instanceof ContentTab && !((ContentTab) tab).getController().canBeClosed()) {
                return false;
            }
        }
        return true;
    }

    @FXML
    public void handleSettingsAction(final ActionEvent actionEvent) {
        SettingsEditDialog dlg = new SettingsEditDialog(getOwnerWindow());
        dlg.showAndWait();
        // Any result other than OK leaves settings, tabs and window untouched.
        if (dlg.getResult() == ButtonType.OK) {
            // save active tab into settings
            Settings.getInstance().setActiveTab(mainTabPane.getSelectionModel().getSelectedItem() == null ? null : ((ContentTab) mainTabPane.getSelectionModel().getSelectedItem()).getTabId());
            // The active tab id was stored in Settings just before this, and the translation
            // bundle is reloaded before the rebuild below.
            Translation.refreshBundle();
            Stage stageOld = (Stage) getOwnerWindow();
            try {
                // Hands the old stage and this controller's tabMap to the application. reopenTabs
                // takes a map of the same shape. An IOException from the rebuild is rethrown
                // unchecked.
                WMSClient.getApplicationInstance().refresh(stageOld, tabMap);
                // The closed window's onClosing does not run, so its scanner listener goes here.
                Scanner.getInstance().removeListener(this);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @FXML
    public void menuWarehouseTopologyAffiliateTypeListClicked(MouseEvent event) {
        if (!activateTab(AffiliateTypeListForm.getUUID())) {
            AffiliateTypeListForm form = new AffiliateTypeListForm(this, listFormsTreeItems.get(AffiliateTypeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseTopologyAffiliatesClicked(MouseEvent ev) {
        // The tree item passed in comes from listFormsTreeItems; if AffiliateListForm were not
        // registered there, the form would receive null.
        if (!activateTab(AffiliateListForm.getUUID())) {
            AffiliateListForm form = new AffiliateListForm(this, listFormsTreeItems.get(AffiliateListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseTopologyWarehousesClicked(MouseEvent ev) {
        // Reached through warehousesMenu, which initialize removes without READ on "warehouse".
        // The handler itself checks no permission.
        if (!activateTab(WarehouseListForm.getUUID())) {
            WarehouseListForm form = new WarehouseListForm(this, listFormsTreeItems.get(WarehouseListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseTopologyRetailWarehousesClicked(MouseEvent ev) {
        // Reached through retailwarehousesMenu, which is gated on READ for "retailwarehouse".
        if (!activateTab(RetailWarehouseListForm.getUUID())) {
            RetailWarehouseListForm form = new RetailWarehouseListForm(this, listFormsTreeItems.get(RetailWarehouseListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseTopologyStorageareasClicked(MouseEvent ev) {
        // Also bound to the "storagearealist" shortcut, which checks READ on "storagearea" before
        // calling here.
        if (!activateTab(StorageAreaListForm.getUUID())) {
            StorageAreaListForm form = new StorageAreaListForm(this, listFormsTreeItems.get(StorageAreaListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseTopologyPlacestypesClicked(MouseEvent ev) {
        // The places-types menu item opens SPTypeListForm, gated on "sptype".
        if (!activateTab(SPTypeListForm.getUUID())) {
            SPTypeListForm form = new SPTypeListForm(this, listFormsTreeItems.get(SPTypeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesTaretypesClicked(MouseEvent ev) {
        // The tare-types item, gated on "taretype", opens TareTypeListForm.
        if (!activateTab(TareTypeListForm.getUUID())) {
            TareTypeListForm form = new TareTypeListForm(this, listFormsTreeItems.get(TareTypeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesCarrierstypesClicked(MouseEvent ev) {
        // The carrier-types item opens EntityTypeListForm, and its visibility follows READ on
        // "entitytype".
        if (!activateTab(EntityTypeListForm.getUUID())) {
            EntityTypeListForm form = new EntityTypeListForm(this, listFormsTreeItems.get(EntityTypeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseTopologyCarriersClicked(MouseEvent ev) {
        // The carriers item opens EntitiesListForm and is gated on "entities", a different key
        // from the carrier types above.
        if (!activateTab(EntitiesListForm.getUUID())) {
            EntitiesListForm form = new EntitiesListForm(this, listFormsTreeItems.get(EntitiesListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseTopologyStorageplacesClicked(MouseEvent ev) {
        // Reached from storageplacesMenu or from the "storageplacelist" shortcut, both tied to
        // READ on "storageplace".
        if (!activateTab(StoragePlaceListForm.getUUID())) {
            StoragePlaceListForm form = new StoragePlaceListForm(this, listFormsTreeItems.get(StoragePlaceListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseTopologyBindingproductgrouptostorageareaeClicked(MouseEvent ev) {
        // Gated on "productgroupstoragearea" through bindingproductgrouptostorageareaMenu.
        if (!activateTab(ProductGroupStorageAreaListForm.getUUID())) {
            ProductGroupStorageAreaListForm form = new ProductGroupStorageAreaListForm(this, listFormsTreeItems.get(ProductGroupStorageAreaListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseTopologyBindingdocordertypetostorageareaClicked(MouseEvent ev) {
        // Gated on "docordertypestoragearea" through bindingdocordertypetostorageareaMenu.
        if (!activateTab(DocOrderTypeStorageAreaListForm.getUUID())) {
            DocOrderTypeStorageAreaListForm form = new DocOrderTypeStorageAreaListForm(this, listFormsTreeItems.get(DocOrderTypeStorageAreaListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesProductGroupsClicked(MouseEvent ev) {
        // Gated on READ for "productgroup" through productgroupsMenu.
        if (!activateTab(ProductGroupListForm.getUUID())) {
            ProductGroupListForm form = new ProductGroupListForm(this, listFormsTreeItems.get(ProductGroupListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesNomenclatureKindsClicked(MouseEvent ev) {
        // Gated on "nomenclaturekind"; the types and groups handlers follow the same pattern with
        // their own keys.
        if (!activateTab(NomenclatureKindListForm.getUUID())) {
            NomenclatureKindListForm form = new NomenclatureKindListForm(this, listFormsTreeItems.get(NomenclatureKindListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesNomenclatureTypesClicked(MouseEvent ev) {
        if (!activateTab(NomenclatureTypeListForm.getUUID())) {
            NomenclatureTypeListForm form = new NomenclatureTypeListForm(this, listFormsTreeItems.get(NomenclatureTypeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesNomenclatureGroupsClicked(MouseEvent ev) {
        if (!activateTab(NomenclatureGroupListForm.getUUID())) {
            NomenclatureGroupListForm form = new NomenclatureGroupListForm(this, listFormsTreeItems.get(NomenclatureGroupListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesProductsClicked(MouseEvent ev) {
        // Reached from productsMenu or the "productlist" shortcut; both paths depend on READ for
        // "product".
        if (!activateTab(ProductListForm.getUUID())) {
            ProductListForm form = new ProductListForm(this, listFormsTreeItems.get(ProductListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesQualityStatusesClicked(MouseEvent ev) {
        // Reached from qualityStatusesMenu or the "qualitylist" shortcut; both depend on READ for
        // "quality".
        if (!activateTab(QualityListForm.getUUID())) {
            QualityListForm form = new QualityListForm(this, listFormsTreeItems.get(QualityListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesProductSetsClicked(MouseEvent ev) {
        // The product-sets item opens ProductSpecListForm.
        if (!activateTab(ProductSpecListForm.getUUID())) {
            ProductSpecListForm form = new ProductSpecListForm(this, listFormsTreeItems.get(ProductSpecListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesBindingOfCertificatesClicked(MouseEvent ev) {
    }

    @FXML
    public void menuDictionariesPackingTypesClicked(MouseEvent ev) {
        // Gated on "packingtype" through packagingTypesMenu; the packing-kinds handler below uses
        // "packingkind".
        if (!activateTab(PackingTypeListForm.getUUID())) {
            PackingTypeListForm form = new PackingTypeListForm(this, listFormsTreeItems.get(PackingTypeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesPackingKindsClicked(MouseEvent ev) {
        if (!activateTab(PackingKindListForm.getUUID())) {
            PackingKindListForm form = new PackingKindListForm(this, listFormsTreeItems.get(PackingKindListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuAdminEmployeesClicked(MouseEvent ev) {
        if (!currUser.isAdmin()) {
            return;
        }
        if (!activateTab(EmployeeListForm.getUUID())) {
            EmployeeListForm form = new EmployeeListForm(this, listFormsTreeItems.get(EmployeeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuAdminPlaceLabelsClicked(MouseEvent ev) {
        // No permission check in initialize removes adminPlaceLabelsMenu; only non-admin users
        // lose it, together with the admin branch.
        if (!activateTab(PlaceLabelPrintForm.getUUID())) {
            PlaceLabelPrintForm form = new PlaceLabelPrintForm(this, listFormsTreeItems.get(PlaceLabelPrintForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuAdminProductLabelsClicked(MouseEvent ev) {
    }

    @FXML
    public void menuAdminEquipmentClicked(MouseEvent ev) {
    }

    @FXML
    public void menuAdminWorkflowClicked(MouseEvent ev) {
        // The workflow list is reachable only through adminWorkflowMenu, inside the admin branch.
        if (!activateTab(WorkflowListForm.getUUID())) {
            WorkflowListForm form = new WorkflowListForm(this, listFormsTreeItems.get(WorkflowListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuAdminAssignmentAreasSettingsClicked(MouseEvent ev) {
        if (!activateTab(AssignmentAreasSettingsListForm.getUUID())) {
            AssignmentAreasSettingsListForm form = new AssignmentAreasSettingsListForm(this, listFormsTreeItems.get(AssignmentAreasSettingsListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuProductionClicked(MouseEvent ev) {
    }

    @FXML
    public void menuProductionReasonForRejectionClicked(MouseEvent ev) {
    }

    @FXML
    public void menuProductionReceptionFromProductionClicked(MouseEvent ev) {
    }

    @FXML
    public void menuShipmentClicked(MouseEvent ev) {
        if (!activateTab(DocOrderExpenseListForm.getUUID())) {
            DocOrderExpenseListForm form = new DocOrderExpenseListForm(this, listFormsTreeItems.get(DocOrderExpenseListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuShipmentNewShipmentsClicked(MouseEvent ev) {
        // Shares the "docorder_expense" gate with menuShipmentClicked.
        if (!activateTab(ActivateDocOrderExpenseListForm.getUUID())) {
            ActivateDocOrderExpenseListForm form = new ActivateDocOrderExpenseListForm(this, listFormsTreeItems.get(ActivateDocOrderExpenseListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuShipmentActiveShipmentsClicked(MouseEvent ev) {
        // This and the archive, collected, checking and items-to-collect handlers below are all
        // gated as one group on "docorder_invoice_expense".
        if (!activateTab(ActivatedDocOrderExpenseListForm.getUUID())) {
            ActivatedDocOrderExpenseListForm form = new ActivatedDocOrderExpenseListForm(this, listFormsTreeItems.get(ActivatedDocOrderExpenseListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuShipmentArchiveOfShipmentsClicked(MouseEvent ev) {
        if (!activateTab(DocOrderInvoiceArchiveExpenseListForm.getUUID())) {
            DocOrderInvoiceArchiveExpenseListForm form = new DocOrderInvoiceArchiveExpenseListForm(this, listFormsTreeItems.get(DocOrderInvoiceArchiveExpenseListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuShipmentCollectedOrdersClicked(MouseEvent ev) {
        if (!activateTab(SelectedDocOrderInvoiceListForm.getUUID())) {
            SelectedDocOrderInvoiceListForm form = new SelectedDocOrderInvoiceListForm(this, listFormsTreeItems.get(SelectedDocOrderInvoiceListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuProductWeighingWorkstationClicked(MouseEvent ev) {
        // Gated separately on "docorder_invoice_productweighing".
        if (!activateTab(ShipmentProductWeighingWorkstationMenuListForm.getUUID())) {
            ShipmentProductWeighingWorkstationMenuListForm form = new ShipmentProductWeighingWorkstationMenuListForm(this, listFormsTreeItems.get(ShipmentProductWeighingWorkstationMenuListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuShipmentCheckingTheConfigurationsClicked(MouseEvent ev) {
        if (!activateTab(CheckingConfigurationListForm.getUUID())) {
            CheckingConfigurationListForm form = new CheckingConfigurationListForm(this, listFormsTreeItems.get(CheckingConfigurationListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuShipmentCheckingTheConfigurationsTareClicked(MouseEvent ev) {
        if (!activateTab(CheckingConfigurationTareListForm.getUUID())) {
            CheckingConfigurationTareListForm form = new CheckingConfigurationTareListForm(this, listFormsTreeItems.get(CheckingConfigurationTareListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuShipmentItemsToCollectClicked(MouseEvent ev) {
        if (!activateTab(DocOrderInvoiceExpenseListForm.getUUID())) {
            DocOrderInvoiceExpenseListForm form = new DocOrderInvoiceExpenseListForm(this, listFormsTreeItems.get(DocOrderInvoiceExpenseListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuGraphicalAnalysisShipmentsClicked(MouseEvent ev) {
    }

    @FXML
    public void menuGraphicalAnalysisLoadCapacityOfWarehouseClicked(MouseEvent ev) {
    }

    @FXML
    public void menuGraphicalAnalysisSuppliesClicked(MouseEvent ev) {
    }

    @FXML
    public void menuExpeditionStaticRoutesClicked(MouseEvent ev) {
        // Reached through expeditionStaticRoutesMenu, which initialize removes without READ on
        // "staticroute".
        if (!activateTab(StaticRouteListForm.getUUID())) {
            StaticRouteListForm form = new StaticRouteListForm(this, listFormsTreeItems.get(StaticRouteListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuExpeditionRoutesClicked(MouseEvent ev) {
        // Reached through expeditionRoutesMenu, gated on READ for "route".
        if (!activateTab(RouteListForm.getUUID())) {
            RouteListForm form = new RouteListForm(this, listFormsTreeItems.get(RouteListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuExpeditionOrdersWithoutRouteClicked(MouseEvent ev) {
    }

    @FXML
    public void menuExpeditionDownloadControlClicked(MouseEvent ev) {
    }

    @FXML
    public void menuAnalyticalReportsMovementOfProductsClicked(MouseEvent ev) {
    }

    @FXML
    public void menuAnalyticalReportsUderloadClicked(MouseEvent ev) {
    }

    @FXML
    public void menuAnalyticalReportsMovementOfTareClicked(MouseEvent ev) {
    }

    @FXML
    public void menuAnalyticalReportsWarehouseOperativenessClicked(MouseEvent ev) {
        // No permission check in initialize touches analyticalReportsWarehouseOperativenessMenu,
        // so any employee can reach this form from the menu.
        if (!activateTab(WarehouseOperativenessListForm.getUUID())) {
            WarehouseOperativenessListForm form = new WarehouseOperativenessListForm(this, listFormsTreeItems.get(WarehouseOperativenessListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuAnalyticalReportsReportOnInternalOrdersClicked(MouseEvent ev) {
    }

    @FXML
    public void menuAnalyticalReportsBalanceOnTheItemAsOfDateClicked(MouseEvent ev) {
    }

    @FXML
    public void menuAnalyticalReportsStatementOfProductsInWarehousesClicked(MouseEvent ev) {
        // Like warehouse operativeness, this analytical report has no permission check in
        // initialize.
        if (!activateTab(StatementOfProductInStorageAreaListForm.getUUID())) {
            StatementOfProductInStorageAreaListForm form = new StatementOfProductInStorageAreaListForm(this, listFormsTreeItems.get(StatementOfProductInStorageAreaListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuOperationalReportsWarehouseContentClicked(MouseEvent ev) {
        // The warehouse-content menu item opens ReserveRequestsListForm.
        if (!activateTab(ReserveRequestsListForm.getUUID())) {
            ReserveRequestsListForm form = new ReserveRequestsListForm(this, listFormsTreeItems.get(ReserveRequestsListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuOperationalReportsOccupancyOfPlacesClicked(MouseEvent ev) {
        // Shares the "storageplace" gate with the storage places list.
        if (!activateTab(OccupancyOfPlacesListForm.getUUID())) {
            OccupancyOfPlacesListForm form = new OccupancyOfPlacesListForm(this, listFormsTreeItems.get(OccupancyOfPlacesListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuOperationalReportsProductsRemaindersClicked(MouseEvent ev) {
        if (!activateTab(ReportsProductsRemaindersListForm.getUUID())) {
            ReportsProductsRemaindersListForm form = new ReportsProductsRemaindersListForm(this, listFormsTreeItems.get(ReportsProductsRemaindersListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuOperationalReportsTareRemaindersClicked(MouseEvent ev) {
        if (!activateTab(ReportsTareRemaindersListForm.getUUID())) {
            ReportsTareRemaindersListForm form = new ReportsTareRemaindersListForm(this, listFormsTreeItems.get(ReportsTareRemaindersListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuOperationalReportsComparisonOfBalancesClicked(MouseEvent ev) {
        if (!activateTab(ReportsComparisonOfBalancesListForm.getUUID())) {
            ReportsComparisonOfBalancesListForm form = new ReportsComparisonOfBalancesListForm(this, listFormsTreeItems.get(ReportsComparisonOfBalancesListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuOperationalReportsExchangeInterfaceErrorsClicked(MouseEvent ev) {
        // The exchange-interface-errors item opens Exchange1CForm, which is registered in
        // listFormsTreeItems like the list forms.
        if (!activateTab(Exchange1CForm.getUUID())) {
            Exchange1CForm form = new Exchange1CForm(this, listFormsTreeItems.get(Exchange1CForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuOperationalReportsUserErrorsClicked(MouseEvent ev) {
    }

    @FXML
    public void menuOperationalReportsExpiryDateErrorsClicked(MouseEvent ev) {
    }

    @FXML
    public void menuOperationalReportsLinkingGoodsToWarehouseLocationsClicked(MouseEvent ev) {
        // No permission check in initialize removes this item or the expiration-dates item below.
        if (!activateTab(LinkingGoodsToWarehouseLocationsListForm.getUUID())) {
            LinkingGoodsToWarehouseLocationsListForm form = new LinkingGoodsToWarehouseLocationsListForm(this, listFormsTreeItems.get(LinkingGoodsToWarehouseLocationsListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuOperationalViewExpirationDatesClicked(MouseEvent ev) {
        if (!activateTab(ViewExpirationDatesListForm.getUUID())) {
            ViewExpirationDatesListForm form = new ViewExpirationDatesListForm(this, listFormsTreeItems.get(ViewExpirationDatesListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuHistoryConfigurationClicked(MouseEvent ev) {
        // historyConfigurationMenu is removed together with the shipment invoice items without
        // READ on "docorder_invoice_expense".
        if (!activateTab(ConfigurationHistoryListForm.getUUID())) {
            ConfigurationHistoryListForm form = new ConfigurationHistoryListForm(this, listFormsTreeItems.get(ConfigurationHistoryListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuHistoryPlacementClicked(MouseEvent ev) {
        // historyPlacementMenu shares the "docorder_invoice_income" gate with the supply reception
        // items.
        if (!activateTab(PlacementHistoryListForm.getUUID())) {
            PlacementHistoryListForm form = new PlacementHistoryListForm(this, listFormsTreeItems.get(PlacementHistoryListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuHistoryMovementProductClicked(MouseEvent ev) {
        // The product movement history needs WRITE on both "assignment" and "picklistitem"; the
        // tare history below needs "assignment" and "picklisttareitem".
        if (!activateTab(MovementHistoryListForm.getUUID())) {
            MovementHistoryListForm form = new MovementHistoryListForm(this, listFormsTreeItems.get(MovementHistoryListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuHistoryMovementTareClicked(MouseEvent ev) {
        if (!activateTab(MovementHistoryTareListForm.getUUID())) {
            MovementHistoryTareListForm form = new MovementHistoryTareListForm(this, listFormsTreeItems.get(MovementHistoryTareListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuHistoryInventoryClicked(MouseEvent ev) {
        // historyInventoryMenu is removed with the inventory branch without READ on
        // "docorder_inventory".
        if (!activateTab(InventoryHistoryListForm.getUUID())) {
            InventoryHistoryListForm form = new InventoryHistoryListForm(this, listFormsTreeItems.get(InventoryHistoryListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuHistoryCorrectionClicked(MouseEvent ev) {
        // Gated on "correction" together with correctionOfBalanceMenu.
        if (!activateTab(CorrectionHistoryListForm.getUUID())) {
            CorrectionHistoryListForm form = new CorrectionHistoryListForm(this, listFormsTreeItems.get(CorrectionHistoryListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuHistoryTareCorrectionClicked(MouseEvent ev) {
        // Gated on "tarecorrection".
        if (!activateTab(TareCorrectionHistoryListForm.getUUID())) {
            TareCorrectionHistoryListForm form = new TareCorrectionHistoryListForm(this, listFormsTreeItems.get(TareCorrectionHistoryListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuPersonnelKPINumberOfPositionsPerMonthClicked(MouseEvent ev) {
    }

    @FXML
    public void menuWarehouseMovementsMovementsDocOrderListClicked(MouseEvent ev) {
        // Gated on READ for "docorder_moving".
        if (!activateTab(DocOrderMovingListForm.getUUID())) {
            DocOrderMovingListForm form = new DocOrderMovingListForm(this, listFormsTreeItems.get(DocOrderMovingListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseMovementsMovementsBetweenAreasClicked(MouseEvent ev) {
        // Gated on WRITE for both "assignment" and "picklistitem", like the replenishment and
        // product confirmation handlers.
        if (!activateTab(IntrawarehouseMovementsListForm.getUUID())) {
            IntrawarehouseMovementsListForm form = new IntrawarehouseMovementsListForm(this, listFormsTreeItems.get(IntrawarehouseMovementsListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseMovementsMovementsBetweenAreasTareClicked(MouseEvent ev) {
        // The tare variant needs WRITE on "assignment" and "picklisttareitem".
        if (!activateTab(IntrawarehouseMovementsTareListForm.getUUID())) {
            IntrawarehouseMovementsTareListForm form = new IntrawarehouseMovementsTareListForm(this, listFormsTreeItems.get(IntrawarehouseMovementsTareListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseMovementsConfirmationAssignmentsProductClicked(MouseEvent ev) {
        if (!activateTab(ConfirmationAssignmentsListForm.getUUID())) {
            ConfirmationAssignmentsListForm form = new ConfirmationAssignmentsListForm(this, listFormsTreeItems.get(ConfirmationAssignmentsListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseMovementsConfirmationAssignmentsTareClicked(MouseEvent ev) {
        if (!activateTab(ConfirmationAssignmentsTareListForm.getUUID())) {
            ConfirmationAssignmentsTareListForm form = new ConfirmationAssignmentsTareListForm(this, listFormsTreeItems.get(ConfirmationAssignmentsTareListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWarehouseMovementsReplenishmentSelectionAddressClicked(MouseEvent ev) {
        if (!activateTab(ReplenishmentSelectionAddressListForm.getUUID())) {
            ReplenishmentSelectionAddressListForm form = new ReplenishmentSelectionAddressListForm(this, listFormsTreeItems.get(ReplenishmentSelectionAddressListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuSuppliesClicked(MouseEvent ev) {
        // Opened by selecting suppliesMenu itself, which initialize removes without READ on
        // "docorder_income".
        if (!activateTab(DocOrderIncomeListForm.getUUID())) {
            DocOrderIncomeListForm form = new DocOrderIncomeListForm(this, listFormsTreeItems.get(DocOrderIncomeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuSuppliesOrdersForActivationClicked(MouseEvent ev) {
        if (!activateTab(ActivateDocOrderIncomeListForm.getUUID())) {
            ActivateDocOrderIncomeListForm form = new ActivateDocOrderIncomeListForm(this, listFormsTreeItems.get(ActivateDocOrderIncomeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuSuppliesSuppliesReceptionClicked(MouseEvent ev) {
        // This and the received and archive handlers below are gated together on
        // "docorder_invoice_income".
        if (!activateTab(DocOrderInvoiceIncomeListForm.getUUID())) {
            DocOrderInvoiceIncomeListForm form = new DocOrderInvoiceIncomeListForm(this, listFormsTreeItems.get(DocOrderInvoiceIncomeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuSuppliesReceivedSuppliesClicked(MouseEvent ev) {
        if (!activateTab(DocOrderInvoiceFinishIncomeListForm.getUUID())) {
            DocOrderInvoiceFinishIncomeListForm form = new DocOrderInvoiceFinishIncomeListForm(this, listFormsTreeItems.get(DocOrderInvoiceFinishIncomeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuSuppliesArchiveOfSuppliesClicked(MouseEvent ev) {
        if (!activateTab(DocOrderInvoiceArchiveIncomeListForm.getUUID())) {
            DocOrderInvoiceArchiveIncomeListForm form = new DocOrderInvoiceArchiveIncomeListForm(this, listFormsTreeItems.get(DocOrderInvoiceArchiveIncomeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesCounterpartiesClicked(MouseEvent ev) {
        // Checks the public uuid field rather than a getUUID() method. The check only works if
        // that value equals the tab id the form reports, because tabMap is keyed by getTabId().
        if (!activateTab(CounterpartyListForm.uuid)) {
            CounterpartyListForm form = new CounterpartyListForm(this, listFormsTreeItems.get(CounterpartyListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesPartnersClicked(MouseEvent ev) {
        // Like the counterparty list, this uses the uuid field for the open-once check.
        if (!activateTab(PartnerListForm.uuid)) {
            PartnerListForm form = new PartnerListForm(this, listFormsTreeItems.get(PartnerListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesPersonsClicked(MouseEvent ev) {
        if (!activateTab(PersonListForm.getUUID())) {
            PersonListForm form = new PersonListForm(this, listFormsTreeItems.get(PersonListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesProductStatusClicked(MouseEvent ev) {
        // Product status, delivery type, delivery zone and vehicle have no permission checks in
        // initialize.
        if (!activateTab(ProductStatusListForm.getUUID())) {
            ProductStatusListForm form = new ProductStatusListForm(this, listFormsTreeItems.get(ProductStatusListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesDeliveryTypeClicked(MouseEvent ev) {
        if (!activateTab(DeliveryTypeListForm.getUUID())) {
            DeliveryTypeListForm form = new DeliveryTypeListForm(this, listFormsTreeItems.get(DeliveryTypeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesDeliveryZoneClicked(MouseEvent ev) {
        if (!activateTab(DeliveryZoneListForm.getUUID())) {
            DeliveryZoneListForm form = new DeliveryZoneListForm(this, listFormsTreeItems.get(DeliveryZoneListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuDictionariesVehicleClicked(MouseEvent ev) {
        if (!activateTab(VehicleListForm.getUUID())) {
            VehicleListForm form = new VehicleListForm(this, listFormsTreeItems.get(VehicleListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuInventoryCreateClicked(MouseEvent ev) {
        // All five inventory handlers sit behind READ on "docorder_inventory".
        if (!activateTab(InventoryCreateListForm.getUUID())) {
            InventoryCreateListForm form = new InventoryCreateListForm(this, listFormsTreeItems.get(InventoryCreateListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuInventoryActivationClicked(MouseEvent ev) {
        if (!activateTab(InventoryActivationListForm.getUUID())) {
            InventoryActivationListForm form = new InventoryActivationListForm(this, listFormsTreeItems.get(InventoryActivationListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuInventoryImplementationClicked(MouseEvent ev) {
        if (!activateTab(InventoryImplementationListForm.getUUID())) {
            InventoryImplementationListForm form = new InventoryImplementationListForm(this, listFormsTreeItems.get(InventoryImplementationListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuInventoryAnalysisClicked(MouseEvent ev) {
        if (!activateTab(InventoryAnalysisListForm.getUUID())) {
            InventoryAnalysisListForm form = new InventoryAnalysisListForm(this, listFormsTreeItems.get(InventoryAnalysisListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuInventoryPlaceUnlockingClicked(MouseEvent ev) {
        if (!activateTab(UnlockingAddressesListForm.getUUID())) {
            UnlockingAddressesListForm form = new UnlockingAddressesListForm(this, listFormsTreeItems.get(UnlockingAddressesListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }


    @FXML
    public void menuCorrectionOfDocorderinvoiceIncomeMenuClicked(MouseEvent ev) {
        // Gated on "correction_docorder_invoice_income".
        if (!activateTab(CorrectionOfDocorderinvoiceIncomeListForm.getUUID())) {
            CorrectionOfDocorderinvoiceIncomeListForm form = new CorrectionOfDocorderinvoiceIncomeListForm(this, listFormsTreeItems.get(CorrectionOfDocorderinvoiceIncomeListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuCorrectionOfBalanceClicked(MouseEvent ev) {
        if (!activateTab(CorrectionOfBalanceListForm.getUUID())) {
            CorrectionOfBalanceListForm form = new CorrectionOfBalanceListForm(this, listFormsTreeItems.get(CorrectionOfBalanceListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWritingOffClicked(MouseEvent ev) {
        // The writing-off handlers are gated together on "docorder_writingoff", with
        // historyWritingOffMenu.
        if (!activateTab(DocOrderWritingOffListForm.getUUID())) {
            DocOrderWritingOffListForm form = new DocOrderWritingOffListForm(this, listFormsTreeItems.get(DocOrderWritingOffListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWritingOffForActivationClicked(MouseEvent ev) {
        if (!activateTab(ActivateDocOrderWritingOffListForm.getUUID())) {
            ActivateDocOrderWritingOffListForm form = new ActivateDocOrderWritingOffListForm(this, listFormsTreeItems.get(ActivateDocOrderWritingOffListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuWritingOffBalanceClicked(MouseEvent ev) {
        if (!activateTab(DocOrderWritingOffImplementationListForm.getUUID())) {
            DocOrderWritingOffImplementationListForm form = new DocOrderWritingOffImplementationListForm(this, listFormsTreeItems.get(DocOrderWritingOffImplementationListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuAdditionClicked(MouseEvent ev) {
        // The addition handlers are gated together on "docorder_addition".
        if (!activateTab(DocOrderAdditionListForm.getUUID())) {
            DocOrderAdditionListForm form = new DocOrderAdditionListForm(this, listFormsTreeItems.get(DocOrderAdditionListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuAdditionForActivationClicked(MouseEvent ev) {
        if (!activateTab(ActivateDocOrderAdditionListForm.getUUID())) {
            ActivateDocOrderAdditionListForm form = new ActivateDocOrderAdditionListForm(this, listFormsTreeItems.get(ActivateDocOrderAdditionListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuAdditionToBalanceClicked(MouseEvent ev) {
    }

    @FXML
    public void menuHistoryWritingOffClicked(MouseEvent ev) {
        if (!activateTab(HistoryWritingOffListForm.getUUID())) {
            HistoryWritingOffListForm form = new HistoryWritingOffListForm(this, listFormsTreeItems.get(HistoryWritingOffListForm.class));
            addTab(form);
            form.refreshContent();
        }
    }

    @FXML
    public void menuHistoryAdditionClicked(MouseEvent ev) {
    }

    public void handleKeyPress(final KeyEvent keyEvent) {
        // The mapping list is fetched on every key press, so changes to the keyboard configuration
        // take effect at once. The first mapping whose key combination matches wins, and later
        // matches are ignored.
        List<KeyboardConfig.KeyboardMapping> kbdmap = Settings.getInstance().getKeyboardConfig().getKeyboardMappingList();
        for (int i=0; i < kbdmap.size(); i++) {
            if (kbdmap.get(i).getKeyCombination().match(keyEvent)) {
                // Logs the matched mapping before dispatching its action id.
                logger.debug(kbdmap.get(i).toString());
                handleMenuAction(kbdmap.get(i).getActionId());
                return;
            }
        }
    }

    /**
     * Runs the action bound to a keyboard shortcut.
     *
     * @param action action id: "productlist", "employeelist", "affiliatetypelist", "storagearealist",
     *               "storageplacelist", "counterpartylist", "qualitylist" or "tabclose"
     */
    private void handleMenuAction(final String action) {
        // An id that matches none of these branches, or names a list the employee may not read,
        // does nothing.
        if (action.equals("productlist") && currEmployee.havePermission("product", EmployeePermissions.Permission.READ)) {
            menuDictionariesProductsClicked(null);
            return;
        }
        // No permission check here; menuAdminEmployeesClicked applies the admin check itself.
        if (action.equals("employeelist")) {
            menuAdminEmployeesClicked(null);
            return;
        }
        if (action.equals("affiliatetypelist") && currEmployee.havePermission("affiliatetype", EmployeePermissions.Permission.READ)) {
            menuWarehouseTopologyAffiliateTypeListClicked(null);
            return;
        }
        if (action.equals("storagearealist") && currEmployee.havePermission("storagearea", EmployeePermissions.Permission.READ)) {
            menuWarehouseTopologyStorageareasClicked(null);
            return;
        }
        if (action.equals("storageplacelist") && currEmployee.havePermission("storageplace", EmployeePermissions.Permission.READ)) {
            menuWarehouseTopologyStorageplacesClicked(null);
            return;
        }
        if (action.equals("counterpartylist") && currEmployee.havePermission("counterparty", EmployeePermissions.Permission.READ)) {
            menuDictionariesCounterpartiesClicked(null);
            return;
        }
        if (action.equals("qualitylist") && currEmployee.havePermission("quality", EmployeePermissions.Permission.READ)) {
            menuDictionariesQualityStatusesClicked(null);
            return;
        }
        // Closes the selected tab through closeTab, so a close-request handler can still veto.
        // With no tab selected the shortcut does nothing.
        if (action.equals("tabclose")) {
            // The cast assumes every tab in the pane is a ContentTab.
            ContentTab selectedTab = (ContentTab) mainTabPane.getSelectionModel().getSelectedItem();
            if (selectedTab != null) {
                closeTab(selectedTab.getTabId());
            }
            return;
        }
    }

    private void handleSelect(final TreeItem treeItem) {
        // A null item, as produced when the selection is cleared, is ignored.
        if (treeItem == null) {
            return;
        }
        // Items are compared by identity with the injected fields, and the first match runs its
        // handler. Items with no branch, such as dictionariesMenu or historyMenu, open nothing
        // when selected.
        if (treeItem.equals(warehousesMenu)) {
            menuWarehouseTopologyWarehousesClicked(null);
            return;
        }
        if (treeItem.equals(retailwarehousesMenu)) {
            menuWarehouseTopologyRetailWarehousesClicked(null);
            return;
        }
        if (treeItem.equals(storageareasMenu)) {
            menuWarehouseTopologyStorageareasClicked(null);
            return;
        }
        if (treeItem.equals(placestypesMenu)) {
            menuWarehouseTopologyPlacestypesClicked(null);
            return;
        }
        if (treeItem.equals(taretypesMenu)) {
            menuDictionariesTaretypesClicked(null);
            return;
        }
        if (treeItem.equals(carrierstypesMenu)) {
            menuDictionariesCarrierstypesClicked(null);
            return;
        }
        if (treeItem.equals(carriersMenu)) {
            menuWarehouseTopologyCarriersClicked(null);
            return;
        }
        if (treeItem.equals(storageplacesMenu)) {
            menuWarehouseTopologyStorageplacesClicked(null);
            return;
        }
        if (treeItem.equals(bindingproductgrouptostorageareaMenu)) {
            menuWarehouseTopologyBindingproductgrouptostorageareaeClicked(null);
            return;
        }
        if (treeItem.equals(bindingdocordertypetostorageareaMenu)) {
            menuWarehouseTopologyBindingdocordertypetostorageareaClicked(null);
            return;
        }
        if (treeItem.equals(productgroupsMenu)) {
            menuDictionariesProductGroupsClicked(null);
            return;
        }
        if (treeItem.equals(nomenclaturetypesMenu)) {
            menuDictionariesNomenclatureTypesClicked(null);
            return;
        }
        if (treeItem.equals(nomenclaturekindsMenu)) {
            menuDictionariesNomenclatureKindsClicked(null);
            return;
        }
        if (treeItem.equals(nomenclaturegroupsMenu)) {
            menuDictionariesNomenclatureGroupsClicked(null);
            return;
        }
        if (treeItem.equals(productsMenu)) {
            menuDictionariesProductsClicked(null);
            return;
        }
        if (treeItem.equals(counterpartiesMenu)) {
            menuDictionariesCounterpartiesClicked(null);
            return;
        }
        if (treeItem.equals(partnersMenu)) {
            menuDictionariesPartnersClicked(null);
            return;
        }
        if (treeItem.equals(personsMenu)) {
            menuDictionariesPersonsClicked(null);
            return;
        }
        if (treeItem.equals(qualityStatusesMenu)) {
            menuDictionariesQualityStatusesClicked(null);
            return;
        }
        if (treeItem.equals(productSetsMenu)) {
            menuDictionariesProductSetsClicked(null);
            return;
        }
        if (treeItem.equals(bindingOfCertificatesMenu)) {
            menuDictionariesBindingOfCertificatesClicked(null);
            return;
        }
        if (treeItem.equals(packagingTypesMenu)) {
            menuDictionariesPackingTypesClicked(null);
            return;
        }
        if (treeItem.equals(packagingKindsMenu)) {
            menuDictionariesPackingKindsClicked(null);
            return;
        }
        // These two branches have no return, so the checks below still run after a match.
        if (treeItem.equals(warehousetopologyAffiliateTypesMenu)) {
            menuWarehouseTopologyAffiliateTypeListClicked(null);
        }
        if (treeItem.equals(warehousetopologyAffiliatesMenu)) {
            menuWarehouseTopologyAffiliatesClicked(null);
        }
        if (treeItem.equals(adminEmployeeMenu)) {
            menuAdminEmployeesClicked(null);
            return;
        }
        if (treeItem.equals(adminPlaceLabelsMenu)) {
            menuAdminPlaceLabelsClicked(null);
            return;
        }
        if (treeItem.equals(adminProductLabelsMenu)) {
            menuAdminProductLabelsClicked(null);
            return;
        }
        if (treeItem.equals(adminEquipmentMenu)) {
            menuAdminEquipmentClicked(null);
            return;
        }
        if (treeItem.equals(adminWorkflowMenu)) {
            menuAdminWorkflowClicked(null);
            return;
        }
        if (treeItem.equals(adminAssignmentAreasSettingsMenu)) {
            menuAdminAssignmentAreasSettingsClicked(null);
            return;
        }
        if (treeItem.equals(productionMenu)) {
            menuProductionClicked(null);
            return;
        }
        if (treeItem.equals(productionReasonForRejectionMenu)) {
            menuProductionReasonForRejectionClicked(null);
            return;
        }
        if (treeItem.equals(productionReceptionFromProductionMenu)) {
            menuProductionReceptionFromProductionClicked(null);
            return;
        }
        if (treeItem.equals(shipmentMenu)) {
            menuShipmentClicked(null);
            return;
        }
        if (treeItem.equals(shipmentActiveShipmentsMenu)) {
            menuShipmentActiveShipmentsClicked(null);
            return;
        }
        if (treeItem.equals(shipmentArchiveOfShipmentsMenu)) {
            menuShipmentArchiveOfShipmentsClicked(null);
            return;
        }
        if (treeItem.equals(shipmentCollectedOrdersMenu)) {
            menuShipmentCollectedOrdersClicked(null);
            return;
        }
        if (treeItem.equals(shipmentProductWeighingWorkstationMenu)) {
            menuProductWeighingWorkstationClicked(null);
            return;
        }
        if (treeItem.equals(shipmentCheckingTheConfigurationMenu)) {
            menuShipmentCheckingTheConfigurationsClicked(null);
            return;
        }
        if (treeItem.equals(shipmentCheckingTheConfigurationTareMenu)) {
            menuShipmentCheckingTheConfigurationsTareClicked(null);
            return;
        }
        if (treeItem.equals(shipmentItemsToCollectMenu)) {
            menuShipmentItemsToCollectClicked(null);
            return;
        }
        if (treeItem.equals(shipmentNewShipmentsMenu)) {
            menuShipmentNewShipmentsClicked(null);
            return;
        }
        if (treeItem.equals(graphicalAnalysisShipmentsMenu)) {
            menuGraphicalAnalysisShipmentsClicked(null);
            return;
        }
        if (treeItem.equals(graphicalAnalysisLoadCapacityOfWarehouseMenu)) {
            menuGraphicalAnalysisLoadCapacityOfWarehouseClicked(null);
            return;
        }
        if (treeItem.equals(graphicalAnalysisSuppliesMenu)) {
            menuGraphicalAnalysisSuppliesClicked(null);
            return;
        }

        if (treeItem.equals(expeditionStaticRoutesMenu)) {
            menuExpeditionStaticRoutesClicked(null);
            return;
        }
        if (treeItem.equals(expeditionRoutesMenu)) {
            menuExpeditionRoutesClicked(null);
            return;
        }
        if (treeItem.equals(expeditionOrdersWithoutRouteMenu)) {
            menuExpeditionOrdersWithoutRouteClicked(null);
            return;
        }
        if (treeItem.equals(expeditionDownloadControlMenu)) {
            menuExpeditionDownloadControlClicked(null);
            return;
        }
        if (treeItem.equals(analyticalReportsMovementOfProductsMenu)) {
            menuAnalyticalReportsMovementOfProductsClicked(null);
            return;
        }
        if (treeItem.equals(analyticalReportsUderloadMenu)) {
            menuAnalyticalReportsUderloadClicked(null);
            return;
        }
        if (treeItem.equals(analyticalReportsWarehouseOperativenessMenu)) {
            menuAnalyticalReportsWarehouseOperativenessClicked(null);
            return;
        }
        if (treeItem.equals(analyticalReportsStatementOfProductsInWarehousesMenu)) {
            menuAnalyticalReportsStatementOfProductsInWarehousesClicked(null);
            return;
        }
        if (treeItem.equals(operationalReportsWarehouseContentMenu)) {
            menuOperationalReportsWarehouseContentClicked(null);
            return;
        }
        if (treeItem.equals(operationalReportsOccupancyOfPlacesMenu)) {
            menuOperationalReportsOccupancyOfPlacesClicked(null);
            return;
        }
        if (treeItem.equals(operationalReportsProductsRemaindersMenu)) {
            menuOperationalReportsProductsRemaindersClicked(null);
            return;
        }
        if (treeItem.equals(operationalReportsTareRemaindersMenu)) {
            menuOperationalReportsTareRemaindersClicked(null);
            return;
        }
        if (treeItem.equals(operationalReportsComparisonOfBalancesMenu)) {
            menuOperationalReportsComparisonOfBalancesClicked(null);
            return;
        }
        if (treeItem.equals(operationalReportsExchangeInterfaceErrorsMenu)) {
            menuOperationalReportsExchangeInterfaceErrorsClicked(null);
            return;
        }
        if (treeItem.equals(operationalReportsExpiryDateErrorsMenu)) {
            menuOperationalReportsExpiryDateErrorsClicked(null);
            return;
        }
        if (treeItem.equals(operationalReportsViewExpirationDatesMenu)) {
            menuOperationalViewExpirationDatesClicked(null);
            return;
        }
        if (treeItem.equals(operationalReportsLinkingGoodsToWarehouseLocationsMenu)) {
            menuOperationalReportsLinkingGoodsToWarehouseLocationsClicked(null);
            return;
        }
        if (treeItem.equals(historyConfigurationMenu)) {
            menuHistoryConfigurationClicked(null);
            return;
        }
        if (treeItem.equals(historyPlacementMenu)) {
            menuHistoryPlacementClicked(null);
            return;
        }
        if (treeItem.equals(historyMovementProductMenu)) {
            menuHistoryMovementProductClicked(null);
            return;
        }
        if (treeItem.equals(historyMovementTareMenu)) {
            menuHistoryMovementTareClicked(null);
            return;
        }
        if (treeItem.equals(historyInventoryMenu)) {
            menuHistoryInventoryClicked(null);
            return;
        }
        if (treeItem.equals(historyCorrectionMenu)) {
            menuHistoryCorrectionClicked(null);
            return;
        }
        if (treeItem.equals(historyTareCorrectionMenu)) {
            menuHistoryTareCorrectionClicked(null);
            return;
        }
        if (treeItem.equals(personnelKPINumberOfPositionsPerMonthMenu)) {
            menuPersonnelKPINumberOfPositionsPerMonthClicked(null);
            return;
        }
        if (treeItem.equals(suppliesMenu)) {
            menuSuppliesClicked(null);
            return;
        }
        if (treeItem.equals(suppliesOrdersForActivationMenu)) {
            menuSuppliesOrdersForActivationClicked(null);
            return;
        }
        if (treeItem.equals(suppliesSuppliesReceptionMenu)) {
            menuSuppliesSuppliesReceptionClicked(null);
            return;
        }
        if (treeItem.equals(suppliesReceivedSuppliesMenu)) {
            menuSuppliesReceivedSuppliesClicked(null);
            return;
        }
        if (treeItem.equals(suppliesArchiveOfSuppliesMenu)) {
            menuSuppliesArchiveOfSuppliesClicked(null);
            return;
        }
        if (treeItem.equals(warehouseMovementsMovementsDocOrderListMenu)) {
            menuWarehouseMovementsMovementsDocOrderListClicked(null);
            return;
        }
        if (treeItem.equals(warehouseMovementsMovementsBetweenAreasProductMenu)) {
            menuWarehouseMovementsMovementsBetweenAreasClicked(null);
            return;
        }
        if (treeItem.equals(warehouseMovementsMovementsBetweenAreasTareMenu)) {
            menuWarehouseMovementsMovementsBetweenAreasTareClicked(null);
            return;
        }
        if (treeItem.equals(warehouseMovementsConfirmationAssignmentsProductMenu)) {
            menuWarehouseMovementsConfirmationAssignmentsProductClicked(null);
            return;
        }
        if (treeItem.equals(warehouseMovementsConfirmationAssignmentsTareMenu)) {
            menuWarehouseMovementsConfirmationAssignmentsTareClicked(null);
            return;
        }
        if (treeItem.equals(warehouseMovementsReplenishmentSelectionAddressMenu)) {
            menuWarehouseMovementsReplenishmentSelectionAddressClicked(null);
            return;
        }
        if (treeItem.equals(productStatusMenu)) {
            menuDictionariesProductStatusClicked(null);
            return;
        }
        if (treeItem.equals(deliveryTypeMenu)) {
            menuDictionariesDeliveryTypeClicked(null);
            return;
        }
        if (treeItem.equals(deliveryZoneMenu)) {
            menuDictionariesDeliveryZoneClicked(null);
            return;
        }
        if (treeItem.equals(vehicleMenu)) {
            menuDictionariesVehicleClicked(null);
            return;
        }
        if (treeItem.equals(inventoryCreateMenu)) {
            menuInventoryCreateClicked(null);
            return;
        }
        if (treeItem.equals(inventoryActivationMenu)) {
            menuInventoryActivationClicked(null);
            return;
        }
        if (treeItem.equals(inventoryImplementationMenu)) {
            menuInventoryImplementationClicked(null);
            return;
        }
        if (treeItem.equals(inventoryAnalysisMenu)) {
            menuInventoryAnalysisClicked(null);
            return;
        }
        if (treeItem.equals(inventoryPlaceUnlockingMenu)) {
            menuInventoryPlaceUnlockingClicked(null);
            return;
        }
        if (treeItem.equals(correctionOfDocorderinvoiceIncomeMenu)) {
            menuCorrectionOfDocorderinvoiceIncomeMenuClicked(null);
            return;
        }
        if (treeItem.equals(correctionOfBalanceMenu)) {
            menuCorrectionOfBalanceClicked(null);
            return;
        }
        if (treeItem.equals(writingOffMenu)) {
            menuWritingOffClicked(null);
            return;
        }
        if (treeItem.equals(writingOffForActivationMenu)) {
            menuWritingOffForActivationClicked(null);
            return;
        }
        if (treeItem.equals(writingOffBalanceMenu)) {
            menuWritingOffBalanceClicked(null);
            return;
        }

        if (treeItem.equals(additionMenu)) {
            menuAdditionClicked(null);
            return;
        }
        if (treeItem.equals(additionForActivationMenu)) {
            menuAdditionForActivationClicked(null);
            return;
        }
        if (treeItem.equals(additionToBalanceMenu)) {
            menuAdditionToBalanceClicked(null);
            return;
        }

        if (treeItem.equals(historyWritingOffMenu)) {
            menuHistoryWritingOffClicked(null);
            return;
        }
        if (treeItem.equals(historyAdditionMenu)) {
            menuHistoryAdditionClicked(null);
            return;
        }
        // The settings item opens the dialog instead of a tab.
        if (treeItem.equals(settingsMenu)) {
            handleSettingsAction(null);
            return;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Session must already hold a user and an employee; a null from either would fail at the
        // first check below.
        currUser = Session.getInstance().getUser();
        currEmployee = Session.getInstance().getEmployee();
        if (!currUser.isAdmin()) {
            // Every item removed in this method must have a parent at this point. Removal only
            // detaches the item; it stays in the static maps.
            adminMenu.getParent().getChildren().remove(adminMenu);
        }
        // Each check below removes the menu items for one permission key when READ on it is
        // missing. This hides the path to the form without blocking its handler.
        if (!currEmployee.havePermission("affiliatetype", EmployeePermissions.Permission.READ)) {
            warehousetopologyAffiliateTypesMenu.getParent().getChildren().remove(warehousetopologyAffiliateTypesMenu);
        }
        if (!currEmployee.havePermission("affiliate", EmployeePermissions.Permission.READ)) {
            warehousetopologyAffiliatesMenu.getParent().getChildren().remove(warehousetopologyAffiliatesMenu);
        }
        if (!currEmployee.havePermission("product", EmployeePermissions.Permission.READ)) {
            productsMenu.getParent().getChildren().remove(productsMenu);
        }
        if (!currEmployee.havePermission("productspec", EmployeePermissions.Permission.READ)) {
            productSetsMenu.getParent().getChildren().remove(productSetsMenu);
        }
        if (!currEmployee.havePermission("productgroup", EmployeePermissions.Permission.READ)) {
            productgroupsMenu.getParent().getChildren().remove(productgroupsMenu);
        }
        if (!currEmployee.havePermission("nomenclaturetype", EmployeePermissions.Permission.READ)) {
            nomenclaturetypesMenu.getParent().getChildren().remove(nomenclaturetypesMenu);
        }
        if (!currEmployee.havePermission("nomenclaturekind", EmployeePermissions.Permission.READ)) {
            nomenclaturekindsMenu.getParent().getChildren().remove(nomenclaturekindsMenu);
        }
        if (!currEmployee.havePermission("nomenclaturegroup", EmployeePermissions.Permission.READ)) {
            nomenclaturegroupsMenu.getParent().getChildren().remove(nomenclaturegroupsMenu);
        }
        if (!currEmployee.havePermission("warehouse", EmployeePermissions.Permission.READ)) {
            warehousesMenu.getParent().getChildren().remove(warehousesMenu);
        }
        if (!currEmployee.havePermission("retailwarehouse", EmployeePermissions.Permission.READ)) {
            retailwarehousesMenu.getParent().getChildren().remove(retailwarehousesMenu);
        }
        if (!currEmployee.havePermission("storagearea", EmployeePermissions.Permission.READ)) {
            storageareasMenu.getParent().getChildren().remove(storageareasMenu);
        }
        if (!currEmployee.havePermission("sptype", EmployeePermissions.Permission.READ)) {
            placestypesMenu.getParent().getChildren().remove(placestypesMenu);
        }
        if (!currEmployee.havePermission("taretype", EmployeePermissions.Permission.READ)) {
            taretypesMenu.getParent().getChildren().remove(taretypesMenu);
        }
        if (!currEmployee.havePermission("entitytype", EmployeePermissions.Permission.READ)) {
            carrierstypesMenu.getParent().getChildren().remove(carrierstypesMenu);
        }
        if (!currEmployee.havePermission("storageplace", EmployeePermissions.Permission.READ)) {
            // One permission can hide items in different branches: here the storage places list
            // and the occupancy report.
            storageplacesMenu.getParent().getChildren().remove(storageplacesMenu);
            operationalReportsOccupancyOfPlacesMenu.getParent().getChildren().remove(operationalReportsOccupancyOfPlacesMenu);
        }
        if (!currEmployee.havePermission("productgroupstoragearea", EmployeePermissions.Permission.READ)) {
            bindingproductgrouptostorageareaMenu.getParent().getChildren().remove(bindingproductgrouptostorageareaMenu);
        }
        if (!currEmployee.havePermission("packingtype", EmployeePermissions.Permission.READ)) {
            packagingTypesMenu.getParent().getChildren().remove(packagingTypesMenu);
        }
        if (!currEmployee.havePermission("packingkind", EmployeePermissions.Permission.READ)) {
            packagingKindsMenu.getParent().getChildren().remove(packagingKindsMenu);
        }
        if (!currEmployee.havePermission("quality", EmployeePermissions.Permission.READ)) {
            qualityStatusesMenu.getParent().getChildren().remove(qualityStatusesMenu);
        }
        if (!currEmployee.havePermission("counterparty", EmployeePermissions.Permission.READ)) {
            counterpartiesMenu.getParent().getChildren().remove(counterpartiesMenu);
        }
        if (!currEmployee.havePermission("partner", EmployeePermissions.Permission.READ)) {
            partnersMenu.getParent().getChildren().remove(partnersMenu);
        }
        if (!currEmployee.havePermission("person", EmployeePermissions.Permission.READ)) {
            personsMenu.getParent().getChildren().remove(personsMenu);
        }
        if (!currEmployee.havePermission("entities", EmployeePermissions.Permission.READ)) {
            carriersMenu.getParent().getChildren().remove(carriersMenu);
        }
        if (!currEmployee.havePermission("docorder_income", EmployeePermissions.Permission.READ)) {
            // When a parent item such as suppliesMenu is removed before its children, the children
            // still point at the detached parent, so the following getParent() calls keep working.
            suppliesMenu.getParent().getChildren().remove(suppliesMenu);
            suppliesOrdersForActivationMenu.getParent().getChildren().remove(suppliesOrdersForActivationMenu);
        }
        if (!currEmployee.havePermission("docorder_expense", EmployeePermissions.Permission.READ)) {
            shipmentMenu.getParent().getChildren().remove(shipmentMenu);
            shipmentNewShipmentsMenu.getParent().getChildren().remove(shipmentNewShipmentsMenu);
        }
        if (!currEmployee.havePermission("docorder_invoice_expense", EmployeePermissions.Permission.READ)) {
            // The shipment invoice group and the configuration history share this key, so all
            // seven items disappear together.
            shipmentActiveShipmentsMenu.getParent().getChildren().remove(shipmentActiveShipmentsMenu);
            shipmentItemsToCollectMenu.getParent().getChildren().remove(shipmentItemsToCollectMenu);
            shipmentCheckingTheConfigurationMenu.getParent().getChildren().remove(shipmentCheckingTheConfigurationMenu);
            shipmentCheckingTheConfigurationTareMenu.getParent().getChildren().remove(shipmentCheckingTheConfigurationTareMenu);
            shipmentCollectedOrdersMenu.getParent().getChildren().remove(shipmentCollectedOrdersMenu);
            shipmentArchiveOfShipmentsMenu.getParent().getChildren().remove(shipmentArchiveOfShipmentsMenu);
            historyConfigurationMenu.getParent().getChildren().remove(historyConfigurationMenu);
        }
        if (!currEmployee.havePermission("docorder_invoice_productweighing", EmployeePermissions.Permission.READ)) {
            shipmentProductWeighingWorkstationMenu.getParent().getChildren().remove(shipmentProductWeighingWorkstationMenu);
        }
        if (!currEmployee.havePermission("docorder_invoice_income", EmployeePermissions.Permission.READ)) {
            suppliesSuppliesReceptionMenu.getParent().getChildren().remove(suppliesSuppliesReceptionMenu);
            suppliesReceivedSuppliesMenu.getParent().getChildren().remove(suppliesReceivedSuppliesMenu);
            suppliesArchiveOfSuppliesMenu.getParent().getChildren().remove(suppliesArchiveOfSuppliesMenu);
            historyPlacementMenu.getParent().getChildren().remove(historyPlacementMenu);
        }
        if (!currEmployee.havePermission("docorder_inventory", EmployeePermissions.Permission.READ)) {
            // The inventory group node and each of its leaves are removed one by one, together
            // with the matching history item.
            inventoryMenu.getParent().getChildren().remove(inventoryMenu);
            inventoryCreateMenu.getParent().getChildren().remove(inventoryCreateMenu);
            inventoryActivationMenu.getParent().getChildren().remove(inventoryActivationMenu);
            inventoryImplementationMenu.getParent().getChildren().remove(inventoryImplementationMenu);
            inventoryAnalysisMenu.getParent().getChildren().remove(inventoryAnalysisMenu);
            inventoryPlaceUnlockingMenu.getParent().getChildren().remove(inventoryPlaceUnlockingMenu);
            historyInventoryMenu.getParent().getChildren().remove(historyInventoryMenu);
        }
        if (!currEmployee.havePermission("docorder_moving", EmployeePermissions.Permission.READ)) {
            warehouseMovementsMovementsDocOrderListMenu.getParent().getChildren().remove(warehouseMovementsMovementsDocOrderListMenu);
        }
        if (!currEmployee.havePermission("docorder_writingoff", EmployeePermissions.Permission.READ)) {
            writingOffMenu.getParent().getChildren().remove(writingOffMenu);
            writingOffForActivationMenu.getParent().getChildren().remove(writingOffForActivationMenu);
            writingOffBalanceMenu.getParent().getChildren().remove(writingOffBalanceMenu);
            historyWritingOffMenu.getParent().getChildren().remove(historyWritingOffMenu);
        }
        if (!currEmployee.havePermission("docorder_addition", EmployeePermissions.Permission.READ)) {
            additionMenu.getParent().getChildren().remove(additionMenu);
            additionForActivationMenu.getParent().getChildren().remove(additionForActivationMenu);
            additionToBalanceMenu.getParent().getChildren().remove(additionToBalanceMenu);
            historyAdditionMenu.getParent().getChildren().remove(historyAdditionMenu);
        }
        // Both WRITE permissions are needed; missing either one removes the product movement
        // items, the replenishment item, warehouseMovementsMenu and the product movement history.
        if (!(currEmployee.havePermission("assignment", EmployeePermissions.Permission.WRITE) && currEmployee.havePermission("picklistitem", EmployeePermissions.Permission.WRITE))) {
            warehouseMovementsMovementsBetweenAreasProductMenu.getParent().getChildren().remove(warehouseMovementsMovementsBetweenAreasProductMenu);
            warehouseMovementsConfirmationAssignmentsProductMenu.getParent().getChildren().remove(warehouseMovementsConfirmationAssignmentsProductMenu);
            warehouseMovementsReplenishmentSelectionAddressMenu.getParent().getChildren().remove(warehouseMovementsReplenishmentSelectionAddressMenu);
            warehouseMovementsMenu.getParent().getChildren().remove(warehouseMovementsMenu);
            historyMovementProductMenu.getParent().getChildren().remove(historyMovementProductMenu);
        }
        // The tare movement items need WRITE on "assignment" and "picklisttareitem".
        if (!(currEmployee.havePermission("assignment", EmployeePermissions.Permission.WRITE) && currEmployee.havePermission("picklisttareitem", EmployeePermissions.Permission.WRITE))) {
            warehouseMovementsMovementsBetweenAreasTareMenu.getParent().getChildren().remove(warehouseMovementsMovementsBetweenAreasTareMenu);
            warehouseMovementsConfirmationAssignmentsTareMenu.getParent().getChildren().remove(warehouseMovementsConfirmationAssignmentsTareMenu);
            historyMovementTareMenu.getParent().getChildren().remove(historyMovementTareMenu);
        }
        if (!currEmployee.havePermission("docordertypestoragearea", EmployeePermissions.Permission.READ)) {
            bindingdocordertypetostorageareaMenu.getParent().getChildren().remove(bindingdocordertypetostorageareaMenu);
        }
        if (!currEmployee.havePermission("staticroute", EmployeePermissions.Permission.READ)) {
            expeditionStaticRoutesMenu.getParent().getChildren().remove(expeditionStaticRoutesMenu);
        }
        if (!currEmployee.havePermission("route", EmployeePermissions.Permission.READ)) {
            expeditionRoutesMenu.getParent().getChildren().remove(expeditionRoutesMenu);
        }
        if (!currEmployee.havePermission("correction", EmployeePermissions.Permission.READ)) {
            correctionOfBalanceMenu.getParent().getChildren().remove(correctionOfBalanceMenu);
            historyCorrectionMenu.getParent().getChildren().remove(historyCorrectionMenu);
        }
        if (!currEmployee.havePermission("tarecorrection", EmployeePermissions.Permission.READ)) {
            historyTareCorrectionMenu.getParent().getChildren().remove(historyTareCorrectionMenu);
        }
        if (!currEmployee.havePermission("correction_docorder_invoice_income", EmployeePermissions.Permission.READ)) {
            correctionOfDocorderinvoiceIncomeMenu.getParent().getChildren().remove(correctionOfDocorderinvoiceIncomeMenu);
        }
        // Registered after the removals, so hidden items are mapped too. Any form class built by a
        // handler or restored by reflection needs an entry here, or it receives null as its tree
        // item.
        listFormsTreeItems.put(AffiliateTypeListForm.class, warehousetopologyAffiliateTypesMenu);
        listFormsTreeItems.put(AffiliateListForm.class, warehousetopologyAffiliatesMenu);
        listFormsTreeItems.put(WarehouseListForm.class, warehousesMenu);
        listFormsTreeItems.put(StorageAreaListForm.class, storageareasMenu);
        listFormsTreeItems.put(SPTypeListForm.class, placestypesMenu);
        listFormsTreeItems.put(TareTypeListForm.class, taretypesMenu);
        listFormsTreeItems.put(EntityTypeListForm.class, carrierstypesMenu);
        listFormsTreeItems.put(StoragePlaceListForm.class, storageplacesMenu);
        listFormsTreeItems.put(ProductGroupStorageAreaListForm.class, bindingproductgrouptostorageareaMenu);
        listFormsTreeItems.put(ProductGroupListForm.class, productgroupsMenu);
        listFormsTreeItems.put(NomenclatureTypeListForm.class, nomenclaturetypesMenu);
        listFormsTreeItems.put(NomenclatureKindListForm.class, nomenclaturekindsMenu);
        listFormsTreeItems.put(NomenclatureGroupListForm.class, nomenclaturegroupsMenu);
        listFormsTreeItems.put(ProductListForm.class, productsMenu);
        listFormsTreeItems.put(ProductSpecListForm.class, productSetsMenu);
        listFormsTreeItems.put(EmployeeListForm.class, adminEmployeeMenu);
        listFormsTreeItems.put(CounterpartyListForm.class, counterpartiesMenu);
        listFormsTreeItems.put(PartnerListForm.class, partnersMenu);
        listFormsTreeItems.put(PersonListForm.class, personsMenu);
        listFormsTreeItems.put(PackingTypeListForm.class, packagingTypesMenu);
        listFormsTreeItems.put(PackingKindListForm.class, packagingKindsMenu);
        listFormsTreeItems.put(QualityListForm.class, qualityStatusesMenu);
        listFormsTreeItems.put(EntitiesListForm.class, carriersMenu);
        listFormsTreeItems.put(DocOrderIncomeListForm.class, suppliesMenu);
        listFormsTreeItems.put(ActivateDocOrderIncomeListForm.class, suppliesOrdersForActivationMenu);
        listFormsTreeItems.put(DocOrderInvoiceIncomeListForm.class, suppliesSuppliesReceptionMenu);
        listFormsTreeItems.put(DocOrderInvoiceFinishIncomeListForm.class, suppliesReceivedSuppliesMenu);
        listFormsTreeItems.put(DocOrderInvoiceArchiveIncomeListForm.class, suppliesArchiveOfSuppliesMenu);
        listFormsTreeItems.put(PlacementHistoryListForm.class, historyPlacementMenu);
        listFormsTreeItems.put(MovementHistoryListForm.class, historyMovementProductMenu);
        listFormsTreeItems.put(MovementHistoryTareListForm.class, historyMovementTareMenu);
        listFormsTreeItems.put(ConfigurationHistoryListForm.class, historyConfigurationMenu);
        listFormsTreeItems.put(ConfirmationAssignmentsListForm.class, warehouseMovementsConfirmationAssignmentsProductMenu);
        listFormsTreeItems.put(ConfirmationAssignmentsTareListForm.class, warehouseMovementsConfirmationAssignmentsTareMenu);
        listFormsTreeItems.put(DocOrderMovingListForm.class, warehouseMovementsMovementsDocOrderListMenu);
        listFormsTreeItems.put(IntrawarehouseMovementsListForm.class, warehouseMovementsMovementsBetweenAreasProductMenu);
        listFormsTreeItems.put(IntrawarehouseMovementsTareListForm.class, warehouseMovementsMovementsBetweenAreasTareMenu);
        listFormsTreeItems.put(ReplenishmentSelectionAddressListForm.class, warehouseMovementsReplenishmentSelectionAddressMenu);
        listFormsTreeItems.put(OccupancyOfPlacesListForm.class, operationalReportsOccupancyOfPlacesMenu);
        listFormsTreeItems.put(DocOrderTypeStorageAreaListForm.class, bindingdocordertypetostorageareaMenu);
        listFormsTreeItems.put(DocOrderExpenseListForm.class, shipmentMenu);
        listFormsTreeItems.put(ActivateDocOrderExpenseListForm.class, shipmentNewShipmentsMenu);
        listFormsTreeItems.put(ActivatedDocOrderExpenseListForm.class, shipmentActiveShipmentsMenu);
        listFormsTreeItems.put(DocOrderInvoiceExpenseListForm.class, shipmentItemsToCollectMenu);
        listFormsTreeItems.put(CheckingConfigurationListForm.class, shipmentCheckingTheConfigurationMenu);
        listFormsTreeItems.put(CheckingConfigurationTareListForm.class, shipmentCheckingTheConfigurationTareMenu);
        listFormsTreeItems.put(SelectedDocOrderInvoiceListForm.class, shipmentCollectedOrdersMenu);
        listFormsTreeItems.put(ShipmentProductWeighingWorkstationMenuListForm.class, shipmentProductWeighingWorkstationMenu);
        listFormsTreeItems.put(DocOrderInvoiceArchiveExpenseListForm.class, shipmentArchiveOfShipmentsMenu);
        listFormsTreeItems.put(RetailWarehouseListForm.class, retailwarehousesMenu);
        listFormsTreeItems.put(StaticRouteListForm.class, expeditionStaticRoutesMenu);
        listFormsTreeItems.put(RouteListForm.class, expeditionRoutesMenu);
        listFormsTreeItems.put(ProductStatusListForm.class, productStatusMenu);
        listFormsTreeItems.put(DeliveryTypeListForm.class, deliveryTypeMenu);
        listFormsTreeItems.put(WorkflowListForm.class, adminWorkflowMenu);
        listFormsTreeItems.put(PlaceLabelPrintForm.class, adminPlaceLabelsMenu);
        listFormsTreeItems.put(AssignmentAreasSettingsListForm.class, adminAssignmentAreasSettingsMenu);
        listFormsTreeItems.put(ViewExpirationDatesListForm.class, operationalReportsViewExpirationDatesMenu);
        listFormsTreeItems.put(LinkingGoodsToWarehouseLocationsListForm.class, operationalReportsLinkingGoodsToWarehouseLocationsMenu);
        listFormsTreeItems.put(InventoryCreateListForm.class, inventoryCreateMenu);
        listFormsTreeItems.put(InventoryActivationListForm.class, inventoryActivationMenu);
        listFormsTreeItems.put(InventoryImplementationListForm.class, inventoryImplementationMenu);
        listFormsTreeItems.put(UnlockingAddressesListForm.class, inventoryPlaceUnlockingMenu);
        listFormsTreeItems.put(InventoryAnalysisListForm.class, inventoryAnalysisMenu);
        listFormsTreeItems.put(InventoryHistoryListForm.class, historyInventoryMenu);
        listFormsTreeItems.put(CorrectionHistoryListForm.class, historyCorrectionMenu);
        listFormsTreeItems.put(TareCorrectionHistoryListForm.class, historyTareCorrectionMenu);
        listFormsTreeItems.put(ReportsProductsRemaindersListForm.class, operationalReportsProductsRemaindersMenu);
        listFormsTreeItems.put(ReportsTareRemaindersListForm.class, operationalReportsTareRemaindersMenu);
        listFormsTreeItems.put(ReportsComparisonOfBalancesListForm.class, operationalReportsComparisonOfBalancesMenu);
        listFormsTreeItems.put(WarehouseOperativenessListForm.class, analyticalReportsWarehouseOperativenessMenu);
        listFormsTreeItems.put(StatementOfProductInStorageAreaListForm.class, analyticalReportsStatementOfProductsInWarehousesMenu);
        listFormsTreeItems.put(CorrectionOfDocorderinvoiceIncomeListForm.class, correctionOfDocorderinvoiceIncomeMenu);
        listFormsTreeItems.put(CorrectionOfBalanceListForm.class, correctionOfBalanceMenu);
        listFormsTreeItems.put(ReserveRequestsListForm.class, operationalReportsWarehouseContentMenu);
        listFormsTreeItems.put(Exchange1CForm.class, operationalReportsExchangeInterfaceErrorsMenu);
        listFormsTreeItems.put(DocOrderWritingOffListForm.class, writingOffMenu);
        listFormsTreeItems.put(ActivateDocOrderWritingOffListForm.class, writingOffForActivationMenu);
        listFormsTreeItems.put(DocOrderWritingOffImplementationListForm.class, writingOffBalanceMenu);
        listFormsTreeItems.put(HistoryWritingOffListForm.class, historyWritingOffMenu);
        listFormsTreeItems.put(DocOrderAdditionListForm.class, additionMenu);
        listFormsTreeItems.put(ActivateDocOrderAdditionListForm.class, additionForActivationMenu);
        listFormsTreeItems.put(DeliveryZoneListForm.class, deliveryZoneMenu);
        listFormsTreeItems.put(VehicleListForm.class, vehicleMenu);
        // menu items by id, used to rebuild the menu from its metadata
        treeItemList.put("suppliesMenu", suppliesMenu);
        treeItemList.put("suppliesOrdersForActivationMenu", suppliesOrdersForActivationMenu);
        treeItemList.put("suppliesSuppliesReceptionMenu", suppliesSuppliesReceptionMenu);
        treeItemList.put("suppliesReceivedSuppliesMenu", suppliesReceivedSuppliesMenu);
        treeItemList.put("suppliesArchiveOfSuppliesMenu", suppliesArchiveOfSuppliesMenu);
        treeItemList.put("shipmentMenu", shipmentMenu);
        treeItemList.put("shipmentNewShipmentsMenu", shipmentNewShipmentsMenu);
        treeItemList.put("shipmentActiveShipmentsMenu", shipmentActiveShipmentsMenu);
        treeItemList.put("shipmentItemsToCollectMenu", shipmentItemsToCollectMenu);
        treeItemList.put("shipmentCollectedOrdersMenu", shipmentCollectedOrdersMenu);
        treeItemList.put("shipmentProductWeighingWorkstationMenu", shipmentProductWeighingWorkstationMenu);
        treeItemList.put("shipmentCheckingTheConfigurationMenu", shipmentCheckingTheConfigurationMenu);
        treeItemList.put("shipmentCheckingTheConfigurationTareMenu", shipmentCheckingTheConfigurationTareMenu);
        treeItemList.put("shipmentArchiveOfShipmentsMenu", shipmentArchiveOfShipmentsMenu);
        treeItemList.put("expeditionMenu", expeditionMenu);
        treeItemList.put("expeditionStaticRoutesMenu", expeditionStaticRoutesMenu);
        treeItemList.put("expeditionRoutesMenu", expeditionRoutesMenu);
        treeItemList.put("expeditionOrdersWithoutRouteMenu", expeditionOrdersWithoutRouteMenu);
        treeItemList.put("expeditionDownloadControlMenu", expeditionDownloadControlMenu);
        treeItemList.put("dictionariesMenu", dictionariesMenu);
        treeItemList.put("counterpartiesMenu", counterpartiesMenu);
        treeItemList.put("partnersMenu", partnersMenu);
        treeItemList.put("personsMenu", personsMenu);
        treeItemList.put("productgroupsMenu", productgroupsMenu);
        treeItemList.put("nomenclaturetypesMenu", nomenclaturetypesMenu);
        treeItemList.put("nomenclaturekindsMenu", nomenclaturekindsMenu);
        treeItemList.put("nomenclaturegroupsMenu", nomenclaturegroupsMenu);
        treeItemList.put("productsMenu", productsMenu);
        treeItemList.put("qualityStatusesMenu", qualityStatusesMenu);
        treeItemList.put("productSetsMenu", productSetsMenu);
        treeItemList.put("bindingOfCertificatesMenu", bindingOfCertificatesMenu);
        treeItemList.put("packagingTypesMenu", packagingTypesMenu);
        treeItemList.put("packagingKindsMenu", packagingKindsMenu);
        treeItemList.put("taretypesMenu", taretypesMenu);
        treeItemList.put("carrierstypesMenu", carrierstypesMenu);
        treeItemList.put("productStatusMenu", productStatusMenu);
        treeItemList.put("deliveryTypeMenu", deliveryTypeMenu);
        treeItemList.put("historyMenu", historyMenu);
        treeItemList.put("historyConfigurationMenu", historyConfigurationMenu);
        treeItemList.put("historyPlacementMenu", historyPlacementMenu);
        treeItemList.put("historyMovementProductMenu", historyMovementProductMenu);
        treeItemList.put("historyMovementTareMenu", historyMovementTareMenu);
        treeItemList.put("historyInventoryMenu", historyInventoryMenu);
        treeItemList.put("historyCorrectionMenu", historyCorrectionMenu);
        treeItemList.put("historyTareCorrectionMenu", historyTareCorrectionMenu);
        treeItemList.put("historyWritingOffMenu", historyWritingOffMenu);
        treeItemList.put("historyAdditionMenu", historyAdditionMenu);
        treeItemList.put("warehousetopologyMenu", warehousetopologyMenu);
        treeItemList.put("warehousetopologyAffiliateTypesMenu", warehousetopologyAffiliateTypesMenu);
        treeItemList.put("warehousetopologyAffiliatesMenu", warehousetopologyAffiliatesMenu);
        treeItemList.put("warehousesMenu", warehousesMenu);
        treeItemList.put("retailwarehousesMenu", retailwarehousesMenu);
        treeItemList.put("storageareasMenu", storageareasMenu);
        treeItemList.put("placestypesMenu", placestypesMenu);
        treeItemList.put("carriersMenu", carriersMenu);
        treeItemList.put("storageplacesMenu", storageplacesMenu);
        treeItemList.put("bindingproductgrouptostorageareaMenu", bindingproductgrouptostorageareaMenu);
        treeItemList.put("bindingdocordertypetostorageareaMenu", bindingdocordertypetostorageareaMenu);
        treeItemList.put("productionMenu", productionMenu);
        treeItemList.put("productionReasonForRejectionMenu", productionReasonForRejectionMenu);
        treeItemList.put("productionReceptionFromProductionMenu", productionReceptionFromProductionMenu);
        treeItemList.put("analyticalReportsMenu", analyticalReportsMenu);
        treeItemList.put("analyticalReportsMovementOfProductsMenu", analyticalReportsMovementOfProductsMenu);
        treeItemList.put("analyticalReportsMovementOfTareMenu", analyticalReportsMovementOfTareMenu);
        treeItemList.put("analyticalReportsUderloadMenu", analyticalReportsUderloadMenu);
        treeItemList.put("analyticalReportsWarehouseOperativenessMenu", analyticalReportsWarehouseOperativenessMenu);
        treeItemList.put("analyticalReportsReportOnInternalOrdersMenu", analyticalReportsReportOnInternalOrdersMenu);
        treeItemList.put("analyticalReportsBalanceOnTheItemAsOfDateMenu", analyticalReportsBalanceOnTheItemAsOfDateMenu);
        treeItemList.put("analyticalReportsStatementOfProductsInWarehousesMenu", analyticalReportsStatementOfProductsInWarehousesMenu);
        treeItemList.put("warehouseMovementsMenu", warehouseMovementsMenu);
        treeItemList.put("warehouseMovementsMovementsDocOrderListMenu", warehouseMovementsMovementsDocOrderListMenu);
        treeItemList.put("warehouseMovementsMovementsBetweenAreasProductMenu", warehouseMovementsMovementsBetweenAreasProductMenu);
        treeItemList.put("warehouseMovementsMovementsBetweenAreasTareMenu", warehouseMovementsMovementsBetweenAreasTareMenu);
        treeItemList.put("warehouseMovementsConfirmationAssignmentsProductMenu", warehouseMovementsConfirmationAssignmentsProductMenu);
        treeItemList.put("warehouseMovementsConfirmationAssignmentsTareMenu", warehouseMovementsConfirmationAssignmentsTareMenu);
        treeItemList.put("warehouseMovementsReplenishmentSelectionAddressMenu", warehouseMovementsReplenishmentSelectionAddressMenu);
        treeItemList.put("operationalReportsMenu", operationalReportsMenu);
        treeItemList.put("operationalReportsOccupancyOfPlacesMenu", operationalReportsOccupancyOfPlacesMenu);
        treeItemList.put("operationalReportsProductsRemaindersMenu", operationalReportsProductsRemaindersMenu);
        treeItemList.put("operationalReportsTareRemaindersMenu", operationalReportsTareRemaindersMenu);
        treeItemList.put("operationalReportsComparisonOfBalancesMenu", operationalReportsComparisonOfBalancesMenu);
        treeItemList.put("operationalReportsWarehouseContentMenu", operationalReportsWarehouseContentMenu);
        treeItemList.put("operationalReportsViewExpirationDatesMenu", operationalReportsViewExpirationDatesMenu);
        treeItemList.put("operationalReportsLinkingGoodsToWarehouseLocationsMenu", operationalReportsLinkingGoodsToWarehouseLocationsMenu);
        treeItemList.put("operationalReportsExpiryDateErrorsMenu", operationalReportsExpiryDateErrorsMenu);
        treeItemList.put("operationalReportsExchangeInterfaceErrorsMenu", operationalReportsExchangeInterfaceErrorsMenu);
        treeItemList.put("operationalReportsUserMenu", operationalReportsUserMenu);
        treeItemList.put("inventoryMenu", inventoryMenu);
        treeItemList.put("inventoryCreateMenu", inventoryCreateMenu);
        treeItemList.put("inventoryActivationMenu", inventoryActivationMenu);
        treeItemList.put("inventoryImplementationMenu", inventoryImplementationMenu);
        treeItemList.put("inventoryAnalysisMenu", inventoryAnalysisMenu);
        treeItemList.put("inventoryPlaceUnlockingMenu", inventoryPlaceUnlockingMenu);
        treeItemList.put("correctionMenu", correctionMenu);
        treeItemList.put("correctionOfDocorderinvoiceIncomeMenu", correctionOfDocorderinvoiceIncomeMenu);
        treeItemList.put("correctionOfBalanceMenu", correctionOfBalanceMenu);
        treeItemList.put("writingOffMenu", writingOffMenu);
        treeItemList.put("writingOffForActivationMenu", writingOffForActivationMenu);
        treeItemList.put("writingOffBalanceMenu", writingOffBalanceMenu);
        treeItemList.put("additionMenu", additionMenu);
        treeItemList.put("additionForActivationMenu", additionForActivationMenu);
        treeItemList.put("additionToBalanceMenu", additionToBalanceMenu);
        treeItemList.put("personnelKPIMenu", personnelKPIMenu);
        treeItemList.put("personnelKPINumberOfPositionsPerMonthMenu", personnelKPINumberOfPositionsPerMonthMenu);
        treeItemList.put("graphicalAnalysisMenu", graphicalAnalysisMenu);
        treeItemList.put("graphicalAnalysisShipmentsMenu", graphicalAnalysisShipmentsMenu);
        treeItemList.put("graphicalAnalysisLoadCapacityOfWarehouseMenu", graphicalAnalysisLoadCapacityOfWarehouseMenu);
        treeItemList.put("graphicalAnalysisSuppliesMenu", graphicalAnalysisSuppliesMenu);
        treeItemList.put("adminMenu", adminMenu);
        treeItemList.put("adminEmployeeMenu", adminEmployeeMenu);
        treeItemList.put("adminPlaceLabelsMenu", adminPlaceLabelsMenu);
        treeItemList.put("adminProductLabelsMenu", adminProductLabelsMenu);
        treeItemList.put("adminEquipmentMenu", adminEquipmentMenu);
        treeItemList.put("adminWorkflowMenu", adminWorkflowMenu);
        treeItemList.put("adminAssignmentAreasSettingsMenu", adminAssignmentAreasSettingsMenu);
        treeItemList.put("settingsMenu", settingsMenu);
        treeItemList.put("deliveryZoneMenu", deliveryZoneMenu);
        treeItemList.put("vehicleMenu", vehicleMenu);
        // Runs on each change of menu selection, but only while the gate is on. That lets code
        // change the selection, for example when collapsing, clearing or syncing to a tab, without
        // opening forms.
        mainMenuTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (!selectMenuTreeItem) {
               return;
            }
            // The tree is raw-typed, so the new value is cast back to a TreeItem.
            TreeItem selectedItem = (TreeItem) newValue;
            handleSelect(selectedItem);
        });
        // Each change of selected tab, including to null when the last one closes, passes through
        // onTabSelected.
        mainTabPane.getSelectionModel().selectedItemProperty()
                .addListener((ov, oldTab, newTab) -> onTabSelected(newTab));
        // Reacts to divider moves by toggling the menu between its minimised look, with items
        // collapsed and disclosure arrows hidden, and its normal look.
        split.getDividers().get(0).positionProperty().addListener((obs, oldVal, newVal) -> {
            final double width = mainTabPane.getScene().getWidth();
            final double menuMinWidth = mainMenuBorderPane.getMinWidth();
            final double menuMaxWidth = mainMenuBorderPane.getMaxWidth();
            // Positions are fractions and widths are pixels, so each width is divided by the scene
            // width. For a 1000-pixel scene with a 40-pixel minimum, a position at or below 0.04 +
            // 0.005 = 0.045 counts as minimised; with a 400-pixel maximum, at or above 0.395
            // counts as maximised.
            final boolean menuMinimised = (Double) newVal <= 1 / width * menuMinWidth + 0.005;
            final boolean menuMaximised = (Double) newVal >= 1 / width * menuMaxWidth - 0.005;
            final boolean oldMenuMinimised = (Double) oldVal <= 1 / width * menuMinWidth + 0.005;
            final boolean oldMenuMaximised = (Double) oldVal >= 1 / width * menuMaxWidth - 0.005;

            // A move that stays at the same extreme, both old and new minimised or both maximised,
            // changes nothing and returns early.
            if (menuMinimised && oldMenuMinimised || menuMaximised && oldMenuMaximised) {
                return;
            }

            // Any other move hides the logo and resets its fit to 400 by 400 until hboxImage's
            // size listeners show it again.
            if (imageLogo.isVisible()) {
                imageLogo.setVisible(false);
                imageLogo.setFitHeight(400);
                imageLogo.setFitWidth(400);
            }

            // Collects the tree cells that currently exist, so the changes below reach only the
            // visible cells; the cell factory's listener keeps later cells consistent.
            final ArrayList<Node> cells = new ArrayList<>(mainMenuTreeView.lookupAll(".tree-cell"));

            // Leaving the minimised range restores the disclosure arrows on every collected cell.
            if (!menuMinimised) {
                splitButtonImageView.setImage(new Image("/images/rightarrow.png"));
                for (Node cell : cells) {
                    TreeCell<String> treeCell = (TreeCell<String>)cell;
                    if (treeCell != null && treeCell.getDisclosureNode() != null) {
                        treeCell.getDisclosureNode().setVisible(true);
                    }
                }
            } else {
                // The gate is off while expanded items collapse, so selection changes caused by
                // collapsing cannot open forms through the selection listener.
                selectMenuTreeItem = false;
                splitButtonImageView.setImage(new Image("/images/leftarrow.png"));
                for (Node cell: cells) {
                    TreeCell<String> treeCell = (TreeCell<String>)cell;
                    if (treeCell != null && treeCell.getTreeItem() != null && treeCell.getTreeItem().isExpanded()) {
                        treeCell.getTreeItem().setExpanded(false);
                    }
                }
                // The gate is turned back on before the selection is cleared. The listener then
                // calls handleSelect with null, which returns at once.
                selectMenuTreeItem = true;
                mainMenuTreeView.getSelectionModel().select(null);
                for (Node cell: cells) {
                    TreeCell<String> treeCell = (TreeCell<String>)cell;
                    if (treeCell != null && treeCell.getDisclosureNode() != null) {
                        treeCell.getDisclosureNode().setVisible(false);
                    }
                }
            }
        });
        // Built once and shared by every cell's tooltip; the font size comes from DesignParams.
        StringBuilder sb = new StringBuilder().
                append("-fx-background-color: ").append("rgb(255, 250, 227, 1)").append(" ; ").
                append("-fx-text-fill: ").append("black").append("; ").
                append("-fx-font-weight: ").append("normal").append("; ").
                append("-fx-font-size: ").append(DesignParams.TooltipFontSize).append("; ");
        String tooltipStyle = sb.toString();

        // Custom cells add a tooltip showing the item text and keep disclosure arrows hidden while
        // the menu is minimised.
        mainMenuTreeView.setCellFactory(tv -> {
            TreeCell<String> cell = new TreeCell<String>() {
                private Node disclosureNodeWithListener;

                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused, so an empty cell must clear the text, graphic and tooltip
                    // left by the item it showed before.
                    if (empty) {
                        setText(null);
                        setGraphic(null);
                        setTooltip(null);
                    } else {
                        setText(item);
                        setGraphic(getTreeItem().getGraphic());
                        // Items with empty text get no tooltip.
                        if (!item.equals("")) {
                            Tooltip tooltip = new Tooltip();
                            tooltip.setStyle(tooltipStyle);
                            tooltip.setText(item);
                            setTooltip(tooltip);
                        } else {
                            setTooltip(null);
                        }
                        // The skin can replace the disclosure node, so the node that received the
                        // listener is remembered and the listener is attached once per node
                        // instance.
                        if (getDisclosureNode() != disclosureNodeWithListener) {
                            disclosureNodeWithListener = getDisclosureNode();
                            getDisclosureNode().visibleProperty().addListener((observable, oldValue, newValue) -> {
                                // Undoes any attempt to show the arrow while the menu is
                                // minimised, for example when the skin re-lays out an expanded
                                // item.
                                if (newValue && isMenuMinimised()) {
                                    getDisclosureNode().setVisible(false);
                                }
                            });
                        }
                    }
                }
            };
            return cell ;
        });
        // Users may drag tabs into a new order; onClosing saves tabs in the pane's current order.
        mainTabPane.setTabDragPolicy(TabPane.TabDragPolicy.REORDER);

        // Registered last, after the UI is wired, so scans are only forwarded once the tab pane is
        // ready.
        Scanner.getInstance().addListener(this);
    }

    private void onTabSelected(final Tab newTab) {
        // An empty pane clears the menu highlight whatever the gate's state.
        if (mainTabPane.getTabs().size() == 0) {
            mainMenuTreeView.getSelectionModel().select(null);
        }
        // Syncing happens only with the gate on and the menu open. Selecting the tab's tree item
        // fires the tree listener, whose handler finds the form already open through activateTab
        // and only re-selects it, so no second tab is created.
        if (selectMenuTreeItem && !isMenuMinimised()) {
            if (newTab == null) {
                return;
            }
            ContentTab tab = (ContentTab)newTab;
            TreeItem treeItem = tab.getTreeItem();
            mainMenuTreeView.getSelectionModel().select(treeItem);
            // refreshing data
            ContentContainer container = (ContentContainer)tab;
            // A tab marked stale by refreshData while in the background reloads here, when it
            // becomes selected.
            if (container.isDataChanged()) {
                container.refreshContent();
            }
        }
    }

    private boolean isMenuMinimised() {
        final double width = mainTabPane.getScene().getWidth();
        final double menuMinWidth = mainMenuBorderPane.getMinWidth();
        // The divider counts as minimised when it lies within 0.005 of the minimum fraction. With
        // a 1000-pixel scene and a 40-pixel minimum, 0.043 is minimised (difference 0.003), while
        // 0.046 is not (difference 0.006).
        return Math.abs(split.getDividers().get(0).getPosition() - 1 / width * menuMinWidth) < 0.005;
    }

    public void onMenuClicked(final MouseEvent event) {
        Node node = event.getPickResult().getIntersectedNode();
        // Only clicks on an item's text or on a cell with text count. handleSelect is then called
        // directly, without the gate, so clicking the item that is already selected still opens or
        // re-selects its form.
        if (node instanceof Text || (node instanceof TreeCell && ((TreeCell<String>)node).getText() != null)) {
            // Get selected item
            handleSelect((TreeItem)mainMenuTreeView.getSelectionModel().getSelectedItem());
            // On a double click the handler climbs from the clicked node to its TreeCell and, if
            // the menu is minimised, collapses that cell's item if it is expanded, so a minimised
            // menu does not stay unfolded.
            if (event.getClickCount() > 1 ) {
                Node cellNode = node;
                while (cellNode != null && !(cellNode instanceof TreeCell)) {
                    cellNode = cellNode.getParent();
                }
                final double width = mainTabPane.getScene().getWidth();
                final double menuMinWidth = mainMenuBorderPane.getMinWidth();
                final boolean menuMinimised = Math.abs(split.getDividers().get(0).getPosition() - 1 / width * menuMinWidth) < 0.005;
                if (menuMinimised && cellNode != null && ((TreeCell<String>)cellNode).getTreeItem() != null && ((TreeCell<String>)cellNode).getTreeItem().isExpanded()) {
                    ((TreeCell<String>)cellNode).getTreeItem().setExpanded(false);
                }
            }
        }
    }

    public void handleCloseAllClick(ActionEvent actionEvent) {
        // The gate stays off while tabs close, so the resulting tab selections neither sync the
        // menu nor reload stale tabs.
        selectMenuTreeItem = false;
        // Iterates over a copy because closeTab removes entries from tabMap while the loop runs.
        // Tabs whose close handler vetoes stay open.
        Map<String, Tab> tabsCopy = new HashMap<>();
        tabsCopy.putAll(tabMap);
        for (String tabid: tabsCopy.keySet()) {
            closeTab(UUID.fromString(tabid));
        }
        // Clears the menu highlight and turns the gate back on, whether or not every tab actually
        // closed.
        mainMenuTreeView.getSelectionModel().select(null);
        selectMenuTreeItem = true;
    }

    /**
     * Marks every ContentTab whose list of watched object names contains objectName. Only the
     * selected tab reloads now; the others reload when onTabSelected next shows them. Tabs that do
     * not watch the name are left untouched.
     */
    public void refreshData(String objectName) {
        for(Tab tab: mainTabPane.getTabs()) {
            if (tab instanceof ContentTab && tab instanceof ContentContainer) {
                ContentContainer container = (ContentContainer)tab;
                if (((ContentTab)tab).getObjectNamesNeedRefreshing().contains(objectName)) {
                    container.setDataChanged(true);
                    container.addChangedObjectName(objectName);
                    // A background tab keeps both its changed flag and the recorded name until it
                    // is selected again.
                    if (tab.isSelected()) {
                        container.refreshContent();
                    }
                }
            }
        }
    }

    /**
     * Toggles the menu. A minimised divider moves to the preferred width; any other position moves
     * to the minimum. With a 1000-pixel scene, a 40-pixel minimum and a 250-pixel preferred width,
     * 0.04 becomes 0.25 and 0.25 becomes 0.04. The divider listener then applies the matching
     * look.
     */
    public void minmaxSplitDividerPositions() {
        final double width = mainTabPane.getScene().getWidth();
        final double menuMinWidth = mainMenuBorderPane.getMinWidth();
        final boolean menuMinimised = Math.abs(split.getDividers().get(0).getPosition() - 1 / width * menuMinWidth) < 0.005;
        double dividerPositions = 0;
        // Uses the same 0.005 tolerance as isMenuMinimised.
        if (menuMinimised) {
            final double menuPrefWidth = mainMenuBorderPane.getPrefWidth();
            dividerPositions = 1 / width * menuPrefWidth;
        } else {
            dividerPositions = 1 / width * menuMinWidth;
        }
        split.setDividerPositions(dividerPositions);
    }

    /**
     * Rebuilds parentItem's children from the metadata, recursing depth first and reusing the
     * existing TreeItem objects from treeItemList.
     */
    private void loadChildrenMenu(final MenuMetaData parentData, final TreeItem parentItem) {
        List<MenuMetaData> children = parentData.getChildren();
        // The old children are cleared first, so the metadata alone decides what remains under
        // each parent.
        parentItem.getChildren().clear();
        for (MenuMetaData dataItem : children) {
            // An invisible entry is skipped along with its whole subtree.
            if (dataItem.isVisible()) {
                TreeItem treeItem = treeItemList.get(dataItem.getId());
                // An id missing from treeItemList is logged and skipped, together with any
                // children it lists.
                if (treeItem != null) {
                    parentItem.getChildren().add(treeItem);
                    loadChildrenMenu(dataItem, treeItem);
                } else {
                    logger.error("MenuItem not found: " + dataItem.getId());
                }
            }
        }
    }

    /**
     * Replaces the tree's root with a fresh item that keeps the old root's value and is filled
     * from the cached menu metadata, then refreshes the cells so they show the new structure.
     */
    private void loadMenu() {
        TreeItem rootNode = mainMenuTreeView.getRoot();
        TreeItem newRootNode = new TreeItem();
        newRootNode.setValue(rootNode.getValue());

        loadChildrenMenu(MenuMetaDataCache.getInstance().getRootMenuMetaData(), newRootNode);

        mainMenuTreeView.setRoot(newRootNode);
        mainMenuTreeView.refresh();
    }

    /**
     * Applies saved layout: the divider fractions when any were stored, and the window size only
     * when both saved dimensions are positive.
     */
    public void restoreWindowState() {
        Settings settings = Settings.getInstance();
        WindowState windowState = settings.getWindowState();
        if (settings.getMenuSplitterPositions() != null) {
            split.setDividerPositions(settings.getMenuSplitterPositions());
        }
        if (windowState.getWidth() > 0 && windowState.getHeight() > 0) {
            Stage stage = (Stage) getOwnerWindow();
            // The saved maximized flag comes from isFullScreen in onClosing, so it is restored as
            // full screen, with the exit hint set to an empty string.
            if (windowState.isMaximized()) {
                stage.setFullScreenExitHint("");
                stage.setFullScreen(true);
            } else {
                stage.setFullScreen(false);
                stage.setWidth(windowState.getWidth());
                stage.setHeight(windowState.getHeight());
            }
        }
    }

    /**
     * Restores tabs from the class names saved by onClosing, in saved order, then restores the
     * active tab, turns on the gate and installs the logo sizing listeners. Call it once, after
     * initialize and after the stage is shown.
     */
    public void reopenSavedTabs() {
        List<String> tabsToOpen = Settings.getInstance().getOpenedTabs();
        for(String clsName: tabsToOpen) {
            try {
                Class cls = Class.forName(clsName);
                // Each saved class needs a public constructor taking a TabHolder and a TreeItem,
                // the same signature the click handlers use.
                Constructor<ContentTab> constructor = cls.getConstructor(TabHolder.class, TreeItem.class);
                TreeItem treeItem = listFormsTreeItems.get(cls);
                ContentTab tab = constructor.newInstance(this, treeItem);
                // The form is constructed before the permission check, because only the form knows
                // its model metadata name. A tab the employee may no longer read is skipped.
                if (!currEmployee.havePermission(tab.getModelMetadataName(), EmployeePermissions.Permission.READ)) {
                    continue;
                }
                // A class saved twice is opened once; the repeat only re-selects it.
                if (activateTab(tab.getTabId())) {
                    continue;
                }
                // Loads the data after the tab is added, as the click handlers do. The
                // onTabSelected call only syncs the menu if the gate is already on.
                addTab(tab);
                ((ContentContainer)tab).refreshContent();
                onTabSelected(tab);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The saved active tab is selected only if it was reopened; activateTab returns false
        // otherwise and the last added tab stays selected.
        if (Settings.getInstance().getActiveTab() != null) {
            activateTab(Settings.getInstance().getActiveTab());
        }
        // From here on, menu selection and tab selection drive each other.
        selectMenuTreeItem = true;
        if (!isMenuMinimised()) {
            ContentTab tab = (ContentTab)mainTabPane.getSelectionModel().getSelectedItem();
            if (tab != null) {
                TreeItem treeItem = tab.getTreeItem();
                mainMenuTreeView.getSelectionModel().select(treeItem);
            }
        }
        Stage stage = (Stage) getOwnerWindow();
        // Any window resize hides the logo and resets its fit. The hboxImage listeners below show
        // and size it again when the box itself reports a new size with no tabs open.
        stage.widthProperty().addListener((observable, oldValue, newValue) -> {
            imageLogo.setVisible(false);
            imageLogo.setFitHeight(400);
            imageLogo.setFitWidth(400);
            logger.debug("new width=" +400);
        });
        stage.heightProperty().addListener((observable, oldValue, newValue) -> {
            imageLogo.setVisible(false);
            imageLogo.setFitHeight(400);
            imageLogo.setFitWidth(400);
            logger.debug("new height=" +400);
        });
        // Fits the logo to the box and shows it only while the pane is empty; the debug line logs
        // each new width either way.
        hboxImage.widthProperty().addListener((observable, oldValue, newValue) -> {
            if (mainTabPane.getTabs().size() == 0) {
                imageLogo.setFitHeight(hboxImage.getHeight());
                imageLogo.setFitWidth((Double) newValue);
            }
            if (mainTabPane.getTabs().size() == 0) {
                imageLogo.setVisible(true);
            }
            logger.debug("new width=" +newValue);
        });
        hboxImage.heightProperty().addListener((observable, oldValue, newValue) -> {
            if (mainTabPane.getTabs().size() == 0) {
                imageLogo.setFitHeight((Double) newValue);
                imageLogo.setFitWidth(hboxImage.getWidth());
            }
            if (mainTabPane.getTabs().size() == 0) {
                imageLogo.setVisible(true);
            }
            logger.debug("new height=" +newValue);
        });
        // The size listeners fire only on later changes, so an empty pane needs the logo fitted
        // and shown once here.
        if (mainTabPane.getTabs().size() == 0) {
            imageLogo.setFitHeight(hboxImage.getHeight());
            imageLogo.setFitWidth(hboxImage.getWidth());
            imageLogo.setVisible(true);
        }
    }


    /**
     * Restores tabs from another controller's tab map, for example one handed over when the window
     * is rebuilt. Everything after the loop matches reopenSavedTabs.
     */
    public void reopenTabs(Map<String, Tab> openedTabs) {
        for(String tabKey: openedTabs.keySet()) {
            try {
                String name = openedTabs.get(tabKey).toString();
                // Takes the class name as the text before the first '@' in the tab's toString. A
                // string without '@' makes substring throw, which the catch rethrows. Because the
                // map is a HashMap, the tabs may reopen in a different order.
                Class cls = Class.forName(name.substring(0,name.indexOf("@")));
                logger.debug("This is class" + cls.getClass());
                Constructor<ContentTab> constructor = cls.getConstructor(TabHolder.class, TreeItem.class);
                TreeItem treeItem = listFormsTreeItems.get(cls);
                ContentTab tab = constructor.newInstance(this, treeItem);
                if (!currEmployee.havePermission(tab.getModelMetadataName(), EmployeePermissions.Permission.READ)) {
                    continue;
                }
                if (activateTab(tab.getTabId())) {
                    continue;
                }
                addTab(tab);
                ((ContentContainer)tab).refreshContent();
                onTabSelected(tab);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Settings holds the active tab id that handleSettingsAction stored just before the
        // rebuild.
        if (Settings.getInstance().getActiveTab() != null) {
            activateTab(Settings.getInstance().getActiveTab());
        }
        // As in reopenSavedTabs, the gate is turned on only after all tabs have been added.
        selectMenuTreeItem = true;
        if (!isMenuMinimised()) {
            ContentTab tab = (ContentTab)mainTabPane.getSelectionModel().getSelectedItem();
            if (tab != null) {
                TreeItem treeItem = tab.getTreeItem();
                mainMenuTreeView.getSelectionModel().select(treeItem);
            }
        }
        // Adds the same window and box size listeners as reopenSavedTabs, on the stage this
        // controller belongs to.
        Stage stage = (Stage) getOwnerWindow();
        stage.widthProperty().addListener((observable, oldValue, newValue) -> {
            imageLogo.setVisible(false);
            imageLogo.setFitHeight(400);
            imageLogo.setFitWidth(400);
            logger.debug("new width=" +400);
        });
        stage.heightProperty().addListener((observable, oldValue, newValue) -> {
            imageLogo.setVisible(false);
            imageLogo.setFitHeight(400);
            imageLogo.setFitWidth(400);
            logger.debug("new height=" +400);
        });
        hboxImage.widthProperty().addListener((observable, oldValue, newValue) -> {
            if (mainTabPane.getTabs().size() == 0) {
                imageLogo.setFitHeight(hboxImage.getHeight());
                imageLogo.setFitWidth((Double) newValue);
            }
            if (mainTabPane.getTabs().size() == 0) {
                imageLogo.setVisible(true);
            }
            logger.debug("new width=" +newValue);
        });
        hboxImage.heightProperty().addListener((observable, oldValue, newValue) -> {
            if (mainTabPane.getTabs().size() == 0) {
                imageLogo.setFitHeight((Double) newValue);
                imageLogo.setFitWidth(hboxImage.getWidth());
            }
            if (mainTabPane.getTabs().size() == 0) {
                imageLogo.setVisible(true);
            }
            logger.debug("new height=" +newValue);
        });
        if (mainTabPane.getTabs().size() == 0) {
            imageLogo.setFitHeight(hboxImage.getHeight());
            imageLogo.setFitWidth(hboxImage.getWidth());
            imageLogo.setVisible(true);
        }
    }

    public void onClosing() {
        // Stops barcode forwarding before saving state.
        Scanner.getInstance().removeListener(this);
        Settings settings = Settings.getInstance();

        // save opened tabs with classnames of form
        settings.clearOpenedRTabs();
        // Saves each tab's class name in the pane's current order, including any reordering by
        // drag, so reopenSavedTabs can rebuild them by reflection.
        for (Tab tab: mainTabPane.getTabs()) {
            String clsName = tab.getClass().getName();
            settings.addOpenedTab(clsName);
        }
        // save active tab into settings
        if (mainTabPane.getSelectionModel().getSelectedItem() != null) {
            // The selected tab is cast to ContentTab, and null is stored when no tab is selected.
            settings.setActiveTab(((ContentTab) mainTabPane.getSelectionModel().getSelectedItem()).getTabId());
        } else {
            settings.setActiveTab(null);
        }
        Stage stage = (Stage) getOwnerWindow();
        // Full screen is stored as maximized, matching restoreWindowState.
        settings.getWindowState().setMaximized(stage.isFullScreen());
        // The width and height are saved only in windowed mode, so a full-screen session keeps the
        // last windowed size.
        if (!stage.isFullScreen()) {
            settings.getWindowState().setWidth(stage.getWidth());
            settings.getWindowState().setHeight(stage.getHeight());
        }
        // save splitter position
        double[] positions = split.getDividerPositions();
        // Stores the current divider fractions for restoreWindowState to apply next time.
        settings.setMenuSplitterPositions(positions);
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        ContentTab tab = (ContentTab)mainTabPane.getSelectionModel().getSelectedItem();
        if (tab != null) {
            tab.onBarcodeScanned(barcode);
        }
    }
}
