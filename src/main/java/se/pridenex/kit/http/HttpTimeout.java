package se.pridenex.kit.http;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows sharing of a timeout state between several <code>AsyncHttpRequest</code>
 * instances. Allowing to abort on all requests after a certain amount of time.
 */
public class HttpTimeout {
	/** The delay in milliseconds. */
	private int delay;
	/** Contains all <code>AsyncHttpRequest</code> instantiated with the current <code>HttpTimeout</code> instance. */
	private List<HttpRequestor.AsyncHttpRequest> requests = new ArrayList<HttpRequestor.AsyncHttpRequest>();
	/** The current state. */
	private State currentState = State.INITIALIZED;

	/**
	 * Constructor.
	 * @param milliseconds
	 */
	public HttpTimeout(int milliseconds) {
		// Zero or negative delays are rejected here rather than firing at once.
		if (milliseconds <= 0) {
			throw new IllegalArgumentException("Timeout delay needs to be > 0.");
		}
		delay = milliseconds;
	}

	/**
	 * @return true after the timeout has been called. False otherwise.
	 */
	public boolean hasFinished() {
		return currentState == State.FINISHED;
	}

	/**
	 * @return true while the timeout is running. False otherwise.
	 */
	public boolean isRunnig() {
		return currentState == State.RUNNING;
	}

	/**
	 * Adds an <code>AsyncHttpRequest</code> so that they later can have their
	 * <code>onFail</code> triggered if the timeout is reached.
	 * @param request
	 */
	public void addRequest(HttpRequestor.AsyncHttpRequest request) {
		// Once the timer has fired, new requests are failed immediately instead of being kept.
		if (currentState != State.FINISHED) {
			requests.add(request);
		} else {
			// OBSERVE! request needs to be notified immedietly.
			// otherwise, the caller could assume that tracking
			// has been succesfull.
			request.fail(HttpRequestor.REQUEST_ERROR_REQUEST_TIMEOUT, "Timed out after: " + delay + " ms.");
		}
	}
	
	/**
	 * Starts timer.
	 */
	public void start() {
		// Only the first start arms the timer. FINISHED is never left, so a fired timeout fails
		// every later request sharing it.
		if (currentState == State.INITIALIZED) {
			currentState = State.RUNNING;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs on the main looper. Every registered request is failed, including
					// completed ones, whose done flag makes that a no-op.
					currentState = State.FINISHED;
					for (HttpRequestor.AsyncHttpRequest request : requests) {
						request.fail(HttpRequestor.REQUEST_ERROR_REQUEST_TIMEOUT, "Timed out after: " + delay + " ms.");
					}
				}
			}, delay);
		}
	}
	
	private enum State {
		INITIALIZED,
		RUNNING,
		FINISHED
	};
}
