/*
 * Sends a spreadsheet to the nomenclature-kinds import endpoint from the single worker thread
 * created by makeRequest. The server's answer goes to the callback through processResponse. If the
 * call throws an I/O error instead, the catch block either restarts the application or reports
 * status 500.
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

public class ImportNomenclatureKindsRequest extends NetworkRequest {
    /**
     * Spreadsheet to upload; a null value makes run exit without a request.
     */
    private final File file;

    public ImportNomenclatureKindsRequest(File file, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.file = file;
    }

    @Override
    public void run() {
        // Missing callback or file: shut the executor down and return without reporting anything.
        if (getCallback() == null || file == null) {
            executor.shutdown();
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            RequestBody reqFile = RequestBody.create(MediaType.parse("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), file);
            // execute blocks this worker thread until the server answers or the call throws.
            Response<ServerResponse<String>> resp = api.importNomenclatureKinds(RetrofitHelper.getInstance().getCookie(), reqFile).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // A socket timeout leads to a full application restart rather than an error callback.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
                return;
            }
            getCallback().responseError(500, e, requestId);
        }
    }

}
