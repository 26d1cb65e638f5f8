/*
 * Decodes the 80-byte header written by ProxySession.toData, reading the fields in the same order
 * and big-endian, which is ByteBuffer's default. It returns the session only when the checksum it
 * recomputes equals the stored one. Any exception during decoding also yields null.
 */
package com.rentalio.proxyRouter.Utils;

import java.nio.ByteBuffer;

public class ProxyParser{

	public static ProxySession parse(byte[] buff, int offset, int len) {
		ByteBuffer buffer=ByteBuffer.wrap(buff,offset,len);
		return parse(buffer);
	}

	public static ProxySession parse(byte[] buffer) {
		return parse(ByteBuffer.wrap(buffer));
	}

	public static ProxySession parse(ByteBuffer buffer) {
		try {
			// Rejects buffers whose limit is under 80 bytes; later reads past the limit throw an
			// underflow exception, which the outer catch turns into null.
			if(buffer.limit()<ProxySession.getSize())
				return null;
			byte[] stringBuff=new byte[32];
			ProxySession session=new ProxySession();
			try {
				// The wire byte is an ordinal index; an out-of-range or negative value becomes
				// UNKNOW_COMMAND instead of failing.
				session.command=ProxySession.COMMAND.values()[buffer.get()];
			} catch (Exception e) {
				session.command= ProxySession.COMMAND.UNKNOW_COMMAND;
			}
			session.extraCommand=buffer.get();
			session.sequenceId=buffer.getInt();
			
			buffer.get(stringBuff,0,stringBuff.length);
			// The 32-byte field is decoded with the platform charset, and trim removes the zero
			// padding because it strips characters up to U+0020.
			String str=new String(stringBuff);
			session.srcId=str.trim();
			
			// Masking reads the port as 0..65535; for example, the short -1 becomes 65535.
			session.srcPort=( buffer.getShort() & 0xFFFF);
			
			buffer.get(stringBuff,0,stringBuff.length);
			str=new String(stringBuff);
			session.dstId=str.trim();
			session.dstPort=(buffer.getShort()&0xFFFF);
			session.dataLenght=buffer.getInt()&0xFFFFFFFF;
			session.checkSum= (buffer.getShort()& 0xFFFF);
			//check
			if(session.check()==session.checkSum) {
				return session;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
		
	}
}
