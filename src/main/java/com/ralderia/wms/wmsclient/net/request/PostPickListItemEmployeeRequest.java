/*
 * Posts a PickListItem through the postPickListItemEmployee call, blocking in run until the server
 * replies, then passes the ServerResponse<Void> to processResponse. An I/O error shuts down the
 * executor and then either restarts the application or notifies the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPickListItemEmployeeRequest extends NetworkRequest<ServerResponse<Void>> {

	private final PickListItem pickListItem;

	public PostPickListItemEmployeeRequest(PickListItem pickListItem, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.pickListItem = pickListItem;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			Response<ServerResponse<Void>> response =
					api.postPickListItemEmployee(RetrofitHelper.getInstance().getCookie(), pickListItem).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				// The callback gets status 500, the exception and the request id.
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
