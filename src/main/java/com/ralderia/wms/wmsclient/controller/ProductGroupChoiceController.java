/*
 * Backs a product group picker dialog. init must come first: it supplies the dialog and an
 * optional group id that may not be chosen. refreshContent requests the group list, and the reply
 * is loaded into a tree view on the JavaFX thread. Enter, a double click or the choice handler
 * close the dialog with OK when a group with an id is selected and it is not the excluded one; the
 * caller then reads it through getProductGroup. Request errors become a translated alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetProductGroupListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ProductGroupTreeView;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class ProductGroupChoiceController implements EditController, NetworkCallback<Object> {

  private static final String PRODUCT_GROUP_LIST = "product_group_list";
  @FXML
  ProductGroupTreeView productGroupTreeView;
  @FXML
  public Button bnChoice;

  private AbstractEditDialog stage;
  /**
   * Id that handleChoice refuses to return; null allows every group.
   */
  private UUID excludedId;

  @Override
  public Stage getStage() {
    return stage;
  }

  /**
   * Returns null when nothing is selected; otherwise the selected tree item's ProductGroup value.
   */
  public ProductGroup getProductGroup() {
    if (productGroupTreeView.getSelectionModel().getSelectedItem() == null) {
      return null;
    }
    ;
    return productGroupTreeView.getSelectionModel().getSelectedItem().getValue();
  }

  public void refreshContent() {
    // The reply arrives in responseDone under PRODUCT_GROUP_LIST.
    GetProductGroupListRequest req = new GetProductGroupListRequest(this, PRODUCT_GROUP_LIST);
    req.makeRequest();
  }

  /**
   * Only stores the dialog and excluded id and sets the title; loading happens in refreshContent.
   */
  public void init(UUID excludedId, AbstractEditDialog stage) {
    this.stage = stage;
    this.excludedId = excludedId;
    stage.setMainTitleText(Translation.translate("productgroup.list"));
  };

  public boolean canBeClosed() {
    return true;
  };

  @Override
  public void responseDone(Object responseValue, String reqKey) {
    if (PRODUCT_GROUP_LIST.equals(reqKey)) {
      List<ProductGroup> groups = (List<ProductGroup>) responseValue;
      Platform.runLater(() -> {
        // An empty list sets CANCEL and closes the dialog, so the caller sees no choice.
        if (groups.size() == 0) {
          stage.setResult(ButtonType.CANCEL);
          stage.close();
        }
        ;
        productGroupTreeView.loadData(null, groups);
        productGroupTreeView.setCursor(Cursor.DEFAULT);
      });
    }
  }

  @Override
  public void responseError(int status, Exception error, String reqKey) {

    // The message is tried as a JSON ServerResponse and translated, with its data as format
    // arguments when present. Otherwise it falls back to the exception's own text, or to a
    // translated generic error when both messages are null.
    ObjectMapper om = new ObjectMapper();
    ServerResponse<LinkedHashMap> resp = null;
    try {
      if (error.getMessage() != null) {
        resp = om.readValue(error.getMessage(), ServerResponse.class);
      }
    } catch (JsonProcessingException e) {
      // not a server response, fall back to the exception message
      resp = null;
    }
    String msg;
    if (resp != null) {
      if (resp.getData() != null) {
        try {
          msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
        } catch (Exception e) {
          msg = Translation.translate(resp.getMessageKey());
        }
      } else {
        msg = Translation.translate(resp.getMessageKey());
      }
    } else {
      if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
        msg = Translation.translate("error.server.unknown");
      } else {
        msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
      }
    }
    ;
    String finalMsg = msg;
    Platform.runLater(() -> {
      AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
      alert.showAndWait();
    });
  }

  @FXML
  public void handleTreeViewKeyPress(KeyEvent ev) {
    if (ev.getCode().equals(KeyCode.ENTER)) {
      handleChoice();
    }
    ;
  }

  @FXML
  public void handleTreeViewClick(MouseEvent ev) {
    // Only a double click picks; a single click just selects.
    if (ev.getClickCount() > 1) {
      handleChoice();
    }
    ;
  }

  @FXML
  public void handleChoice() {

    ProductGroup pg = getProductGroup();
    // A selection without an id, or the excluded group, leaves the dialog open.
    if ((pg == null) || (pg.getId() == null)) {
      return;
    }
    ;
    if ((excludedId != null) && (excludedId.equals(pg.getId()))) {
      return;
    }
    ;
    // The result is set at once, while closing is queued on the JavaFX thread.
    stage.setResult(ButtonType.OK);
    Platform.runLater(() -> stage.close());
  }

  @Override
  public void handleSave() throws JsonProcessingException {}

  @Override
  public void handleClose() {
    // canBeClosed always returns true, so this always cancels and closes.
    if (canBeClosed()) {
      stage.setResult(ButtonType.CANCEL);
      stage.close();
    }
  }

  @Override
  public void setAllowEdition(boolean allow) {
    // With editing off, the tree is disabled and the choice button hidden, so no group can be
    // picked.
    productGroupTreeView.setDisable(! allow);
    bnChoice.setVisible(allow);
  }

}
