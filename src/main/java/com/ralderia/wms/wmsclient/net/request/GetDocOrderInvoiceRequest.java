/*
 * Fetches one order invoice by UUID and forwards the Retrofit response to processResponse. The
 * call blocks inside run with the cookie from RetrofitHelper. When an IOException occurs, the
 * shared executor is shut down first, then the application restarts on a timeout, or the callback
 * receives error 500 for any other failure.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetDocOrderInvoiceRequest extends NetworkRequest<DocOrderInvoice> {
    private final UUID docOrderInvoiceId;

    public GetDocOrderInvoiceRequest(UUID docOrderInvoiceId, NetworkCallback callback, String tag) {
        super(callback, tag);
        this.docOrderInvoiceId = docOrderInvoiceId;
    }

    @Override
    public void run() {
        // Without a callback the invoice is not requested, since there would be no receiver for
        // it.
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            // execute holds this thread until the reply arrives; HTTP error statuses still return
            // a Response and so go to processResponse.
            Response<DocOrderInvoice> resp = api.getDocOrderInvoice(RetrofitHelper.getInstance().getCookie(), docOrderInvoiceId).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
