/*
 * Abstract base for a message transport: subclasses supply the raw open, close, send and read
 * operations, while this class serializes open and close with a lock and tracks the opened flag.
 * Received messages are pushed through IOReceive to the one registered listener. send goes
 * straight to IOSend without taking the lock or checking opened.
 */
package com.rentalio.sip.provider;

import com.rentalio.sip.message.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Transport{

    private OnTransportEvent listener;
    private ReentrantLock lock = new ReentrantLock();
    protected boolean opened;

    public boolean open() throws IOException {
        try {
            lock.lock();
            if (opened)
                return true;
            // Set before IOOpen runs, so isOpened, which reads without the lock, reports true
            // while opening. The final value is IOOpen's result, or false if IOOpen throws.
            opened = true;
            boolean result = false;
            try {
                result = IOOpen();
            } finally {
                opened = result;
            }
            return result;
        }finally {
            lock.unlock();
        }
    }

    protected abstract boolean IOOpen() throws IOException;
    protected abstract boolean IOClose() throws IOException;
    protected abstract int IOSend(InetSocketAddress address,Message message);

    public abstract Message read();

    /**
     * Clears the flag before IOClose, so isOpened reports false while closing; it is set back to
     * true if IOClose returns false, and stays false if IOClose throws.
     */
    public boolean close() throws IOException {
        try {
            lock.lock();
            if (!opened)
                return true;
            opened = false;
            if (IOClose()) {
                opened = false;
                return true;
            }
            opened = true;
        }finally {
            lock.unlock();
        }
        return false;
    }

    public boolean isOpened(){
        return opened;
    }

    public void setOnTransportEventListener(OnTransportEvent listener){
        this.listener = listener;
    }

    protected void IOReceive(Message message){
        // Copied to a local, so a concurrent setOnTransportEventListener(null) between the check
        // and the call cannot leave a null to invoke.
        OnTransportEvent listener = this.listener;
        if(listener!=null)
            listener.onReceive(message);
    }

    public int send(InetSocketAddress ipAddress,Message message){
        return IOSend(ipAddress,message);
    }

    public interface OnTransportEvent{
        void onReceive(Message message);
    }
}
