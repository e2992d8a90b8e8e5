/*
 * Posts one PickListTareItem to the server with the RetrofitHelper cookie and hands the
 * ServerResponse<Void> reply to processResponse. A transport failure shuts down the executor, then
 * either restarts the application or notifies the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPickListTareItemRequest extends NetworkRequest<ServerResponse<Void>> {

	private final PickListTareItem pickListTareItem;

	public PostPickListTareItemRequest(PickListTareItem pickListTareItem, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.pickListTareItem = pickListTareItem;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// execute() blocks the thread calling run; HTTP error codes return normally and go to
			// processResponse.
			Response<ServerResponse<Void>> response = api.postPickListTareItem(RetrofitHelper.getInstance().getCookie(), pickListTareItem).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				// The callback receives status 500, the exception and this request's id.
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
