/*
 * Loads the complete list of order statuses without any filter and passes the response to
 * processResponse. The call runs synchronously with the cookie from RetrofitHelper. IOExceptions
 * stop the shared executor, and the application restarts on a timeout while other failures go to
 * the callback as error 500.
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

public class GetDocOrderStatusListRequest extends NetworkRequest<List<DocOrderStatus>> {
    public GetDocOrderStatusListRequest(NetworkCallback callback, String tag) {
        super(callback, tag);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            // execute blocks the calling thread; only transport failures throw, while HTTP error
            // replies still come back as a Response.
            Response<List<DocOrderStatus>> resp = api.getDocOrderStatusList(RetrofitHelper.getInstance().getCookie()).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // A refused connection, for example, lands here as error 500, whereas a read
                // timeout restarts the application instead.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
