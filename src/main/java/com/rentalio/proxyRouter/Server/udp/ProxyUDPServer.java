/*
 * Runs a UDP listener on one DatagramSocket and passes every received datagram to its worker,
 * which sends replies back through `send`. `run` starts two threads before entering the receive
 * loop: one prints traffic statistics each second while enabled, and one runs the worker. Byte
 * totals and per-second rates are counted on both paths for that display. `stop` closes the
 * socket, which ends the receive loop.
 */
package com.rentalio.proxyRouter.Server.udp;

import com.rentalio.proxyRouter.Distributor.ProxyDistributorListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

public class ProxyUDPServer implements Runnable {
	/**
	 * Volatile because it is read by the receive loop and the statistics thread, and cleared by
	 * `stop` from another thread.
	 */
	volatile boolean isStarted = false;
	boolean statistics = false;
	long totalIncommingPacketSize = 0;
	long totalOutgoingPacketSize = 0;
	ProxyDistributorListener listener = null;
	protected IProxyUDPWorker worker;
	NetworkBandwidth inCommingFps = new NetworkBandwidth();
	NetworkBandwidth outgoingFps = new NetworkBandwidth();

	protected DatagramSocket socket;

	/**
	 * Leaves `worker` and `socket` null, so a subclass must set both before `run`.
	 */
	protected ProxyUDPServer() {
	}

	public ProxyUDPServer(int port) throws IOException {
		worker = new ProxyUDPWorker();
		socket = new DatagramSocket(port);
	}

	public IProxyUDPWorker getWorker() {
		return this.worker;
	}

	public void setListener(ProxyDistributorListener listener) {
		this.listener = listener;
	}

	public ProxyDistributorListener getListener() {
		return listener;
	}

	public void showStatistics(boolean value) {
		this.statistics = value;
	}

	/**
	 * Clears the flag before closing, so the exception thrown by the blocked `receive` is not
	 * printed.
	 */
	public void stop() {
		try {
			isStarted = false;
			this.socket.close();
		} catch (Exception err) {

		}
	}

	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void run() {
		isStarted = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (isStarted) {
					if (statistics) {
						clearScreen();
						try {
							String text = worker.getStatistic() + "\n";
							text += "Incomming Packet Size   :" + round((double) totalIncommingPacketSize / 1024d) + " kbyte\n";
							text += "Incomming Packet Rate   :" + getBitInfo(inCommingFps.getStatistic()) + "\n\n";
							text += "Outgoing Packet Size    :" + round((double) totalOutgoingPacketSize / 1024d) + " kbyte\n";
							text += "Outgoing Packet Rate    :" + getBitInfo(outgoingFps.getStatistic()) + "\n";
							System.out.println(text);
							System.out.flush();
						} catch (Exception err) {
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
		new Thread(worker).start();

		// One 8 KiB buffer is reused for every receive; longer datagrams are truncated to 8192
		// bytes, and workers must copy any bytes they keep.
		final DatagramPacket packet = new DatagramPacket(new byte[1024 * 8], 0, 1024 * 8);
		while (isStarted) {
			try {
				read(packet);
			} catch (Exception err) {
				if (isStarted) {
					err.printStackTrace();
				}
				// A closed socket ends the loop even if `stop` was not called; other receive
				// errors keep it running.
				if (socket.isClosed()) {
					isStarted = false;
				}
			}
		}
	}

	/**
	 * Converts bytes per second to a display rate. For example, 256000 gives 256000/1024/125 =
	 * 2.0, shown as "2.0 Mbit/s"; 64000 gives 0.5, which is below 1 and becomes "500.0 Kbit/s".
	 */
	String getBitInfo(double rate) {
		double value = round((rate / 1024D / 125D));
		double minValue = 1;
		if (value < minValue) {
			value = value * 1000D;
			return value + " Kbit/s";
		}
		return value + " Mbit/s";
	}

	private static void clearScreen() {
		System.out.print("\033[H\033[2J");
	}

	/**
	 * Rounds to two decimals; for example, 1.23456 becomes 123.456, then 123, then 1.23.
	 */
	private double round(double value) {
		return (double) Math.round(value * 100) / 100;
	}

	private void read(DatagramPacket packet) throws IOException {
		socket.receive(packet);
		totalIncommingPacketSize += packet.getLength();
		inCommingFps.packetFrame(packet.getLength());
		worker.processData(this, packet.getSocketAddress(), packet.getData(), packet.getLength());
	}

	public void send(ProxyUDPDataEvent event) throws IOException {
		totalOutgoingPacketSize += event.data.length;
		outgoingFps.packetFrame(event.data.length);
		socket.send(new DatagramPacket(event.data, 0, event.data.length, event.dstSocket));
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * Keeps the byte totals of the last four windows of at least one second each; the rate is
	 * their average.
	 */
	class NetworkBandwidth {
		long startTime = System.currentTimeMillis();
		Long frames = 0L;
		ArrayList<Object> arrayList = new ArrayList<Object>();

		/**
		 * Adds to the current window. Once at least 1000 ms have passed, it stores the window
		 * total, including this packet, drops the oldest entry past four, and starts a new window.
		 */
		public synchronized void packetFrame(long packetSize) {
			frames += packetSize;
			if (System.currentTimeMillis() - startTime >= 1000) {
				if (arrayList.size() > 3) {
					arrayList.remove(0);
				}
				arrayList.add(frames);
				frames = 0L;
				startTime = System.currentTimeMillis();
			}
		}

		public synchronized double getStatistic() {
			// Calling with 0 closes a window that has expired with no traffic, so an idle link
			// still records a zero entry.
			packetFrame(0);
			double total = 0;
			for (Object item : arrayList) {
				total += (Long) item;
			}
			try {
				return (total / arrayList.size());
			} catch (Exception err) {
				return 0;
			}
		}
	}

}
