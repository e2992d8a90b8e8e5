/*
 * Asks the server whether the order invoice with the given UUID allows correction, and receives a
 * Boolean. The Retrofit response goes to processResponse after a blocking execute that carries the
 * cookie from RetrofitHelper. An IOException shuts down the shared executor and leads to an
 * application restart on a timeout, or to error 500 on the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetDocOrderInvoiceAllowCorrectionRequest extends NetworkRequest<Boolean> {
    private final UUID docOrderInvoiceId;

    public GetDocOrderInvoiceAllowCorrectionRequest(UUID docOrderInvoiceId, NetworkCallback callback, String tag) {
        super(callback, tag);
        this.docOrderInvoiceId = docOrderInvoiceId;
    }

    @Override
    public void run() {
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            // The answer is a single Boolean in the response body; the call passes the response on
            // without reading that value here.
            Response<Boolean> resp = api.getDocOrderInvoiceAllowCorrection(RetrofitHelper.getInstance().getCookie(), docOrderInvoiceId).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                // A timeout restarts the application instead of reporting, so the callback never
                // receives that failure.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
