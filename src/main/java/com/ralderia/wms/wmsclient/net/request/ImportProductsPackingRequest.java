/*
 * Uploads a product-packing spreadsheet and reports the server's reply to the callback.
 * makeRequest runs run on its own single thread. run sends the file with the stored cookie through
 * importProductsPacking, then hands the response to processResponse. A caught I/O error is routed
 * to a restart or to a status-500 error callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

public class ImportProductsPackingRequest extends NetworkRequest {
    /**
     * Spreadsheet to upload; a null file stops run before any call.
     */
    private final File file;

    public ImportProductsPackingRequest(File file, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.file = file;
    }

    @Override
    public void run() {
        // Nothing to upload or nobody to notify: stop the executor and leave.
        if (getCallback() == null || file == null) {
            executor.shutdown();
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            RequestBody reqFile = RequestBody.create(MediaType.parse("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), file);
            // Blocks until the server replies; processResponse then shuts the executor down and
            // notifies the callback.
            Response<ServerResponse<String>> resp = api.importProductsPacking(RetrofitHelper.getInstance().getCookie(), reqFile).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the client; any other I/O error is reported as 500.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
                return;
            }
            getCallback().responseError(500, e, requestId);
        }
    }
}
