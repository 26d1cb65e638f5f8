/*
 * Wraps one DatagramSocket as a stream that sends UDP datagrams and receives them either by
 * blocking reads or on a background thread. The constructor chooses the mode: the (address,
 * serverPort) form turns async off so IORead blocks on the socket, while the other forms leave
 * async on and IOOpen starts a SocketThread that hands each datagram to the registered callbacks.
 * IOWrite sends only when an address was given, to that address and serverPort. Callbacks can
 * answer a sender through the IOClient they receive, which writes through the same socket. IOOpen
 * creates the socket, so it must run before any read or write.
 */
package com.net;

import com.prirotix.io.IOStream;
import com.utils.log.IOLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IOUdpStream extends IOStream 
{
	/**
	 * Local port to bind; when null, IOOpen binds a port chosen by the system.
	 */
	Integer port = null;
	/**
	 * Destination port for IOWrite, paired with ipAddress, which is looked up again on every
	 * write.
	 */
	Integer serverPort = null;
	boolean broadCast = false;
	DatagramSocket serverSocket = null;
	SocketThread socketThread = null;
	String ipAddress = null;
	/**
	 * When true, IOOpen starts the receive thread and IORead refuses to read; only the (address,
	 * serverPort) constructor clears it.
	 */
	boolean async = true;
	
	/**
	 * Copy-on-write, so handlers can be added or removed from other threads while the receive
	 * thread iterates the list.
	 */
	private List<IOClientCallback> listener = new CopyOnWriteArrayList<IOClientCallback>();
	
	public static void main(String[] args) throws IOException 
	{
		// Demo: broadcasts to the given address, or the limited broadcast address, on port 30001
		// and prints every reply on stderr.
		IOUdpStream udp = new IOUdpStream(args.length > 0 ? args[0] : "255.255.255.255", 30001, true);
		udp.addCallbackHandler(new IOClientCallback() {
			@Override
			public void onReceive(IOClient client, byte[] data) {
				System.err.println(client.getInetAddress().toString() + ":" + client.getPort() + " " + (new String(data)));
				
			}
		});
		udp.open();
		udp.write("PING");
		
	}
	
	public void addCallbackHandler(IOClientCallback callback){
		listener.add(callback);
		
	}
	
	public void removeCallbackHandler(IOClientCallback callback){
		listener.remove(callback);
		
	}
	
	public IOUdpStream(int port){
		this.port = port;
	}
	
	public IOUdpStream(String ipAddress, int serverPort){
		this.serverPort = serverPort;
		this.ipAddress = ipAddress;
		async = false;
	}
	
	public IOUdpStream(String ipAddress, int serverPort, boolean broadCast){
		this.broadCast = broadCast;
		this.serverPort = serverPort;
		this.ipAddress = ipAddress;
	}
	
	public IOUdpStream(boolean broadCast){
		this.broadCast = broadCast;
	}
	
	
	@Override
	protected int IOAvailable() 
	{
		
		throw new UnsupportedOperationException();
	}

	@Override
	protected int IOFlush(FlushMode mode) 
	{
		
		throw new UnsupportedOperationException();
	}

	@Override
	protected int IORead(int length) 
	{
		
		throw new UnsupportedOperationException();
	}

	@Override
	protected int IORead(byte[] buffer, int offset, int length, int timeout) 
	{
		// Only synchronous mode reads here; in async mode the receive thread owns the socket.
		if(!this.async){
			// The datagram is placed at buffer[offset..]; any bytes beyond length are discarded by
			// the socket.
			DatagramPacket pkt = new DatagramPacket(buffer, offset, length);
			try {
				if (timeout > 0){
					serverSocket.setSoTimeout(timeout);
				}
				else
				{
					// 0 means wait without timeout
					serverSocket.setSoTimeout(0);
				}
				// Blocks until a datagram arrives; a timeout raises SocketTimeoutException, which
				// is wrapped in a RuntimeException below.
				serverSocket.receive(pkt);
				return pkt.getLength();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			
		}
		
		throw new UnsupportedOperationException();
		
	}

	@Override
	protected int IOWrite(byte[] buffer, int offset, int length) 
	{
		try {
			// Without a destination address nothing is sent and 0 is returned; lookup and send
			// failures are logged and also return 0.
			if (ipAddress != null){
			DatagramPacket packet = new DatagramPacket(buffer, offset, length, InetAddress.getByName(ipAddress), serverPort);
				serverSocket.send(packet);
				return length;
			}
			
		} catch (UnknownHostException e) {
			IOLog.logE(e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected boolean IOOpen() 
	{
		try
		{
			if(port != null){
				serverSocket = new DatagramSocket(this.port);
			}
			else{
				serverSocket = new DatagramSocket();
				
			}
			// 50000-byte receive buffer, the same size as the receive thread's packet buffer.
			serverSocket.setReceiveBufferSize(0xC350);
			serverSocket.setBroadcast(broadCast);
			// The thread starts only after the socket exists, because its loop ends at once on a
			// null or closed socket.
			if (async) {
				socketThread = new SocketThread();
				socketThread.start();
			}
			return true;
			
		} 
		catch(SocketException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected boolean IOClose() {
		try {
			if (serverSocket != null)
			{
				// Closing makes a pending receive throw, so SocketThread sees the socket closed
				// and leaves its loop before join returns.
				serverSocket.close();				
			}
			
			// socketThread is null in synchronous mode; that exception, like any other here, is
			// swallowed, so close always returns true.
			socketThread.join();
		} catch (Exception e) {
			
		}
		return true;
	}

	
	class SocketThread extends Thread
	{

		public SocketThread() 
		{
			
		}

		@Override
		public void run() 
		{
			// One buffer serves every datagram; each payload is copied out below so callbacks
			// never see it overwritten by the next packet.
			byte[] buffer = new byte[0xC350];
			
			while(serverSocket != null && !serverSocket.isClosed()){
				try {
					DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
					serverSocket.receive(pkt);
					// Empty datagrams are not delivered.
					if(pkt.getLength() > 0){
						byte[] data = new byte[pkt.getLength()];
						System.arraycopy(buffer, 0, data, 0, data.length);
						for(IOClientCallback callback : listener){
							// Each callback gets a new IOClient for the sender, so a reply goes
							// from this socket back to the sender's address and port.
							callback.onReceive(new IOClient(pkt.getAddress(), pkt.getPort()), data);
							
						}
					}
					
				}	 catch (Exception e) {					
					
				} 				
			}
		}
	}
	public interface IOClientCallback
	{
		public void onReceive(IOClient client, byte[] data);
	}
	
	/**
	 * Inner, not static: writes go through the enclosing stream's serverSocket.
	 */
	public class IOClient
	{
		
		InetAddress inetAddress;
		int port;
		
		public IOClient(InetAddress inetAddress, int port)
		{
			this.inetAddress = inetAddress;
			this.port = port;
		}
		
		
		public void write(String data) throws IOException {
			// Strings are sent as UTF-8.
			write(data.getBytes("utf-8"));
		}	
		
		public void write(byte[] data) throws IOException {
			write(data, 0, data.length);
		}	
		
		public void write(byte[] data, int offset, int count) throws IOException {			
			DatagramPacket pkt = new DatagramPacket(data, offset, count, inetAddress, port ); 
			serverSocket.send(pkt);
		}
		public InetAddress getInetAddress() {
			return inetAddress;
		}

		public int getPort() {
			return port;
		}
		
	}
	
	@Override
	public int directRead(byte[] buffer, int offset, int length, int TimeOut) 
	{
		// Returns 0 without touching the buffer.
		return 0;
	}
	
}
