/*
 * Asks the server for the printable product list of one task, in the current language, and passes
 * the ResponseBody reply to the inherited processResponse. Nothing happens when no callback is
 * set.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class PrintTaskProductsRequest extends NetworkRequest {
    private final UUID taskId;

    public PrintTaskProductsRequest(UUID taskId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskId = taskId;
    }

    @Override
    public void run() {
        // An early return when there is no callback: no network call and no error report.
        if (this.getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Sends cookie, locale language such as "en", and task id, then waits synchronously
            // for the document.
            Response<ResponseBody> resp = api.printTaskProducts(RetrofitHelper.getInstance().getCookie(), Settings.getInstance().getLocale().getLanguage(), taskId).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor shutdown runs first. A timeout triggers restartApplication, and any
            // other I/O failure goes to the callback as status 500 with requestId.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }
    }
}
