/*
 * Loads the Series entries for one product UUID using the current cookie and passes the
 * List<Series> response to processResponse. With no callback, run() returns before touching
 * RetrofitHelper.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetSeriesListForProductRequest extends NetworkRequest<Series> {
    private final UUID productId;

    public GetSeriesListForProductRequest(UUID productId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.productId = productId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Transport problems surface as IOException from execute() and skip processResponse;
            // HTTP error statuses do not throw and go through processResponse like a success.
            Response<List<Series>> resp = api.getSeriesListForProduct(RetrofitHelper.getInstance().getCookie(),
                    productId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
