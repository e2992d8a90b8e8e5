/*
 * Fetches update version data from the URL stored in Settings and reports it straight to the
 * callback, bypassing processResponse. The body is read as a bare UpdateVersion, with no
 * ServerResponse wrapper and no session cookie sent. Each callback call is guarded against a null
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.UpdateVersion;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;

import retrofit2.Response;

public class VersionRequest extends NetworkRequest<ServerResponse<UpdateVersion>> {

    public VersionRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        doRequest();
    }

    private void doRequest() {
        try {
            API api = RetrofitHelper.getInstance().getApi();
            Response<UpdateVersion> resp = api.getVersion(Settings.getInstance().getUpdateUrl()).execute();

            if (resp.isSuccessful()) {
                if (getCallback() != null) {
                    getCallback().responseDone(resp.body(), requestId);
                }
            } else {
                if (getCallback() != null) {
                    // Reading errorBody().string() can itself throw IOException, which the catch
                    // below reports as a 500 error.
                    getCallback().responseError(resp.code(), new Exception(resp.errorBody().string()), requestId);
                }
            }
        } catch (IOException e) {
            // A timeout here neither shuts down the executor nor restarts the application. The
            // callback gets a new Exception that carries only the original message.
            e.printStackTrace();
            if (getCallback() != null) {
                getCallback().responseError(500, new Exception(e.getMessage()), requestId);
            }
        }
    }
}
