/*
 * Serves the same relay over a TCP server: the constructor turns off buffered receive and
 * registers a callback, and each time a client has data the callback reads it, forwards it to the
 * IOVrfModule and writes the reply to that client. Open and close only drive the server and log
 * the outcome through IOLog.
 */
package com.valnenor.CMProvider;

import com.oblaria.IOBusType;
import com.oblaria.device.IODevice;
import com.oblaria.device.IODeviceType;
import com.prirotix.io.IOStream;
import com.net.IOTCPServer;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOValue;
import com.valnenor.vrfmodule.IOVrfModule;

import java.io.IOException;

public class IOCMNetDevice extends IODevice implements IOCMProxy{

	IOTCPServer.IOClientCallback callback=new IOTCPServer.IOClientCallback() {
		
		@Override
		public void onReceive(IOTCPServer.IOClient client,byte data[]) {
		}
		
		@Override
		synchronized public void onAvailableReceive(IOTCPServer.IOClient client){
			byte buffer[]=new byte[2048];
			int received=client.read(buffer,0,buffer.length,-1);
			if(received>0){
				String strCommand=new String(buffer, 0, received);
				// Whitespace-only input is ignored with no reply, unlike IOCMDevice.
				if(strCommand.trim().equals(""))return;
				if(strCommand.contains("set")||strCommand.contains("sat")){
					byte response[]="Unknown command\n>".getBytes();
					if(response!=null)client.write(response,0,response.length);
					return;
				}
				try{
					// The same "set"/"sat" filter and null-to-"Timeout" rule as IOCMDevice apply,
					// but the value passed here is 10000 instead of 5000.
					byte response[]=directProvider.directWriteAndRead(buffer,0,received,10000);
					if(response==null)response="Timeout\n>".getBytes();
					client.write(response,0,response.length);
				}catch(Exception exception){
					exception.printStackTrace();
				}
			}
		}
	};
	public IOCMNetDevice(IOTCPServer tcpServer) {
		super(IODeviceType.CM);
		this.stream=tcpServer;
		tcpServer.setBufferedReceive(false);
		tcpServer.addCallbackHandler(callback);
	}

	@Override
	protected boolean IOOpen() throws IOException {
		boolean opened=stream.open();
		if(opened)IOLog.log("CMNet Opened");else IOLog.log("CMNet Not Opened");
		return opened;
	}

	@Override
	protected boolean IOClose() throws IOException {
		this.opened=false;
		stream.close();
		IOLog.log("CMNet Closed");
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
	public void initialize(IOValue value, IOBusType busType) {
		
	}

	IOVrfModule directProvider;
	IOStream stream;
	@Override
	public void setDirectProvider(IOVrfModule directProvider) {
		this.directProvider=directProvider;
	}

}
