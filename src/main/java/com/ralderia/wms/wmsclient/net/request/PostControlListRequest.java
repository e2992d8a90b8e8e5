/*
 * Asks for one control list by its id, with its items narrowed by the filter params, and blocks
 * the current thread until the reply arrives. The reply is handed to the inherited processResponse
 * whatever its HTTP status.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

/**
 * Fetches one control list with its items narrowed by the filter params.
 */
public class PostControlListRequest extends NetworkRequest<ControlList> {
    private final FilteredTableRequest params;
    /**
     * Id of the control list to fetch; passed to the call alongside the params.
     */
    private final UUID controlListId;

    public PostControlListRequest(FilteredTableRequest params, UUID controlListId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
        this.controlListId = controlListId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ControlList> response = api.postControlList(RetrofitHelper.getInstance().getCookie(),
                    controlListId, params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down on either failure branch, before the timeout check.
            executor.shutdown();
            // A timeout calls restartApplication and skips the callback entirely.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
