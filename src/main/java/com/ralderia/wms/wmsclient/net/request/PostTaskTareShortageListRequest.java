/*
 * Fetches a filtered list of task tare shortages and passes the typed Response to processResponse.
 * run calls postTaskTareShortageList with the cookie and the filter and waits for the answer on
 * the current thread.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskTareShortage;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostTaskTareShortageListRequest extends NetworkRequest<FilteredTableResponse<TaskTareShortage>>{
    private final FilteredTableRequest params;

    public PostTaskTareShortageListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<FilteredTableResponse<TaskTareShortage>> response = api.postTaskTareShortageList(RetrofitHelper.getInstance().getCookie(),
                   params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            // Shutdown comes before the branch, so it happens for timeouts and other I/O errors
            // alike. Timeouts then restart the application; other errors reach the callback as
            // 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
