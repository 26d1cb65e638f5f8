/*
 * Sends a byte array over a fresh TCP connection and collects what the peer returns until the time
 * limit passes or the peer closes the stream.
 */
package com.rentalio.proxyRouter.Client;

import com.rentalio.util.ArrayStack;
import com.rentalio.util.DateTimeHelper;
import com.rentalio.thread.ThreadUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class HttpSocket {

	public static byte[] request(String ip, int port, byte[] data, int timeout) {
		ArrayStack stack = new ArrayStack(1024);
		Socket socket = null;
		try {

			byte[] buffer = new byte[1024 * 1024];

			socket = new Socket(ip, port);
			socket.setReuseAddress(true);
			socket.setReceiveBufferSize(1024 * 1024);
			socket.getOutputStream().write(data);

			socket.setSoTimeout(100);

			int len = 0;

			long s = DateTimeHelper.getTickCount();

			// A 100 ms socket timeout lets the loop recheck the overall limit; a quiet spell ends
			// the inner loop and sleeps 50 ms, while end of stream throws and ends collection
			// early through the catch below.
			while (DateTimeHelper.getTickCount() - s < timeout) {

				// Keep reading while data keeps arriving
				do {
					try {
						len = socket.getInputStream().read(buffer);

						if (len > 0)
							stack.push(buffer, 0, len);
						else if (len == -1)
							throw new IOException();

					} catch (SocketTimeoutException st) {
						len = 0;
						ThreadUtils.sleep(50);
					}
				} while (len > 0);

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.shutdownInput();
			} catch (Exception e2) {
			}
			;
			try {
				socket.shutdownOutput();
			} catch (Exception e2) {
			}
			;
			try {
				socket.close();
			} catch (Exception e2) {
			}
			;
		}

		// Connection or read errors still return the bytes gathered so far.
		return stack.popAll();

	}

	public static void main(String[] args) {
		try {
			request("127.0.0.1", 9595, "Selam Naslısın".getBytes("utf-8"), 20000);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
