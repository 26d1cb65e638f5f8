/*
 * Discovers peers on the local network by exchanging JSON contact announcements over a multicast
 * socket. As a periodic task, execute expires contacts not heard from for a minute, then announces
 * the local contact with a user id derived from the device's IPv4 address. onReceive, the socket
 * callback, parses announcements from others and stores them in contactList keyed by IP address.
 * contactList is used by onReceive, execute and findContact under contactLock. The listener is
 * told when the contact count changes or a new local address appears. The socket is opened by
 * open() or lazily by execute.
 */
package com.rentalio.activity;

import com.rentalio.androidHelper.network.NetworkInfo;
import com.rentalio.sip.contact.Contact;
import com.rentalio.thread.SingleThreadExecuter;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.net.IOMulticastServerSocket;
import com.utils.log.IOLog;

import io.gsonfire.GsonFireBuilder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ContactDiscovery implements SingleThreadExecuter.TaskHandler,IOMulticastServerSocket.IOClientCallback {

    /**
     * Discovered contacts, keyed by IP address
     */
    HashMap<String, Contact> contactList = new HashMap<String, Contact>();
    /**
     * Returns the map field itself.
     */
    public HashMap<String, Contact> getContactList() {
        return contactList;
    }

    /**
     * Local contact
     */
    Contact localContact = new Contact(0, "", "", 5060);

    /**
     * Multicast socket used for discovery
     */
    IOMulticastServerSocket multicastServerSocket = new IOMulticastServerSocket();

    /**
     * Discovery time
     */
    long discoveryTime = 0;

    /**
     * Whether the local contact is advertised as visible
     */
    boolean showAddressList = true;
    public boolean isShowAddressList() {
        return showAddressList;
    }
    public void setShowAddressList(boolean showAddressList) {
        this.showAddressList = showAddressList;
    }

    ContactDiscoveryListener listener;

    /**
     * Held by onReceive, execute and findContact around each of their accesses to contactList.
     */
    ReentrantLock contactLock = new ReentrantLock();

    /**
     * Discovery listener interface
     */
    public interface ContactDiscoveryListener {
        /**
         * Update contact information
         * @param count number of contacts
         */
        void onUpdatedContactList(int count);

        /**
         * Local IP address changed
         * @param ipAddress new IP address
         */
        void onUpdateIpAddress(String ipAddress);
    }

    /**
     * Get network information
     */
    NetworkInfo networkInfo = new NetworkInfo();

    /**
     * Discovery contact
     * @param listener
     */
    public ContactDiscovery(ContactDiscoveryListener listener){
        this.listener = listener;

        // Registers this object so the socket delivers received datagrams to onReceive.
        multicastServerSocket.setIOClientCallbackListener(this);
    }

    /**
     * Open
     * @throws IOException
     */
    public boolean open() throws IOException
    {
        return multicastServerSocket.open();
    }

    /**
     * Close
     * @throws IOException
     */
    public boolean close() throws IOException
    {
        return multicastServerSocket.close();
    }

    /**
     * Get local contact
     */
    public Contact getLocalContact() {
        return localContact;
    }

    /**
     * Finds a discovered contact by user id
     * @param userId
     */
    public Contact findContact(String userId) {
        Contact objContact;
        String nameID = "";
        try {
            contactLock.lock();
            for (Object contactKey : contactList.keySet()) {
                nameID = contactKey.toString();
                objContact = contactList.get(nameID);
                // The id is parsed on each pass and compared with the boxed user id. A non-numeric
                // userId throws, is logged, and the method returns null, as it also does when no
                // contact matches.
                if (objContact.getUserId().equals(Integer.parseInt(userId))) {
                    return objContact;
                }
            }
        } catch (Exception e) {
            IOLog.logE(e);
        } finally {
            contactLock.unlock();
        }
        return null;
    }


    /**
     * Handles a contact announcement received over multicast
     *
     * @param data received bytes
     * @param size received length
     */
    @Override
    public void onReceive(InetAddress inetAddress, byte[] data, int size) {
        try {
            contactLock.lock();
            // Count before the update. The listener fires only when the size changes, so an
            // announcement replacing an existing entry for the same IP refreshes its time without
            // a notification.
            int icount = contactList.size();

            Contact ObjContact;
            String strData = new String(data, 0, size, "utf-8");
            // JSON deserialization
            ObjContact = (Contact)deSerializeJSON(strData, Contact.class);
            // Accepted only if the contact is visible or a console, and carries a non-empty IP
            // equal to the datagram's sender address. It must also differ from the local contact's
            // address, so the device's own announcement is dropped once that address is set.
            if (ObjContact != null) {
                //Add contact information
                if ((ObjContact.getVisible() == true || ObjContact.getType() == Contact.ContactType.Console)
                        && ObjContact.getIpAddress() != null && !ObjContact.getIpAddress().equals("")
                        && inetAddress != null && ObjContact.getIpAddress().equals(inetAddress.getHostAddress())
                        && !localContact.getIpAddress().equals(ObjContact.getIpAddress()))
                {
                    // The receive time marks the contact as active; execute removes it 60000 ms
                    // after its last announcement.
                    ObjContact.setActivationTime(new Date());
                    // Keyed by IP, so repeated announcements from one host overwrite the entry
                    // rather than duplicate it.
                    contactList.put(ObjContact.getIpAddress(), ObjContact);
                }
            }
            if (contactList.size() != icount && listener != null)
            {
                listener.onUpdatedContactList(contactList.size());
            }
        }catch (IOException ex)
        {
            // Malformed JSON arrives here as an IOException from deSerializeJSON and is only
            // logged.
            IOLog.logE(ex);
        }
        finally {
            contactLock.unlock();
        }
    }

    /**
     * Set time
     */
    @Override
    public void setLastExecuteTime(long val) {
        // Stored for the executor, which reads it back through getLastExecuteTime.
        discoveryTime = val;
    }

    /**
     * Get time
     */
    @Override
    public long getLastExecuteTime() {
        return discoveryTime;
    }

    /**
     * Timeout (millisecond)
     */
    @Override
    public long getTimeOut() {
        return 10000;
    }

    /**
     * execution
     */
    @Override
    public void execute() throws Exception {
        try {
            contactLock.lock();
            // The socket is reopened here if it is closed, so a periodic run recovers without an
            // explicit open call.
            if (!multicastServerSocket.isOpened()) {
                multicastServerSocket.open();
            }
            // Expired contacts are gathered first and removed after the loop, because removing
            // from the map while iterating its key set would throw
            // ConcurrentModificationException.
            List<Contact> delList = new ArrayList<Contact>();
            int icount = contactList.size();
            for (Object contactKey : contactList.keySet()) {
                String nameID = contactKey.toString();
                // A contact stamped at t ms is removed by the first run whose current time is
                // later than t + 60000.
                Contact objContact = contactList.get(nameID);
                // Overtime deletion
                if (objContact.getActivationTime().getTime() + 60000 < (new Date()).getTime()) {
                    delList.add(objContact);
                }
            }
            while (delList.size() > 0) {
                contactList.remove(delList.get(0).getIpAddress());
                delList.remove(0);
            }
            if (icount != contactList.size() && listener!=null) {
                listener.onUpdatedContactList(contactList.size());
            }
        } catch (Exception ex) {
            IOLog.logE(ex);
        } finally {
            contactLock.unlock();
        }

        // The announcement is built and sent after the lock is released, so network I/O does not
        // hold up onReceive.
        try {
            if (multicastServerSocket.isOpened()) {
                try {
                    String ipv4 = networkInfo.getIpAddress();
                    if (ipv4 != null && !ipv4.trim().equals("")) {
                        // Compared before localContact is updated below, so the listener hears of
                        // an address only when it differs from the one last announced.
                        if (!ipv4.equals(localContact.getIpAddress())) {
                            if (listener != null) {
                                listener.onUpdateIpAddress(ipv4);
                            }
                        }

                        // Send multicast; the user id is built from the last two octets
                        String[] ipAddrNum = ipv4.split("\\.");
                        int userId = Integer.parseInt(String.format("%s%03d", ipAddrNum[2], Integer.parseInt(ipAddrNum[3])));

                        localContact.setUserId(userId);
                        localContact.setVisible(isShowAddressList());
                        localContact.setIpAddress(ipv4);

                        // The local contact goes out as JSON in UTF-8, the same encoding onReceive
                        // decodes.
                        String text = serializeJSON(localContact);
                        byte[] data = text.getBytes("utf-8");

                        multicastServerSocket.send(data, 0, data.length);
                    }
                } catch (Exception ex) {
                    IOLog.logE(ex);
                }
            }
        }catch (Exception ex){
            IOLog.logE(ex);
        }
    }

    /**
     * JSON serialization
     * @param obj
     */
    static private String serializeJSON(Object obj) throws IllegalAccessException, InvocationTargetException {
        // A new Gson is built on each call. GsonFire adds the results of methods marked for
        // exposure, and dates use a fixed pattern with a literal Z. The strategies skip only
        // fields whose @Expose explicitly disables that direction, so fields without @Expose are
        // kept.
        Gson gson = new GsonFireBuilder().enableExposeMethodResult().createGsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    public boolean shouldSkipField(FieldAttributes f) {
                        Expose expose = f.getAnnotation(Expose.class);
                        return expose != null && expose.serialize() == false;
                    }

                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .addDeserializationExclusionStrategy(new ExclusionStrategy() {
                    public boolean shouldSkipField(FieldAttributes f) {
                        Expose expose = f.getAnnotation(Expose.class);
                        return expose != null && expose.deserialize() == false;
                    }

                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();

        // Serialization object (Object to JSON string)
        return gson.toJson(obj);
    }

    /**
     * JSON deserialization
     * @param str
     * @param objClass
     * @throws IOException
     */
    static private Object deSerializeJSON(String str, Class<?> objClass) throws IOException {
        try {
            // Built with the same settings as serializeJSON, so announcements sent by execute
            // parse back here with the same date format and field rules.
            Gson gson = new GsonFireBuilder().enableExposeMethodResult().createGsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    public boolean shouldSkipField(FieldAttributes f) {
                        Expose expose = f.getAnnotation(Expose.class);
                        return expose != null && expose.serialize() == false;
                    }

                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .addDeserializationExclusionStrategy(new ExclusionStrategy() {
                    public boolean shouldSkipField(FieldAttributes f) {
                        Expose expose = f.getAnnotation(Expose.class);
                        return expose != null && expose.deserialize() == false;
                    }

                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();

            return gson.fromJson(str, objClass);
        }catch (Exception e)
        {
            // Any parse failure is rethrown as an IOException carrying only the original's text,
            // which onReceive catches.
            throw new IOException(e.toString());
        }
    }

}
