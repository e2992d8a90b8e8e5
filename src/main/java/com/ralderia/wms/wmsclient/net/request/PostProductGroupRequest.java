/*
 * Posts one ProductGroup to the server when run and gives the ServerResponse<Void> reply to
 * processResponse. An I/O failure stops the executor before any further handling.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostProductGroupRequest extends NetworkRequest<ServerResponse<Void>> {

	/**
	 * Group sent as the request body, fixed at construction.
	 */
	private final ProductGroup productGroup;

	public PostProductGroupRequest(ProductGroup productGroup, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.productGroup = productGroup;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			Response<ServerResponse<Void>> response = api.postProductGroup(RetrofitHelper.getInstance().getCookie(), productGroup).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			// Only a socket timeout leads to the restart; other IOExceptions are reported to the
			// callback with status 500.
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}

		}
	}


}
