/*
 * Relays a byte stream to an IOVrfModule: opening the stream starts a receiver thread that
 * forwards each chunk read to the module and writes the module's reply back, while the IODevice
 * read and write hooks do nothing. setDirectProvider must be called before data arrives.
 */
package com.valnenor.CMProvider;

import com.oblaria.IOBusType;
import com.oblaria.device.IODevice;
import com.oblaria.device.IODeviceType;
import com.prirotix.io.IOStream;
import com.valnenor.gateway.IOValue;
import com.valnenor.vrfmodule.IOVrfModule;

import java.io.IOException;

public class IOCMDevice extends IODevice implements IOCMProxy {
	
	class IOCmReceiver extends Thread{
		public IOCmReceiver() {
		}
		@Override
		public void run() {
			byte buffer[]=new byte[2048];
			while(isOpened()){
				int received=stream.read(buffer,0,buffer.length,-1);
				if(received>0){
					String strCommand=new String(buffer, 0, received);
					// Any chunk containing "set" or "sat" anywhere is refused locally and never
					// forwarded to the module.
					if(strCommand.contains("set")||strCommand.contains("sat")){
						byte response[]="Unknown command\n>".getBytes();
						if(response!=null)stream.write(response,0,response.length);
						continue;
					}
					try{
						byte response[]=directProvider.directWriteAndRead(buffer,0,received,5000);
						// A null reply becomes "Timeout\n>" so the peer still gets a prompt; a
						// missing provider shows up only as a printed stack trace.
						if(response==null)response="Timeout\n>".getBytes();
						stream.write(response,0,response.length);
					}catch(Exception exception){
						exception.printStackTrace();
					}
				}
			}
			cmReceiver=null;
		}
	}
	
	IOCmReceiver cmReceiver;
	
	public IOCMDevice(IOStream stream) {
		super(IODeviceType.CM);
		this.stream=stream;
		
	}

	@Override
	protected boolean IOOpen() throws IOException {
		boolean success=stream.open();
		if(success){
			cmReceiver=new IOCmReceiver();
			cmReceiver.start();
		}
		return success;
	}

	@Override
	protected boolean IOClose() throws IOException {
		try{
			// Clearing opened ends the receiver loop after its current pass, and join makes close
			// wait for that thread to finish.
			if(opened){
				opened=false;
				stream.close();
				if(cmReceiver!=null)
					cmReceiver.join();
			}
		}catch(InterruptedException exception){
			
		}
		return true;
	}

	@Override
	protected int IORead(IOValue value) {
		return 0;
	}

	@Override
	protected int IOWrite(IOValue value) {
		return 0;
	}

	@Override
	public void initialize(IOValue value,IOBusType busType) {
		
	}
	IOVrfModule directProvider;
	IOStream stream;
	@Override
	public void setDirectProvider(IOVrfModule directProvider) {
		this.directProvider=directProvider;
		
	}

}
