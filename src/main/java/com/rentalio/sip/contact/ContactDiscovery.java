/*
 * Discovers peers on the local network by multicasting this device's contact as JSON about every
 * ten seconds and collecting the JSON that others send. The multicast socket calls onReceive,
 * which queues each decoded string; ReceiverThread drains the queue, parses each entry as a
 * Message or a Contact, stores contacts keyed by IP address and notifies the listener.
 * ProcessThread opens the socket when needed, marks stored contacts connected or not by their last
 * activation time, refreshes the local contact from the device IP and broadcasts it. contactLock
 * guards contactList and the queue's own monitor guards the queue. IOOpen starts both threads, and
 * IOClose clears the opened flag and then joins them.
 */
package com.rentalio.sip.contact;

import android.util.Log;

import com.rentalio.androidHelper.network.NetworkInfo;
import com.rentalio.utils.DateUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.prirotix.io.IONative;
import com.net.IOMulticastServerSocket;
import com.utils.log.IOLog;

import io.gsonfire.GsonFireBuilder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ContactDiscovery extends IONative implements IOMulticastServerSocket.IOClientCallback {


    static Gson gsonDeserializeBuilder = new GsonFireBuilder()
            .enableExposeMethodResult()
            .createGsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                    // A field with no @Expose annotation is kept, so this strategy drops only
                    // fields that are explicitly marked serialize=false.
                    Expose annotation = fieldAttributes.getAnnotation(Expose.class);
                    if (annotation != null && !annotation.serialize()) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> aClass) {
                    return false;
                }
            })
            .addDeserializationExclusionStrategy(new ExclusionStrategy() {
                    @Override
                 public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                        Expose annotation = fieldAttributes.getAnnotation(Expose.class);
                        if (annotation != null && !annotation.deserialize()) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                 public boolean shouldSkipClass(Class<?> aClass) {
                        return false;
                    }
                })
            .create();
    /**
     * Built with the same settings as gsonDeserializeBuilder and used by serializeJSON for
     * outgoing JSON.
     */
    static Gson gsonSerializeBuilder = new GsonFireBuilder()
            .enableExposeMethodResult()
            .createGsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                    Expose annotation = fieldAttributes.getAnnotation(Expose.class);
                    if (annotation != null && !annotation.serialize()) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> aClass) {
                    return false;
                }
            })
            .addDeserializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                    Expose annotation = fieldAttributes.getAnnotation(Expose.class);
                    if (annotation != null && !annotation.deserialize()) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> aClass) {
                    return false;
                }
            })
            .create();
    /**
     * A set, so identical payloads that arrive before being drained collapse into one entry, and
     * entries are taken in no set order rather than in arrival order.
     */
    private HashSet<String> queue=new HashSet<>();
    /**
     * Keyed by the sender's IP address and guarded by contactLock; the getter returns this map
     * itself, so callers see later changes.
     */
    HashMap<String,Contact> contactList=new HashMap<>();
    public HashMap<String, Contact> getContactList() {
        return contactList;
    }
    /**
     * Builds a snapshot under the lock; if any Throwable occurs mid-copy it is ignored and the
     * entries copied so far are returned.
     */
    public ArrayList<Contact> copyContactList(){
        ArrayList<Contact> retval=new ArrayList<>();
        try {
            contactLock.lock();
            for(Contact c:contactList.values()){
                retval.add(c);
            }

        }catch (Throwable tr){
        }finally {
            contactLock.unlock();
        }
        return  retval;
    }
    /**
     * Starts with user id 0 and empty strings; ProcessThread overwrites the user id, visibility
     * and IP address on each cycle once an address is known.
     */
    Contact localContact=new Contact(0,"","", 5060);
    IOMulticastServerSocket multicastServerSocket=new IOMulticastServerSocket();
    long discoveryTime=0;
    /**
     * Copied into the local contact's visible flag before every broadcast.
     */
    boolean showAddressList=true;

    ReentrantLock contactLock = new ReentrantLock();
    NetworkInfo networkInfo=new NetworkInfo();
    ContactDiscoveryListener listener;
    /**
     * When true, received contacts are stored even if they are neither visible nor of Console
     * type.
     */
    boolean isVisibleAllMessage=false;
    ReceiverThread receiverThread=null;
    ProcessThread processThread=null;
    /**
     * Registers itself so the socket delivers datagrams to onReceive; the socket is not opened
     * here but by ProcessThread.
     */
    public ContactDiscovery(ContactDiscoveryListener listener, boolean isVisibleAllMessage) {
        this.isVisibleAllMessage=isVisibleAllMessage;
        this.listener=listener;
        multicastServerSocket.setIOClientCallbackListener(this);
    }

    public boolean isShowAddressList() {
        return showAddressList;
    }

    public void setShowAddressList(boolean showAddressList) {
        this.showAddressList = showAddressList;
    }
    @Override
    protected boolean IOOpen() {
        // Set before starting the threads because both loop on isOpened() and would exit at once
        // if it were still false.
        opened = true;
        receiverThread=new ReceiverThread();
        receiverThread.start();
        processThread=new ProcessThread();
        processThread.start();
        return true;
    }
    @Override
    protected boolean IOClose() throws IOException {
        opened = false;
        try {
            processThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            receiverThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    public Contact getLocalContact() {
        return localContact;
    }

    public interface ContactDiscoveryListener{
        void onReceiveMessage(Message message);
        void onUpdateContact(Contact contact);
        /**
         * Every caller passes the new size of contactList as this argument.
         */
        void onUpdatedContactList(int index);
        void onUpdateIpAddress(String address);
    }
    /**
     * Linear scan under the lock; userid is parsed on every comparison, so a non-numeric value
     * throws NumberFormatException, which is logged and yields null, while an empty list returns
     * null without parsing.
     */
    public Contact findContact(String userid){
        try {
            contactLock.lock();
            String k="";
            for (Iterator<String> it = contactList.keySet().iterator(); it.hasNext(); ) {
                k = it.next().toString();
                Contact contact = contactList.get(k);
                if (contact.getUserId().equals(Integer.parseInt(userid)))
                    return contact;
            }
        }catch (Exception e){
            IOLog.logE(e);
        }finally {
            contactLock.unlock();
        }
        return null;
    }
    @Override
    public void onReceive(InetAddress address, byte[] data, int size) {
        synchronized (queue) {
            try {
                queue.add(new String(data,0,size,"utf-8"));
                queue.notify();
            } catch (Exception e) {
            }
        }
    }
    class ReceiverThread extends Thread {

        public void run() {

            while (isOpened()) {
                String msg=null;
                synchronized (queue) {

                    // wait until not empty queue or destroy receiver

                    while (queue.isEmpty() && isOpened()) {
                        try {
                            // wait releases the queue monitor so onReceive can add entries; the
                            // loop rechecks both conditions after any wakeup, including the
                            // notifyAll sent on close.
                            queue.wait();
                        } catch (InterruptedException ex) {
                        }
                    }

                    // process received events

                    if (queue.size()>0) {

                        // Takes one arbitrary entry; if more than 1000 are pending, all the rest
                        // are discarded, so with 1001 queued one is processed and 1000 are
                        // dropped.
                        msg = queue.iterator().next();
                        if (queue.size() > 1000)
                            queue.clear();

                    }
                }
                // Null when woken by close with nothing queued; continue returns to the loop test,
                // which then exits.
                if (msg == null)
                    continue;
                // Removal happens outside the first block, so an identical payload arriving in
                // between is a no-op add and is removed with this one.
                synchronized (queue) {
                    queue.remove(msg);
                }
                try {
                    contactLock.lock();
                    int contactSize = contactList.size();
                    // Any payload containing the Message class's canonical name is treated as a
                    // Message; everything else is parsed as a Contact, and a parse error is logged
                    // below.
                    if (msg.contains(Message.class.getCanonicalName())) {
                        if (listener != null)
                            listener.onReceiveMessage((Message)deSerializeJSON(msg, Message.class));
                    } else {
                        Contact contact = (Contact) deSerializeJSON(msg, Contact.class);



                        // Stores the contact only if it is visible, a Console, or all messages are
                        // allowed, and it has a non-empty IP different from ours, so our own
                        // looped-back broadcast is excluded; a repeat announcement from the same
                        // IP replaces the earlier entry with a fresh activation time.
                        if (contact != null && (contact.getVisible()||(contact.getType()== Contact.ContactType.Console)||isVisibleAllMessage) && contact.getIpAddress()!=null && !contact.getIpAddress().equals("") && !localContact.getIpAddress().equals(contact.getIpAddress())) {
                            contact.isConnected = true;
                            contact.setActivationTime(new Date());
                            contactList.put(contact.getIpAddress(), contact);
                        }
                        // The listener hears about every parsed contact, including ones that were
                        // not stored.
                        if (contact != null) {
                            contact.isConnected = true;
                            if (listener != null)
                                listener.onUpdateContact(contact);
                        }
                        // Replacing an existing entry keeps the size unchanged, so only a new
                        // address triggers this notification.
                        if (contactList.size() != contactSize)
                            if (listener != null)
                                listener.onUpdatedContactList(contactList.size());
                    }
                } catch (Exception e) {
                    IOLog.logE(e);
                } finally {
                    contactLock.unlock();
                }
            }

            Log.d("ContactDiscovery","ContactDiscovery Receive Thread Closed");
        }
    }
    class ProcessThread extends  Thread{
        public void run(){
            while (isOpened()) {
                try {
                    try {
                        if (multicastServerSocket.isOpened()!=true) {
                            // A failed open reaches the finally block below through continue, so
                            // the next attempt comes after the ten-second delay.
                            if(multicastServerSocket.open()==false){
                                continue;
                            }
                        }
                        contactLock.lock();
                        List<Contact> listRemove = new ArrayList<>();
                        int contactSize = contactList.size();
                        String k = "";
                        for (Iterator<String> it = contactList.keySet().iterator(); it.hasNext(); ) {
                            k = it.next().toString();
                            Contact contact = contactList.get(k);
                            // A contact counts as disconnected when its last activation is more
                            // than 3,600,000 ms (one hour) old; one seen 59 minutes ago stays
                            // connected.
                            if(contact.getActivationTime().getTime()+60*60*1000<new Date().getTime()){
                                contact.isConnected=false;
                            }else
                                contact.isConnected=true;
                        }
                        while (listRemove.size() > 0) {
                            contactList.remove(listRemove.get(0).getIpAddress());
                            listRemove.remove(0);
                        }
                        if (contactSize != contactList.size()) {
                            if (listener != null)
                                listener.onUpdatedContactList(contactList.size());
                        }
                    } catch (Exception e) {
                        IOLog.logE(e);
                    } finally {
                        contactLock.unlock();
                    }
                    try {
                        String iPAddress = networkInfo.getIpAddress();
                        if ((iPAddress != null) && !iPAddress.trim().equals("")) {
                            // Also fires on the first address found, because the local contact
                            // starts with an empty IP.
                            if (!iPAddress.equals(localContact.getIpAddress()))
                                if (listener != null)
                                    listener.onUpdateIpAddress(iPAddress);
                            String[] split = iPAddress.split("\\.");
                            localContact.setUserId(Integer.parseInt(split[2] + "" + String.format("%03d", Integer.parseInt(split[3]))));
                            localContact.setVisible( isShowAddressList());
                            localContact.setIpAddress(iPAddress);

                            String s=serializeJSON(localContact);
                            byte[] bytes = (s).getBytes("utf-8");
                            multicastServerSocket.send(bytes, 0, bytes.length);
                        }
                    } catch (Exception e) {
                        IOLog.logE(e);
                    }
                }catch (Exception e){
                    IOLog.logE(e);
                }finally {
                    // Waits ten seconds between cycles but checks every second, so closing ends
                    // the wait within about one second.
                    delay_ms(1000*10, 1000);
                }
            }
            try {
                multicastServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Wakes the receiver if it is blocked in queue.wait so it can see the cleared flag and
            // exit.
            synchronized (queue) {
                queue.notifyAll();
             }
            Log.d("ContactDiscovery", "ContactDiscovery Process Thread Closed");
        }
    }
    /**
     * Polls the tick count every repeat ms until ms have passed or the instance closes; it returns
     * at once when already closed and can overshoot by up to repeat ms.
     */
    private  void delay_ms(int ms,int repeat){
        long tc=com.rentalio.utils.DateUtils.getTickCount();
        while((this.isOpened())) {
            if ((tc + ms <= DateUtils.getTickCount()))
                break;
            try {
                Thread.sleep(repeat);
             } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public  void send(String s)throws Exception{
        if(this.multicastServerSocket!=null) {
            byte[] bytes = (s).getBytes("utf-8");
            multicastServerSocket.send(bytes, 0, bytes.length);
        }
    }
    /**
     * Same encoding as the other send, with the address passed to the socket's addressed send
     * overload.
     */
    public  void send(String ipaddress,String s)throws Exception{
        if(this.multicastServerSocket!=null) {
            byte[] bytes = (s).getBytes("utf-8");
            multicastServerSocket.send(bytes, 0, bytes.length,ipaddress);
        }
    }





    /**
     * Synchronized on the class, so serialization calls from all instances run one at a time.
     */
    static public synchronized String serializeJSON(Object value)
            throws IllegalAccessException, InvocationTargetException {
        return gsonSerializeBuilder.toJson(value);
    }
    /**
     * Returns Object, so callers cast; malformed JSON makes Gson throw a runtime exception, which
     * the receiver loop logs.
     */
    static synchronized public Object deSerializeJSON(String str, Class<?> targetClass) throws IOException {

        return gsonDeserializeBuilder.fromJson(str, targetClass);
    }
}
