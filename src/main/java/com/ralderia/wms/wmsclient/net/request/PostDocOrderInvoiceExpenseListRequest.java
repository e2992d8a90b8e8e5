/*
 * Posts filter params with the RetrofitHelper cookie to the expense invoice list call and blocks
 * for a filtered table. The reply goes to processResponse whatever its status; a transport failure
 * shuts down the executor, then calls restartApplication on a timeout or reports code 500 to the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Fetches a filtered table of expense invoices.
 */
public class PostDocOrderInvoiceExpenseListRequest extends NetworkRequest<FilteredTableResponse<DocOrderInvoiceExpense>> {
    /**
     * Filter passed to the call; held by reference.
     */
    private final FilteredTableRequest params;

    public PostDocOrderInvoiceExpenseListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Blocks this thread until the reply arrives or the connection fails.
            Response<FilteredTableResponse<DocOrderInvoiceExpense>> response = api.postDocOrderInvoiceExpenseList(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // The callback gets nothing on a timeout.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
