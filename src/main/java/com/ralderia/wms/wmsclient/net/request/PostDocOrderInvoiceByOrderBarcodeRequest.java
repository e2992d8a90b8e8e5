/*
 * Posts the filter params with the RetrofitHelper cookie and blocks for a plain list of invoices,
 * not a filtered table. Any reply goes to processResponse; on an IOException the executor is shut
 * down, a timeout calls restartApplication, and other errors reach the callback as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

/**
 * Finds the invoices that match the order barcode in the filter.
 */
public class PostDocOrderInvoiceByOrderBarcodeRequest extends NetworkRequest<List<DocOrderInvoice>> {
    /**
     * Filter sent with the call.
     */
    private final FilteredTableRequest params;

    public PostDocOrderInvoiceByOrderBarcodeRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() is synchronous; non-2xx replies return as a Response.
            Response<List<DocOrderInvoice>> response = api.postDocOrderInvoiceByOrderBarcode(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // Timeouts do not reach the callback.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
