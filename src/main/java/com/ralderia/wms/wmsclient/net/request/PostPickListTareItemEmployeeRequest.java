/*
 * Posts a PickListTareItem through the postPickListTareItemEmployee call with the RetrofitHelper
 * cookie, blocking in run and then passing the ServerResponse<Void> to processResponse.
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

public class PostPickListTareItemEmployeeRequest extends NetworkRequest<ServerResponse<Void>> {

	private final PickListTareItem pickListTareItem;

	/**
	 * The callback and request id go to the base class; this id is the one reported back in
	 * responseError.
	 */
	public PostPickListTareItemEmployeeRequest(PickListTareItem pickListTareItem, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.pickListTareItem = pickListTareItem;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			Response<ServerResponse<Void>> response =
					api.postPickListTareItemEmployee(RetrofitHelper.getInstance().getCookie(), pickListTareItem).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			// The executor is shut down before both outcomes, so no branch skips it.
			executor.shutdown();
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				// The actual exception travels with the fixed 500 status, so the cause is not
				// lost.
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
