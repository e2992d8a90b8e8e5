/*
 * Fetches a single order document by UUID and hands the Retrofit response to processResponse. The
 * request blocks inside run, using the cookie from RetrofitHelper. A transport failure shuts down
 * the shared executor and then restarts the application for a timeout, or reports code 500 to the
 * callback for other errors.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetDocOrderRequest extends NetworkRequest<DocOrder> {
    private final UUID docOrderId;

    public GetDocOrderRequest(UUID docOrderId, NetworkCallback callback, String tag) {
        super(callback, tag);
        this.docOrderId = docOrderId;
    }

    @Override
    public void run() {
        // The early return keeps the method from sending a request whose result has no receiver.
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<DocOrder> resp = api.getDocOrder(RetrofitHelper.getInstance().getCookie(), docOrderId).execute();

            processResponse(resp);
        } catch (IOException e) {
            // The stack trace and executor shutdown happen for every IOException, before the
            // timeout check.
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
