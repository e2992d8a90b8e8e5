/*
 * Downloads the list of weight EAN export entries, using nothing but the session cookie, and hands
 * the response to processResponse. run() returns before any network work if the callback is
 * already null; otherwise it calls synchronously and turns I/O failures into a restart on timeout
 * or a code 500 error report.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.WeightEANExport;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

/**
 * список весовых EAN для экспорта
 */
public class GetWeightEanListExportRequest extends NetworkRequest<List<WeightEANExport>> {
    /*
     * объект запроса
     *
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetWeightEanListExportRequest(NetworkCallback callback, String requestId){
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The API method takes no filter here, so each run requests the same full list for the
            // current session.
            Response<List<WeightEANExport>> response = api.getWeightEanListExport(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
