/*
 * Asks the server for the inventory act document of one task, in the user's language. The raw
 * ResponseBody reply goes to the inherited processResponse. The request is skipped entirely when
 * no callback is set.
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

public class PrintInventoryActRequest extends NetworkRequest {
    private final UUID taskId;

    public PrintInventoryActRequest(UUID taskId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskId = taskId;
    }

    @Override
    public void run() {
        // With no callback nothing could receive the document or an error, so run returns before
        // any network call.
        if (this.getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The language is Locale.getLanguage() from Settings, for example "en" for an English
            // locale. It is sent with the cookie and the task id.
            Response<ResponseBody> resp = api.printInventoryAct(RetrofitHelper.getInstance().getCookie(), Settings.getInstance().getLocale().getLanguage(), taskId).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down. A timeout restarts the application, and other I/O errors
            // reach the callback as status 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }
    }
}
