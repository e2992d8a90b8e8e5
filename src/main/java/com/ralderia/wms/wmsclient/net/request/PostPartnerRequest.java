/*
 * Posts a single Partner to the server and forwards the ServerResponse<String> reply to
 * processResponse. A network error ends in either an application restart or a callback error.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPartnerRequest extends NetworkRequest<Void> {

	private final Partner partner;

	public PostPartnerRequest(Partner partner, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.partner = partner;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// run does no thread switch of its own; execute() blocks until the server replies or
			// the connection fails.
			Response<ServerResponse<String>> response = api.postPartner(RetrofitHelper.getInstance().getCookie(), partner).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				// The exception goes to the callback alongside status 500 and the request id.
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
