/*
 * Asks the server for a batch of next entity codes, sized by the length given at construction. The
 * length is sent with the session cookie, and the response or failure goes through the inherited
 * processResponse, executor and callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetNextEntityCodeListRequest extends NetworkRequest<List<String>> {

    /**
     * Requested number of codes, fixed when the request is built and passed unchanged to the API.
     */
    private final int length;

    public GetNextEntityCodeListRequest(int length, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.length = length;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<String>> response = api.getNextEntityCodeList(RetrofitHelper.getInstance().getCookie(), length).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
