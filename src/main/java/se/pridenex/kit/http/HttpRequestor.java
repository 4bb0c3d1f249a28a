package se.pridenex.kit.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * This class was developed to reduce the number of lines and ugliness of asynchronously
 * issuing a GET request except for the callbacks.
 */
public class HttpRequestor {
	
	/**
	 * Milliseconds. Callers passing an int get a fresh HttpTimeout per request, so only a passed
	 * HttpTimeout object is ever shared.
	 */
	public static final int DEFAULT_REQUEST_TIMEOUT = 4000;
	/**
	 * First argument of onFail. The timeout code covers both HttpTimeout expiry and socket
	 * timeouts; everything else is requestFailed.
	 */
	public static final String REQUEST_ERROR_REQUEST_FAILED = "requestFailed";
	public static final String REQUEST_ERROR_REQUEST_TIMEOUT = "requestTimeout";
	
	/**
	 * Callback interface used by instances of <code>HttpRequestor</code> to handle
	 * the result.
	 */
	public interface HttpRequestListener {
		/**
		 * At most one of these runs per request. Failures from a started task always arrive on the
		 * main thread.
		 */
		public void onSuccess(String result);
		public void onFail(String error, String errorMessage);
	}
	
	/**
	 * Issues the request with a default timeout of 4000 milliseconds.
	 * @param url The url to call.
	 * @param httpRequestListener Implementation of the <code>HttpRequestListener</code>
	 * interface to handle the result.
	 */
	public void httpRequest(String url, HttpRequestListener httpRequestListener) {
		httpRequest(url, httpRequestListener, DEFAULT_REQUEST_TIMEOUT);
	}
	
	/**
	 * Issues the request with the given timeout.
	 * @param url The url to call.
	 * @param httpRequestListener Implementation of the <code>HttpRequestListener</code>
	 * interface to handle the result.
	 * @param timeout The timeout in milliseconds.
	 */
	public void httpRequest(String url, HttpRequestListener httpRequestListener, int timeout) {
		httpRequest(url, httpRequestListener, new HttpTimeout(timeout));
	}
	
	/**
	 * Calls the given url, handing the result to the <code>httpRequestListener</code>
	 * implementation of <code>HttpRequestListener</code>.
	 * @param url The url to call.
	 * @param httpRequestListener Implementation of the <code>HttpRequestListener</code>
	 * interface to handle the result.
	 * @param timeout If the request isn't finished before the timeout, it will be
	 * cancelled. If the provided <code>HttpTimeout</code> has already finished, the <code>AsyncHttpRequest</code>
	 * will be aborted. Several requests can share the same <code>timeout</code> object.
	 */
	public void httpRequest(String url, HttpRequestListener httpRequestListener, HttpTimeout timeout) {
		URL urlObject = null;
		try {
			// An unparsable URL fails synchronously on the caller's thread, before any task or
			// timer starts.
			urlObject = new URL(url);
		} catch (MalformedURLException e) {
			httpRequestListener.onFail(REQUEST_ERROR_REQUEST_FAILED, "Invalid URL, " + url + ", " + e.getMessage());
			return;
		}
		AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(httpRequestListener, timeout);
		asyncHttpRequest.execute(urlObject);
	}
	
	/**
	 * Responsible for calling <code>onSuccess</code> or <code>onFail</code> on
	 * the <code>HttpRequestListener</code> implementation provided. Also it handles
	 * the timeout using <code>HttpTimeout</code>.
	 */
	class AsyncHttpRequest extends AsyncTask<URL, Void, String> {
		/** The implementation that will be notified on the result. */
		private HttpRequestListener httpRequestListener;
		/** The url currently being requested. */
		private URL url;
		/** The timeout object. */
		private HttpTimeout timeout = null;
		/** True after the HttpRequestListener instance has been called. */
		private boolean done = false;
		/** Used to hold persist error values from <code>doInBackground</code> to <code>fail</code>. */
		private String error = null;
		/** Used to hold persist error values from <code>doInBackground</code> to <code>fail</code>. */
		private String errorMessage = null;
	
		/**
		 * Constructor.
		 * @param httpRequestListener The implementation that will be notified on the result.
		 * @param timeout Used for telling at what time the request has timed out.
		 * See <code>HttpTimeout</code>.
		 */
		public AsyncHttpRequest(HttpRequestListener httpRequestListener, HttpTimeout timeout) {
			super();
			this.httpRequestListener = httpRequestListener;
			this.timeout = timeout;
		}

		@Override
		protected String doInBackground(URL... urls) {
			// Registering first lets a timer firing mid-request fail this task. If the timer
			// already fired, addRequest fails it at once.
			timeout.addRequest(this);
			if (timeout.hasFinished()) {
				error = REQUEST_ERROR_REQUEST_TIMEOUT;
				errorMessage = "Timeout has been triggered for the current request.";
				// error and errorMessage must be set before cancel, because onCancelled passes
				// them to fail.
				cancel(true);
			} else if (!timeout.isRunnig()) {
				// A shared timer starts with the first request that runs, not when the HttpTimeout
				// is built.
				timeout.start();
			}

			url = urls[0];
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader bufferedReader = null;

			try {
				if (url.getHost() == null) {
					// Reject URLs without a host before opening a connection.
					throw new MalformedURLException("malformed URL: " + url.toString());
				}
				
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String line;
					// readLine drops line breaks, so a body "a\nb" is delivered as "ab".
					while ((line = bufferedReader.readLine()) != null) {
						stringBuilder.append(line);
					}
				} else {
					// Any status other than 200, including other 2xx codes, is reported as a
					// failure.
					error = REQUEST_ERROR_REQUEST_FAILED;
					errorMessage = url.toString() + " responded with response code: " + responseCode + ", " + urlConnection.getResponseMessage();
					// Nothing reads this response, so its connection and error stream are released.
					urlConnection.disconnect();
					cancel(true);
				}
			} catch (SocketTimeoutException e) {
				error = REQUEST_ERROR_REQUEST_TIMEOUT;
				errorMessage = e.getMessage();
				cancel(true);
			} catch (IOException e) {
				error = REQUEST_ERROR_REQUEST_FAILED;
				errorMessage = e.getMessage();
				cancel(true);
			} finally {
				try {
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				} catch (IOException e) {
					error = REQUEST_ERROR_REQUEST_FAILED;
					errorMessage = e.getMessage();
				}
			}
			return stringBuilder.toString();
		}
		
		/**
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(Object)
		 */
		protected void onPostExecute(String result) {
			// done keeps onSuccess and onFail exclusive. After a timeout has already failed the
			// request, its result is dropped.
			if (!done) {
				done = true;
				httpRequestListener.onSuccess(result);
			}
		};
		
		/**
		 * (non-Javadoc)
		 * @see AsyncTask#onCancelled() 
		 */
		protected void onCancelled() {
			fail(error, errorMessage);
		};
		
		/**
		 * Calls fail on <code>httpRequestListener</code>. OBSERVE! This doesn't cancel
		 * the <code>AsyncTask</code>. <code>onCancelled()</code> does.
		 * Triggers the call in a new call on the main thread.
		 * @param error
		 * @param errorMessage
		 */
		public void fail(final String error, final String errorMessage) {
			// done is set before any post, so a second fail arriving before the posted one runs is
			// ignored.
			if (!done) {
				done = true;
				// Off the main thread, including threads with no looper, the callback is posted to
				// the main looper.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							httpRequestListener.onFail(error, errorMessage);
						}
					});
				} else {
					httpRequestListener.onFail(error, errorMessage);
				}
			}
		}
	}
}
