/*
 * Posts a table filter for the tasks attached to one invoice and hands the list reply to
 * processResponse. Unlike most requests here, run returns at once when no callback is set, so no
 * network call is made and nothing is reported.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class PostTaskEntityForInvoiceListRequest extends NetworkRequest<TaskEntity>{

    private final FilteredTableRequest params;
    /**
     * The invoice identifier, sent as its own argument ahead of the filter.
     */
    private final UUID invoiceId;

    public PostTaskEntityForInvoiceListRequest(FilteredTableRequest params, UUID invoiceId, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.params = params;
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The call takes the cookie, the invoice id and the filter, in that order. Its body is
            // a plain list rather than a filtered table response.
            Response<List<TaskEntity>> response = api.postTaskEntityForInvoiceList(RetrofitHelper.getInstance().getCookie(),invoiceId,params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
