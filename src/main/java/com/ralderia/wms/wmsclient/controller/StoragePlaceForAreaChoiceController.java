/*
 * Lets the user pick one storage place inside a given storage area, filtered by place types and by
 * row, block, level and place numbers. init stores the area, the allowed type ids, the product and
 * the detail mode, then asks the server for place types. getList builds a filter request and sends
 * it, and responseDone routes each answer by its request key, filling the type combo box or
 * replacing the table rows on the JavaFX thread. Sort changes, the search button and clearing the
 * filter all restart loading from row 0. Choosing a row stores it in place, sets the dialog result
 * to OK and closes the dialog, after which getPlace returns it.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceWithItemsListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoragePlaceForAreaChoiceController extends DataScrollableController<ClientStoragePlace>
  implements EditController, NetworkCallback<Object>, TableSortListener, ModelTableController<ClientStoragePlace> {

  /**
   * Request key for the type list; it is passed to the request and matched in responseDone.
   */
  private final static String REQ_STORAGEPLACE_TYPE_LIST = "storageplace_type_list";
  /**
   * Shared by both place-list request classes, so responseDone handles short and full answers on
   * the same path.
   */
  private final static String REQ_STORAGEPLACE_FILTERED_LIST = "storageplace_list";

  private final Logger LOGGER = LoggerFactory.getLogger(StoragePlaceForAreaChoiceController.class);

  @FXML
  public ModelTable<ClientStoragePlace> tblStoragePlaces;

  @FXML
  private CheckComboBox<SPType> cbType;

  @FXML
  private Label lType;

  @FXML
  private TextField tfArea;

  @FXML
  public IntegerSpinner spnRow;

  @FXML
  public IntegerSpinner spnBlock;

  @FXML
  public IntegerSpinner spnLevel;

  @FXML
  public IntegerSpinner spnPlace;

  private AbstractEditDialog stage;

  /**
   * Column metadata looked up under "storageplace_choice" and handed to the table in init.
   */
  private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("storageplace_choice");

  /**
   * Counts requests sent but not yet answered: init creates it with 1 for the type request,
   * getList replaces it with a latch one higher per list request, and each response counts it
   * down.
   */
  private CountDownLatch requestsToSent;

  /**
   * Row chosen by the user; stays null until handleChoice finds a selected row.
   */
  private StoragePlace place;

  private ClientStorageArea area;

  /**
   * Comma-separated type ids from the area; when non-null it narrows both the types offered in
   * cbType and the place query via "typeTypeIds".
   */
  private String typesId;

  private UUID productId;

  /**
   * True sends PostStoragePlaceListRequest; false sends PostStoragePlaceWithItemsListRequest.
   */
  private boolean shortInfo;

  @Override
  public AbstractEditDialog getStage() {
    return stage;
  }

  public void refreshContent() {
    // Reloads the current window of rows using the inherited paging fields and the table's current
    // sort.
    getList(tblStoragePlaces.getSort(), startRow, rowsCount);
  }

  public StoragePlace getPlace() {
    return place;
  }

  //----------------------------------------------------------------------------------------------------------
  // -- Утилиты

  /***
   * Вернуть список идентификаторов выбранных типов складских мест
   * @return Строка с разделенными запятой идентификаторами
   */
  private String getTypeIds() {
    // Joins checked type ids with commas, adding a separator only once the builder is non-empty;
    // checked ids A and B give "A,B". With nothing checked it returns null, so getList leaves out
    // the "typeIds" key.
    StringBuilder sb = new StringBuilder();
    ObservableList<SPType> spTypes = cbType.getCheckModel().getCheckedItems();
    for(SPType spType : spTypes) {
      if (!"".equals(sb.toString()))
        sb.append(",");
      sb.append(spType.getId().toString());
    }

    if (!"".equals(sb.toString()))
      return sb.toString();

    return null;
  }

  //----------------------------------------------------------------------------------------------------------
  // -- Инициализация

  /***
   * Инициализировать диалог
   * @param stage Диалог
   * @param area Выбранная площадка
   * @param typesId Строка с разделенными запятой идентификаторами типов складских мест
   * @param productId Выбранная продукция
   * @param shortInfo Загружать только краткие данные о складских местах
   */
  public void init(AbstractEditDialog stage, ClientStorageArea area, String typesId, UUID productId, boolean shortInfo) {
    // area must be non-null, since its toString fills tfArea here and its id is read by every
    // getList call.
    this.stage = stage;
    this.area = area;
    this.typesId = typesId;
    this.productId = productId;
    this.shortInfo = shortInfo;

    setTable(tblStoragePlaces);

    // Сделаем постоянную подгрузку списка с сервера по 300 записей
    ROWS_PER_PAGE = 300;
    // ROWS_PER_PAGE is an inherited field; the current and previous window sizes are set to match
    // so the first load and later scrolling use 300 rows.
    this.rowsCount = ROWS_PER_PAGE;
    this.oldRowsCount = ROWS_PER_PAGE;

    // Заполняем поле с наименованием площадки
    tfArea.setText(area.toString());

    // Подгрузка с сервера списка типов складских мест
    GetSPTypeListRequest sptReq = new GetSPTypeListRequest(this, REQ_STORAGEPLACE_TYPE_LIST);
    // The latch is created before makeRequest so the response's countdown always finds it.
    requestsToSent = new CountDownLatch(1);
    sptReq.makeRequest();

    tblStoragePlaces.setSortListener(this);

    tblStoragePlaces.init(modelMetaData, this);

    tblStoragePlaces.setOnKeyPressed(new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent event) {
        // Up, down and page keys call the inherited handleScroll, so keyboard navigation can
        // trigger paging the same way the scroll bar does.
        if ((event.getCode() == KeyCode.UP) ||
          (event.getCode() == KeyCode.KP_UP) ||
          (event.getCode() == KeyCode.PAGE_UP) ||
          (event.getCode() == KeyCode.DOWN) ||
          (event.getCode() == KeyCode.KP_DOWN) ||
          (event.getCode() == KeyCode.PAGE_DOWN)) {
          handleScroll();
        }
      }
    });
  }

  /***
   * Подгрузка с сервера списка складских мест выбранной площадки
   * @param order начальный порядок сортировки
   * @param start начальная строка
   * @param count количество подгружаемых строк
   */
  @Override
  public void getList(List<String> order, int start, int count) {
    // A null or empty order falls back to the table's current sort columns.
    if ((order == null) || order.size() == 0)
      order = tblStoragePlaces.getSort();

    FilteredTableRequest params = new FilteredTableRequest();
    Map<String, Object> filterMap = params.getFilterMap();

    // Формируем список идентификаторов типов складских мест из фильтра
    String typeIds = getTypeIds();

    // Если задан список типов из StorageArea, то текущий фильтр его использует или пропускает без изменения
    if (typesId != null)
      filterMap.put("typeTypeIds", typesId);

    // Если задан список типов складских мест в фильтре, то передаем фильтр на сервер
    if (typeIds != null)
      filterMap.put("typeIds", typeIds);

    // Задаем выбранную площадку
    filterMap.put("areaIds", area.getId().toString());

    // Задаем продукцию, которую хотим получить на хранение
    if (productId != null)
      filterMap.put("productId", productId.toString());

    // A spinner at null or 0 means no filter on that coordinate; row 3 adds "row"=3 to the map.
    // The same rule holds for block, level and place.
    if (spnRow.getValue() != null && spnRow.getValue() != 0)
      filterMap.put("row", spnRow.getValue());

    if (spnBlock.getValue() != null && spnBlock.getValue() != 0)
      filterMap.put("block", spnBlock.getValue());

    if (spnLevel.getValue() != null && spnLevel.getValue() != 0)
      filterMap.put("level", spnLevel.getValue());

    if (spnPlace.getValue() != null && spnPlace.getValue() != 0)
      filterMap.put("place", spnPlace.getValue());

    params.setFilterMap(filterMap);

    params.setOrder(order);
    params.setStart(start);
    params.setCount(count);
    // Загружаем с сервера данные
    if (shortInfo) {
      // Short mode loads places without their items.
      PostStoragePlaceListRequest req =
        new PostStoragePlaceListRequest(params,this, REQ_STORAGEPLACE_FILTERED_LIST);
      if (requestsToSent == null)
        requestsToSent = new CountDownLatch(1);
      else {
        synchronized (this) {
          // The new latch holds one more than the pending count: with one request outstanding it
          // starts at 2. The lock is the same monitor countDownRequests uses.
          requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
      }
      req.makeRequest();
    } else {
      PostStoragePlaceWithItemsListRequest req =
        new PostStoragePlaceWithItemsListRequest(params,this, REQ_STORAGEPLACE_FILTERED_LIST);
      if (requestsToSent == null)
        requestsToSent = new CountDownLatch(1);
      else {
        synchronized (this) {
          requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
      }
      req.makeRequest();
    }
  }

  /**
   * Synchronized on the controller so a countdown cannot interleave with getList swapping in a new
   * latch.
   */
  private synchronized void countDownRequests() {
    requestsToSent.countDown();
  }

  /***
   * Выбрать строку в таблице по идентификатору
   * @param id Идентификатор складского места
   */
  private void selectObjectById(UUID id) {
    // Linear scan by id that selects the first match; if the row is not in the new page, the
    // selection is left unchanged.
    ObservableList<ClientStoragePlace> rows = tblStoragePlaces.getItems();
    for (ClientStoragePlace sp : rows) {
      if (sp.getId().equals(id)) {
        tblStoragePlaces.getSelectionModel().select(sp);
        return;
      }
    }
  }

  /***
   * Обработать успешный результат запроса с сервера
   * @param resultInstance Результат запроса
   * @param reqKey Ключ запроса
   */
  @Override
  public void responseDone(Object resultInstance, String reqKey) {
    if (REQ_STORAGEPLACE_TYPE_LIST.equals(reqKey)) {
      // The response is a list of SPType. When typesId is set, the loop below walks backwards so
      // that removing index i leaves lower, unvisited indices in place, and drops each type whose
      // parent type id is not found in typesId by indexOf.
      List<SPType> typeList = (List<SPType>) resultInstance;
      countDownRequests();

      // Если задан список идентификаторов типов, то удаляем из результата лишние
      if (typesId != null)
        for (int i = typeList.size() - 1; i >= 0; i--)
          if (!(typesId.indexOf(typeList.get(i).getType().getId()) >= 0))
            typeList.remove(i);

      ObservableList<SPType> olist = FXCollections.observableArrayList(typeList);
      // Checks are cleared before the items are replaced, so no checked entry refers to a removed
      // type; Platform.runLater runs this on the JavaFX application thread.
      Platform.runLater(() -> {
        // перекидываем данные о типах
        cbType.getCheckModel().clearChecks();
        cbType.getItems().clear();
        cbType.getItems().addAll(olist);
      });

      LOGGER.debug("Types loaded");
    }

    if (reqKey.equals(REQ_STORAGEPLACE_FILTERED_LIST)) {
      FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
      ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
      // The full count is the server-side total for the filter, not the number of rows in this
      // page; paging logic uses it as totalRows.
      int rowCount = resp.getFullCount();

      countDownRequests();
      this.totalRows = rowCount;

      Platform.runLater(() -> {
        // The selection and the first visible index are captured before the rows are replaced, so
        // the same place can be reselected by id afterwards.
        ClientStoragePlace sp = tblStoragePlaces.getSelectionModel().getSelectedItem();
        lastScrollIndex = tblStoragePlaces.getFirstVisibleIndex();
        LOGGER.debug(String.format("lastScrollIndex = %d", lastScrollIndex));

        tblStoragePlaces.getItems().clear();
        tblStoragePlaces.setItems(rows);
        tblStoragePlaces.refresh();
        tblStoragePlaces.updateWidth(tblStoragePlaces.getWidth());
        tblStoragePlaces.setCursor(Cursor.DEFAULT);

        // Rows actually received, for example 300 for a full page or fewer near the end.
        loadedRows = rows.size();
        LOGGER.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

        if (sp != null) selectObjectById(sp.getId());

        // The inherited scroll bar listener is attached after the new rows are in place.
        addScrollBarListener();
      });

      LOGGER.debug("Storageplaces loaded");

    }
  }

  /***
   * Обработать возвращенную сервером ошибку
   * @param status Статус
   * @param error Ошибка
   * @param reqKey Ключ запроса
   */
  @Override
  public void responseError(int status, Exception error, String reqKey) {
    ObjectMapper om = new ObjectMapper();
    ServerResponse<LinkedHashMap> resp = null;

    try {
      // The error text is tried as a JSON ServerResponse; on a parse failure resp stays null and
      // the raw exception text is shown instead.
      resp = om.readValue(error.getMessage(), ServerResponse.class);
    } catch (JsonProcessingException | IllegalArgumentException e) {
      resp = null;
    }

    String msg;

    if (resp != null) {
      if (resp.getData() != null) {
        try {
          // The translated text is used as a format pattern over the response data; if formatting
          // throws, the plain translation is shown.
          msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
        } catch (Exception e) {
          msg = Translation.translate(resp.getMessageKey());
        }
      } else {
        msg = Translation.translate(resp.getMessageKey());
      }
    } else {
      // If both texts are null, a generic translated message is used; otherwise the localized text
      // wins over the plain message.
      if ((error.getLocalizedMessage() == null) && (error.getMessage() == null))
        msg = Translation.translate("error.server.unknown");
      else
        msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
    }
    final String finalMsg = msg;
    // The alert is owned by the dialog and shown on the JavaFX thread.
    Platform.runLater(() -> {
      final AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
      alert.showAndWait();
    });
  }

  //----------------------------------------------------------------------------------------------------------
  // -- Методы , реагирующие на действия пользователя

  @Override
  public void setAllowEdition(boolean allow) {

  }

  @Override
  public void handleSave() throws JsonProcessingException {

  }

  @Override
  public void handleClose() {
    // Cancel leaves place as it was, so callers should check the dialog result before reading
    // getPlace.
    stage.setResult(ButtonType.CANCEL);
    stage.close();
  }

  public void handleSearchButton(ActionEvent actionEvent) {
    // Reuses the sort handler so the new filter applies from the first row.
    handleSortChanged(tblStoragePlaces.getSort());
  }

  @Override
  public void handleSortChanged(List<String> sortFields) {
    // Paging restarts at row 0 with one page of ROWS_PER_PAGE, and the previous window is set to
    // the same values.
    startRow = 0;
    rowsCount = ROWS_PER_PAGE;
    oldStartRow = startRow;
    oldRowsCount = rowsCount;
    loadedRows = 0;
    getList(sortFields, startRow, rowsCount);
  }

  @Override
  public void editObject(ClientStoragePlace object) {

  }

  public void handleClearFilter(ActionEvent actionEvent) {
    cbType.getCheckModel().clearChecks();
    // Zero is the value getList treats as no coordinate filter.
    spnRow.getValueFactory().setValue(0);
    spnBlock.getValueFactory().setValue(0);
    spnLevel.getValueFactory().setValue(0);
    spnPlace.getValueFactory().setValue(0);

    // After clearing, the list is reloaded with the current sort from the first page.
    handleSortChanged(tblStoragePlaces.getSort());
  }

  public void handleChoice(ActionEvent actionEvent) {
    // With no row selected the dialog stays open and its result is untouched.
    place = tblStoragePlaces.getSelectionModel().getSelectedItem();
    if (place == null)
      return;
    stage.setResult(ButtonType.OK);
    // Closing is posted to the JavaFX thread after the result has been set.
    Platform.runLater(()->stage.close());
  }

  @FXML
  public void handleTableClick(MouseEvent ev) {
    // Single clicks only select; a choice needs a click count of 2 or more.
    if (ev.getClickCount() == 1)
      return;

    // Double clicks on the header are for sorting and must not pick a row.
    if (tblStoragePlaces.checkMouseEventOnHeader(ev))
      return;

    handleChoice(null);
  }

  @Override
  public void removeObject(ClientStoragePlace object) {

  }
}
