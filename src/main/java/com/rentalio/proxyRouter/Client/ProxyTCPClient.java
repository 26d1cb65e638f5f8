/*
 * Reassembles the payload that follows one already parsed ProxySession header. setSession supplies
 * the header, write appends incoming bytes to proxyStack, and once dataLenght bytes are buffered
 * it delivers them to the session handler. Bytes past the payload are passed back to
 * TCPProxyClientOld.process as the start of the next frame. reset clears the state for reuse.
 */
package com.rentalio.proxyRouter.Client;

import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.proxyRouter.Utils.ProxyStack;

import java.net.SocketException;

public class ProxyTCPClient {
	private String srcId;
	private String dstId;
	private int srcPort;
	private int dstPort;
	private ProxySession session;
	
	ProxyStack proxyStack = new ProxyStack(4096);
	private long totalPacketSize=0;
	
	public ProxyTCPClient() {
	}

	public void reset(){
		totalPacketSize=0;
		session = null;
		proxyStack.clear();
	}
	
	/**
	 * Does nothing until setSession has supplied a header. A length outside the int range resets
	 * the state and drops the bytes.
	 */
	public void write(TCPProxyClientOld mTCPProxyClient,TCPProxyClientOld.SessionHandler sessionHandler, byte[] bytes,int offset,int length) throws SocketException{
		if(session==null){
			return;
		}
		if(session.dataLenght<0 || session.dataLenght>Integer.MAX_VALUE){
			reset();
			return;
		}
		proxyStack.push(bytes, offset, length);
		if(proxyStack.count()<session.dataLenght){
			return;
		}else{
			// When nothing is left over, the session stays set after delivery.
			byte[] _bytes = proxyStack.pop((int)session.dataLenght);
			sessionHandler.onReceive(session, _bytes, 0, _bytes.length);
			totalPacketSize=0;
			// Any leftover bytes are passed back to process() as the start of a new frame, after
			// the current session is cleared.
			if(proxyStack.count()>0){
				byte[] _remaining = proxyStack.popAll();
				session=null;
				mTCPProxyClient.process(_remaining, _remaining.length);
			}
		}
	}
	
	public void setSrcId(String srcId){
		this.srcId= srcId;
	}
	
	public String getSrcId(){
		return srcId;
	}
	
	public int getSrcPort() {
		return srcPort;
	}
	
	public int getDstPort() {
		return dstPort;
	}
	
	public String getDstId() {
		return dstId;
	}

	public void setSrcPort(int srcPort) {
		this.srcPort = srcPort;
	}

	public void setDstId(String dstId) {
		this.dstId = dstId;
	}

	public void setDstPort(int dstPort) {
		this.dstPort = dstPort;
	}

	public void setSession(ProxySession session){
		this.session = session;
	}
	public ProxySession getSession() {
		return session;
	}

	public String getSrcUniqueId() {
		return srcId+":"+srcPort;
	}

	public String getDstUniqueId() {
		// Returns null unless a non-blank dstId and a nonzero dstPort are both set; "616" and 120
		// give "616:120".
		if(dstId!=null && dstId.trim().equals("") == false && dstPort!=0){
			return dstId+":"+dstPort;
		}
		return null;
	}
	
}
