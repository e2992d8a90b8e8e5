/*
 * Fetches the full list of delivery types and forwards the Retrofit response to processResponse.
 * The call is synchronous, using the cookie from RetrofitHelper. IOExceptions stop the shared
 * executor; a timeout restarts the application and any other failure reaches the callback with
 * code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetDeliveryTypeListRequest extends NetworkRequest<List<DeliveryType>> {
    public GetDeliveryTypeListRequest(NetworkCallback callback, String tag) {
        super(callback, tag);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            // execute waits on this thread for the reply; a non-success HTTP status still produces
            // a Response and goes to processResponse, not to the catch block.
            Response<List<DeliveryType>> resp = api.getDeliveryTypeList(RetrofitHelper.getInstance().getCookie()).execute();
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
