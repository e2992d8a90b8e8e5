/*
 * Confirms preparation of a single pick list item by sending it with the session cookie; the
 * Retrofit response goes to the inherited processResponse, while I/O failures either restart the
 * application on timeout or report code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class ConfirmPreparationPickListItemRequest extends NetworkRequest<ServerResponse<Void>>
{
    /**
     * Item handed to the confirm call; fixed at construction.
     */
    private final PickListItem pickListItem;

    public ConfirmPreparationPickListItemRequest(PickListItem pickListItem, NetworkCallback callback, final String requestId)
    {
        super(callback, requestId);
        this.pickListItem = pickListItem;
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            Response<ServerResponse<Void>> resp = api.confirmPreparationPickListItem(RetrofitHelper.getInstance().getCookie(), pickListItem).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Shutdown comes first, so the executor is already stopped even if the callback call
            // below throws.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
