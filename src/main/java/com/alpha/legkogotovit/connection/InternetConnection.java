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
		private final Handler main = new Handler(Looper.getMainLooper());

		@Override
		protected RequestHandle sendRequest(DefaultHttpClient c, HttpContext x, HttpUriRequest request, String type, final ResponseHandlerInterface h, Context ctx) {
			return super.sendRequest(c, x, request, type, new ResponseHandlerInterface() {
				public void sendFinishMessage() {
					h.sendFinishMessage();
					main.post(new Runnable() {
						public void run() {
							h.getRequestURI(); // the task holds h until the main thread comes here
						}
					});
				}
				public void sendResponseMessage(HttpResponse r) throws IOException { h.sendResponseMessage(r); }
				public void sendStartMessage() { h.sendStartMessage(); }
				public void sendProgressMessage(int done, int total) { h.sendProgressMessage(done, total); }
				public void sendSuccessMessage(int code, Header[] headers, byte[] body) { h.sendSuccessMessage(code, headers, body); }
				public void sendFailureMessage(int code, Header[] headers, byte[] body, Throwable e) { h.sendFailureMessage(code, headers, body, e); }
				public void sendRetryMessage() { h.sendRetryMessage(); }
				public URI getRequestURI() { return h.getRequestURI(); }
				public Header[] getRequestHeaders() { return h.getRequestHeaders(); }
				public void setRequestURI(URI uri) { h.setRequestURI(uri); }
				public void setRequestHeaders(Header[] headers) { h.setRequestHeaders(headers); }
				public void setUseSynchronousMode(boolean sync) { h.setUseSynchronousMode(sync); }
			}, ctx);
		}
	}
}
