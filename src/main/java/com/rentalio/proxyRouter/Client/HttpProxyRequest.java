/*
 * Sends one payload through the proxy router and waits for the matching reply. request builds a
 * REDIRECT header with a process-wide sequence number and the route from the constructor, starts a
 * TCPProxyClient, waits for registration, writes header plus payload, and blocks until a callback
 * reports a reply, unreachability or disconnection. process separately strips headers from
 * received frames and gathers payload in a ProxyStack until the announced length has arrived.
 */
package com.rentalio.proxyRouter.Client;

import com.rentalio.proxyRouter.Utils.ProxyParser;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.proxyRouter.Utils.ProxyStack;
import com.rentalio.util.ArrayStack;
import com.rentalio.util.DateTimeHelper;
import com.rentalio.thread.ThreadUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

public class HttpProxyRequest {
	private static int CONNECT_TIMEOUT = 5000;
	private static int RECEIVE_TIMEOUT = 20000;
	private int PORT = 9090;
	private int BUFFER_SIZE = 1024 * 10;
	private Socket socket;

	byte[] buffer = new byte[BUFFER_SIZE];
	private String serverIp;
	private String remoteIpAddress;

	public HttpProxyRequest(String ipAddress, String srcId, int srcPort, String dstId, int dstPort) {
		this.srcId = srcId;
		this.srcPort = srcPort;
		this.dstId = dstId;
		this.dstPort = dstPort;
	}

	/**
	 * Writes in slices of at most BUFFER_SIZE bytes, e.g. 25000 bytes go out as 10240, 10240 and
	 * 4520; on any failure the socket is closed and the exception is not passed on.
	 */
	private synchronized void write(byte[] data, int offset, int len) throws IOException {
		try {
			while (len > 0) {
				int replyLen = Math.min(BUFFER_SIZE, len);
				socket.getOutputStream().write(data, offset, replyLen);
				offset += replyLen;
				len -= replyLen;
			}
		} catch (Exception ed) {
			try {
				socket.close();
			} catch (Exception ee) {
			}
			;
		}
	}

	protected void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	/**
	 * Frames a message as the getSize()-byte header from session.toData() followed by the payload,
	 * so both go out in a single write.
	 */
	private void write(ProxySession session, byte[] data) throws IOException {
		byte[] data_ = new byte[ProxySession.getSize() + data.length];
		System.arraycopy(session.toData(), 0, data_, 0, ProxySession.getSize());
		System.arraycopy(data, 0, data_, ProxySession.getSize(), data.length);
		write(data_);
	}

	private void write(ProxySession session, byte[] data, int offset, int len) throws IOException {
		byte[] data_ = new byte[ProxySession.getSize() + len];
		System.arraycopy(session.toData(), 0, data_, 0, ProxySession.getSize());
		System.arraycopy(data, offset, data_, ProxySession.getSize(), len);
		write(data_);
	}

	String srcId;
	int srcPort;
	String dstId;
	int dstPort;

	/**
	 * Shared by all instances and incremented under the class lock, so concurrent requests get
	 * distinct ids for replies to be matched against.
	 */
	static int seqId = 0;

	public synchronized byte[] request(final byte[] data, final int offset, final int len) throws Exception {

		ArrayStack stack = new ArrayStack(0);

		ProxySession requestSession = new ProxySession();

		final Object waitObject = new Object();

		requestSession.command = ProxySession.COMMAND.REDIRECT;
		synchronized (HttpProxyRequest.class) {
			requestSession.sequenceId = ++seqId;
		}
		requestSession.srcId = this.srcId;
		requestSession.srcPort = this.srcPort;
		requestSession.dstId = this.dstId;
		requestSession.dstPort = this.dstPort;
		requestSession.dataLenght = len;
		requestSession.extraCommand = 2;

		TCPProxyClient client = new TCPProxyClient(this.srcId, this.srcPort, this.dstId, this.dstPort) {

			@Override
			protected void onReceive(ProxySession rSession, byte[] data, int offset, int len) {
				// Only a REDIRECT carrying this request's sequence id is kept; replies to other
				// requests are ignored.
				if (rSession.command == ProxySession.COMMAND.REDIRECT
						&& rSession.sequenceId == requestSession.sequenceId) {
					synchronized (waitObject) {
						waitObject.notifyAll();
						stack.push(data, offset, len);
					}
					return;
				}
			}

			@Override
			protected void onUnreachable(String dstId, int dstPort) {
				synchronized (waitObject) {
					waitObject.notifyAll();
				}
			}

			@Override
			protected void onDisconnected() {
				synchronized (waitObject) {
					waitObject.notifyAll();
				}
			}

		};

		client.start();

		long s = DateTimeHelper.getTickCount();
		// Polls every 100 ms for up to CONNECT_TIMEOUT; the payload is not sent before the client
		// has registered.
		while (DateTimeHelper.getTickCount() - s < CONNECT_TIMEOUT && !client.isRegistered())
			ThreadUtils.sleep(100);

		if (!client.isRegistered()) {
			client.close();
			throw new Exception(new Exception());
		}

		// Writing while holding waitObject means a callback cannot notify before wait starts, so a
		// fast reply is not missed; wait ends on the first reply chunk, an unreachable or
		// disconnect event, or RECEIVE_TIMEOUT.
		synchronized (waitObject) {
			client.write(requestSession, Arrays.copyOfRange(data, offset, offset + len));
			waitObject.wait(RECEIVE_TIMEOUT);
		}

		client.close();
		
		return stack.popAll();
	}

	public byte[] process(ProxyStack ps, byte[] buf, int len) throws Exception {
		final int HEADER_SIZE = 0;

		int offset = HEADER_SIZE;

		ProxySession session = ProxyParser.parse(buf, 0, len);

		if (session != null) {
			if (session.command == ProxySession.COMMAND.UNREACHABLE) {
				throw new Exception();
			}
			if (session.command == ProxySession.COMMAND.UNREGISTER_OK) {
				throw new Exception();
			}
			if (session.command == ProxySession.COMMAND.REGISTER_OK) {
				throw new Exception();
			}
			if (session.command == ProxySession.COMMAND.REDIRECT
					|| session.command == ProxySession.COMMAND.REDIRECT_ALL) {
				// Only redirect frames carry payload after the header, so offset and len move past
				// getSize() bytes.
				offset = ProxySession.getSize();
				len -= ProxySession.getSize();
			}
		}

		if (session != null) {

			ps.push(buf, offset, len);

			// Data accumulates across calls, e.g. payloads of 10 then 20 bytes against dataLenght
			// 25 return null, then the first 25 bytes; an unparsable frame returns null.
			if (ps.count() >= session.dataLenght) {
				return ps.pop((int) session.dataLenght);
			}
		}

		return null;
	}

}
