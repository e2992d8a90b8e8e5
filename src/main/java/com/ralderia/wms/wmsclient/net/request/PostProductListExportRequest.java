/*
 * Requests a product-list export: run() posts the filter parameters and the type string, along
 * with the session cookie, and passes the synchronous Retrofit response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostProductListExportRequest extends NetworkRequest<FilteredTableResponse<Product>> {
    private final FilteredTableRequest params;
    /**
     * Passed unchanged into postProductListExport between the cookie and the params; nothing here
     * validates it.
     */
    private final String type;

    public PostProductListExportRequest(FilteredTableRequest params, String type, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
        this.type = type;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Retrofit's execute() runs on the current thread and throws IOException only for
            // network or I/O trouble; HTTP error statuses come back inside resp.
            Response<FilteredTableResponse<Product>> resp = api.postProductListExport(RetrofitHelper.getInstance().getCookie(), type, params).execute();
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
