/*
 * Models one protocol header and its 80-byte wire form. toData writes the command ordinal, the
 * extra command, the sequence id, two 32-byte id fields with their ports, the data length and a
 * 16-bit checksum. check repeats the same encoding to recompute the checksum for ProxyParser.
 * getSize gives the header length that the parser and the client use to split the header from the
 * payload.
 */
package com.rentalio.proxyRouter.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

	/*
	 * 头部80字节: 命令1 扩展命令1 序号4 源ID32 源端口2 目标ID32 目标端口2 数据长度4 校验和2
	 */
	public class ProxySession {
		/**
		 * Each key byte takes one pass of XOR over the header bytes in the checksum, so the key
		 * length sets the number of passes.
		 */
		static final byte[] key=new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		/**
		 * The ordinal is the wire value, so reordering or inserting constants changes the
		 * protocol.
		 */
		public enum COMMAND{
			/**
			 * 注册命令
			 */
			REGISTER,
			/**
			 * 注册成功
			 */
			REGISTER_OK,
			/**
			 * 通知服务器转发原包内容到目标
			 */
			REDIRECT,
			/**
			 * 通知服务器将原包发送到所有能连接的ID
			 */
			REDIRECT_ALL,
			/**
			 * 转发成功
			 */
			REDIRECT_OK,
			/**
			 * 注销命令
			 */
			UNREGISTER,
			/**
			 * 注销成功
			 */
			UNREGISTER_OK,
			/**
			 * 未知命令
			 */
			UNKNOW_COMMAND, 
			/**
			 * 无法连接
			 */
			UNREACHABLE,
			/**
			 * 询问是否可连接至目标
			 */
			QUERY_DST,
			/**
			 * 可正常连接到至目标
			 */
			QUERY_OK,
			/**
			 * 注册服务器
			 */
			REGISTER_SERVER,
			/**
			 * 查询新增服务器是否成功
			 */
			QUERY_SERVER_OK,
			/**
			 * 新增服务器
			 */
			ADD_SERVER,
			/**
			 * 移除服务器 
			 */
			REMOVE_SERVER,
			/**
			 * 按主机名注册服务
			 */
			REGISTER_SERVER_BY_HOSTNAME,
			/**
			 * 该服务还未注册
			 */
			NOT_REGISTERED,
			/**
			 * 新增服务器成功
			 */
			ADD_SERVER_OK,
			/**
			 * 移除服务器成功
			 */
			REMOVE_SERVER_OK,
			
		};
		public ProxySession() {
		
		}
		/**
		 * command stays null here and must be set before toData or check, whose ordinal() call
		 * would otherwise throw.
		 */
		public ProxySession(String srcId2, int srcPort2, String dstId2, int dstPort2,byte extraCommand) {
			srcId=srcId2;
			srcPort=srcPort2;
			dstId=dstId2;
			dstPort=dstPort2;
			this.extraCommand=extraCommand;
		}
		
		public String srcId="";
		public int srcPort;
		
		public String dstId="";
		public int dstPort;
		
		public long sequenceId;
		public COMMAND command;

		public byte extraCommand=0;
		
		public long dataLenght;
	
		public String toString() {
			return String.format("Seq=%d src=%s:%d dst=%s:%d cmd:%s dataSize:%d",sequenceId,srcId,srcPort,dstId,dstPort,command.toString(),dataLenght);
		}
		public int checkSum;
		public byte[] toData() {
			ByteBuffer buffer=ByteBuffer.allocate(ProxySession.getSize());
			
			buffer.put((byte) command.ordinal());
			buffer.put(extraCommand);
			//4
			buffer.putInt((int) sequenceId);
			//字符串id默认用0填充
			byte[] blank1=new byte[32];
			byte[] blank2=new byte[32];
			byte[] ids1=null;
			byte[] ids2=null;
			if(srcId==null||srcId.trim().equals("")) {
				ids1=blank1;
			}else {
				// getBytes uses the platform charset; copyOf below truncates ids longer than 32
				// bytes and zero-pads shorter ones.
				ids1=srcId.trim().getBytes();
			}
			if(dstId==null||dstId.trim().equals("")) {
				ids2=blank2;
			}else {
				ids2=dstId.trim().getBytes();
			}
			buffer.put(Arrays.copyOf(ids1, 32));
			// The cast keeps the low 16 bits; a port of 70000 goes on the wire as 4464.
			buffer.putShort((short) srcPort);
			buffer.put(Arrays.copyOf(ids2, 32));
			buffer.putShort((short) dstPort);
			
			buffer.putInt((int) dataLenght);
			// Adds each of the first 78 bytes (signed, -128..127) XORed with each key byte, once
			// per key byte.
			int sum=0;
			byte[] bb=buffer.array();
			for(int i=0;i<key.length;i++) {
				for(int j=0;j<buffer.position();j++) {
					sum+=bb[j]^key[i];
				}
			}
			// Stores the low 16 bits of the complemented sum.
			buffer.putShort( (short) (~sum ));
			return buffer.array();
		}
		/**
		 * Must encode exactly as toData does, or valid headers fail to parse. Masking to 0..65535
		 * matches the parser's unsigned read of the stored checksum.
		 */
		public int check() {
			ByteBuffer buffer=ByteBuffer.allocate(ProxySession.getSize());
			
			buffer.put((byte) command.ordinal());
			buffer.put(extraCommand);
			buffer.putInt((int) sequenceId);
			byte[] blank1=new byte[32];
			byte[] blank2=new byte[32];
			byte[] ids1=null;
			byte[] ids2=null;
			if(srcId==null||srcId.trim().equals("")) {
				ids1=blank1;
			}else {
				ids1=srcId.trim().getBytes();
			}
			if(dstId==null||dstId.trim().equals("")) {
				ids2=blank2;
			}else {
				ids2=dstId.trim().getBytes();
			}
			buffer.put(Arrays.copyOf(ids1, 32));
			buffer.putShort((short) srcPort);
			buffer.put(Arrays.copyOf(ids2, 32));
			buffer.putShort((short) dstPort);
			
			buffer.putInt((int) dataLenght);
			int sum=0;
			byte[] bb=buffer.array();
			for(int i=0;i<key.length;i++) {
				for(int j=0;j<buffer.position();j++) {
					sum+=bb[j]^key[i];
				}
			}
			return (short) (~sum) &0xFFFF;
		}
		/**
		 * Adds up to 80 bytes.
		 */
		public static int getSize() {
			return 1+1+4+32+2+32+2+4+2;
		}
		

	}
