package com.rentalio.proxyRouter.Client;

import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.util.ArrayStack;

/**
 * Ցանցային կոմունիկատոր
 * 
 *
 */
public abstract class TCPProxyClient extends ProxyClientConnector{

    /**
     * Ստեղծում է TCPProxyClient հանգույցի կոմունիկատոր
     * <p>
     * @param srcId            Օրեկի հասցեն <br>
     *            Օրինակ <p>
     *            <ul>
     *            <li>*:8050</li>
     *            <li>*:8050</li>
     *            <li>
     *            616:120 <br>
     *            , որտեղ 616-ը օրեկ թողարկողի կոդն է</li>
     *            </ul>
     * @param srcPort
     *            Օրեկի պորտը
     * @param dstId
     *            Նպատակակետ հանգույցի կոդը
     * @param dstPort
     *            Նպատակակետ հանգույցի պորտը
     */
    public TCPProxyClient(String srcId, int srcPort, String dstId, int dstPort) {
        super(srcId, srcPort, dstId, dstPort);
    }
    
    /**
     * Ստեղծում է TCPProxyClient հանգույցի կոմունիկատոր
     * <p>
     * @param srcId            Օրեկի հասցեն <br>
     *            Օրինակ <p>
     *            <ul>
     *            <li>*:8050</li>
     *            <li>*:8050</li>
     *            <li>
     *            616:120 <br>
     *            , որտեղ 616-ը օրեկ թողարկողի կոդն է</li>
     *            </ul>
     * @param srcPort
     *            Օրեկի պորտը
     */
    public TCPProxyClient(String srcId, int srcPort) {
        super(srcId, srcPort);
    }
    
    /**
     * Կոչվում է օրեկից տվյալների ստացման դեպքում
     * <p>
     * @param session
     *            օրեկի հետ փոխանակվածության սեսիայի կարգավիճակի տվյալները
     * @param byteArray
     *            օրեկից ստացված տվյալներ
     */
    @Override
    protected void onReceive(ProxySession session, byte[] byteArray)
    {
        // Passes the whole array on as one range to the four-argument form, which subclasses
        // implement.
        onReceive(session, byteArray, 0, byteArray.length);
    }
    
    protected abstract void onReceive(ProxySession session, byte[] data, int offset, int length);

    /**
     * Header and payload are joined into one array, so they go out as a single queued entry that
     * no other write can split. Like write(byte[]), this is dropped silently when the client is
     * not started or not registered.
     */
    protected void write(ProxySession session, byte[] byteArray){
        ArrayStack stack = new ArrayStack(80);
        stack.push(session.toData());
        stack.push(byteArray);
        write(stack.popAll());
    }
    
    /**
     * Սկզբնական գործառույթների կատարման գործառույթն է, սկզբնական գործառույթներն են
     * <ul>
     *  <li>{@link #onReceive(ProxySession session, byte[] byteArray)} - փոխանակվածությունից տվյալների ստացումը</li>
     *  <li>{@link #onDisconnected()}-կապի խզված լինելու տվյալների ստացումը</li>
     *  <li>{@link #onConnected()}-կապի ստեղծված լինելու տվյալների ստացումը</li>
     * </ul>
     */
    public void prepair(){
        // Starts the background connect, register and receive cycle. It returns at once, so check
        // isRegistered() before writing.
        start();
    }
    
    /**
     * 
     * @return Registered success
     */
    public boolean isRegistered(){
        return isRegisteredSuccess();
    }
    
    /**
     * @return Դեպքի տեղադրված լինելու ցանցի IP հասցեն
     */
    public String getServerIp(){
        return getRouterIp();
    }
    
    /**
     * 
     * @return Remote ip address
     */
    public String getRemoteIpAddress(){
        return getPublisherIpAddress();
    }
    
    /**
     * 
     * @return Server host name
     */
    public String getServerHostName(){
        return getRouterHostName();
    }
    
    /**
     * Empty defaults, so subclasses need to implement only the four-argument onReceive.
     */
    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {
    }

    @Override
    protected void onRegistered() {
    }
    
    @Override
    protected void onUnreachable(String dstId, int dstPort) {
    }

    @Override
    protected void onUnregistered() {
    }
    
    /**
     * @param receiveBandwidth ցանցի տվյալների ստացման ժիջակայքը
     * @param transmitBandwidth  ցանցի տվյալների փոխանցման ժիջակայքը
     */
    @Override
    protected void onStatistics(NetworkBandwidth receiveBandwidth, NetworkBandwidth transmitBandwidth)
    {
    }
}
