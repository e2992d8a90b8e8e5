/*
 * Fetches a single Person record by UUID and hands the response to the inherited processResponse,
 * sending the cookie held by the RetrofitHelper singleton alongside the id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetPersonRequest extends NetworkRequest<Person> {

    private final UUID personId;

    public GetPersonRequest(UUID personId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.personId = personId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Person> resp = api.getPerson(RetrofitHelper.getInstance().getCookie(), personId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout does not reach the callback; the application restart takes the place of an
            // error report.
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                // The requestId passed at construction goes back with the error, letting the
                // receiver match the failure to this request.
                getCallback().responseError(500, e, requestId);
            }
        }
    }

}
