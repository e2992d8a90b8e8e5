/*
 * Posts the filter params with the RetrofitHelper cookie and blocks for a plain list of orders
 * rather than a filtered table. The list or the error reply goes to processResponse; transport
 * failures take the usual shutdown, then restart-or-report path.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

/**
 * Finds the orders that match the order barcode in the filter.
 */
public class PostDocOrderByOrderBarcodeRequest extends NetworkRequest<List<DocOrder>> {
    private final FilteredTableRequest params;

    public PostDocOrderByOrderBarcodeRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Any HTTP status returns here as a Response; only transport errors throw.
            Response<List<DocOrder>> response = api.postDocOrderByOrderBarcode(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // A timeout calls restartApplication rather than reporting to the callback.
                restartApplication();
            } else {
                // Code 500, since no server status exists for this failure.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
