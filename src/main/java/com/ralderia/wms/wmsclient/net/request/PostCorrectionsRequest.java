/*
 * Uploads a list of Correction objects in a single POST and passes the server reply to the
 * inherited processResponse. The constructor keeps the caller's list by reference, so the call
 * carries the list's contents at the moment run executes, not when the request was built.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Correction;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class PostCorrectionsRequest extends NetworkRequest<ServerResponse<Void>> {

    private final List<Correction> corrections;

    public PostCorrectionsRequest(List<Correction> corrections, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.corrections = corrections;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp =
                    api.postCorrections(RetrofitHelper.getInstance().getCookie(),
                            corrections).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Transport failures other than timeouts are reported with a fixed status of 500,
                // which is set here and is not received from the server.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
