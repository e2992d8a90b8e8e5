/*
 * Posts one PackingType to the server when run and passes the Retrofit response to the inherited
 * processResponse, which gets both successful and error HTTP replies.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPackingTypeRequest extends NetworkRequest<ServerResponse<Void>> {

	private final PackingType packingType;

	public PostPackingTypeRequest(PackingType packingType, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.packingType = packingType;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// execute() blocks the running thread. An HTTP error status still returns a Response
			// here, so only transport failures reach the catch.
			Response<ServerResponse<Void>> response = api.postPackingType(RetrofitHelper.getInstance().getCookie(), packingType).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			// A timeout restarts the application instead of notifying the callback.
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}

		}
	}


}
