/*
 * The tests expect the calls in this order: onWait, onStarted, then exactly one of onSuccess or
 * onError, then onFinished. A 304 or a 404 still arrives as onSuccess.
 */
package com.mirafen.network.http;

import com.mirafen.network.http.client.MirafenHttpClient;
import com.mirafen.network.http.exception.MirafenNetworkExeception;

/**
 * Request UI listener. onWait runs on the thread that sends the request, the others on the
 * client's handler thread.
 */
public interface IRequestHandler {

	void onWait(MirafenHttpClient client);

	void onStarted(MirafenHttpClient client);

	void onSuccess(MirafenHttpClient client, NetworkResponse response);

	void onError(MirafenHttpClient client, MirafenNetworkExeception exception);

	void onFinished(MirafenHttpClient client);
}
