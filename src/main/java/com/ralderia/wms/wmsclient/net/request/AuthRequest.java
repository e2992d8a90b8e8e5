/*
 * Sends the login and password to the authorization endpoint in one blocking call. On an HTTP
 * success it saves the returned session cookie in the shared RetrofitHelper, where the other
 * request classes read it back. The outcome goes to the callback, when one is set, tagged with
 * requestId. doAuth also returns it as a boolean for callers that invoke it directly, while run
 * discards that value.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Headers;

import retrofit2.Response;

/**
 * Запрос авторизации.
 */
public class AuthRequest extends NetworkRequest<ServerResponse<User>> {

    private final String login;

    private final String password;

    /**
     * Конструктор.
     *
     * @param login    имя пользователя
     * @param password пароль пользователя
     * @param callback обратный вызов запроса
     * @param reqKey   ключ запроса
     */
    public AuthRequest(String login, String password, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.login = login;
        this.password = password;
    }

    @Override
    public void run() {
        doAuth();
    }

    /**
     * Returns true only for a successful HTTP response. An error status, an I/O failure or a
     * timeout all yield false, and a timeout calls restartApplication instead of the callback.
     */
    public boolean doAuth() {

        try {
            API api = RetrofitHelper.getInstance().getApi();
            Response<ServerResponse<User>> response = api.postAuth(login, password).execute();
            if (response.isSuccessful()) {
                Headers headers = response.headers();
                // OkHttp's Headers.get returns the last value of the header, so with several
                // Set-Cookie lines only the last is kept; if the header is absent, null is passed
                // to setCookie.
                String cookies = headers.get("Set-Cookie");
                RetrofitHelper.getInstance().setCookie(cookies);

                if (getCallback() != null) {
                    getCallback().responseDone(response.body(), requestId);
                }
                return true;
            } else {
                if (getCallback() != null) {
                    // The error body text becomes the exception message; if reading it throws an
                    // IOException, control moves to the catch below.
                    getCallback().responseError(response.code(), new Exception(response.errorBody().string()), requestId);
                }
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                if (getCallback() != null) {
                    getCallback().responseError(500, e, requestId);
                }
            }
        }
        return false;
    }
}
