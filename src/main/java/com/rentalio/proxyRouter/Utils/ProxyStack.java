/*
 * Growable byte queue guarded by a ReentrantLock, first-in first-out despite its name. push
 * appends at index, pop removes bytes from the front and moves the remainder into a new array, and
 * copy reads without removing. index always equals the number of bytes held. Capacity grows only
 * to the exact size needed.
 */
package com.rentalio.proxyRouter.Utils;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class ProxyStack {
	/**
	 * 压栈最小分配空间
	 */
	int minAllocateSize;
	byte[] buffer;
	ReentrantLock lock=new ReentrantLock();
	/**
	 * 当前可写索引值
	 */
	int index=0;
	public ProxyStack(int minAllocateSize) {
		this.minAllocateSize=minAllocateSize;
		buffer=new byte[minAllocateSize];
	}
	/**
	 * Wraps the given array as already full, without copying it.
	 */
	public ProxyStack(byte[] bytes) {
		minAllocateSize=bytes.length;
		buffer=bytes;
		index=buffer.length;
	}
	public byte[] getBuffer() {
		return buffer;
	}
	public void push(byte b) {
		try {
			lock.lock();
			// Grows to exactly the needed length; a full 4096-byte buffer becomes 4097 bytes.
			if(index+1>buffer.length) {
				buffer=Arrays.copyOf(buffer, index+1);
			}
			buffer[index++]=b;
		}finally {
			lock.unlock();
		}
	}
	/**
	 * A byte[] argument lands here, which is how the client pushes a whole header.
	 */
	public void push(byte ...b1) {
		try {
			lock.lock();
			if(index+b1.length>buffer.length) {
				buffer=Arrays.copyOf(buffer, b1.length+index);
			}
			for(byte b:b1) {
				buffer[index++]=b;
			}
		}finally {
			lock.unlock();
		}
	}
	public void push(byte[] b1,int offset,int len) {
		try {
			lock.lock();
			if(index+len>buffer.length) {
				buffer=Arrays.copyOf(buffer, index+len);
			}
			for(int i=offset;i<offset+len;i++) {
				buffer[index++]=b1[i];
			}
		}finally {
			lock.unlock();
		}
		
	}
	public byte pop() {
		
		return pop(1)[0];
	}
	/**
	 * 弹出数据
	 */
	public byte[] pop(int size) {
		byte[]  bytes;
		try {
			lock.lock();
			// Takes min(index, size) bytes, so an oversized request, as in popAll, returns
			// everything.
			bytes=new byte[Math.min(index, size)];
				System.arraycopy(buffer, 0, bytes, 0, bytes.length);
			//查看是否还有剩余数据
			if((index-bytes.length)>0){
				byte[] bytes2=new byte[index-bytes.length];
				System.arraycopy(buffer, bytes.length, bytes2, 0, bytes2.length);
				buffer=bytes2;
			}
			index=index-bytes.length;
			
		}finally {
			lock.unlock();
		}
		return bytes;
	}
	/**
	 * Like pop, but leaves the contents and index untouched.
	 */
	public byte[] copy(int size) {
		byte[] bytes ;
		try {
			lock.lock();
		
					bytes=new byte[Math.min(index, size)];
		
				System.arraycopy(buffer, 0, bytes, 0, bytes.length);
			
		} finally {
			lock.unlock();
		}
		
		return bytes;
	}
	public int count() {
		
		try {
			lock.lock();
			return index;
		} finally {
			lock.unlock();
		}
		
	}
	
	public byte[] popAll() {
		return pop(Integer.MAX_VALUE);
	}
	/**
	 * Only resets index; the old bytes stay in the array and later pushes overwrite them.
	 */
	public void clear() {
		try {
			lock.lock();
			index=0;
		} finally {
			lock.unlock();
		}
		
	}
	/**
	 * Does the same as clear.
	 */
	public void reset() {
		try {
			lock.lock();
			index=0;
		} finally {
			lock.unlock();
		}
		
	}
	/**
	 * Returns the first position where all of b matches within the stored bytes, or -1. The index
	 * > i+j test stops a match from running past the end. An empty b matches at 0 whenever the
	 * stack holds any bytes.
	 */
	public int find(byte[] b) {
		try {
			lock.lock();
		for(int i=0;i<index;i++) {
			boolean isOk=true;
			for(int j=0;j<b.length;j++) {
				if(index>i+j&&buffer[i+j]==b[j]) {
					isOk=true;
				}else {
					isOk=false;
					break;
				}
			}
			if(isOk) {return i;}
		}
		return -1;
		} finally {
			lock.unlock();
		}
	}
	/**
	 * Times a push of 50000 bytes and a pop larger than the contents.
	 */
	public static void main(String[] args) {
		ProxyStack stack=new ProxyStack(0);
		
		
		
		stack.push(new byte[10]);
		
		long time=System.currentTimeMillis();
		stack.pop(5);
		stack.push(new byte[50000]);
		stack.pop(55000);
		System.out.println(System.currentTimeMillis()-time);
		
		
	}
	
}
