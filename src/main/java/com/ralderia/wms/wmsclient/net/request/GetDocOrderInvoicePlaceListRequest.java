/*
 * Loads the storage places tied to one order invoice, given by UUID, and passes the list response
 * to processResponse. The request runs synchronously in run, using the cookie from RetrofitHelper.
 * On a transport error the shared executor is shut down; a timeout restarts the application, while
 * any other IOException is reported to the callback with code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetDocOrderInvoicePlaceListRequest extends NetworkRequest<List<StoragePlace>> {
    private final UUID docOrderInvoiceId;

    public GetDocOrderInvoicePlaceListRequest(UUID docOrderInvoiceId, NetworkCallback callback, String tag) {
        super(callback, tag);
        this.docOrderInvoiceId = docOrderInvoiceId;
    }

    @Override
    public void run() {
        // With no callback the method ends here, so no request is built or sent.
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<List<StoragePlace>> resp = api.getDocOrderInvoicePlaceList(RetrofitHelper.getInstance().getCookie(), docOrderInvoiceId).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Error code 500 is fixed for every non-timeout IOException, such as a dropped
                // connection, and carries the exception and requestId.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
