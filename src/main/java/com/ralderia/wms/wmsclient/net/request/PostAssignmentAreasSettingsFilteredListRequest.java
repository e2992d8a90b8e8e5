/*
 * Asks the server for one filtered page of assignment-area settings and passes the
 * FilteredTableResponse to the callback. makeRequest starts the single worker thread that runs
 * run. run posts the filter parameters with the stored cookie. processResponse chooses between
 * responseDone and responseError, and thrown I/O errors restart the application or are reported as
 * 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.AssignmentAreasSettings;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostAssignmentAreasSettingsFilteredListRequest extends NetworkRequest<FilteredTableResponse<AssignmentAreasSettings>> {
    /**
     * Filter parameters for the list; sent as the request body.
     */
    private final FilteredTableRequest params;

    public PostAssignmentAreasSettingsFilteredListRequest(FilteredTableRequest filteredRequest, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = filteredRequest;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The parsed FilteredTableResponse becomes the body that processResponse hands to
            // responseDone on success.
            Response<FilteredTableResponse<AssignmentAreasSettings>> resp = api.postAssignmentAreasSettingsFilteredList(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeout restarts the application; any other I/O error reaches the callback as 500
            // with the exception.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
                return;
            }
            getCallback().responseError(500, e, requestId);
        }
    }
}
