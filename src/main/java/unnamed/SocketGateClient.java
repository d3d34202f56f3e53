/*
 * Keeps a persistent stream connection to the gate instead of making HTTP requests. A worker
 * thread runs run(), which connects and, on every reconnect after the first, sends an
 * identification line and capability requests. It then flushes messages held in outbox and reads
 * frames until an error, after which it loops to reconnect. enqueue() writes straight to the live
 * output stream, or appends to outbox while there is none. Each frame is the byte 0xFE followed by
 * a writeUTF string, and each frame read updates lastActivity, which the IdleCheckTask scheduled
 * in start() checks to force a reconnect.
 */
package unnamed;

import core.IMLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketGateClient extends HttpGateClient {

	private String socketUrl = "socket://gate1.messenger.example:30000";
	private String socketAddress;

	private volatile boolean connected = false;
	private volatile boolean stopped = false;
	private int retryLimit;

	private Vector outbox = new Vector();
	private ResponseListener listener = null;

	private StreamConnection socket = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	/**
	 * connect() opens the output stream here. It moves to output only after the handshake and
	 * outbox flush, so enqueue() keeps queuing until then.
	 */
	private DataOutputStream pendingOutput = null;
	private String lastLine = null;

	private Thread thread;

	/**
	 * False for the first connection and set true after each connect, so only reconnects send the
	 * identification line.
	 */
	private boolean needsHandshake = false;
	/**
	 * Time in ms of the last frame read; it stays 0 until a frame arrives.
	 */
	private long lastActivity;
	private Timer timer = null;
	private IdleCheckTask idleTask = null;
	private AppState protocolHelper = null;
	private boolean alive = false;
	private boolean allowed = true;

	private String protocol = "tcp";

	public SocketGateClient(ResponseListener listener) {
		this.listener = listener;
		socketUrl = HttpGateClient.configValue("GATE-SOCK-URL", "socket://gate1.messenger.example:30000");
		socketAddress = socketUrl;
	}

	/**
	 * Uses the given address as is; socketUrl keeps its built-in value.
	 */
	public SocketGateClient(ResponseListener listener, String url) {
		this.listener = listener;
		socketAddress = url;
	}

	public final void start() {
		// Makes a single connect attempt when TCP transport is both supported and enabled, so
		// run() reaches its fallback after one failure; otherwise it makes three.
		if (AppConfig.isTcpSupported() && SettingsScreen.tcpTransport) {
			retryLimit = 1;
		} else {
			retryLimit = 3;
		}
		thread = new Thread(this);
		thread.start();

		timer = new Timer();
		idleTask = new IdleCheckTask(this, this);
		// The idle check first runs after 10 minutes (600000 ms) and then every 10 minutes.
		timer.schedule(idleTask, (10 * 60 * 1000), (10 * 60 * 1000));
	}

	public final String getScheme() {
		return protocol;
	}

	/**
	 * The socket address is used as is, so no request path is built.
	 */
	public final void buildRequestUrl(String path) {
	}

	public final String getGateUrl() {
		return socketAddress;
	}

	public final void setGateUrl(String url) {
		this.socketAddress = url;
	}

	public final void refresh() {
		// Only wakes the worker, e.g. cutting short the 60 s wait after a failed connect.
		wakeUp();
	}

	public final synchronized void enqueue(String message) {
		// After connect() has met a SecurityException, messages are dropped with an alert instead
		// of being queued.
		if (allowed == false) {
			AppConfig.changeState(0, SettingsScreen.SETTING_TCP_TRANSPORT);
			new ErrorAlert((byte) 3, StringTable.get(StringTable.connectionDenied));
			return;
		}
		if ("".equals(message)) {
			message = "Nop back(true)";
		}
		try {
			// Until the handshake finishes, output is null, so writeLine throws and the message
			// goes to outbox; any other write error sends it there too.
			writeLine(message, output);
			connected = true;
			IMLoader.getMainScreen().showActivity(connected);
		} catch (Exception ex) {
			synchronized (this) {
				outbox.addElement(message);
			}
		}
	}

	private static void writeLine(
			String message, DataOutputStream os) throws IOException {

		// Frame layout: 0xFE, then writeUTF's two-byte length and modified UTF-8 text ending in a
		// newline; "Nop" becomes FE 00 04 'N' 'o' 'p' '\n'. Text longer than 65535 encoded bytes
		// makes writeUTF throw.
		os.write(0xfe);
		os.writeUTF(new StringBuffer().append(message).append("\n").toString());
		os.flush();
	}

	private boolean connect() {
		int retry = retryLimit;
		boolean success = false;

		// Makes up to retryLimit attempts with a 5 s pause after each failure. A SecurityException
		// stops at once and clears allowed, which makes run() exit and enqueue() refuse.
		while ((retry > 0) && (!success)) {
			try {
				socket = (StreamConnection) Connector.open(socketAddress);
				input = socket.openDataInputStream();
				pendingOutput = socket.openDataOutputStream();
				success = true;
			} catch (SecurityException ex) {
				retry = 0;
				allowed = false;
			} catch (Exception ex) {
				--retry;
				closeConnection();
				try {
					Thread.sleep(5000);
				} catch (Exception exx) {
				}
			}
		}
		return success;
	}

	private void flushOutbox() throws IOException {
		synchronized (this) {
			// Messages leave outbox in order, and each is removed only after its write succeeds,
			// so on a failure it and every later message wait for the next connection.
			while (outbox.size() > 0) {
				try {
					String message = (String) outbox.elementAt(0);
					writeLine(message, pendingOutput);
					outbox.removeElementAt(0);
				} catch (Exception ex) {
					throw new IOException();
				}
			}
		}
	}

	private void readResponse() throws IOException {
		int ch = input.read();
		// Bytes before the 0xFE marker are skipped; end of stream becomes an IOException, which
		// ends the read loop in run().
		while ((ch != 0xfe) && (ch != -1)) {
			ch = input.read();
		}
		if (ch == -1) {
			throw new IOException();
		} else {
			lastLine = input.readUTF();
			listener.onMessage(lastLine);
			lastActivity = (new Date()).getTime();
		}
	}

	public final void run() {
		while (!stopped) {
			alive = connect();
			if (allowed == false) {
				return;
			}
			if (!alive) {
				// Fallback when TCP transport was enabled: the flag is cleared and a new gate
				// client is created and started. This thread then ends after handing it the outbox
				// messages in order, or after a fresh login when outbox is empty.
				if (AppConfig.isTcpSupported() && SettingsScreen.tcpTransport) {
					SettingsScreen.tcpTransport = false;
					AppConfig.changeState(0, SettingsScreen.SETTING_TCP_TRANSPORT);
					IMLoader.getAppState().resetGateClient();
					IMLoader.getAppState().getActiveConnection().start();
					System.out.println(new StringBuffer().append(": ").append(outbox.size()).toString());
					if (outbox.size() > 0) {
						try {
							for (int i = 0; i < outbox.size(); i++)
								IMLoader.getAppState().getActiveConnection().enqueue((String) outbox.elementAt(i));
						} catch (Exception e) {
						}
						return;
					} else {
						IMLoader.getMidlet().login();

						return;
					}
				}

				// A false result makes the next attempt wait up to 60 s or until wakeUp() or
				// refresh(); true reconnects at once.
				boolean retry = listener.handleFailure("Connecting failed.");
				if (!retry) {
					synchronized (this) {
						try {
							this.wait(60000);
						} catch (Exception ex) {
						}
					}
				}
				continue;
			} else {
				try {
					protocolHelper = IMLoader.getAppState();
					// The identification line is "Id inst(<install id>) imei(<imei>) " followed by
					// the encoded client code and " prtcl(320)", with the imei part left out when
					// it is null. One reply frame is read before the capability requests.
					if (needsHandshake) {
						try {
							// the digest is built but not sent
							new StringBuffer().append("digest(").append(DeviceInfo.digest(
									AppConfig.getInstance().getInstallId())).append(") ").toString();
							String imei = DeviceInfo.getImei();
							StringBuffer idLine = new StringBuffer().append("Id inst(").append(AppConfig.getInstance().getInstallId()).append(") ")
									.append(imei != null
									? new StringBuffer().append("imei(").append(imei).append(") ").toString() : "");
							writeLine(idLine.append(AppState.encodeClient(AppConfig.getClientCode())).append(" prtcl(").append("320").append(")").toString(), pendingOutput);
							readResponse();

							// One request per supported letter, in the fixed order I, A, J, M, Y,
							// G.
							if (protocolHelper.isTransportActive('I'))
								writeLine(protocolHelper.transportLine('I', (byte) -1), pendingOutput);

							if (protocolHelper.isTransportActive('A'))
								writeLine(protocolHelper.transportLine('A', (byte) -1), pendingOutput);

							if (protocolHelper.isTransportActive('J'))
								writeLine(protocolHelper.transportLine('J', (byte) -1), pendingOutput);

							if (protocolHelper.isTransportActive('M'))
								writeLine(protocolHelper.transportLine('M', (byte) -1), pendingOutput);

							if (protocolHelper.isTransportActive('Y'))
								writeLine(protocolHelper.transportLine('Y', (byte) -1), pendingOutput);

							if (protocolHelper.isTransportActive('G'))
								writeLine(protocolHelper.transportLine('G', (byte) -1), pendingOutput);

						} catch (Exception ex) {
							throw new IOException();
						}
					}
					// Any handshake or flush failure is caught below, and the read loop still
					// starts.
					flushOutbox();
				} catch (Exception ex) {
				}

				// Publishing the stream here lets enqueue() write directly from now on.
				output = pendingOutput;
				pendingOutput = null;
				needsHandshake = true;
				while (!stopped) {
					try {
						readResponse();
					} catch (Exception ex) {
						closeConnection();
						break;
					}
				}
			}
		}
	}

	public final void closeConnection() {
		// Nulling the streams makes later enqueue() calls fall back to outbox until the next
		// connect.
		alive = false;
		try {
			if (output != null) {
				output.close();
				output = null;
			}
			if (input != null) {
				input.close();
				input = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception ex) {
		}
	}

	public final void shutdown() {
		// Setting the flag and closing the streams makes a blocked read fail, so run() ends.
		stopped = true;
		timer.cancel();
		idleTask.cancel();
		timer = null;
		idleTask = null;
		closeConnection();
	}

	public final void stop() {
		shutdown();
	}

	public final void restart() {
		// Starts a fresh worker running run(); IdleCheckTask calls this after closing the
		// connection, which a worker still running reconnects by itself, so that one is only woken.
		if (thread != null && thread.isAlive()) {
			wakeUp();
			return;
		}
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * These static accessors let IdleCheckTask read and reset the private lastActivity.
	 */
	static long getLastActivity(SocketGateClient client) {
		return client.lastActivity;
	}

	static long setLastActivity(SocketGateClient client, long time) {
		client.lastActivity = time;
		return time;
	}
}
