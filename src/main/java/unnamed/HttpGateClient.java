/*
 * Sends text messages to an HTTP gate from one background thread. enqueue() adds messages to a
 * shared Vector and notifies the worker that start() created. run() waits on the object's monitor,
 * joins the whole queue into one newline-separated body and passes it to send(). send() POSTs the
 * body, retries on I/O errors and hands the reply or the error to the ResponseListener. The
 * request URL is built by buildRequestUrl() from gateUrl plus a path, and the session id is added
 * to each request; stop() sets a flag and notifies so the worker leaves its wait.
 */
package unnamed;

import core.IMLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpGateClient implements Runnable {

	private String gateUrl = "http://gate1.messenger.example/gate";
	private String requestUrl;
	/**
	 * Empty means no session, and send() then leaves out the id parameter.
	 */
	private String sessionId = "";

	/**
	 * Set while send() talks to the gate and read by isBusy() from other threads, hence volatile.
	 */
	private volatile boolean busy = false;
	private volatile boolean stopped = false;
	/**
	 * Number of attempts send() makes before it reports an I/O error.
	 */
	private int retryLimit;

	private Vector queue = new Vector();
	private ResponseListener listener = null;

	private String scheme = "http";

	private Thread worker = null;

	public HttpGateClient(ResponseListener listener) {
		this.listener = listener;
		// A configured GATE-URL is used only when configValue() accepts it, which needs a colon in
		// the value; otherwise the built-in address stays.
		gateUrl = configValue("GATE-URL", "http://gate1.messenger.example/gate");
		retryLimit = 3;
		// Builds requestUrl now, so every send goes to gateUrl + "/register" until buildRequestUrl
		// is called with another path.
		buildRequestUrl("/register");
	}

	/**
	 * Leaves every field at its initial value; SocketGateClient's constructors reach this one
	 * implicitly.
	 */
	protected HttpGateClient() {
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// start(), refresh() ///////
	// ///////////////////////////////////////////////////////////////////////

	public void start() {
		worker = new Thread(this);
		worker.start();
	}

	public String getScheme() {
		return scheme;
	}

	public void refresh() {
		IMLoader.getAppState().sync();
		IMLoader.getMainScreen().reload();
		IMLoader.getAppState().update();
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// configValue ///////
	// ///////////////////////////////////////////////////////////////////////

	public static String configValue(String key, String defaultValue) {
		String value = defaultValue;
		try {
			value = IMLoader.getMidlet().getSetting(key);
			if (value == null || "".equals(value) || value.indexOf(':') == -1) {
				value = defaultValue;
			}
		} catch (Exception ex) {
			value = defaultValue;
		}
		return value;
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// getSessionId, setSessionId ///////
	// ///////////////////////////////////////////////////////////////////////

	public final String getSessionId() {
		return sessionId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// buildRequestUrl ///////
	// ///////////////////////////////////////////////////////////////////////

	public void buildRequestUrl(String path) {
		requestUrl = new StringBuffer().append(gateUrl).append(path).toString();
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// getGateUrl, setGateUrl ///////
	// ///////////////////////////////////////////////////////////////////////

	public String getGateUrl() {
		return gateUrl;
	}

	public void setGateUrl(String gateUrl) {
		this.gateUrl = gateUrl;
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// enqueue ///////
	// ///////////////////////////////////////////////////////////////////////

	public synchronized void enqueue(String message) {
		// notify() wakes the worker from its empty-queue wait in run(), or from the paused wait in
		// send().
		queue.addElement(message);
		notify();
	}

	/**
	 * Wakes up a sleeping worker thread.
	 */
	public final void wakeUp() {
		// Shares the monitor with enqueue() but adds nothing, so run() waits again after waking
		// unless stopped has been set.
		synchronized (this) {
			try {
				notify();
			} catch (Exception ex) {
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// run ///////
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Runs in a dedicated thread. Checks for messages added to the queue by
	 * enqueue() and sends them across the network.
	 */
	public void run() {
		while (!stopped) {
			String message;
			synchronized (this) {
				// The loop handles wakeups that arrive with an empty queue, e.g. from wakeUp().
				while (queue.size() == 0) {
					try {
						wait();
					} catch (InterruptedException ex) {
					}
					if (stopped) return;
				}
				message = "";
				// Everything queued so far goes out as one request: queue ["A", "B"] becomes
				// "A\nB". Because enqueue() is synchronized, no message can be added between the
				// join and the clear.
				for (int i = 0; i < queue.size(); i++) {
					message += (i == 0 ? "" : "\n");
					message += queue.elementAt(i);
				}
				queue.removeAllElements();
			}
			if (message != null) {
				send(message);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// send ///////
	// ///////////////////////////////////////////////////////////////////////

	private void send(String message) {
		HttpConnection conn = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		String response = null;

		int contentLength = 0;
		boolean error = false;
		String errorMessage = null;

		// An empty body is sent as the "Nop" command instead.
		if ("".equals(message)) {
			message = "Nop";
		}

		// Each IOException uses one attempt and is followed by a 3 s pause. With retryLimit 3
		// there are up to three attempts, and the third failure marks the error. A success sets
		// retry to 0 to leave the loop.
		int retry = retryLimit;
		while (retry > 0) {
			try {
				conn = null;
				dis = null;
				dos = null;
				busy = true;
				if (null != IMLoader.getMidlet())
					IMLoader.getMainScreen().showActivity(busy);

				// The query is "?id=<sessionId>&isSimpleFormat=true", or "?isSimpleFormat=true"
				// without a session; e.g. ".../gate/register" with session "42" gives
				// ".../gate/register?id=42&isSimpleFormat=true".
				StringBuffer urlBuffer = new StringBuffer().append("?");
				urlBuffer.append((sessionId != null && !sessionId.equals("")) ? "id="
						+ sessionId + "&"
						: "");
				urlBuffer.append("isSimpleFormat=true");
				conn = (HttpConnection) Connector.open(new StringBuffer().append(requestUrl).append(urlBuffer.toString()).toString());
				conn.setRequestMethod(HttpConnection.POST);
				dos = conn.openDataOutputStream();
				dos.write(message.getBytes("UTF-8"));

				// getResponseCode() completes the request before the reply stream is opened.
				conn.getResponseCode();
				dis = conn.openDataInputStream();

				System.out.println();

				try {
					// getLength() gives -1 when the length is unknown; that value, or an exception
					// mapped to 0, makes readResponse() use its growing buffer.
					contentLength = (int) conn.getLength();
				} catch (Exception ex) {
					contentLength = 0;
				}
				try {
					// If reading fails here, response stays null and the attempt still counts as
					// done: no retry follows, and onMessage() receives null.
					response = readResponse(dis, contentLength);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				retry = 0;
				dos.close();
				dis.close();
				conn.close();
			} catch (SecurityException ex) {
				// Denied network permission is not retried; the method ends here with an alert and
				// never calls the listener.
				new ErrorAlert((byte) 3, StringTable.get(StringTable.connectionDenied));
				return;
			} catch (IOException ex) {
				if (--retry <= 0) {
					error = true;
					errorMessage = ex.getMessage();
				}
				try {
					if (dis != null) {
						dis.close();
					}
				} catch (IOException ex2) {
				}
				try {
					if (dos != null) {
						dos.close();
					}
				} catch (IOException ex2) {
				}
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (IOException ex2) {
				}
				// While the application is paused, the worker blocks here until something notifies
				// this object, e.g. enqueue() or wakeUp(), and only then pauses and retries.
				if (IMLoader.paused) {
					synchronized (this) {
						try {
							this.wait();
						} catch (Exception exx) {
						}
					}
				}
				try {
					Thread.sleep(3000);
				} catch (Exception exx) {
				}
			} catch (Exception ex) {
				// Any other exception is not retried and is reported through handleFailure().
				error = true;
				errorMessage = ex.getMessage();
				try {
					if (dis != null) {
						dis.close();
					}
				} catch (Exception ex2) {
				}
				try {
					if (dos != null) {
						dos.close();
					}
				} catch (Exception ex2) {
				}
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception ex2) {
				}
				retry = 0;
			}
		}
		// Listener callbacks and the busy reset happen only while a MIDlet exists; the boolean
		// from handleFailure() is not used here.
		if (null != IMLoader.getMidlet()) {
			if (error) {
				listener.handleFailure(errorMessage);
			} else {
				listener.onMessage(response);
			}
			busy = false;
			IMLoader.getMainScreen().showActivity(busy);
			IMLoader.getMidlet().requestFinished();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// stop, isBusy ///////
	// ///////////////////////////////////////////////////////////////////////

	public void stop() {
		// The flag is set before notifying, so run() sees it as soon as it wakes.
		stopped = true;
		wakeUp();
	}

	/**
	 * Wakes the worker after the settings changed; the socket client reconnects instead.
	 */
	public void restart() {
		wakeUp();
	}

	public final boolean isBusy() {
		return busy;
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// shutdown ///////
	// ///////////////////////////////////////////////////////////////////////

	protected void shutdown() {
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////// readResponse ///////
	// ///////////////////////////////////////////////////////////////////////

	private static String readResponse(
			InputStream is, int contentLength) throws IOException {
		// With a known length the buffer is exactly that size and reading stops when it is full.
		// Otherwise it starts at 4096 bytes and doubles whenever it is one byte short of full
		// while still below 0x8000: 4096, 8192, 16384, then 32768, which is the cap.
		int bufferSize = contentLength > 0 ? contentLength : 4096;
		byte[] response = new byte[bufferSize];
		int n = 0;
		// read() results are narrowed to a byte, and the loop stops on a byte of -1, which is what
		// end of stream gives.
		for (byte b = (byte) is.read(); n < bufferSize && b != -1; b = (byte) is.read()) {
			response[n++] = b;

			// without a known length the buffer grows, up to 32 KB
			if (contentLength <= 0 && n == bufferSize - 1 && bufferSize < 0x8000) {
				byte newBuffer[] = new byte[bufferSize << 1];
				System.arraycopy(response, 0, newBuffer, 0, bufferSize);
				response = newBuffer;
				bufferSize <<= 1;
			}
		}
		// Only the n bytes actually read are decoded, as UTF-8.
		return new String(response, 0, n, "UTF-8");
	}
}
