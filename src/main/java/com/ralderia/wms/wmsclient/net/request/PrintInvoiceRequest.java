/*
 * Fetches the invoice document for one task from the server, in the current locale's language, and
 * passes the raw ResponseBody to the inherited processResponse. Without a callback, run does
 * nothing.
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

public class PrintInvoiceRequest extends NetworkRequest {
    private final UUID taskId;

    public PrintInvoiceRequest(UUID taskId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskId = taskId;
    }

    @Override
    public void run() {
        // With a null callback there is no receiver for the result, so no request is made.
        if (this.getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The language code comes from Settings, for example "en". It goes along with the
            // session cookie and the task id.
            Response<ResponseBody> resp = api.printInvoice(RetrofitHelper.getInstance().getCookie(), Settings.getInstance().getLocale().getLanguage(), taskId).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down. A timeout leads to restartApplication, and other I/O
            // failures report status 500 to the callback.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }
    }
}
