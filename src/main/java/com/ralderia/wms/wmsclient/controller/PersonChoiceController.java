/*
 * Lets the user pick one person from a paged, sortable, filterable table in a dialog, and reports
 * the outcome through the dialog result and the table selection. init links the dialog and table.
 * refreshContent reloads the position list used as a filter, and the person page is requested
 * through getList only once that reply or its error has arrived. Both replies come through the
 * shared NetworkCallback methods, told apart by request key, and every change to controls is
 * posted to the JavaFX thread. A CountDownLatch of one and the listRequest flag tie the two
 * requests together, so the list is fetched after the positions reply rather than alongside it.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.common.model.Position;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetPositionsRequest;
import com.ralderia.wms.wmsclient.net.request.PostPersonFilteredListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonChoiceController extends DataScrollableController<Person> implements EditController, NetworkCallback<Object>, TableSortListener, ModelTableController<Person> {
	private final Logger logger = LoggerFactory.getLogger(PersonChoiceController.class);
	private static final String REQ_POSITIONS = "positions";
	private static final String REQ_PERSON_LIST = "person_list";

	/**
	 * Metadata for the "person" model, read once from the cache; its model name drives the
	 * permission checks and it is handed to the table in init.
	 */
	private final ModelMetaData modelMetaData;
	private String oldFilterText = null;
	@FXML
	BorderPane tablePane;
	@FXML
	Button bnAdd;
	@FXML private Button bnExport;
	@FXML
	Label lCountRows;
	@FXML
	TextField tfFilter;
	@FXML CheckComboBox<Position> cbPosition;
	@FXML
	ModelTable<Person> personListTable;

	private AbstractEditDialog stage;
	private Employee currEmployee;
	private boolean permissionToEdit;
	private boolean permissionToAdd;
	/**
	 * Latch of one, created by refreshContent and counted down by the positions reply or its
	 * error; responseDone and responseError both read it.
	 */
	private CountDownLatch requestsToSent;
	
	/**
	 * True from a refresh until a person page arrives; the deferred list load in both callbacks
	 * runs only while it is set.
	 */
	private boolean listRequest = true;
	/**
	 * Comma-joined ids of the positions that were checked before the refresh, used to check them
	 * again once the combo box is refilled.
	 */
	private String positionSearchIds;

	public PersonChoiceController() {
		super();
		this.modelMetaData = ModelMetaDataCache.getInstance().get("person");
		currEmployee = Session.getInstance().getEmployee();

		// Edit and add rights are both granted by WRITE on the person model, so a user without it
		// gets false for both.
		permissionToEdit = false;
		if (currEmployee.havePermission(modelMetaData.getModelName(), 
				EmployeePermissions.Permission.WRITE)) {
			permissionToEdit = true;
		}
		
		permissionToAdd = false;
		if (currEmployee.havePermission(modelMetaData.getModelName(), 
				EmployeePermissions.Permission.WRITE)) {
			permissionToAdd = true;
		}
	}
	
	/**
	 * Joins the ids of the checked items with commas, for example two checked positions give
	 * "id1,id2"; with none checked it returns null so callers can leave the filter out.
	 */
	private String getPositionIds() {
		StringBuilder sb = new StringBuilder();
		ObservableList<Position> positions = cbPosition.getCheckModel().getCheckedItems();
		for (Position p : positions) {
			// The comma goes before every id except the first, so the result never starts or ends
			// with one.
			if (!sb.toString().equals("")) {
				sb.append(",");
			}
			sb.append(p.getId().toString());
		}
		if (!sb.toString().equals("")) {
			return sb.toString();
		} 
		return null;
	}
	
	/**
	 * Reads the table selection, so it returns null when no row is selected.
	 */
	public Person getPerson() {
		return personListTable.getSelectionModel().getSelectedItem();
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

	@Override
	public void handleClose() {
		// Sets the result to CANCEL, which the caller can tell apart from the OK set by
		// handleChoice.
		stage.setResult(ButtonType.CANCEL);
		stage.close();
	}

	/**
	 * Starts a reload: it saves the current position checks, then asks only for positions; the
	 * person list follows from responseDone or responseError once that reply is in.
	 */
	public void refreshContent() {
		positionSearchIds = getPositionIds();

		GetPositionsRequest posreq = new GetPositionsRequest(this, REQ_POSITIONS);
		// The latch must exist before the request is sent, because the reply counts it down.
		requestsToSent = new CountDownLatch(1);
		posreq.makeRequest();

		listRequest = true;
	}

	/**
	 * An empty or null order falls back to the table's current sort. The filter text always goes
	 * into the request, but position ids go into the filter map only when at least one position is
	 * checked. The reply arrives in responseDone under REQ_PERSON_LIST.
	 */
	@Override
	public void getList(List<String> order, int start, int count) {
		if ((order == null) || (order.size() == 0)) {
			order = personListTable.getSort();
		}

		FilteredTableRequest params = new FilteredTableRequest();
		Map<String, Object> filterMap = params.getFilterMap();
		params.setFilter(tfFilter.getText());
		String positionIds = getPositionIds();
		if (positionIds != null) {
			filterMap.put("positionIds", positionIds);
		}
		
		params.setOrder(order);
		params.setStart(start);
		params.setCount(count);

		PostPersonFilteredListRequest req = new PostPersonFilteredListRequest(params, this, REQ_PERSON_LIST);
		req.makeRequest();
	}

	/**
	 * Links the table to the scrolling base class through setTable, hides the add button without
	 * add rights, and registers this controller for sort changes and table callbacks.
	 */
	public void init(AbstractEditDialog stage) {
		this.stage = stage;
		setTable(personListTable);
		if (!permissionToAdd) {
			bnAdd.setVisible(false);
		}
		
		personListTable.setSortListener(this);
		personListTable.init(modelMetaData, this);
	}

	/**
	 * The new page holds new row objects, so the old selection is found again by id; if that id is
	 * not on the page, nothing is selected.
	 */
	private void selectObjectById(UUID id) {
		ObservableList<Person> rows = personListTable.getItems();
		for (Person p : rows) {
			if (p.getId().equals(id)) {
				personListTable.getSelectionModel().select(p);
				return;
			}
		}
	}

	@Override
	public void responseDone(Object resultInstance, String reqKey) {
		if (reqKey.equals(REQ_POSITIONS)) { // Должности сотрудников
			// The combo box is emptied and refilled, then each position whose id occurs in
			// positionSearchIds is checked again; the match is a substring test on the joined
			// string.
			List<Position> posList = (List<Position>) resultInstance;
			ObservableList<Position> rows = FXCollections.observableArrayList(posList);
			Platform.runLater(()-> {
				cbPosition.getCheckModel().clearChecks();
				cbPosition.getItems().clear();
				cbPosition.getItems().addAll(rows);
				for (int i = 0; i < posList.size(); ++i) {
					if ((positionSearchIds != null) && (positionSearchIds.indexOf(posList.get(i).getId().toString()) >= 0)) {
						cbPosition.getCheckModel().check(i);
					}
				}
			});
			// Counted down at once, not inside the runLater, so the count check further down
			// already sees zero in this same call.
			requestsToSent.countDown();
		}

		if (reqKey.equals(REQ_PERSON_LIST)) {
			// fullCount is the server-side total and start is the offset of the first row; for
			// example start 50 with 50 rows and fullCount 120 is shown as rows 51 - 100 of 120.
			FilteredTableResponse<Person> resp = (FilteredTableResponse<Person>) resultInstance;
			ObservableList<Person> rows = FXCollections.observableArrayList(resp.getRows());
			int rowCount = resp.getFullCount();
			
			// Cleared before the runLater, so the deferred load at the end of this call does not
			// request the same page again.
			listRequest = false;
			Platform.runLater(()-> {
				totalRows = rowCount;
				startRow = resp.getStart();
				// The selection is read before the items are replaced so that it can be restored
				// by id afterwards.
				Person p = personListTable.getSelectionModel().getSelectedItem();
				lastScrollIndex = personListTable.getFirstVisibleIndex();
				personListTable.getItems().clear();
				personListTable.setItems(rows);
				personListTable.refresh();
				personListTable.updateWidth(personListTable.getWidth());
				personListTable.setCursor(javafx.scene.Cursor.DEFAULT);
				loadedRows = rows.size();
				logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
				// Shows the 1-based first row, the last row and the total; when totalRows is 0 the
				// first number is 0 rather than 1.
				lCountRows.setText(Translation.translate("common.browsing") +  " "  +  (totalRows > 0? (startRow+1): 0)  +  " - "  +   (startRow+loadedRows)  + " " + Translation.translate("common.from") + " " + totalRows);
				if (p != null) {
					selectObjectById(p.getId());
				}
				addScrollBarListener();
			});
		}
		
		// Если каких-то ответов не хватает, то продолжим ждать
		if (requestsToSent.getCount() > 0) return;
		
		// Ответы пришли. Значит надо догрузить список
		try {
			// The count is already zero at this point, so await returns at once and the timeout
			// only bounds the wait.
			requestsToSent.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached after either reply once the latch is zero; the list is loaded only if no page
		// has arrived since the refresh, using the current sort and the base class's startRow and
		// rowsCount.
		Platform.runLater(()-> {
			if (listRequest) {
				getList(personListTable.getSort(), startRow, rowsCount);
			}
		});
	}

	@Override
	public void responseError(int status, Exception error, String reqKey) {
		// A failed positions request still releases the latch and loads the list, so the table
		// fills even though the position choices were not refreshed.
		if (reqKey.equals(REQ_POSITIONS)) {
			requestsToSent.countDown();
			Platform.runLater(()-> {
				if (listRequest) {
					getList(personListTable.getSort(), startRow, rowsCount);
				}
			});
		}
			// The error message is expected to hold a JSON server response. Text that does not
			// parse is shown as it is.
			ObjectMapper om = new ObjectMapper();
			ServerResponse<LinkedHashMap> resp = null;
			try {
				resp = om.readValue(error.getMessage(), ServerResponse.class);
			} catch (JsonProcessingException | IllegalArgumentException e) {
				resp = null;
			}
			String msg;
			// A parsed response supplies a translation key; its data, when present, fills the
			// format's placeholders, and a format that does not fit falls back to the plain
			// translated text.
			if (resp != null) {
				if (resp.getData() != null) {
					try {
						msg = String.format(Translation.translate(resp.getMessageKey()),
								resp.getData());
					} catch (Exception e) {
						msg = Translation.translate(resp.getMessageKey());
					}
				} else
					msg = Translation.translate(resp.getMessageKey());
			} else {
				// Without a parsed response, the exception text is shown, preferring the localized
				// message; the unknown-server-error text is used only when both messages are null.
				if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
					msg = Translation.translate("error.server.unknown");
				} else {
					msg = error.getLocalizedMessage() != null? error.getLocalizedMessage(): error.getMessage(); 
				}
			}
			String finalMsg = msg;
			// Shown on the JavaFX thread with the dialog as owner, for every failed request, the
			// positions request included.
			Platform.runLater(() -> {
				AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
				alert.showAndWait();
			});
	};
	
	
	/**
	 * Enter chooses the selected row; the main and keypad arrow keys and the page keys hand over
	 * to the base class's scroll handling.
	 */
	@FXML public void handleTableKeyPress(KeyEvent ev) {
		if (ev.getCode().equals(KeyCode.ENTER)) {
			handleChoice(null);
		}
		if ((ev.getCode() == KeyCode.UP) || (ev.getCode() == KeyCode.KP_UP) || (ev.getCode() == KeyCode.PAGE_UP)) {
			handleScroll();
		}
		if ((ev.getCode() == KeyCode.DOWN) || (ev.getCode() == KeyCode.KP_DOWN) || (ev.getCode() == KeyCode.PAGE_DOWN)) {
			handleScroll();
		}
	}
	
	@FXML public void handleTableClick(MouseEvent ev) {
		// Only clicks with a count above one, on a row rather than on the column header, choose a
		// person.
		if (ev.getClickCount() == 1) return;
		if (personListTable.checkMouseEventOnHeader(ev)) return;
		handleChoice(null);
	}
	
	/**
	 * Does nothing when no row is selected; otherwise the result is set to OK first and the close
	 * is posted to the JavaFX thread.
	 */
	public void handleChoice(ActionEvent actionEvent) {
		Person person = personListTable.getSelectionModel().getSelectedItem();
		if (person == null) return;
		stage.setResult(ButtonType.OK);
		Platform.runLater(()-> {
			stage.close();
		});
	}

	@Override
	public void editObject(Person p) {

	}

	@Override
	public void removeObject(Person p) {

	}

	@Override
	public void handleSortChanged(List<String> sortFields) {
		// A new sort starts over at row 0 with ROWS_PER_PAGE rows, resetting the paging counters,
		// then fetches with the new sort fields.
		startRow = 0;
		rowsCount = ROWS_PER_PAGE;
		oldStartRow = startRow;
		oldRowsCount = rowsCount;
		loadedRows = 0;

		getList(sortFields, startRow, rowsCount);
	}
	
	public void handleSearchButton(ActionEvent actionEvent) {
		// Same paging reset as a sort change, but keeps the table's current sort and uses the
		// filter text and position checks as they are now.
		startRow = 0;
		rowsCount = ROWS_PER_PAGE;
		oldStartRow = startRow;
		oldRowsCount = rowsCount;
		loadedRows = 0;

		getList(personListTable.getSort(), startRow, rowsCount);
	}

	public void handleClearFilter(ActionEvent actionEvent) {
		// Clears only the inputs; the table keeps its rows until the next search.
		tfFilter.setText("");
		cbPosition.getCheckModel().clearChecks();
	}
}
