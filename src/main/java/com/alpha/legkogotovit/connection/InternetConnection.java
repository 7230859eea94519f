/*
 * Builds one configured AsyncHttpClient and hands it out through getInstance. The client is a
 * subclass that wraps each request's response handler in a delegating handler. Through that
 * wrapper, the request keeps a strong reference to the caller's handler until a runnable posted to
 * the main looper after the finish message has run.
 */
package com.alpha.legkogotovit.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class InternetConnection {

	private AsyncHttpClient client; 

	public InternetConnection() {
		buildClient();
	}

	private void buildClient() {
		client = new HoldingClient();
		// Allows up to 15 parallel connections and a 20000 ms timeout, with up to 5 retries and a
		// 20000 ms retry timeout.
		client.setMaxConnections(15);
		client.setTimeout(20000);
		client.setMaxRetriesAndTimeout(5, 20000);
		client.setUserAgent("Legkogotovit Android Client ver: 2.3.9");
	}
	
	public AsyncHttpClient getInstance() {
		return client;
	}

	/**
	 * The library's handler reaches its callbacks on the main thread through a weak reference
	 * only, so a garbage collection between an answer and its delivery lost the callback. Here
	 * each request holds its handler until the main thread has run what the request posted.
	 */
	private static class HoldingClient extends AsyncHttpClient {
		/**
		 * Bound to the main looper when the client is created, so runnables posted from any
		 * request thread run on the UI thread.
		 */
		private final Handler main = new Handler(Looper.getMainLooper());

		@Override
		protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest request, String type, final ResponseHandlerInterface handler, Context context) {
			// Every method forwards unchanged to the caller's handler, and only sendFinishMessage
			// adds work. The anonymous wrapper captures handler, so anything holding the wrapper
			// also keeps handler reachable.
			return super.sendRequest(httpClient, httpContext, request, type, new ResponseHandlerInterface() {
				public void sendFinishMessage() {
					handler.sendFinishMessage();
					// Posted only after the finish message has been forwarded. The runnable
					// therefore queues on the main looper behind whatever the handler posted
					// there, and its reference to handler lasts until those messages have run.
					main.post(new Runnable() {
						public void run() {
							handler.getRequestURI(); // the task holds handler until the main thread comes here
						}
					});
				}
				public void sendResponseMessage(HttpResponse response) throws IOException { handler.sendResponseMessage(response); }
				public void sendStartMessage() { handler.sendStartMessage(); }
				public void sendProgressMessage(int done, int total) { handler.sendProgressMessage(done, total); }
				public void sendSuccessMessage(int code, Header[] headers, byte[] body) { handler.sendSuccessMessage(code, headers, body); }
				public void sendFailureMessage(int code, Header[] headers, byte[] body, Throwable e) { handler.sendFailureMessage(code, headers, body, e); }
				public void sendRetryMessage() { handler.sendRetryMessage(); }
				public URI getRequestURI() { return handler.getRequestURI(); }
				public Header[] getRequestHeaders() { return handler.getRequestHeaders(); }
				public void setRequestURI(URI uri) { handler.setRequestURI(uri); }
				public void setRequestHeaders(Header[] headers) { handler.setRequestHeaders(headers); }
				public void setUseSynchronousMode(boolean sync) { handler.setUseSynchronousMode(sync); }
			}, context);
		}
	}
}
