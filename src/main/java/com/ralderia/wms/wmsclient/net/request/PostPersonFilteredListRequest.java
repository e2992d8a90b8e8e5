/*
 * Retrieves a filtered Person list by posting a FilteredTableRequest through the Retrofit API. The
 * call blocks inside run, and its response goes to processResponse while a failure goes to restart
 * or the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPersonFilteredListRequest extends NetworkRequest<FilteredTableResponse<Person>> {

	private final FilteredTableRequest params;

	/**
	 * The request id given here is the one passed back in responseError below.
	 */
	public PostPersonFilteredListRequest(FilteredTableRequest params, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.params = params;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			Response<FilteredTableResponse<Person>> response = api.postPersonFilteredList(RetrofitHelper.getInstance().getCookie(), params).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			// The executor is shut down before the restart or the callback, in both cases.
			executor.shutdown();
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
