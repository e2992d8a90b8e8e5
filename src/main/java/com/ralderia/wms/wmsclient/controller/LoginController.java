/*
 * Drives a JavaFX login dialog that either signs a user in or resets a forgotten password and then
 * signs in with the new one. Each request carries a request id, and the same id comes back to
 * responseDone or responseError, which pick the next step by it. Signing in runs an AuthRequest on
 * a fresh executor. A successful reply stores the User in Session and then asks for that user's
 * Employee. Once the Employee arrives it is stored too, and the dialog closes with an OK result.
 * Restoring a password first asks for a code, then posts the code with the new password, and on
 * success calls the same sign-in path. Each dialog change made inside a callback is posted with
 * Platform.runLater.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.RestorePasswordInfo;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.AuthRequest;
import com.ralderia.wms.wmsclient.net.request.GetEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetSendRestoreRequest;
import com.ralderia.wms.wmsclient.net.request.PostRestorePasswordRequest;
import com.ralderia.wms.wmsclient.scene.LoginScene;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.LoginDialog;
import com.ralderia.wms.wmsclient.stage.ResultableDialog;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class LoginController implements NetworkCallback<Object> {

    /**
     * These ids are handed to each request and come back in the callbacks. That is the only way
     * responseDone and responseError can tell the replies apart, so every id must stay unique.
     */
    private final String REQ_AUTH = "auth";
    private final String REQ_EMPLOYEE = "employee";
    private final String RESTORE_CODE_REQ = "restore_code";
    private final String REQ_RESTORE_PASSWORD = "password_restore";

    /**
     * A new single-thread executor is created for each auth request. It is shut down when the auth
     * response or error arrives, or when the next auth request replaces it.
     */
    private ExecutorService executor;

    @FXML
    public GridPane content;

    @FXML
    public GridPane normalLoginPane;

    @FXML
    public GridPane restorePane;

    @FXML
    private TextField tfLogin;

    @FXML
    private TextField tfPassword;

    @FXML
    private Button bnOK;

    @FXML
    private Label lblMessage;


    @FXML
    public RadioButton rbNormalLogin;

    @FXML
    public RadioButton rbRestorePassword;

    @FXML
    public TextField tfRestoreLogin;

    @FXML
    public CheckBox cbHaveCode;

    @FXML
    public Label lblSendRestoreRequest;

    @FXML
    public TextField tfRestoreCode;

    @FXML
    public PasswordField tfRestorePassword;

    @FXML
    public PasswordField tfRestorePassword2;

    @FXML
    public Button bnRestoreOK;


    /**
     * Pixel heights of the two panes, set from outside through the setters. The pane switchers use
     * them to resize the window, so they should be set before either pane is shown.
     */
    private int normalLoginPaneHeight;
    private int restorePaneHeight;

    /**
     * Parent window for every alert this controller opens. It stays null until init is called.
     */
    private LoginDialog owner;


    public void init(LoginDialog owner) {
        this.owner = owner;
    }


    @FXML
    protected void handleOKAction(ActionEvent event) {
        String login = tfLogin.getText();
        String password = tfPassword.getText();
        doAuth(login, password);
    }

    /**
     * Shutting down the previous executor only stops it from taking new tasks. A request that is
     * already running still finishes, so its reply can still reach responseDone with the same auth
     * id.
     */
    private void doAuth(String login, String password) {
        AuthRequest req = new AuthRequest(login, password, this, REQ_AUTH);
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        executor.execute(req);
    }

    @FXML
    public void handleRestoreOKAction(ActionEvent actionEvent) {
        String login = tfRestoreLogin.getText().trim();
        String code = tfRestoreCode.getText().trim();
        String password1 = tfRestorePassword.getText().trim();
        String password2 = tfRestorePassword2.getText().trim();

        // The checks run in this order: login, code, password, then that both passwords match. The
        // first one that fails shows a modal alert and stops the method. Values are trimmed, so a
        // field holding only "  " counts as empty.
        if (login.equals("")) {
            AlertDialog alert = new AlertDialog(owner, Alert.AlertType.ERROR, Translation.translate("error.emptylogin"), ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (code.equals("")) {
            AlertDialog alert = new AlertDialog(owner, Alert.AlertType.ERROR, Translation.translate("error.restorecode_empty"), ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (password1.equals("")) {
            AlertDialog alert = new AlertDialog(owner, Alert.AlertType.ERROR, Translation.translate("error.emptypassword"), ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (!password1.equals(password2)) {
            AlertDialog alert = new AlertDialog(owner, Alert.AlertType.ERROR, Translation.translate("error.passwords_not_same"), ButtonType.OK);
            alert.showAndWait();
            return;
        }

        RestorePasswordInfo rpi = new RestorePasswordInfo(login, password1, code);

        PostRestorePasswordRequest req = new PostRestorePasswordRequest(rpi, this, REQ_RESTORE_PASSWORD);
        req.makeRequest();
    }

    @FXML
    protected void handleCancelAction(ActionEvent event) {
        // The window is cast to ResultableDialog so that the code that opened it can read CANCEL
        // once it closes.
        LoginScene scene = (LoginScene) content.getScene();
        Stage stage = (Stage) scene.getWindow();
        ((ResultableDialog) stage).setResult(ButtonType.CANCEL);
        stage.close();
    }

    @Override
    public void responseDone(Object resp, String requestId) {
        // An auth reply only starts the chain. The user is stored and an employee request follows,
        // and the dialog stays open until that request answers.
        if (requestId.equals(REQ_AUTH)) {
            executor.shutdown();

            ObjectMapper om = new ObjectMapper();
            ServerResponse<User> sr = (ServerResponse<User>) resp;

            User u = sr.getData();

            Session.getInstance().setUser(u);

            // The employee lookup uses the employee id from the User just stored. Its reply comes
            // back under REQ_EMPLOYEE.
            GetEmployeeRequest req = new GetEmployeeRequest(u.getEmployeeId(), this, REQ_EMPLOYEE);
            req.makeRequest();
        }
        // This is the last step of a successful login. Closing with OK tells the caller that
        // Session now holds both the User and the Employee.
        if (requestId.equals(REQ_EMPLOYEE)) {
            Employee e = (Employee) resp;
            Session.getInstance().setEmployee(e);

            Platform.runLater(() -> {
                LoginScene scene = (LoginScene) content.getScene();
                Stage stage = (Stage) scene.getWindow();
                ((ResultableDialog) stage).setResult(ButtonType.OK);
                stage.close();
            });
        }

        if (requestId.equals(RESTORE_CODE_REQ)) {
            Platform.runLater(() -> {
                AlertDialog alert = new AlertDialog(owner, Alert.AlertType.INFORMATION, Translation.translate("info.restore_request_sent"), ButtonType.OK);
                alert.showAndWait();
            });
            return;
        }

        if (requestId.equals(REQ_RESTORE_PASSWORD)) {
            //Восстановление пароля успешно завершено
            //Теперь нужно залогиниться

            String login = tfRestoreLogin.getText().trim();
            // Both fields are read again when the reply arrives, not when the request was sent. If
            // they were edited in between, the edited values are used to sign in.
            String password = tfRestorePassword.getText().trim();

            doAuth(login, password);
        }
    }

    @Override
    public void responseError(int status, String errorBody, String requestId) {
        // Only the auth path turns bnOK back on. Its error body may also carry data for a
        // formatted message.
        if (requestId.equals(REQ_AUTH)) {
            executor.shutdown();

            Platform.runLater(() -> bnOK.setDisable(false));

            ObjectMapper om = new ObjectMapper();

            ServerResponse<LinkedHashMap> resp = null;
            try {
                // The class is passed as plain ServerResponse.class, so Jackson reads the data
                // field into a LinkedHashMap. Malformed JSON or an IllegalArgumentException leaves
                // resp null, and the code falls back to the unknown-error key.
                resp = om.readValue(errorBody, ServerResponse.class);
            } catch (JsonProcessingException | IllegalArgumentException e) {
                resp = null;
            }

            // Falls back to the generic unknown-error key when the server sends no key or no
            // server response at all.
            String msgkey = "error.server.unknown";
            if (resp != null && resp.getMessageKey() != null) {
                msgkey = resp.getMessageKey();
            }

            String msg = null;
            if(resp != null && resp.getData() != null){
                // When data is present, the translated text is used as a format string and
                // minutes_blocked from the map fills it in. For example, data {"minutes_blocked":
                // 15} and a template such as "Blocked for %s minutes" give "Blocked for 15
                // minutes".
                msg = String.format(Translation.translate(msgkey), resp.getData().get("minutes_blocked"));
            }else{
                msg = Translation.translate(msgkey);
            }

            String finalMsg = msg;
            Platform.runLater(()->{
                AlertDialog alert = new AlertDialog(owner, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
                alert.showAndWait();
            });
        }

        // Every other request shows only the translated message key. Here, a failed employee
        // lookup after a good auth leaves the User already stored in Session and the dialog open.
        if(requestId.equals(REQ_RESTORE_PASSWORD) || requestId.equals(REQ_EMPLOYEE) || requestId.equals(RESTORE_CODE_REQ)){
            ObjectMapper om = new ObjectMapper();

            ServerResponse<Employee> resp = null;
            try {
                resp = om.readValue(errorBody, ServerResponse.class);
            } catch (JsonProcessingException | IllegalArgumentException e) {
                resp = null;
            }

            // The key falls back the same way as on the auth path when the body cannot be parsed
            // or has no key.
            String msgkey = resp != null && resp.getMessageKey() != null ? resp.getMessageKey() : "error.server.unknown";
            Platform.runLater(()->{
                AlertDialog alert = new AlertDialog(owner, Alert.AlertType.ERROR, Translation.translate(msgkey), ButtonType.OK);
                alert.showAndWait();
            });
        }
    }

    /**
     * Stored only to size the window. Changing it has no effect until the next pane switch.
     */
    public void setNormalLoginPaneHeight(int value) {
        this.normalLoginPaneHeight = value;
    }

    public void setRestorePaneHeight(int value) {
        this.restorePaneHeight = value;
    }

    /**
     * Turning managed off takes the hidden pane out of layout, so it no longer reserves space. The
     * window is then resized to the shown pane's height plus a fixed 35, so a height of 200 gives
     * 235. That resize is queued with runLater.
     */
    public void showNormalLoginPane(MouseEvent actionEvent) {
        restorePane.setManaged(false);
        restorePane.setVisible(false);

        normalLoginPane.setManaged(true);
        normalLoginPane.setVisible(true);

        Platform.runLater(()->content.getScene().getWindow().setHeight(normalLoginPaneHeight + 35));
    }

    public void showRestorePane(MouseEvent ev) {
        normalLoginPane.setManaged(false);
        normalLoginPane.setVisible(false);

        restorePane.setManaged(true);
        restorePane.setVisible(true);

        Platform.runLater(()->content.getScene().getWindow().setHeight(restorePaneHeight + 35));
    }

    /**
     * Ticking "have code" turns on the code field, both password fields and the restore OK button,
     * and turns off the send-request label. Unticking does the reverse.
     */
    public void handleHaveCodeCheck(ActionEvent ev) {
        enableRestoreControls(((CheckBox) ev.getSource()).isSelected());
    }

    private void enableRestoreControls(boolean enable) {
        tfRestoreCode.setDisable(!enable);
        tfRestorePassword.setDisable(!enable);
        tfRestorePassword2.setDisable(!enable);
        bnRestoreOK.setDisable(!enable);
        lblSendRestoreRequest.setDisable(enable);
    }

    /**
     * An empty or whitespace-only login stops the method with an alert. Otherwise the reply comes
     * back under RESTORE_CODE_REQ and shows an information alert, or an error alert if the request
     * fails.
     */
    public void handleSendRestoreRequest(MouseEvent ev) {
        String login = tfRestoreLogin.getText().trim();

        if (login.trim().equals("")) {
            AlertDialog alert = new AlertDialog(owner, Alert.AlertType.ERROR, Translation.translate("error.enter_login"), ButtonType.OK);
            alert.showAndWait();
            return;
        }
        GetSendRestoreRequest req = new GetSendRestoreRequest(login, this, RESTORE_CODE_REQ);
        req.makeRequest();
    }

}
