package com.alpha.legkogotovit.connection;

import com.loopj.android.http.AsyncHttpClient;

public class InternetConnection {

	private AsyncHttpClient client; 

	public InternetConnection() {
		buildClient();
	}

	private void buildClient() {
		client = new AsyncHttpClient();
		client.setMaxConnections(15);
		client.setTimeout(20000);
		client.setMaxRetriesAndTimeout(5, 20000);
		client.setUserAgent("Legkogotovit Android Client ver: 2.3.9");
	}
	
	public AsyncHttpClient getInstance() {
		return client;
	}
}
