/*
 * Posts a single StorageArea to the server and receives a ServerResponse with no payload. run()
 * fetches the API and cookie from the RetrofitHelper singleton, blocks on the call, and passes the
 * Response to processResponse or handles the I/O failure.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostStorageAreaRequest extends NetworkRequest<ServerResponse<Void>> {

    private final StorageArea sa;

    public PostStorageAreaRequest(StorageArea sa, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.sa = sa;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<ServerResponse<Void>> resp = api.postStorageArea(RetrofitHelper.getInstance().getCookie(), sa).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Shutting down the executor comes before the branch, so it happens for timeouts and
            // other I/O errors alike.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
