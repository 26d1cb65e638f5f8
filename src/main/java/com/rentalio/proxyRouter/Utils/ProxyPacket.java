/*
 * Holds one packet's bytes in a final field, storing the given array without copying it.
 */
package com.rentalio.proxyRouter.Utils;

public class ProxyPacket {
	public ProxyPacket(byte[] b) {
		data=b;
	}
	  final public byte[] data;

}
