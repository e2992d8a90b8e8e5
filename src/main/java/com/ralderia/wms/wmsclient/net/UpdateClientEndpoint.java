/*
 * Keeps a WebSocket session open to the socket server URL from Settings, over TLS built with the
 * main RetrofitHelper's trust managers and host verification. connectToServer opens the session,
 * forwards each non-empty text message to the controller's refreshData on the JavaFX thread, sets
 * an idle timeout and starts an empty-text ping every second. A close with any code other than
 * normal closure stops the ping and starts a background reconnect, which falls back to restarting
 * the application. startPing must run before stopPing, since stopPing cancels the timer that
 * startPing creates.
 */
package com.ralderia.wms.wmsclient.net;

import com.ralderia.wms.wmsclient.WMSClient;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.controller.MainController;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CustomTitleStage;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.net.ssl.SSLContext;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateClientEndpoint {

    private static final Logger logger = LoggerFactory.getLogger(UpdateClientEndpoint.class);
    private Session session = null;
    private URI uri;
    private SslEngineConfigurator sslEngineConfigurator;
    private final CountDownLatch messageLatch =  new CountDownLatch(1);
    private Timer timer;
    private MainController controller;
    private CustomTitleStage stage;

    /**
     * Calling RetrofitHelper.getInstance here also builds the main HTTP client if it does not
     * exist yet. An unparsable socket URL throws URISyntaxException before any SSL setup.
     */
    public UpdateClientEndpoint(CustomTitleStage stage, MainController controller) throws URISyntaxException, NoSuchAlgorithmException, KeyManagementException {
        this.stage = stage;
        this.controller = controller;
        uri = new URI(Settings.getInstance().getSocketServerUrl());
        logger.info("["+ LocalDateTime.now().toString()+ "] Update socker URL: " + uri.toString());
        SSLContext sslContext =
                SSLContext.getInstance("SSL");
        sslContext.init(null, RetrofitHelper.getInstance().getTrustManagers(), new java.security.SecureRandom());
        sslEngineConfigurator =
                new SslEngineConfigurator(sslContext, true, false, false);
        sslEngineConfigurator.setHostVerificationEnabled(true);
    }

    /**
     * Runs on the JavaFX thread through runLater; a failed restart is logged and rethrown
     * unchecked.
     */
    private void restartApplication() {
            logger.debug("["+ LocalDateTime.now().toString() +" restartApplication");
            try {
                WMSClient.getApplicationInstance().restart();
            } catch (Exception e) {
                logger.info("["+ LocalDateTime.now().toString() + "] restartApplication exception " + e.getMessage());
                throw new RuntimeException(e);
            }
    }

    public void connectToServer() throws DeploymentException, IOException {

        // A new Tyrus client is created on every call, including each reconnect attempt. It
        // carries the TLS configurator and permission to follow HTTP redirects during the
        // handshake.
        ClientManager client = ClientManager.createClient();
        client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator",
                sslEngineConfigurator);
        client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);
        ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
        logger.info("["+ LocalDateTime.now().toString() +"] connectToServer ClientEndpointConfig build");
        // Blocks until the handshake completes and returns the open session, or throws
        // DeploymentException or IOException, which a reconnect attempt counts as a failure.
        session = client.connectToServer( new Endpoint() {
                    @Override
                    public void onOpen(Session session, EndpointConfig endpointConfig) {
                        logger.info("["+ LocalDateTime.now().toString() +"] UpdateClientEndpoint.onOpen " + session.getId());
                        session.addMessageHandler(new MessageHandler.Whole<String>() {
                            @Override
                            public void onMessage(String message) {
                                // Null or empty texts are dropped without logging and never reach
                                // the controller.
                                if(message == null || message.equals("")) {
                                    return;
                                }
                                logger.info("["+ LocalDateTime.now().toString() +"] UpdateClientEndpoint.onMessage " + message);
                                // Message handlers run on the WebSocket container's threads;
                                // runLater moves the refresh onto the JavaFX application thread.
                                Platform.runLater(() -> UpdateClientEndpoint.this.controller.refreshData(message));
                            }
                        });
                    }
                    @Override
                    public void onClose(Session session, CloseReason closeReason){
                        logger.info("["+ LocalDateTime.now().toString() +"] ClientEndPoint is closed:" + closeReason);
                        // closeConnection calls session.close with no reason, which closes with
                        // NORMAL_CLOSURE, so it causes no reconnect. A dropped link, such as
                        // CLOSED_ABNORMALLY, starts the reconnect thread.
                        if(!closeReason.getCloseCode().equals(CloseReason.CloseCodes.NORMAL_CLOSURE)) {
                            Thread reconnect = new Thread(() -> {
                                try {
                                    // The old timer is cancelled before reconnecting, since each
                                    // successful connectToServer starts a new one.
                                    UpdateClientEndpoint.this.stopPing();
                                    session.close();
                                    logger.info("[" + LocalDateTime.now().toString() + "] ClientEndPoint.onClose session closed");
                                } catch (IOException e) {
                                    logger.info("[" + LocalDateTime.now().toString() + "] ClientEndPoint.onClose exception " + e.getMessage());
                                    throw new RuntimeException(e);
                                }
                                // Runs on a background thread with up to 5 attempts back to back
                                // and no delay, returning on the first success. The fifth failure
                                // restarts the application on the FX thread. If session.close
                                // throws, the exception is rethrown and no reconnect is tried.
                                int tryCount = 5;
                                for (int i = 0; i < tryCount; i++) {
                                    try {
                                        // A success replaces the session field and starts a fresh
                                        // ping timer.
                                        UpdateClientEndpoint.this.connectToServer();
                                        return;
                                    } catch (DeploymentException e) {
                                        logger.info("[" + LocalDateTime.now().toString() + "] ClientEndPoint.onClose exception " + e.getMessage());
                                        if (i == tryCount - 1) {
                                            Platform.runLater(UpdateClientEndpoint.this::restartApplication);
                                        }
                                    } catch (IOException e) {
                                        logger.info("[" + LocalDateTime.now().toString() + "] ClientEndPoint.onClose exception " + e.getMessage());
                                        if (i == tryCount - 1) {
                                            Platform.runLater(UpdateClientEndpoint.this::restartApplication);
                                        }
                                    }

                                }
                            });
                            // A daemon, so an attempt still running does not hold the closing
                            // application open.
                            reconnect.setDaemon(true);
                            reconnect.start();
                        }
                    }
                    @Override
                    public void onError(Session session, Throwable throwable) {
                        // Only reports the error in an alert owned by the stage; reconnection is
                        // left to onClose.
                        Platform.runLater(()-> {
                            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                                    throwable.getMessage(), ButtonType.OK);
                            alert.showAndWait();
                        });

                    }
                }
        , cec,  uri);
        if(session != null) {
            logger.info("["+ LocalDateTime.now().toString() +"] Successful connection " + session.getId());
        }
        // The idle timeout is in milliseconds, so 36000 is 36 seconds; the one-second ping keeps
        // the session well under it while the timer runs.
        session.setMaxIdleTimeout(36000);
        startPing();
    }

    /**
     * Each call creates a new Timer, whose thread is not a daemon, and overwrites the field, so
     * stopPing cancels only the latest one. The first empty ping goes at once, then one follows
     * 1000 ms after each previous run.
     */
    public void startPing () {
       timer = new Timer();
       TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                sendMessage("");
            }
       };
        timer.schedule(timerTask,0 , 1000);
        logger.debug("[" +  LocalDateTime.now().toString() + "] Timer is started");
    }

    /**
     * With no open session the message is dropped with a warning. Only non-empty texts are logged,
     * so the pings every second do not fill the log.
     */
    public void sendMessage(String objectName) {
        if (session == null || !session.isOpen()) {
            logger.warn("["+ LocalDateTime.now().toString() + "] UpdateClientEndpoint.sendMessage Session not open");
            return;
        }
        if(objectName != null && !objectName.equals("")) {
            logger.info("[" +  LocalDateTime.now().toString() +"] UpdateClientEndpoint.sendMessage:" + objectName);
        }
        // sendText on the async remote returns a Future that is not awaited, so a failed send is
        // not reported here.
        session.getAsyncRemote().sendText(objectName);
    }

    /**
     * Needs a timer from startPing. cancel stops further runs, and purge then removes the
     * cancelled tasks from the timer's queue.
     */
    public void stopPing() {
        timer.cancel();
        timer.purge();
        logger.debug("["+ LocalDateTime.now().toString() +"] Timer is stopped");
    }

    /**
     * The ping is stopped before closing so no tick sends on a closing session; an IOException
     * from close is rethrown unchecked.
     */
    public void closeConnection() {
        if(session == null) {
            logger.warn("[" + LocalDateTime.now().toString() + "] UpdateClientEndpoint.closeConnection Session == null ");
            return;
        }
        try {
            stopPing();
            session.close();
            logger.debug("[" + LocalDateTime.now().toString() + "] UpdateClientEndpoint.closeConnection Session is closed " + session.getId());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
