/*
 * Posts a list of StepConfig entries together with a step UUID and receives a payload-free
 * ServerResponse. Both values are fixed at construction; run() blocks on one call through
 * postStepConfig with the current cookie and forwards the Response to processResponse, or handles
 * the I/O failure.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StepConfig;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class PostStepConfigRequest extends NetworkRequest<ServerResponse<Void>> {

    private final UUID stepId;
    private final List<StepConfig> stepConfig;

    /**
     * The constructor takes the list before the id, matching the argument order of the API call
     * rather than the field declaration order.
     */
    public PostStepConfigRequest(List<StepConfig> stepConfig, UUID stepId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.stepConfig = stepConfig;
        this.stepId = stepId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<ServerResponse<Void>> resp = api.postStepConfig(RetrofitHelper.getInstance().getCookie(), stepConfig, stepId).execute();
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
