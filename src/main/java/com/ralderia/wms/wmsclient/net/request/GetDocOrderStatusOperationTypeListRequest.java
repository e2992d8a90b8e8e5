/*
 * Loads order statuses for one operation type and passes the list response to processResponse. The
 * int operation type goes into the API call unchanged, together with the cookie from
 * RetrofitHelper, and the call blocks inside run. On an IOException the shared executor is shut
 * down, after which a timeout restarts the application and other failures reach the callback as
 * code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetDocOrderStatusOperationTypeListRequest extends NetworkRequest<List<DocOrderStatus>> {
    private final int operationType;

    public GetDocOrderStatusOperationTypeListRequest(int operationType, NetworkCallback callback, String tag) {
        super(callback, tag);
        // The operation type is stored as given, with no range check, and is sent to the server as
        // it is.
        this.operationType = operationType;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<DocOrderStatus>> resp = api.getDocOrderStatusOperationTypeList(RetrofitHelper.getInstance().getCookie(), operationType).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                // A timeout restarts the application and the callback is not told of the failure.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
