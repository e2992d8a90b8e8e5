/*
 * Uploads a product-balance spreadsheet for one place, together with the selectionAddress flag,
 * and reports the outcome to the callback. makeRequest starts a single-thread executor that runs
 * run. run builds the file body, calls importProductBalance with the stored cookie, and passes the
 * response to processResponse. I/O errors either restart the application (timeout) or become a
 * status-500 error.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

public class ImportProductBalanceRequest extends NetworkRequest {

    private final File file;
    /**
     * Place the balance is imported for; it is sent with the file unchanged.
     */
    private final UUID placeId;
    /**
     * Flag passed as-is to importProductBalance next to the place id.
     */
    private final boolean selectionAddress;

    public ImportProductBalanceRequest(UUID placeId, boolean selectionAddress, File file, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.placeId = placeId;
        this.selectionAddress = selectionAddress;
        this.file = file;
    }

    @Override
    public void run() {
        // Only the file and callback are checked here; a null placeId is still sent.
        if (getCallback() == null || file == null) {
            executor.shutdown();
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            RequestBody reqFile = RequestBody.create(MediaType.parse("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), file);
            // The cookie comes first, then the place, the flag and the file body, in the order
            // importProductBalance declares them.
            Response<ServerResponse<String>> resp = api.importProductBalance(RetrofitHelper.getInstance().getCookie(),
                    placeId, selectionAddress, reqFile).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeouts restart the application; other I/O errors are reported with status 500 and
            // the caught exception.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
                return;
            }
            getCallback().responseError(500, e, requestId);
        }
    }
}
