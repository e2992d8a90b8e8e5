/*
 * Fetches StepConfig entries selected by both a step UUID and a warehouse UUID, sending the
 * current cookie, and passes the List<StepConfig> response to processResponse. No request is made
 * without a callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StepConfig;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetStepConfigListRequest extends NetworkRequest<List<StepConfig>> {
    private final UUID stepId;
    private final UUID warehouseId;

    public GetStepConfigListRequest(UUID stepId, UUID warehouseId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.stepId = stepId;
        this.warehouseId = warehouseId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The ids are passed in the order stepId, then warehouseId. Both are UUIDs, so
            // swapping them would still compile but query the wrong pair.
            Response<List<StepConfig>> resp = api.getStepConfigList(RetrofitHelper.getInstance().getCookie(), stepId,
                    warehouseId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application after the executor shutdown; every other
            // IOException becomes responseError(500, e, requestId).
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
