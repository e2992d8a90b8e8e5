/*
 * Retrieves a moving order document by UUID and passes the response to processResponse. run skips
 * the call when there is no callback, and otherwise performs it synchronously with the cookie from
 * RetrofitHelper. Any IOException shuts down the shared executor, followed by an application
 * restart on a timeout or an error-500 callback otherwise.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetDocOrderMovingRequest extends NetworkRequest<DocOrderMoving> {
    private final UUID docOrderId;

    public GetDocOrderMovingRequest(UUID docOrderId, NetworkCallback callback, String tag) {
        super(callback, tag);
        // The id is kept final so that every run of this request asks for the same document.
        this.docOrderId = docOrderId;
    }

    @Override
    public void run() {
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<DocOrderMoving> resp = api.getDocOrderMoving(RetrofitHelper.getInstance().getCookie(), docOrderId).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // A SocketTimeoutException never reaches this line; it takes the restart branch
                // above.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
