/*
 * Uploads a storage-places spreadsheet with the current UI language and the warehouseAll flag,
 * then reports the result to the callback. makeRequest runs run on a one-thread executor. run
 * builds the .xlsx body and calls importStoragePlaces with the cookie, language code, flag and
 * file. processResponse turns the reply into responseDone or responseError, and I/O errors lead to
 * a restart or status 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

public class ImportStoragePlacesWarehouseRequest extends NetworkRequest {

    private final File file;
    /**
     * Passed unchanged to importStoragePlaces alongside the file.
     */
    private final boolean warehouseAll;

    public ImportStoragePlacesWarehouseRequest(boolean warehouseAll, File file, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.warehouseAll = warehouseAll;
        this.file = file;
    }

    @Override
    public void run() {
        // Missing callback or file ends run after shutting the executor down, with no callback.
        if (getCallback() == null || file == null) {
            executor.shutdown();
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            RequestBody reqFile = RequestBody.create(MediaType.parse("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), file);
            // getLanguage gives the locale's language code, such as "ru" for a Russian locale, so
            // the request follows the client's current setting.
            Response<ServerResponse<String>> resp = api.importStoragePlaces(RetrofitHelper.getInstance().getCookie(),
                    Settings.getInstance().getLocale().getLanguage(), warehouseAll, reqFile).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // On timeout the application restarts; other I/O errors go to the callback as 500.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
                return;
            }
            getCallback().responseError(500, e, requestId);
        }
    }
}
