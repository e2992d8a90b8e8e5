/*
 * Fetches an inventory-difference printout for one task as a raw ResponseBody and forwards it to
 * processResponse. It is the only request here that returns early when no callback is set. Along
 * with the task id and the visible flag, it sends the language of the locale configured in
 * Settings.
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

public class PrintInventoryDifferenceRequest extends NetworkRequest {

    private final UUID taskId;
    private final boolean visible;

    public PrintInventoryDifferenceRequest(UUID taskId, boolean visible, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskId = taskId;
        this.visible = visible;
    }

    @Override
    public void run() {
        // With no callback nothing is sent at all, which also keeps the error branch below from
        // calling responseError on null.
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ResponseBody> resp =
                    api.printInventoryDifference(RetrofitHelper.getInstance().getCookie(),
                            Settings.getInstance().getLocale().getLanguage(), taskId, visible).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
