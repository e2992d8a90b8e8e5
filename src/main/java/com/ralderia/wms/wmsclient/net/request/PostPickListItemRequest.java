/*
 * Posts one PickListItem to the server and forwards the ServerResponse<String> reply to
 * processResponse. On an I/O failure it shuts down the executor, then restarts on a timeout or
 * otherwise reports status 500.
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

public class PostPickListItemRequest extends NetworkRequest<ServerResponse<String>> {

	/**
	 * Item sent as the body; the field is final, so every run of this instance posts the same
	 * object.
	 */
	private final PickListItem pickListItem;

	public PostPickListItemRequest(PickListItem pickListItem, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.pickListItem = pickListItem;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			Response<ServerResponse<String>> response = api.postPickListItem(RetrofitHelper.getInstance().getCookie(), pickListItem).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			// SocketTimeoutException is a subclass of IOException, so it is caught here and this
			// check separates it from other I/O errors.
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
