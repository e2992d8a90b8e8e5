/*
 * Edits one person in a dialog: loads the position list, fills the form from the given person or
 * starts a new one with a random id, validates and posts changes, and asks before discarding
 * unsaved edits. setPerson must be called before the positions reply arrives, because that reply
 * is what copies person into the fields and takes the oldPerson snapshot. canBeClosed compares the
 * form against that snapshot, and a successful save replaces it, sends a "person" update message
 * and closes the dialog. Every network reply comes through responseDone and responseError, told
 * apart by request key.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.common.model.Position;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetPositionsRequest;
import com.ralderia.wms.wmsclient.net.request.PostPersonRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class PersonEditController implements EditController, NetworkCallback<Object> {
	private static final String REQ_POSITIONS = "positions";
	private static final String REQ_SAVE_PERSON = "person_save";
	@FXML public TextFieldLimited tfCode;
	@FXML public TextField tfLname;
	@FXML public TextField tfFname;
	@FXML public TextField tfMname;
	@FXML public TextField tfName;
	@FXML public ComboBox<Position> cbPosition;
	@FXML public Button bnSave;
	private AbstractEditDialog stage;
	/**
	 * The person being edited; handleSave sends copies of it, so the object itself keeps the
	 * values it was loaded with.
	 */
	private Person person;
	/**
	 * Snapshot of the last loaded or saved state; canBeClosed compares the current form against
	 * it.
	 */
	private Person oldPerson;
	/**
	 * Copy sent by the last save, kept so that the save reply can make it the new snapshot.
	 */
	private Person pendingPerson;
	/**
	 * Latch of one for the positions request; the form is filled only once it reaches zero.
	 */
	private CountDownLatch requestsToSent;
	private volatile boolean initialized = false;
	
	public PersonEditController() {
	}

	@Override
	public Stage getStage() {
		return stage;
	}
	
	public void setPerson(Person person) {
		this.person = person;
	}
	
	/**
	 * Sends the positions request, and posts the permission check to the JavaFX thread, where
	 * setAllowEdition can safely change the controls.
	 */
	public void init(AbstractEditDialog stage) {
		this.stage = stage;

		GetPositionsRequest posreq = new GetPositionsRequest(this, REQ_POSITIONS);
		// Created before the request is sent, because the reply counts it down.
		requestsToSent = new CountDownLatch(1);
		posreq.makeRequest();

		Platform.runLater(()-> {
			Employee emp = Session.getInstance().getEmployee();
			setAllowEdition(emp.havePermission("person", EmployeePermissions.Permission.WRITE));
		});

	}

	/**
	 * With no person loaded there is nothing to lose. Otherwise the form is applied to a copy and
	 * compared with the snapshot through Person.equals; when they differ, a YES/NO question
	 * decides, and any answer but YES keeps the dialog open.
	 */
	public boolean canBeClosed() {
		if (person == null) return true;
		Person p = new Person(person);
		setPersonValues(p);
		if (p.equals(oldPerson)) return true;
		
		String fmt = Translation.translate("confirm.closeunsaved");
		String msg = String.format(fmt, person.toString());
		AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
		alert.showAndWait();
		if (alert.getResult().equals(ButtonType.YES)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void handleSave() throws JsonProcessingException {

		// Works on a copy, so a failed check or request leaves person and the snapshot unchanged.
		Person p = new Person(person);
		if (!doPresavePerson(p)) return;
		pendingPerson = p;
				
		PostPersonRequest req = new PostPersonRequest(p, this, REQ_SAVE_PERSON);
		req.makeRequest();

	}
	
	/**
	 * Each text field is trimmed, and a null or blank value is stored as null; for example "
	 * Smith " becomes "Smith" and "   " becomes null. The position is the combo value, which may
	 * be null.
	 */
	private void setPersonValues(Person p) {
		if ((tfCode.getText() != null) && !tfCode.getText().trim().equals("")) {
			p.setCode(tfCode.getText().trim());
		} else {
			p.setCode(null);
		}
		if ((tfLname.getText() != null) && !tfLname.getText().trim().equals("")) {
			p.setLname(tfLname.getText().trim());
		} else {
			p.setLname(null);
		}
		if ((tfFname.getText() != null) && !tfFname.getText().trim().equals("")) {
			p.setFname(tfFname.getText().trim());
		} else {
			p.setFname(null);
		}
		if ((tfMname.getText() != null) && !tfMname.getText().trim().equals("")) {
			p.setMname(tfMname.getText().trim());
		} else {
			p.setMname(null);
		}
		if ((tfName.getText() != null) && !tfName.getText().trim().equals("")) {
			p.setFullName(tfName.getText().trim());
		} else {
			p.setFullName(null);
		}
		p.setPosition(cbPosition.getValue());
	}
	
	/**
	 * Checks the code, the full name and the position in that order. The first empty one gets an
	 * error dialog and the focus, and the save stops there; only when all three pass are the form
	 * values copied into p.
	 */
	private boolean doPresavePerson(Person p) {
		if ((tfCode.getText() == null) || tfCode.getText().trim().equals("")) {
			String msg = String.format(Translation.translate("error.notempty"), Translation.translate("person.code"));
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
			alert.showAndWait();
			tfCode.requestFocus();
			return false;
		}
		
		if ((tfName.getText() == null) || tfName.getText().trim().equals("")) {
			String msg = String.format(Translation.translate("error.notempty"), Translation.translate("person.name"));
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
			alert.showAndWait();
			tfName.requestFocus();
			return false;
		}

		if (cbPosition.getSelectionModel().getSelectedItem() == null) {
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, 
					String.format(Translation.translate("error.notempty"), Translation.translate("person.position")), ButtonType.OK);
			alert.showAndWait();
			cbPosition.requestFocus();
			return false;
		}
		
		setPersonValues(p);
		return true;
	}

	@Override
	public void handleClose() {
		// Unsaved changes are confirmed first; answering NO leaves the dialog open and its result
		// unset.
		if (canBeClosed()) {
			stage.setResult(ButtonType.CANCEL);
			stage.close();
		}
	}

	@Override
	public void responseDone(Object resultInstance, String reqKey) {

		if (reqKey.equals(REQ_POSITIONS)) {
			// The items are added in a runLater posted before the form-filling runLater below;
			// JavaFX runs them in posting order, so the position to select is already in the list.
			List<Position> posList = (List<Position>) resultInstance;
			Platform.runLater(()-> {
				for (int i = 0; i < posList.size(); ++i) {
					cbPosition.getItems().add(posList.get(i));
				}
			});
			// Counted down outside the runLater, so the count check below passes in this same
			// call.
			requestsToSent.countDown();
		}
		
		if (REQ_SAVE_PERSON.equals(reqKey)) { // Окончание сохранения
			// The saved copy becomes the snapshot, so canBeClosed reports no change afterwards.
			oldPerson = new Person(pendingPerson);
			stage.setResult(ButtonType.OK);
			Platform.runLater(()-> {
				// Sends "person" over the session's update endpoint, then closes the dialog.
				Session.getInstance().getUpdateClientEndpoint().sendMessage("person");
				stage.close();
			});
			// Stops here so that a save reply does not refill the form.
			return;
		}
		
		
		if (requestsToSent.getCount() != 0) return;
		
		try {
			// The count is already zero, so this returns at once.
			requestsToSent.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		Platform.runLater(()-> {
			if (person != null) {
				tfCode.setText(person.getCode() != null? person.getCode(): "");
				tfLname.setText((person.getLname() != null? person.getLname(): ""));
				tfFname.setText((person.getFname() != null? person.getFname(): ""));
				tfMname.setText((person.getMname() != null? person.getMname(): ""));
				tfName.setText((person.getFullName() != null? person.getFullName(): ""));
				cbPosition.getSelectionModel().select(person.getPosition());
			} else {
				// No person was given, so a new one is created with a random UUID as its id.
				person = new Person();
				person.setId(UUID.randomUUID());
			}
			// Taken after the fields are filled, so canBeClosed measures later edits against what
			// was loaded.
			oldPerson = new Person(person);
		});

	}
	
	@Override
	public void responseError(int status, Exception error, String reqKey) {
		// Turns any failure into one error dialog. A parsed server response gives a translated
		// message key, formatted with its data when present and falling back to the plain text if
		// formatting fails; otherwise the exception's localized or plain message is shown, or the
		// unknown-server-error text when both are null. A failed positions request leaves the
		// latch at one, so the form is not filled.
		ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		try {
			// The error message is expected to hold a JSON server response. Text that does not
			// parse is shown as it is.
			resp = om.readValue(error.getMessage(), ServerResponse.class);
		} catch (JsonProcessingException | IllegalArgumentException e) {
			resp = null;
		}
		String msg;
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
			if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
				msg = Translation.translate("error.server.unknown");
			} else {
				msg = error.getLocalizedMessage() != null? error.getLocalizedMessage(): error.getMessage(); 
			}
		}
		String finalMsg = msg;
		Platform.runLater(() -> {
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
			alert.showAndWait();
		});	
	}


	/**
	 * Disables every input and hides the save button when editing is not allowed.
	 */
	@Override
	public void setAllowEdition(boolean allow) {
		tfCode.setDisable(!allow);
		tfLname.setDisable(!allow);
		tfFname.setDisable(!allow);
		tfMname.setDisable(!allow);
		tfName.setDisable(!allow);
		cbPosition.setDisable(!allow);
		bnSave.setVisible(allow);
	}
}
