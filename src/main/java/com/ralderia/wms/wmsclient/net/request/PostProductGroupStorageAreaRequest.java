/*
 * Sends one product-group storage area to the server and hands the reply to the inherited
 * processResponse; any I/O failure shuts down the inherited executor, then either restarts the
 * application on a timeout or reports to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductGroupStorageArea;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.model.ClientProductGroupStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostProductGroupStorageAreaRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Stored through the common ProductGroupStorageArea type, while the constructor takes the
     * client subtype, which is what callers pass.
     */
    private final ProductGroupStorageArea pgsa;

    public PostProductGroupStorageAreaRequest(ClientProductGroupStorageArea pgsa, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.pgsa = pgsa;
    }

    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api
                .postProductGroupStorageArea(RetrofitHelper.getInstance().getCookie(), pgsa).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Shutdown comes first, so both branches below run after the executor has been shut
            // down.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
