/*
 * Streams a successful HTTP body into a file for loopj, after checking the status and
 * Content-Type, and turns every outcome into a callback. The callback is posted to the creating
 * thread's Looper, or run inline in synchronous mode. loopj's worker thread calls
 * sendResponseMessage, which copies chunk by chunk through saveToFile; between chunks,
 * waitWhilePaused lets pause, resume and cancel from other threads hold or stop the copy. The
 * paused and cancelled flags are shared through the object's monitor. cancelled is also read
 * without the lock when each callback runs, and volatile makes that read see the latest write.
 */
package com.alpha.legkogotovit.connection;

import android.os.Handler;

import com.alpha.legkogotovit.tools.Debug;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectionReleaseTrigger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.regex.Pattern;

/**
 * Downloads a binary response (a recipe cache archive) straight into a file, reporting progress,
 * and can be paused, resumed and cancelled.
 *
 * It implements loopj's ResponseHandlerInterface itself instead of extending
 * AsyncHttpResponseHandler, because there sendRetryMessage() is final and CacheController
 * overrides it. The callbacks match loopj's and run on the Looper of the thread that created
 * the handler. After cancel() no callback runs any more, not even onFinish.
 */
public class CustomBinaryHttpResponseHandler implements ResponseHandlerInterface {

	private static final String TAG = "CustomBinaryHttpResponseHandler";
	private static final int BUFFER_SIZE = 4096;

	private final String[] allowedContentTypes;
	private final File file;
	/**
	 * Built in the field initialiser, so it binds to the Looper of the thread running the
	 * constructor, and that thread must have one.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set by loopj through setUseSynchronousMode; when true, callbacks run on the calling thread
	 * instead of being posted.
	 */
	private boolean useSynchronousMode = false;
	/**
	 * Kept only for loopj, which sets and reads it and requestHeaders through the accessors below.
	 */
	private URI requestURI;
	private Header[] requestHeaders;

	/**
	 * Guarded by this object's monitor: written in pause and resume and read in waitWhilePaused,
	 * all synchronized.
	 */
	private boolean paused = false;
	private volatile boolean cancelled = false;

	/**
	 * @param allowedContentTypes patterns the single Content-Type header must match, as in
	 *            loopj's BinaryHttpResponseHandler
	 * @param filePath where the body is written; the folders are created and an old file is
	 *            overwritten
	 */
	public CustomBinaryHttpResponseHandler(String[] allowedContentTypes, String filePath) {
		this.allowedContentTypes = allowedContentTypes;
		this.file = new File(filePath);
	}

	public void onStart() {
	}

	/**
	 * Runs after success and after failure alike.
	 */
	public void onFinish() {
	}

	/**
	 * bytesWritten counts from the start of the file; totalSize is -1 when the server sends no
	 * length.
	 */
	public void onProgress(int bytesWritten, int totalSize) {
	}

	/**
	 * The body is in the file, so binaryData is null.
	 */
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
	}

	/**
	 * headers is never null; it is empty when no response came.
	 */
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
	}

	/**
	 * Holds the copy after the chunk being written, until resume() or cancel().
	 */
	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		// Wakes the download thread blocked in waitWhilePaused, so it checks the flag again and
		// goes on copying.
		notifyAll();
	}

	/**
	 * Stops the copy and drops the connection.
	 */
	public synchronized void cancel() {
		cancelled = true;
		// Also wakes a paused copy, so cancelling while paused ends the loop instead of waiting
		// for resume().
		notifyAll();
	}

	@Override
	public void sendResponseMessage(HttpResponse response) throws IOException {
		StatusLine status = response.getStatusLine();
		Header[] contentTypes = response.getHeaders("Content-Type");

		// Any 3xx, 4xx or 5xx status fails without reading the body; a 404, for example, gives an
		// HttpResponseException carrying 404 and the server's reason phrase.
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), null,
					new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
		} else if (contentTypes.length != 1 || !isAllowed(contentTypes[0].getValue())) {
			// A missing, repeated or unmatched Content-Type fails too, and the code passed on is
			// then the success status, such as 200.
			sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), null,
					new HttpResponseException(status.getStatusCode(), "Content-Type not allowed!"));
		} else {
			HttpEntity entity = response.getEntity();
			// No success message is sent when the copy was cancelled, so a cancelled download ends
			// with no callback at all.
			if (saveToFile(entity.getContent(), (int) entity.getContentLength())) {
				sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), null);
			}
		}
	}

	private boolean isAllowed(String contentType) {
		// Each entry is a whole regular expression: Pattern.matches needs the entire header value
		// to match, so "application/zip" does not accept "application/zip; charset=x".
		for (String allowed : allowedContentTypes) {
			if (Pattern.matches(allowed, contentType))
				return true;
		}
		return false;
	}

	/**
	 * Copies the body into the file, sending progress after each chunk. A read error goes back to
	 * loopj, which may retry the request; the retry writes the file anew. Returns false when
	 * cancelled: the connection is then aborted rather than read to its end.
	 */
	private boolean saveToFile(InputStream in, int totalSize) throws IOException {
		// Creates any missing folders; a file already at the path is truncated by the
		// FileOutputStream that follows.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int written = 0;
			int count;
			// waitWhilePaused is checked before every read, so a pause takes effect between chunks
			// and a cancel stops the loop before the next read.
			while (waitWhilePaused() && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				// Running total: for a 10000-byte body where each read fills the 4096-byte buffer,
				// progress reports 4096, 8192 and then 10000.
				written += count;
				sendProgressMessage(written, totalSize);
			}
		} catch (IOException e) {
			// A read that failed after cancel() needs no retry.
			if (!cancelled)
				throw e;
		} finally {
			// Closed on every path, so the file is released even when a read error is rethrown.
			out.close();
		}

		if (cancelled) {
			// Aborting drops the connection instead of reading the rest of the body.
			if (in instanceof ConnectionReleaseTrigger)
				((ConnectionReleaseTrigger) in).abortConnection();
			return false;
		}
		// Normal end: the stream was read to -1 and is closed here.
		in.close();
		return true;
	}

	/**
	 * Blocks while paused. An interrupt (loopj cancelling the request) counts as cancel().
	 * Returns false once cancelled.
	 */
	private synchronized boolean waitWhilePaused() {
		// The loop checks both flags again after every wakeup, so wait() returning early cannot
		// let the copy go on while still paused.
		while (paused && !cancelled) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The loop condition is now false, so the method returns false and no further
				// chunk is read.
				cancelled = true;
			}
		}
		return !cancelled;
	}

	private void deliver(final Runnable callback) {
		Runnable unlessCancelled = new Runnable() {
			public void run() {
				// Checked when the callback runs, not when it is queued, so a message posted
				// before cancel() is dropped too.
				if (!cancelled)
					callback.run();
			}
		};
		if (useSynchronousMode)
			unlessCancelled.run();
		else
			handler.post(unlessCancelled);
	}

	@Override
	public void sendStartMessage() {
		deliver(new Runnable() {
			public void run() {
				onStart();
			}
		});
	}

	@Override
	public void sendFinishMessage() {
		deliver(new Runnable() {
			public void run() {
				onFinish();
			}
		});
	}

	@Override
	public void sendProgressMessage(final int bytesWritten, final int totalSize) {
		deliver(new Runnable() {
			public void run() {
				onProgress(bytesWritten, totalSize);
			}
		});
	}

	@Override
	public void sendSuccessMessage(final int statusCode, final Header[] headers,
			final byte[] responseBody) {
		deliver(new Runnable() {
			public void run() {
				onSuccess(statusCode, headers, responseBody);
			}
		});
	}

	/**
	 * loopj passes null headers when the connection failed; the callback gets an empty array.
	 */
	@Override
	public void sendFailureMessage(final int statusCode, final Header[] headers,
			final byte[] responseBody, final Throwable error) {
		deliver(new Runnable() {
			public void run() {
				onFailure(statusCode, headers != null ? headers : new Header[0], responseBody,
						error);
			}
		});
	}

	/**
	 * Called by loopj before it repeats a failed request. The next attempt overwrites the file
	 * from its start, so nothing has to be undone here.
	 */
	@Override
	public void sendRetryMessage() {
		Debug.w(TAG, "Retry download to " + file);
	}

	@Override
	public URI getRequestURI() {
		return requestURI;
	}

	@Override
	public Header[] getRequestHeaders() {
		return requestHeaders;
	}

	@Override
	public void setRequestURI(URI requestURI) {
		this.requestURI = requestURI;
	}

	@Override
	public void setRequestHeaders(Header[] requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	@Override
	public void setUseSynchronousMode(boolean useSynchronousMode) {
		this.useSynchronousMode = useSynchronousMode;
	}
}
