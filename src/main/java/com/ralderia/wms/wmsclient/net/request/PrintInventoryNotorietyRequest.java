/*
 * Requests the inventory notoriety document for one task, in the user's language, and forwards the
 * raw ResponseBody to the inherited processResponse. The visible flag is passed to the endpoint
 * unchanged. Nothing is sent when the request has no callback.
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

public class PrintInventoryNotorietyRequest extends NetworkRequest {
    private final UUID taskId;
    /**
     * Sent to the server as is. Its meaning lies with the endpoint.
     */
    private final boolean visible;

    public PrintInventoryNotorietyRequest(UUID taskId, boolean visible, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskId = taskId;
        this.visible = visible;
    }

    @Override
    public void run() {
        // Returns early when there is no callback, since no result or error could be delivered.
        if (this.getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The arguments are cookie, language code from Settings, task id, and the visible
            // flag, in the order printInventoryNotoriety takes them.
            Response<ResponseBody> resp = api.printInventoryNotoriety(RetrofitHelper.getInstance().getCookie(), Settings.getInstance().getLocale().getLanguage(), taskId, visible).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor shutdown happens first. A SocketTimeoutException goes to
            // restartApplication, and any other I/O error goes to responseError with status 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }
    }
}
