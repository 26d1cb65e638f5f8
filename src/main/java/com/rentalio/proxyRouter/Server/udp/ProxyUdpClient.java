/*
 * Sends and receives proxy-protocol datagrams to one relay server over UDP. prepair opens the
 * socket and records the server address. Each write call splits the payload into chunks of at most
 * MTU bytes, puts an 80-byte ProxySession header before each chunk and sends it. read takes one
 * datagram, lets an optional ReceiveHandler drop it, parses the header and copies the payload into
 * a Packet. write and read return -1 or null until prepair succeeds, and close clears that state
 * so prepair can run again.
 */
package com.rentalio.proxyRouter.Server.udp;

import com.rentalio.proxyRouter.Utils.ProxyParser;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.proxyRouter.Utils.ProxyStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class ProxyUdpClient {
	/**
	 * Caps the payload bytes per datagram, not counting the 80-byte header, so a full datagram is
	 * 2128 bytes.
	 */
	static  final int  MTU =2048;
	DatagramSocket socket;
	/**
	 * Gates write, read and close; it stays true only when prepair ends with an open socket.
	 */
	boolean isPrepair=false;
	/**
	 * Staging buffer where the header and the chunk are joined before each send; popAll empties it
	 * after every chunk.
	 */
	ProxyStack stack=new ProxyStack(4096);
	
	
	//信息拆分索引值
	long sequenceId=0;
	
	String srcId;
	int srcPort;
	
	String dstId;
	int dstPort;
	String srvIpAddr;
	int srvPort;
	
	/**
	 * Reused by every read, so Packet copies the payload out; the socket truncates datagrams
	 * longer than 4096 bytes.
	 */
	byte[] receiveBuffer=new byte[4096];
	String ipAddr=srvIpAddr;
	int port=srvPort;
	
	 public ProxyUdpClient(String srcId,int srcPort,String dstId,int dstPort) {
		this.srcId=srcId;
		this.srcPort=srcPort;
		this.dstId=dstId;
		this.dstPort=dstPort;
	}
	public String getSrcId() {
		return srcId;
	}
	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}
	public int getSrcPort() {
		return srcPort;
	}
	public void setSrcPort(int srcPort) {
		this.srcPort = srcPort;
	}
	public String getDstId() {
		return dstId;
	}
	public void setDstId(String dstId) {
		this.dstId = dstId;
	}
	public int getDstPort() {
		return dstPort;
	}
	public void setDstPort(int dstPort) {
		this.dstPort = dstPort;
	}
	
	public DatagramSocket getSocket() {
		return socket;
	};
	/**
	 * 默认连接到server,重新连接请close()
	 */
	public boolean prepair(final int localPort,String srvIpAddr, int srvPort) {
		if(this.isPrepair)
			return false;
		 this.srvIpAddr=srvIpAddr;
		 this.srvPort=srvPort;
		this.isPrepair=true;
		// The socket is created on another thread, and prepair waits for that thread to finish.
		// A localPort of -1 binds any free port.
		Thread setup=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(localPort==-1) {
						socket= new DatagramSocket();
					}else {
						socket= new DatagramSocket(localPort);
					}
				} catch (SocketException e1) {
					e1.printStackTrace();
					isPrepair=false;
				}
			}
		});
		setup.start();
		
		try {
			setup.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Recomputed from the socket itself, so a failed bind on the setup thread makes prepair
		// return false.
		this.isPrepair=socket!=null&&!socket.isClosed();
		return this.isPrepair;
	}
	
	public int write(ProxySession.COMMAND command,byte[] buff,int offset,int len) throws IOException {
		if(!isPrepair) {
			return -1;
		}
		// One sequenceId covers all chunks of a single call, so the receiver can group fragments.
		// For example, writing 5000 bytes sends chunks of 2048, 2048 and 904 bytes with the same
		// id.
		sequenceId++;
		//按MTU分片发送
		for(int datapos=offset,remaining=len;;) {
			ProxySession session =new  ProxySession(srcId,srcPort,dstId,dstPort,(byte)0);
			
			session.command=command;
			// The header carries this chunk's size, not the total length.
			session.dataLenght=Math.min(remaining, MTU);
			session.sequenceId=sequenceId;
			
			stack.push(session.toData());
			//写数据
			if(buff!=null)
				stack.push(buff,datapos,Math.min(remaining, MTU));
			// Yields the 80 header bytes followed by the chunk bytes, and resets the stack for the
			// next chunk.
			byte[] dataArr=stack.popAll();
			DatagramPacket packet=new DatagramPacket(dataArr, 0,dataArr.length, new InetSocketAddress(srvIpAddr, srvPort));
			socket.send(packet);
			datapos+=Math.min(remaining, MTU);
			remaining=remaining-Math.min(remaining, MTU);
			
			try {
				// Pauses 5 ms between chunks to pace the sends.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The test runs after the send, so a len of 0 or a null buff still sends one
			// header-only datagram.
			if(remaining<=0) {
				break;
			}
		}
		return len;
	}
	/**
	 * Same as the other write, but each header carries the caller's extraCommand instead of 0.
	 */
	public int write(ProxySession.COMMAND command,byte extraCommand,byte[] buff,int offset,int len) throws IOException {
		if(!isPrepair) {
			return -1;
		}
		sequenceId++;
		//按MTU分片发送
		for(int datapos=offset,remaining=len;;) {
			ProxySession session =new  ProxySession(srcId,srcPort,dstId,dstPort,extraCommand);
			
			session.command=command;
			session.dataLenght=Math.min(remaining, MTU);
			session.sequenceId=sequenceId;
			
			stack.push(session.toData());
			//写数据
			if(buff!=null)
				stack.push(buff,datapos,Math.min(remaining, MTU));
			byte[] dataArr=stack.popAll();
			DatagramPacket packet=new DatagramPacket(dataArr, 0,dataArr.length, new InetSocketAddress(srvIpAddr, srvPort));
			socket.send(packet);
			datapos+=Math.min(remaining, MTU);
			remaining=remaining-Math.min(remaining, MTU);
			
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(remaining<=0) {
				break;
			}
		}
		return len;
	}
	
	public Packet read(ReceiveHandler receiveHandler) throws IOException{
		if(!isPrepair) {
			return null;
		}
		DatagramPacket packet=new DatagramPacket(receiveBuffer,0,receiveBuffer.length);
		// Blocks until a datagram arrives.
		socket.receive(packet);
		// The handler sees the raw bytes before parsing; returning false drops the datagram.
		if(receiveHandler!=null&&!receiveHandler.onReceive(receiveBuffer, 0, packet.getLength())) {
			return null;
		}
		ProxySession session =ProxyParser.parse(receiveBuffer);
		// The parser sees the whole 4096-byte buffer, so this length test is what rejects
		// datagrams shorter than the header.
		if(session!=null&&packet.getLength()>=ProxySession.getSize()) {
			Packet packet2=new Packet(session);
			// The payload length comes from the datagram size, not from the header's dataLenght.
			packet2.write(receiveBuffer, ProxySession.getSize(),packet.getLength()-ProxySession.getSize());
			return packet2;
		}
		return null;
	}
	public boolean close() {
		if(!isPrepair)
			return false;
		// Any exception from close is ignored; the flag is already cleared.
		isPrepair=false;
		try {
			socket.close();
		} catch (Exception e) {
		}
		
		return true;
	}
	public interface ReceiveHandler{
		/**
		 * 实现此接口函数并返回false 不会进行任何解析操作
		 * 可用于过滤和丢弃一些错乱包
		 */
		public boolean onReceive(byte[] buff,int offset,int len);
	}
	/**
	 * Holds the parsed header and its own copy of the payload, so it survives later reads that
	 * overwrite receiveBuffer.
	 */
	public class Packet{
		public Packet(ProxySession proxySession) {
			session=proxySession;
		}
		public void write(byte[] b,int off,int len) {
			outputStream.write(b, off, len);
		}
		public byte[] toArray() {
			return outputStream.toByteArray();
		}
		/**
		 * After dispose, the session and the stream are null, and calling write or toArray throws
		 * NullPointerException.
		 */
		public void dispose() {
			outputStream.reset();
			outputStream=null;
			session=null;
		}
		public ProxySession session;
		public ByteArrayOutputStream outputStream=new ByteArrayOutputStream();

	}

}
