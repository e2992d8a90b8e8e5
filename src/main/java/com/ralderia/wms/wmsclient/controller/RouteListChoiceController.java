/*
 * Drives a route-picking dialog: the user sets filters (status, operation, checked affiliates and
 * warehouses, codes, carrier, delivery zone, vehicle, driver, date ranges), getList sends them as
 * a paged, sorted filtered request, and the returned routes fill routeListTable while the selected
 * route's items fill routeItemListTable. init must run first, since it stores the dialog, the
 * excluded id and the caller's route list and sets up both tables. refreshContent reloads the
 * affiliates and re-fetches the carrier and driver. responseDone and responseError count each
 * reply down on the requestsToSent latch and, once it reaches zero, reload the route list if
 * listRequest still says a reload is owed. handleChoice adds the checked routes to the caller's
 * list and closes the dialog with OK.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.RouteItem;
import com.ralderia.wms.common.model.RouteOperation;
import com.ralderia.wms.common.model.RouteStatus;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetPersonRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostRoutesFilteredListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryZoneChoiceDialog;
import com.ralderia.wms.wmsclient.stage.PersonChoiceDialog;
import com.ralderia.wms.wmsclient.stage.VehicleChoiceDialog;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteListChoiceController extends DataScrollableController<Route>
		implements EditController, NetworkCallback, TableSortListener, ModelTableController<Route> {

	/**
	 * Request keys passed to each network request and handed back to responseDone or
	 * responseError, which branch on them to decide how to treat the reply.
	 */
	private static final String REQ_ROUTE_LIST = "route_list";
	private static final String REQ_AFFIIATE_LIST = "affiliate_list";
	private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
	private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
	private static final String REQ_CARRIER_CHECK = "carrier_check";
	private static final String REQ_DELIVERYZONE_CHECK = "deliveryzone_check";
	private static final String REQ_VEHICLE_CHECK = "vehicle_check";
	private static final String REQ_DRIVER_CHECK = "driver_check";

	private final Logger logger = LoggerFactory.getLogger(RouteListChoiceController.class);
	/**
	 * Holds the "select_route" metadata once init has run; it holds "routeitem" only long enough
	 * to set up the item table.
	 */
	private ModelMetaData modelMetaData;

	@FXML
	private BorderPane tablePane;
	@FXML
	private ModelTable<Route> routeListTable;
	@FXML
	private ModelTable<RouteItem> routeItemListTable;
	@FXML
	private ComboBox<RouteStatus> cbStatus;
	@FXML
	private ComboBox<RouteOperation> cbOperation;
	@FXML
	private CheckComboBox<Affiliate> cbAffiliate;
	@FXML
	private CheckComboBox<Warehouse> cbWarehouse;
	@FXML
	private TextField tfCode;
	@FXML
	private TextField tfOrderCode;
	@FXML
	private TextField tfCarrier;
	@FXML
	private TextField tfDeliveryZone;
	@FXML
	private TextField tfVehicle;
	@FXML
	private TextField tfDriver;
	@FXML
	private DatePicker dpdateFrom;
	@FXML
	private DatePicker dpdateTo;
	@FXML
	private DatePicker dpOrderDateCreateFrom;
	@FXML
	private DatePicker dpOrderDateCreateTo;

	/**
	 * Filter values chosen through the choice dialogs; each non-null one adds its id to the filter
	 * map in getList, and refreshContent re-fetches the carrier and driver so their fields show
	 * the server's current data.
	 */
	private Counterparty carrier;
	private DeliveryZone deliveryZone;
	private Vehicle vehicle;
	private Person driver;

	/**
	 * The caller's route list, filled in place by handleChoice; routes already in it are matched
	 * by id and not added twice.
	 */
	private List<Route> routes;
	/**
	 * Route id that handleChoice never adds, even when that route is checked; null excludes
	 * nothing.
	 */
	private UUID excludedId;

	private Employee currEmployee;

	private AbstractEditDialog stage;
	/**
	 * Counts replies still expected from the requests refreshContent starts; the route list is
	 * reloaded when it reaches zero. A new latch is built on each refreshContent.
	 */
	private CountDownLatch requestsToSent;
	/**
	 * True while a route list reload is still owed after refreshContent; cleared when a callback
	 * sends a reload or when any route list arrives, so the zero-count check does not reload a
	 * second time.
	 */
	private boolean listRequest = true;

	/**
	 * Comma-joined ids that were checked before refreshContent cleared the boxes, kept so the
	 * reloaded affiliates and warehouses can be checked again.
	 */
	private String affiliateSearchIds;
	private String warehouseSearchIds;

	/**
	 * Joins the ids of the checked affiliates with commas, e.g. two checked ids a and b give
	 * "a,b". Returns null rather than an empty string when none is checked, and callers test for
	 * null to mean no affiliate filter.
	 */
	private String getAffiliateIds() {
		StringBuilder sb = new StringBuilder();
		ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
		for (Affiliate a : affiliates) {
			if (!sb.toString().equals("")) {
				sb.append(",");
			}
			sb.append(a.getId().toString());
		}
		if (!sb.toString().equals("")) {
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Same joining as getAffiliateIds, for the checked warehouses; null when none is checked.
	 */
	private String getWarehouseIds() {
		StringBuilder sb = new StringBuilder();
		ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
		for (Warehouse wh : warehouses) {
			if (!sb.toString().equals("")) {
				sb.append(",");
			}
			sb.append(wh.getId().toString());
		}
		if (!sb.toString().equals("")) {
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Returns the list passed to init, with any routes handleChoice added.
	 */
	public List<Route> getRouteList() {
		return routes;
	}

	@Override
	public AbstractEditDialog getStage() {
		return stage;
	}

	@Override
	public void setAllowEdition(boolean allow) {
	}

	@Override
	public void handleSave() throws JsonProcessingException {
	}

	/**
	 * Marks the dialog as cancelled before closing, so the caller can tell it from a choice, which
	 * sets OK.
	 */
	@Override
	public void handleClose() {
		stage.setResult(ButtonType.CANCEL);
		stage.close();
	}

	/**
	 * Saves the current checks, clears the affiliate box and starts the affiliate request (all
	 * affiliates for an admin user, otherwise those of the current employee) plus the carrier and
	 * driver re-fetches, then sets listRequest so the route list is reloaded once every counted
	 * reply is in.
	 */
	public void refreshContent() {
		affiliateSearchIds = getAffiliateIds();
		warehouseSearchIds = getWarehouseIds();
		// Starts at one for the affiliate list. E.g. with saved affiliate checks and a carrier but
		// no driver, the latch starts at 3: affiliates, the warehouse list that follows, and the
		// carrier.
		int requestCount = 1;

		// The ids were read above, so clearing now loses nothing; responseDone re-checks matching
		// affiliates from affiliateSearchIds.
		cbAffiliate.getCheckModel().clearChecks();
		cbAffiliate.getItems().clear();

		GetAffiliateListRequest affiliateListRequest = null;
		GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
		GetCounterpartyRequest counterpartyRequest = null;
		GetPersonRequest driverRequest = null;

		if (currEmployee.getUser().isAdmin()) {
			affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
		} else {
			affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this,
					REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
		}
		// Saved affiliate checks are expected to lead to a warehouse request from responseDone, so
		// that reply is counted as well.
		if (affiliateSearchIds != null) {
			requestCount++;
		}
		if (carrier != null) {
			counterpartyRequest = new GetCounterpartyRequest(carrier.getId(), this, REQ_CARRIER_CHECK);
			requestCount++;
		}
		if (driver != null) {
			driverRequest = new GetPersonRequest(driver.getId(), this, REQ_DRIVER_CHECK);
			requestCount++;
		}

		// The latch is created before any request starts, so every reply to these requests counts
		// down this latch.
		requestsToSent = new CountDownLatch(requestCount);

		if (affiliateListRequest != null) {
			affiliateListRequest.makeRequest();
		}

		if (affiliateListForEmployeeRequest != null) {
			affiliateListForEmployeeRequest.makeRequest();
		}

		if (carrier != null) {
			counterpartyRequest.makeRequest();
		}

		if (driver != null) {
			driverRequest.makeRequest();
		}

		if (deliveryZone != null) {
			// TODO create deliveryZone request
		}
		if (vehicle != null) {
			// TODO create vehicle request
		}

		// Marks that a route list reload is owed; the callbacks clear it once they send one.
		listRequest = true;
	}

	/**
	 * Clears the warehouse box and its checks, then asks for the warehouses of the given
	 * comma-joined affiliate ids; responseDone fills the box under REQ_WAREHOUSE_LIST.
	 */
	private void loadWarehouses(String affiliateIds) {
		cbWarehouse.getCheckModel().clearChecks();
		cbWarehouse.getItems().clear();

		GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this,
				REQ_WAREHOUSE_LIST);
		req.makeRequest();
	}

	/**
	 * Stores the dialog, excluded id and target list, sets up the item table with "routeitem"
	 * metadata and the route table with "select_route" metadata, fills the status and operation
	 * boxes, and wires the affiliate and selection listeners.
	 */
	public void init(AbstractEditDialog stage, UUID excludedId, List<Route> routes) {
		this.stage = stage;
		this.excludedId = excludedId;
		this.routes = routes;

		setTable(routeListTable);

		modelMetaData = ModelMetaDataCache.getInstance().get("routeitem");
		routeItemListTable.init(modelMetaData, this, true);
		routeItemListTable.updateWidth(routeItemListTable.getWidth());
		routeItemListTable.setCursor(Cursor.DEFAULT);

		modelMetaData = ModelMetaDataCache.getInstance().get("select_route");

		// The drop-down cells and the button cell both show the translated display text; the
		// button cell is set on its own because the cell factory covers only the drop-down list.
		cbStatus.getItems().addAll(RouteStatus.values());
		cbStatus.setCellFactory(param -> new ListCell<RouteStatus>() {
			@Override
			protected void updateItem(RouteStatus item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(Translation.translate(item.getDisplay()));
				} else {
					setText(null);
				}
			}
		});
		cbStatus.setButtonCell(new ListCell<RouteStatus>() {
			@Override
			protected void updateItem(RouteStatus item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(Translation.translate(item.getDisplay()));
				} else {
					setText(null);
				}
			}
		});
		cbOperation.getItems().addAll(RouteOperation.values());
		cbOperation.setCellFactory(param -> new ListCell<RouteOperation>() {
			@Override
			protected void updateItem(RouteOperation item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(Translation.translate(item.getDisplay()));
				} else {
					setText(null);
				}
			}
		});
		cbOperation.setButtonCell(new ListCell<RouteOperation>() {
			@Override
			protected void updateItem(RouteOperation item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(Translation.translate(item.getDisplay()));
				} else {
					setText(null);
				}
			}
		});

		// When the affiliate drop-down closes, the warehouse list follows the new affiliate
		// checks: it is reloaded for the checked affiliates, or emptied when none is checked. The
		// current warehouse checks are saved first so responseDone can restore them.
		cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
			String afiliateIds = getAffiliateIds();
			warehouseSearchIds = getWarehouseIds();

			if (afiliateIds != null) {
				loadWarehouses(afiliateIds);
			} else {
				cbWarehouse.getCheckModel().clearChecks();
				cbWarehouse.getItems().clear();
			}
		});

		// refreshContent reads this employee to choose between the admin and the per-employee
		// affiliate request.
		currEmployee = Session.getInstance().getEmployee();

		routeListTable.setSortListener(this);
		routeListTable.init(modelMetaData, this);
		routeListTable.updateWidth(routeListTable.getWidth());
		// Shows the items of the selected route in the lower table; with no selection the item
		// table is emptied at once.
		routeListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) {
				routeItemListTable.getItems().clear();
				return;
			}

			// The items are copied into a new list before runLater, so the later UI update uses
			// the route selected at this moment.
			final ObservableList<RouteItem> rows = FXCollections.observableArrayList(newValue.getItems());

			Platform.runLater(() -> {
				routeItemListTable.getItems().clear();
				routeItemListTable.setItems(rows);
				routeItemListTable.refresh();
			});
		});
	}

	/**
	 * Builds a FilteredTableRequest from every filter that has a value and posts it; empty fields,
	 * unset dates and unchecked boxes add no key, so they do not narrow the search. The reply
	 * comes back in responseDone under REQ_ROUTE_LIST.
	 */
	@Override
	public void getList(List<String> order, int start, int count) {
		// A missing or empty order falls back to the table's current sort.
		if (order == null || order.size() == 0) {
			order = routeListTable.getSort();
		}

		FilteredTableRequest params = new FilteredTableRequest();
		Map<String, Object> filterMap = params.getFilterMap();
		String afiliateIds = getAffiliateIds();
		String warehouseIds = getWarehouseIds();
		if (cbStatus.getSelectionModel().getSelectedItem() != null) {
			// Status and operation are sent as their int codes, not as enum names.
			filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().asInt());
		}
		if (cbOperation.getSelectionModel().getSelectedItem() != null) {
			filterMap.put("operationId", cbOperation.getSelectionModel().getSelectedItem().asInt());
		}
		if (afiliateIds != null) {
			filterMap.put("affiliateIds", afiliateIds);
		}
		if (warehouseIds != null) {
			filterMap.put("warehouseIds", warehouseIds);
		}
		if (tfCode.getText() != null && !tfCode.getText().equals("")) {
			filterMap.put("code", tfCode.getText());
		}
		if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
			filterMap.put("orderCode", tfOrderCode.getText());
		}
		if (carrier != null) {
			filterMap.put("carrierId", carrier.getId());
		}
		if (deliveryZone != null) {
			filterMap.put("deliveryZoneId", deliveryZone.getId());
		}
		if (vehicle != null) {
			filterMap.put("vehicleId", vehicle.getId());
		}
		if (driver != null) {
			filterMap.put("driverId", driver.getId());
		}

		// Dates are sent as zero-padded year-month-day text, as the pattern gives.
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		if (dpdateFrom.getValue() != null) {
			filterMap.put("fromDate", dpdateFrom.getValue().format(df));
		}
		if (dpdateTo.getValue() != null) {
			filterMap.put("toDate", dpdateTo.getValue().format(df));
		}
		if (dpOrderDateCreateFrom.getValue() != null) {
			filterMap.put("orderFromDate", dpOrderDateCreateFrom.getValue().format(df));
		}
		if (dpOrderDateCreateTo.getValue() != null) {
			filterMap.put("orderToDate", dpOrderDateCreateTo.getValue().format(df));
		}

		// start and count select the page; responseDone reads the server's start back into
		// startRow.
		params.setOrder(order);
		params.setStart(start);
		params.setCount(count);

		PostRoutesFilteredListRequest req = new PostRoutesFilteredListRequest(params, this, REQ_ROUTE_LIST);
		req.makeRequest();
	}

	/**
	 * Only a click count above one on a row makes a choice; single clicks only select, and clicks
	 * on the header are left to sorting.
	 */
	@FXML
	private void handleTableClick(MouseEvent ev) {
		if (ev.getClickCount() == 1) {
			return;
		}

		if (routeListTable.checkMouseEventOnHeader(ev)) {
			return;
		}

		handleChoice(null);
	}

	/**
	 * Enter makes the choice; arrow and page keys also call handleScroll from the base class.
	 */
	@FXML
	private void handleTableKeyPress(KeyEvent ev) {
		if (ev.getCode().equals(KeyCode.ENTER)) {
			handleChoice(null);
			return;
		}

		if ((ev.getCode() == KeyCode.UP) || (ev.getCode() == KeyCode.KP_UP) || (ev.getCode() == KeyCode.PAGE_UP)
				|| (ev.getCode() == KeyCode.DOWN) || (ev.getCode() == KeyCode.KP_DOWN)
				|| (ev.getCode() == KeyCode.PAGE_DOWN)) {
			handleScroll();
		}
	}

	/**
	 * Adds each checked route (isSelected, not the table selection) that is not the excluded id
	 * and not already in the caller's list. E.g. A and B checked, A already in the list, B
	 * excluded: selected becomes true for A, nothing is added, and the dialog still closes with
	 * OK. With no eligible checked route nothing happens.
	 */
	public void handleChoice(ActionEvent actionEvent) {
		boolean selected = false;
		for (int i = 0; i < routeListTable.getItems().size(); i++) {
			Route route = routeListTable.getItems().get(i);
			if (route.isSelected() && (excludedId == null || !route.getId().equals(excludedId))) {
				selected = true;
				boolean find = false;
				if (routes != null) {
					for (Route r : routes) {
						if (r.getId().equals(route.getId())) {
							find = true;
							break;
						}
					}
				}
				if (!find) {
					routes.add(route);
				}
			}
		}
		if (!selected) {
			return;
		}
		// The result is set at once, while closing waits for a later run on the FX thread.
		stage.setResult(ButtonType.OK);
		Platform.runLater(() -> {
			stage.close();
		});
	}

	@Override
	public void editObject(Route route) {
	}

	@Override
	public void removeObject(Route route) {
	}

	/**
	 * Selects the row whose id matches, so a route selected before a reload stays selected; if the
	 * id is gone, the selection is left as the reload left it.
	 */
	private void selectObjectById(UUID id) {
		ObservableList<Route> rows = routeListTable.getItems();
		for (Route route : rows) {
			if (route.getId().equals(id)) {
				// post selection of last selected object
				routeListTable.getSelectionModel().select(route);
				return;
			}
		}
	}

	/**
	 * Handles each successful reply by its key. Each branch counts down the latch and moves UI
	 * work into runLater. After the branches, once the latch is at zero, a route list reload is
	 * queued if listRequest is still set.
	 */
	@Override
	public void responseDone(Object o, String reqKey) {
		if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
			// A lone affiliate is checked automatically; otherwise an affiliate is checked again
			// when its id appears in the saved comma-joined ids, found by substring search.
			List<Affiliate> affiliateList = (List<Affiliate>) o;
			final ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);

			requestsToSent.countDown();

			Platform.runLater(() -> {
				cbAffiliate.getCheckModel().clearChecks();
				cbAffiliate.getItems().clear();
				cbAffiliate.getItems().addAll(rows);
				if (affiliateList.size() == 1) {
					cbAffiliate.getCheckModel().checkAll();
				} else {
					if (affiliateSearchIds != null) {
						for (int i = 0; i < affiliateList.size(); i++) {
							if (affiliateSearchIds != null
									&& affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
								cbAffiliate.getCheckModel().check(i);
							}
						}
					}
				}

				// Checks restored here lead on to loadWarehouses, whose reply restores the
				// warehouse checks in turn.
				String affiliateIds = getAffiliateIds();
				if (affiliateIds != null) {
					loadWarehouses(affiliateIds);
				}

				// The list is reloaded here only when no affiliate stays checked although some were saved
				// before the refresh. Otherwise the next level restores its checks first, or the end of
				// responseDone reloads.
				if (listRequest &&
						affiliateIds == null && affiliateSearchIds != null) {
					listRequest = false;
					getList(routeListTable.getSort(), startRow, rowsCount);
				}
			});

			logger.debug("Affiliates loaded...RouteListController");
		}

		// Same restore as for affiliates: a lone warehouse is checked, otherwise saved ids are
		// matched as substrings. The list is reloaded here only when no warehouse stays checked
		// although some were saved.
		if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
			List<Warehouse> warehouseList = (List<Warehouse>) o;
			final ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);

			requestsToSent.countDown();

			Platform.runLater(() -> {
				cbWarehouse.getCheckModel().clearChecks();
				cbWarehouse.getItems().clear();
				cbWarehouse.getItems().addAll(rows);
				if (warehouseList.size() == 1) {
					cbWarehouse.getCheckModel().check(0);
				} else {
					if (warehouseSearchIds != null) {
						for (int i = 0; i < warehouseList.size(); i++) {
							if (warehouseSearchIds != null
									&& warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
								cbWarehouse.getCheckModel().check(i);
							}
						}
					}
				}

				String warehouseIds = getWarehouseIds();

				if (listRequest &&
						warehouseIds == null && warehouseSearchIds != null) {
					listRequest = false;
					getList(routeListTable.getSort(), startRow, rowsCount);
				}
			});
			logger.debug("Warehouses loaded...RouteListController");
		}

		// The re-fetched carrier replaces the stored one; a null reply clears both the filter and
		// its field.
		if (reqKey.equals(REQ_CARRIER_CHECK)) {
			carrier = (Counterparty) o;
			requestsToSent.countDown();

			String carrierName = carrier == null ? "" : carrier.getName();
			Platform.runLater(() -> tfCarrier.setText(carrierName));
		}

		if (reqKey.equals(REQ_DELIVERYZONE_CHECK)) {
			deliveryZone = (DeliveryZone) o;
			requestsToSent.countDown();

			String deliveryZoneName = deliveryZone == null ? "" : deliveryZone.getName();
			Platform.runLater(() -> tfDeliveryZone.setText(deliveryZoneName));
		}

		if (reqKey.equals(REQ_VEHICLE_CHECK)) {
			vehicle = (Vehicle) o;
			requestsToSent.countDown();

			String vehicleName = vehicle == null ? "" : vehicle.getName();
			Platform.runLater(() -> tfVehicle.setText(vehicleName));
		}

		if (reqKey.equals(REQ_DRIVER_CHECK)) {
			driver = (Person) o;
			requestsToSent.countDown();

			// The driver is shown by its toString, as in handleDriverChoice.
			String driverName = driver == null ? "" : driver.toString();
			Platform.runLater(() -> tfDriver.setText(driverName));
		}

		// Any route list reply clears listRequest, since the table now holds fresh rows.
		if (REQ_ROUTE_LIST.equals(reqKey)) {
			FilteredTableResponse<Route> resp = (FilteredTableResponse<Route>) o;

			final ObservableList<Route> rows = FXCollections.observableArrayList(resp.getRows());
			int rowCount = resp.getFullCount();
			requestsToSent.countDown();

			listRequest = false;

			// Paging state from the base class is updated on the FX thread together with the
			// table: totalRows takes the server's full count and startRow the start the server
			// answered with.
			Platform.runLater(() -> {
				totalRows = rowCount;
				startRow = resp.getStart();
				// The selection is read before the rows are swapped so it can be restored by id
				// afterwards; with no prior selection the first row is selected.
				Route route = routeListTable.getSelectionModel().getSelectedItem();

				lastScrollIndex = routeListTable.getFirstVisibleIndex();
				routeListTable.getItems().clear();
				routeListTable.setItems(rows);
				routeListTable.refresh();
				routeListTable.setCursor(Cursor.DEFAULT);

				loadedRows = rows.size();
				logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

				if (route != null) {
					selectObjectById(route.getId());
				} else {
					if (routeListTable.getItems().size() > 0) {
						routeListTable.getSelectionModel().select(routeListTable.getItems().get(0));
					}
				}
				addScrollBarListener();
			});

			logger.debug("List loaded...RouteListController");
		}

		// While replies are still expected nothing more is done; the last counted reply falls
		// through and queues the reload.
		if (requestsToSent.getCount() > 0) {
			return;
		}
		try {
			requestsToSent.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Platform.runLater(() -> {
			if (listRequest) {
				getList(routeListTable.getSort(), startRow, rowsCount);
			}
		});

	}

	/**
	 * Counts failed replies down like successful ones so the latch still reaches zero, then shows
	 * the error in an alert owned by this dialog.
	 */
	@Override
	public void responseError(int status, Exception e, String reqKey) {
		if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
				|| REQ_CARRIER_CHECK.equals(reqKey) || REQ_DRIVER_CHECK.equals(reqKey)) {
			requestsToSent.countDown();
			// A failed affiliate list never requests warehouses, so the warehouse count is released too.
			if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
				requestsToSent.countDown();
			}
			// When this failure was the last expected reply, it queues the route list reload that
			// responseDone would have queued.
			if (requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					if (listRequest) {
						getList(routeListTable.getSort(), startRow, rowsCount);
					}
				});
			}
		}
		// The exception message is parsed as a JSON ServerResponse. A message that is not such
		// JSON is shown as it is.
		ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		String msg;
		try {
			resp = om.readValue(e.getMessage(), ServerResponse.class);
		} catch (JsonProcessingException | IllegalArgumentException ex) {
			resp = null;
		}
		if (resp != null) {
			if (resp.getData() != null) {
				// When the data does not fit the translated pattern, the bare translated message
				// is shown instead.
				try {
					msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
				} catch (Exception ex) {
					msg = Translation.translate(resp.getMessageKey());
				}
			} else {
				msg = Translation.translate(resp.getMessageKey());
			}
		} else {
			// With neither message present a generic translated error is shown; otherwise the
			// localized message wins over the plain one.
			if (e.getLocalizedMessage() == null && e.getMessage() == null) {
				msg = Translation.translate("error.server.unknown");
			} else {
				msg = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.getMessage();
			}
		}
		String finalMsg = msg;
		Platform.runLater(() -> {
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
			alert.showAndWait();
		});
	}

	/**
	 * Any sort change starts again from the first page: paging state is reset to row 0 and one
	 * page of ROWS_PER_PAGE rows before the list is fetched.
	 */
	@Override
	public void handleSortChanged(List<String> order) {
		startRow = 0;
		rowsCount = ROWS_PER_PAGE;
		oldStartRow = startRow;
		oldRowsCount = rowsCount;
		loadedRows = 0;

		getList(order, startRow, rowsCount);
	}

	/**
	 * Search reuses the sort path, so a new search also starts from the first page with the
	 * current sort.
	 */
	public void handleSearchButton(ActionEvent actionEvent) {
		handleSortChanged(routeListTable.getSort());
	}

	/**
	 * Each choice dialog sets its filter only when closed with OK; cancelling keeps the previous
	 * value and text.
	 */
	public void handleCarrierChoice() {
		CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);
		dlg.showAndWait();
		if (ButtonType.OK.equals(dlg.getResult())) {
			carrier = dlg.getSelectedCounterparty();
			tfCarrier.setText(carrier.getName());
		}
	}

	public void handleDeliveryZoneChoice() {
		DeliveryZoneChoiceDialog dlg = new DeliveryZoneChoiceDialog(stage);
		dlg.showAndWait();
		if (ButtonType.OK.equals(dlg.getResult())) {
			deliveryZone = dlg.getSelectedDeliveryZone();
			tfDeliveryZone.setText(deliveryZone.getName());
		}
	}

	public void handleVehicleChoice() {
		VehicleChoiceDialog dlg = new VehicleChoiceDialog(stage);
		dlg.showAndWait();
		if (ButtonType.OK.equals(dlg.getResult())) {
			vehicle = dlg.getSelectedVehicle();
			tfVehicle.setText(vehicle.getName());
		}
	}

	public void handleDriverChoice() {
		PersonChoiceDialog dlg = new PersonChoiceDialog(stage);
		dlg.showAndWait();
		if (ButtonType.OK.equals(dlg.getResult())) {
			driver = dlg.getPerson();
			tfDriver.setText(driver.toString());
		}
	}

	/**
	 * Each clear button drops the filter value and its text; the list is not reloaded until the
	 * next search.
	 */
	@FXML
	public void handleClearDeliveryZone(ActionEvent actionEvent) {
		deliveryZone = null;
		tfDeliveryZone.setText("");
	}

	@FXML
	public void handleClearVehicle(ActionEvent actionEvent) {
		vehicle = null;
		tfVehicle.setText("");
	}

	@FXML
	public void handleClearCarrier(ActionEvent actionEvent) {
		carrier = null;
		tfCarrier.setText("");
	}

	@FXML
	public void handleClearDriver(ActionEvent actionEvent) {
		driver = null;
		tfDriver.setText("");
	}

	/**
	 * Resets every filter and reloads from the first page. An affiliate box with a lone entry
	 * keeps its check and its warehouse list, matching the automatic checks in responseDone; e.g.
	 * one affiliate and three warehouses leaves the affiliate checked and the three warehouses
	 * listed but unchecked.
	 */
	public void handleClearFilter(ActionEvent actionEvent) {
		cbStatus.getSelectionModel().select(null);
		cbOperation.getSelectionModel().select(null);

		if (cbAffiliate.getItems().size() > 1) {
			cbAffiliate.getCheckModel().clearChecks();
		}

		if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
			cbWarehouse.getCheckModel().clearChecks();
		}

		if (cbAffiliate.getItems().size() > 1) {
			cbWarehouse.getItems().clear();
		}

		tfCode.setText("");
		tfOrderCode.setText("");
		tfCarrier.setText("");
		carrier = null;
		tfDeliveryZone.setText("");
		deliveryZone = null;
		tfVehicle.setText("");
		vehicle = null;
		tfDriver.setText("");
		driver = null;

		dpdateFrom.setValue(null);
		dpdateTo.setValue(null);
		dpOrderDateCreateFrom.setValue(null);
		dpOrderDateCreateTo.setValue(null);

		// The saved ids are dropped too, so a later refreshContent restores no old checks.
		affiliateSearchIds = null;
		warehouseSearchIds = null;

		handleSortChanged(routeListTable.getSort());
	}
}
