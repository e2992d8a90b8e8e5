/*
 * Fetches the order document types for one int operation type id and passes the list response to
 * processResponse. The request is skipped without a callback and otherwise runs synchronously
 * inside run with the cookie from RetrofitHelper. Any IOException shuts down the shared executor,
 * then restarts the application on a timeout or reports code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetDocOrderTypeByOperationTypeListRequest extends NetworkRequest<DocOrderType> {
    private final int operationTypeId;

    public GetDocOrderTypeByOperationTypeListRequest(int operationTypeId, NetworkCallback callback, String tag) {
        super(callback, tag);
        // The operation type id is kept as given and sent to the server without any range check.
        this.operationTypeId = operationTypeId;
    }

    @Override
    public void run() {
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            // The server returns a list of types, and processResponse receives that list response
            // directly.
            Response<List<DocOrderType>> resp = api.getDocOrderTypeByOperationType(RetrofitHelper.getInstance().getCookie(), operationTypeId).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Any IOException other than a timeout, such as an unreachable host, is reported
                // here with code 500 and the requestId.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
