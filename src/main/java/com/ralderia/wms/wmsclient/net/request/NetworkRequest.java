/*
 * Base for requests that run on their own thread and report back through a NetworkCallback.
 * makeRequest creates a single-thread executor and submits the request, so subclass run bodies
 * execute there. They call processResponse, which shuts the executor down and calls responseDone
 * for a successful reply or responseError with the error body text. restartApplication handles
 * timeouts, and checkAuth confirms the session or logs in again. The executor field is null until
 * makeRequest runs, so run depends on that order.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.WMSClient;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.scene.widgets.WindowButtons;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Базовый класс для запроса
 *
 * @param <T> - Тип ожидаемых данных
 */
public abstract class NetworkRequest<T> extends BaseRequest {
    /**
     * Echoed back in every callback so the receiver can tell which request answered.
     */
    protected final String requestId;
    /**
     * Created anew by each makeRequest call; shut down once the request finishes so its thread can
     * end.
     */
    protected ExecutorService executor;
    protected final Logger logger = LoggerFactory.getLogger(WindowButtons.class);

    public NetworkRequest(NetworkCallback callback, String requestId) {
        super(callback);
        this.requestId = requestId;
    }

    /**
     * Отправление запроса
     */
    public void makeRequest() {
        // Calling this again on the same object replaces the field with a new executor and runs
        // the request again.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(this);
    }


    protected void processResponse(Response response) {
        // shutdown lets the running task finish and refuses new ones, so it is allowed from inside
        // run.
        executor.shutdown();
        if (getCallback() == null) {
            return;
        }
        // Retrofit treats only 2xx codes as successful; for those the parsed body goes to
        // responseDone.
        if (response.isSuccessful()) {
            getCallback().responseDone(response.body(), requestId);
        } else {
            int status = response.code();
            // Any other code goes to responseError together with an Exception whose message is the
            // raw error body.
            getCallback().responseError(status, getResponseError(response.errorBody()), requestId);
        }
    }

    protected Exception getResponseError(ResponseBody responseBody) {
        executor.shutdown();
        String error = null;
        try {
            // Reads the whole error body as text; if reading fails the message stays null but the
            // Exception is still returned.
            error = responseBody.string();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the connection is released even when reading throws.
            responseBody.close();
        }
        return new Exception(error);
    }


    /**
     * Returns true at once when the session check answers 200; any other status triggers a fresh
     * login with the given credentials, whose result is returned.
     */
    protected boolean checkAuth(String login, String password, String employeeCode) throws Exception {
        CheckAuthRequest checkAuthRequest = new CheckAuthRequest(null);
        ServerResponse resp = checkAuthRequest.doCheckAuth();
        if (resp.getStatus() == 200) {
            return true;
        }
        AuthRequest authRequest = new AuthRequest(login, password, null, "req_check_auth");
        return authRequest.doAuth();
    }

    protected void restartApplication() {
        logger.debug("[" + LocalDateTime.now().toString() + " restartApplication");
        try {
            // An exception from restart is logged and rethrown as a RuntimeException, which ends
            // the worker thread's run.
            WMSClient.getApplicationInstance().restart();
        } catch (Exception e) {
            logger.info("[" + LocalDateTime.now().toString() + "] restartApplication exception " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
