/*
 * Builds the login window from the loginview FXML resource with the translation bundle, sizes it
 * to the LoginScene and keeps the controller informed of the heights of its two panes. The
 * controller gets this dialog through init, and the dialog holds a ButtonType result behind
 * getResult and setResult. checkVersion can start a VersionRequest on a one-thread executor, with
 * this dialog as its callback. The callback shuts the executor down on either outcome and may
 * queue an information alert about a newer version.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.config.UpdateVersion;
import com.ralderia.wms.wmsclient.controller.LoginController;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.VersionRequest;
import com.ralderia.wms.wmsclient.scene.LoginScene;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Окно авторизации пользователя
 */
public class LoginDialog extends CustomTitleStage implements ResultableDialog, NetworkCallback<UpdateVersion> {

	public static String REQ_VERSION = "version";
	
	/**
	 * Starts as CANCEL, so the dialog reports cancellation unless setResult is called.
	 */
	private ButtonType result = ButtonType.CANCEL;
	private ExecutorService executor;

	public LoginDialog() throws IOException  {
		setTitleText("SMK WMS");

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/loginview.fxml"), Translation.getBundle());
		Parent loginRoot = loader.load();
		LoginScene scene = new LoginScene(loginRoot);
		// Width and height come from the scene, and the same values become the minimum size, so
		// the window cannot shrink below the loaded layout.
		setWidth(scene.getWidth());
		setHeight(scene.getHeight());
		setMinWidth(scene.getWidth());
		setMinHeight(scene.getHeight());
		LoginController controller = loader.getController();
		controller.init(this);
		controller.normalLoginPane.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				controller.setNormalLoginPaneHeight(newValue.intValue());
			}
		});
		// On every height change the new value is stored first and then showRestorePane(null)
		// runs, so it always works with the latest restore pane height.
		controller.restorePane.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				controller.setRestorePaneHeight(newValue.intValue());
				controller.showRestorePane(null);
			}
		});

		setScene(scene);
		setResizable(false);
		createStage(true);
	}

	@Override
	public ButtonType getResult() {
		return result;
	}

	@Override
	public void setResult(ButtonType result) {
		this.result = result;
	}
	
	public void checkVersion() {
		// Without a configured update URL no request is made and executor stays null.
		if (Settings.getInstance().getUpdateUrl() == null) return; 
		VersionRequest req = new VersionRequest(this, REQ_VERSION);
		executor = Executors.newSingleThreadExecutor();
		executor.execute(req);
	}

	@Override
	public void responseDone(UpdateVersion value, String reqKey) {
		if (REQ_VERSION.equals(reqKey)) {
			executor.shutdown();
			// For example, a server version of 12 against a local 11 shows the alert, while 11 or
			// lower shows nothing.
			if (value.getVersion() > Settings.getInstance().getVersion()) {
				// The alert is created and shown through runLater, so it is built on the JavaFX
				// thread whichever thread delivers the response.
				Platform.runLater(() -> {
					Alert dlg = new Alert(Alert.AlertType.INFORMATION);
					dlg.setTitle(Translation.translate("alerttype.information"));
					dlg.setHeaderText("");
					dlg.setContentText(Translation.translate("warning.newversion"));
					dlg.showAndWait();
				});
			}
		}
	}

	@Override
	public void responseError(int status, Exception error, String reqKey) {
		// The status and exception are not used; the executor is only shut down so that its thread
		// can end.
		executor.shutdown();
	}
	
	
}
