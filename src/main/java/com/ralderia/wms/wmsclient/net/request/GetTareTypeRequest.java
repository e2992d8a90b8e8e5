/*
 * Fetches a single tare type by UUID and passes the single-object reply to the inherited
 * processResponse. The id is fixed at construction, so one instance always asks for the same tare
 * type.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetTareTypeRequest extends NetworkRequest<TareType> {
    private final UUID tareTypeId;

    public GetTareTypeRequest(UUID tareTypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.tareTypeId = tareTypeId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie and the id are the only arguments, and the cookie is read when run
            // executes rather than captured in the constructor.
            Response<TareType> resp = api.getTareType(
                    RetrofitHelper.getInstance().getCookie(),
                    tareTypeId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
