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

/**
 * Uploads a spreadsheet of product selection addresses together with a list index and a mode, then
 * passes the server's reply to processResponse. A missing file or callback ends the run at once,
 * with the executor shut down and nothing sent. I/O failures during the upload either restart the
 * application on timeout or are reported as code 500.
 */
public class ImportProductsSelectionAddressesRequest extends NetworkRequest
{
    /**
     * listIndex and mode are passed to the API exactly as given; no range check happens in this
     * class.
     */
    private final int listIndex;
    private final int mode;
    private final File file;

    public ImportProductsSelectionAddressesRequest(int listIndex, int mode, File file, NetworkCallback callback, final String requestId)
    {
        super(callback, requestId);
        this.listIndex = listIndex;
        this.mode = mode;
        this.file = file;
    }

    @Override
    public void run()
    {
        // Both the missing-callback case and the missing-file case shut the executor down before
        // returning, so no request is made.
        if (getCallback() == null || file == null)
        {
            executor.shutdown();
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // The part is labelled with the Office Open XML spreadsheet media type (.xlsx); the
            // file contents are read only when OkHttp writes the body during execute().
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), file);
            // The session cookie comes first, followed by listIndex, mode and the file part, in
            // the order the API method expects them.
            Response<ServerResponse<String>> resp = api.importProductsSelectionAddresses(RetrofitHelper.getInstance().getCookie(), listIndex, mode, fileBody).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Shutdown runs before the timeout check, covering both failure paths.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
