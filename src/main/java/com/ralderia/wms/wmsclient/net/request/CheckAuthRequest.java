/*
 * Checks whether the stored session cookie is still accepted by the server. The outcome goes both
 * to the callback and into a returned ServerResponse whose status encodes it. If no cookie is
 * stored, no network call is made. The server is also sent the default locale's language code, for
 * example "ru" when the default locale is Russian.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import retrofit2.Response;

/**
 * Запрос проверки авторизации.
 */
public class CheckAuthRequest extends NetworkRequest<Void> {

    /**
     * Fixed key passed to the superclass and also used directly to tag the success and HTTP-error
     * callbacks.
     */
    private static final String REQ_KEY = "check_auth";

    public CheckAuthRequest(NetworkCallback callback) {
        super(callback, REQ_KEY);
    }

    @Override
    public void run() {
        doCheckAuth();
    }

    /**
     * Status mapping: 200 when the HTTP call succeeds; 401 for any other HTTP status (a 403 is
     * also reported as 401) and for I/O failures; 424 with a message when no cookie is stored. The
     * callback codes differ: 200 responses become responseDone, HTTP errors 401, a missing cookie
     * 0, and I/O errors 500. A timeout calls restartApplication instead.
     */
    public ServerResponse doCheckAuth() {
        ServerResponse res = new ServerResponse();
        try {
            API api = RetrofitHelper.getInstance().getApi();
            String cookieStr = RetrofitHelper.getInstance().getCookie();
            Locale locale = Locale.getDefault();
            if (cookieStr != null) {
                Response response = api.getCheckAuth(RetrofitHelper.getInstance().getCookie(), locale.getLanguage()).execute();
                if (response.isSuccessful()) {
                    res.setStatus(200);
                    if (getCallback() != null) {
                        getCallback().responseDone(res, REQ_KEY);
                    }
                } else {
                    res.setStatus(401);
                    if (getCallback() != null) {
                        getCallback().responseError(401, new Exception(response.message()), REQ_KEY);
                    }
                }
            } else {
                res.setStatus(424);
                String msg = "User was not loaded yet";
                res.setMessage(msg);
                if (getCallback() != null) {
                    getCallback().responseError(0, new Exception(msg), REQ_KEY);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            res.setStatus(401);
            res.setMessage(e.getMessage());
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                if (getCallback() != null) {
                    getCallback().responseError(500, e, requestId);
                }
            }
        }
        return res;
    }

}
