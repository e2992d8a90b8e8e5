/*
 * Creates or edits a single vehicle in a dialog. init limits the code length and queues two
 * FX-thread tasks. The first applies the session employee's vehicle write permission. The second
 * copies the given vehicle into the fields, or creates a new vehicle with a random id, and then
 * snapshots it as oldVehicle. handleSave validates the required fields, copies the fields onto a
 * copy of the vehicle and posts it. On success a "vehicle" message goes through the session's
 * update endpoint and the dialog closes with OK. Closing compares the field values with the
 * snapshot and asks for confirmation when they differ.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostVehicleRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;

import java.util.LinkedHashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class VehicleEditController implements EditController, NetworkCallback<Object> {
      /**
       * Request key matched in responseDone to recognise the save response.
       */
      private static final String REQ_SAVE_VEHICLE = "vehicle_save";
   @FXML
   public TextFieldLimited tfCode;
   @FXML
   public TextField tfBrand;
   @FXML
   public TextField tfStateNumber;
   @FXML
   public TextField tfName;
    @FXML
    public TextField tfCarrier;
    @FXML
    public Button bnCarrier;
    @FXML
    public DoubleSpinner dsMaxWeight;
    @FXML
    public DoubleSpinner dsCapacity;
    @FXML
    public  Button bnSave;


   /**
    * The dialog this controller runs in; it owns the alerts and receives the OK or CANCEL result
    * before closing.
    */
   private AbstractEditDialog stage;

   /**
    * The vehicle being edited. handleSave and canBeClosed work on copies, so the field values are
    * never written back into this instance.
    */
   private Vehicle vehicle;
   /**
    * Snapshot used by canBeClosed to detect unsaved changes; refreshed from vehicle when a save
    * succeeds.
    */
   private Vehicle oldVehicle;
   /**
    * Carrier shown in tfCarrier; null means no carrier and is saved as such.
    */
   private Counterparty carrier;


   @Override
   public Stage getStage() {
      return stage;
   }

   /**
    * Must be called before init's queued tasks run. A null vehicle makes the dialog create a new
    * one.
    */
   public void setVehicle(Vehicle vehicle) {
      this.vehicle = vehicle;
   }

   public void init(AbstractEditDialog stage) {
      this.stage = stage;
      tfCode.setMaxlength(Vehicle.CODE_MAX_LENGTH);
      Platform.runLater(() -> {
         Employee emp = Session.getInstance().getEmployee();
         setAllowEdition(emp.havePermission("vehicle", EmployeePermissions.Permission.WRITE));
      });
      // runLater keeps submission order, so this task runs after the permission task. The vehicle
      // is read only when the task runs.
      Platform.runLater(() -> {
         if (vehicle != null) {
            stage.setMainTitleText(vehicle.getName());
            tfCode.setText(vehicle.getCode());
             tfBrand.setText(vehicle.getBrand());
             tfStateNumber.setText(vehicle.getStateNumber());
             tfName.setText(vehicle.getName());
             carrier = vehicle.getCarrier();
             tfCarrier.setText((carrier != null) ? carrier.getName():"");
             dsMaxWeight.getValueFactory().setValue(vehicle.getMaxweigth());
             dsCapacity.getValueFactory().setValue(vehicle.getCapacity());
         } else {
            vehicle = new Vehicle();
            vehicle.setId(UUID.randomUUID());
         }
         // The snapshot copies the vehicle object, not the field values. For a new vehicle it
         // holds just the generated id.
         oldVehicle = new Vehicle(vehicle);
      });
   }

   /**
    * Builds a copy of vehicle carrying the current field values and compares it with the snapshot
    * using Vehicle.equals. For example, adding spaces around a brand changes nothing after
    * trimming, so the dialog closes without a prompt. Otherwise a YES/NO confirmation decides.
    */
   public boolean canBeClosed() {
      Vehicle v = new Vehicle(vehicle);
      setVehicleValues(v);
      if (v.equals(oldVehicle)) {
         return true;
      }
      String fmt = Translation.translate("confirm.closeunsaved");
      // Uses the stored vehicle's name rather than the edited field, and an empty string when it
      // is null.
      String msg = String.format(fmt, (vehicle.getName() != null) ? vehicle.getName() : "");
      AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
      alert.showAndWait();
      if (alert.getResult().equals(ButtonType.YES)) {
         return true;
      }
      return false;
   }

   @Override
   public void handleSave() throws JsonProcessingException {
      // Works on a copy, so a failed validation or a failed request leaves vehicle unchanged.
      Vehicle v = new Vehicle(vehicle);
      if (!doPresaveVehicle(v)) {
         return;
      }
      PostVehicleRequest req = new PostVehicleRequest(v, this, REQ_SAVE_VEHICLE);
      req.makeRequest();
   }

   /**
    * Each text field is trimmed, and null or blank becomes null. For example, "  AB 12 " is stored
    * as "AB 12". The carrier and both spinner values are copied as they are.
    */
   private void setVehicleValues(Vehicle vehicle) {
      if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
         vehicle.setCode(null);
      } else {
         vehicle.setCode(tfCode.getText().trim());
      }
      if (tfBrand.getText() == null || tfBrand.getText().trim().equals("")) {
          vehicle.setBrand(null);
      } else {
          vehicle.setBrand(tfBrand.getText().trim());
      }
      if (tfStateNumber.getText() == null || tfStateNumber.getText().trim().equals("")) {
          vehicle.setStateNumber(null);
      } else {
          vehicle.setStateNumber(tfStateNumber.getText().trim());
      }
      if (tfName.getText() == null || tfName.getText().trim().equals("")) {
          vehicle.setName(null);
      } else {
          vehicle.setName(tfName.getText().trim());
      }
      vehicle.setCarrier(carrier);
      vehicle.setMaxweigth(dsMaxWeight.getValue());
      vehicle.setCapacity(dsCapacity.getValue());
   }

   /**
    * Checks code, brand, state number and name in that order. The first blank field gets an error
    * alert naming it, takes focus, and makes the method return false. Values are copied onto the
    * vehicle only when all four are filled.
    */
   private boolean doPresaveVehicle(Vehicle vehicle) {
      if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
         String msg = String.format(Translation.translate("error.notempty"), Translation.translate("vehicle.code"));
         AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                 msg, ButtonType.OK);
         alert.showAndWait();
         tfCode.requestFocus();
         return false;
      }
       if (tfBrand.getText() == null || tfBrand.getText().trim().equals("")) {
           String msg = String.format(Translation.translate("error.notempty"), Translation.translate("vehicle.brand"));
           AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                   msg, ButtonType.OK);
           alert.showAndWait();
           tfBrand.requestFocus();
           return false;
       }
       if (tfStateNumber.getText() == null || tfStateNumber.getText().trim().equals("")) {
           String msg = String.format(Translation.translate("error.notempty"), Translation.translate("vehicle.statenumber"));
           AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                   msg, ButtonType.OK);
           alert.showAndWait();
           tfStateNumber.requestFocus();
           return false;
       }
       if (tfName.getText() == null || tfName.getText().trim().equals("")) {
           String msg = String.format(Translation.translate("error.notempty"), Translation.translate("vehicle.name"));
           AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                   msg, ButtonType.OK);
           alert.showAndWait();
           tfName.requestFocus();
           return false;
       }
       setVehicleValues(vehicle);
      return true;
   }

   @Override
   public void handleClose() {
      if (canBeClosed()) {
         stage.setResult(ButtonType.CANCEL);
         stage.close();
      }

   }

   @Override
   public void responseDone(Object resultInstance, String reqKey) {
      if (REQ_SAVE_VEHICLE.equals(reqKey)) {
         oldVehicle = new Vehicle(vehicle);
         stage.setResult(ButtonType.OK);
         Platform.runLater(() -> {
            Session.getInstance().getUpdateClientEndpoint().sendMessage("vehicle");
            stage.close();
         });
         return;
      }
   }

   @Override
   public void responseError(int status, Exception error, String reqKey) {
      ObjectMapper om = new ObjectMapper();
      ServerResponse<LinkedHashMap> resp = null;
      try {
         resp = om.readValue(error.getMessage(), ServerResponse.class);
      } catch (JsonProcessingException | IllegalArgumentException e) {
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
         if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
         } else {
            msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
         }
      }
      String finalMsg = msg;
      Platform.runLater(() -> {
         AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                 finalMsg, ButtonType.OK);
         alert.showAndWait();
      });
   }

   @FXML
   public void handleCarrier(ActionEvent actionEvent) {
      // Opens with the current carrier preselected. On OK the carrier and its displayed name
      // change, but the vehicle records it only through setVehicleValues on save.
      CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage, carrier);
      dlg.showAndWait();
      if (ButtonType.OK.equals(dlg.getResult())) {
         carrier = dlg.getSelectedCounterparty();
         tfCarrier.setText(carrier.getName());
      }
   }

   @FXML
   public void handleClearCarrier(ActionEvent actionEvent) {
      carrier = null;
      tfCarrier.setText("");
   }

    /**
     * Without write permission every input and the carrier button are disabled and the save button
     * is hidden.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfBrand.setDisable(!allow);
        tfStateNumber.setDisable(!allow);
        tfName.setDisable(!allow);
        bnCarrier.setDisable(!allow);
        dsMaxWeight.setDisable(!allow);
        dsCapacity.setDisable(!allow);
        bnSave.setVisible(allow);
    }

}
