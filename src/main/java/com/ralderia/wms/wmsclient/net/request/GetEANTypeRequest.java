/*
 * Retrieves one EAN type by its code. The code is stored at construction and sent with the session
 * cookie in a blocking Retrofit call. The response goes to processResponse, and a transport
 * failure becomes a code 500 error.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EANType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;

import retrofit2.Response;

public class GetEANTypeRequest extends NetworkRequest<EANType> {
    /**
     * Lookup key passed unchanged as the second API argument.
     */
    private final String code;

    public GetEANTypeRequest(String code, NetworkCallback callback,
                             String requestId) {
        super(callback, requestId);
        this.code = code;
    }

    @Override
    public void run() {
        // Without a callback there is no one to deliver to, so no request goes out.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<EANType> resp = api.getEANType
                    (RetrofitHelper.getInstance().getCookie(), code).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
