/*
 * Posts a single Person to the server with the RetrofitHelper cookie and hands the
 * ServerResponse<String> reply to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPersonRequest extends NetworkRequest<Void> {

	/**
	 * Person sent as the request body. It is held by reference, so changes made to it before run
	 * executes are included in what is sent.
	 */
	private final Person person;

	public PostPersonRequest(Person person, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.person = person;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			Response<ServerResponse<String>> response = api.postPerson(RetrofitHelper.getInstance().getCookie(), person).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			// A socket timeout restarts the application; any other I/O failure is reported as
			// status 500.
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
