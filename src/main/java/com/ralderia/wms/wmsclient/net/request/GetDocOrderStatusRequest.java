/*
 * Retrieves one order status by a string id and forwards the response to processResponse. run
 * returns without a callback; otherwise it performs a blocking call with the cookie from
 * RetrofitHelper. A transport failure shuts down the shared executor, then either restarts the
 * application on a timeout or reports error 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetDocOrderStatusRequest extends NetworkRequest<DocOrderStatus> {
    private final String docOrderStatusId;

    public GetDocOrderStatusRequest(String docOrderStatusId, NetworkCallback callback, String tag) {
        super(callback, tag);
        // This id is a String, unlike the UUID ids used by the document requests, and is passed to
        // the API as it is.
        this.docOrderStatusId = docOrderStatusId;
    }

    @Override
    public void run() {
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<DocOrderStatus> resp = api.getDocOrderStatus(RetrofitHelper.getInstance().getCookie(), docOrderStatusId).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                // Only a SocketTimeoutException reaches the restart; every other IOException is
                // reported on the callback.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
