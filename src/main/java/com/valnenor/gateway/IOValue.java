/*
 * Generic base for one bus value stored as T, whose subclasses convert it to and from a Modbus
 * form V and a KNX form K through the abstract hooks. Reads and writes of the value take a single
 * lazily created ReentrantLock. setValue is skipped while the value is locked or inside a
 * transaction, but setKnxValue, setModBusValue and forceValue write regardless. oldValue is the
 * restore point: commit and forceValue set it to the current value, and rollback copies it back.
 * Most state is transient, so serializedObjectDefault rebuilds it while writeLock is still null.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsMethod;
import com.rentalio.json.JsObject;
import com.rentalio.utils.DateUtils;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressList;
import com.oblaria.device.IOCommandType;
import com.oblaria.knx.IOKnxTelegram;
import com.prirotix.io.IOModule;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

@JsObject
public abstract class IOValue <T,V,K> implements Serializable {

    public void setValueChangeInjector(ValueChangeInjector injector){
        valueChangeInjector=injector;
    }

    public ValueChangeInjector getValueChangeInjector(){
        return valueChangeInjector;
    }

    /**
     * Callback pair for reacting to a telegram or a value; this class only stores and returns the
     * injector and never calls it.
     */
    public interface ValueChangeInjector{
        boolean onModifyTelegram(IOKnxTelegram telegram);
        boolean onValueInjector(Object value);
    }

    private transient ValueChangeInjector valueChangeInjector;

    public IOValue(){ }

    public void setBusParser(BusValueParser parser){
        busParser=parser;
    }

    public BusValueParser getBusParser(){
        return busParser;
    }

    public interface BusValueParser<T>{
        T parseBusValue(Object value);
    }

    private transient BusValueParser busParser;

    private transient String uniqueId= UUID.randomUUID().toString();
    /**
     * value is serialized but oldValue is not; serializedObjectDefault later sets oldValue back to
     * value.
     */
    protected T value=null;
    protected transient T oldValue=null;
    protected IOAddressList addressList=new IOAddressList();
    /**
     * Null until getWriteLock first runs; that method is synchronized, so two threads cannot each
     * create a separate lock.
     */
    private transient ReentrantLock writeLock=null;
    protected transient boolean locked = false;
    private transient boolean initialize=false;
    protected String text=null;
    protected transient List<String> property = new ArrayList<String>();
    protected transient HashMap<String, Object> hashProperty = new HashMap<String, Object>();

    protected transient boolean transactionLocked=false;

    public synchronized ReentrantLock getWriteLock(){

        if (writeLock==null)
            writeLock=new ReentrantLock();
        return writeLock;
    }

    public boolean isInitialize() {
        return initialize;
    }

    public void setInitialize(boolean initialize) {
        this.initialize = initialize;
    }

    public HashMap<String, Object> getHashProperty() {
        // Recreates the map if it is null, which is the state of a transient field after Java
        // deserialization.
        if (hashProperty == null) hashProperty = new HashMap<String, Object>();
        return hashProperty;
    }

    protected int getWriteTimeOut(){
        return 2000;
    }

    /**
     * getValueToKnx and getValueToModBus turn an incoming KNX or Modbus value into T, and the
     * setters call them while holding the write lock; the three getters produce the outward forms.
     */
    protected abstract T getValueToKnx(K value);
    protected abstract T getValueToModBus(V value);
    protected abstract K getKnxToValue();
    protected abstract V getModBusToValue();
    protected abstract V getOldModBusToValue();

    public IOValue(IOModule module, String knxAddress, T oldVal, IOCommandType type){
        this();
        // Pads the address on the left with zeros to at least three characters: 7 gives 007, 12
        // gives 012, and 1234 stays 1234. Any space inside the address also becomes 0.
        uid=String.format("%3s",knxAddress).replace(' ','0');
        time=DateUtils.getTickCount();
        // Because value and oldValue start equal, a rollback before any commit returns to the
        // constructor's value.
        oldValue=oldVal;
        value=oldVal;
        this.commandType = type;
        this.module = module;
    }

    public IOValue(IOModule module, String knxAddress, T oldVal, IOCommandType type, List<String> listProperty){
        this(module, knxAddress, oldVal, type);
        property = listProperty;
    }

    public List<String> getProperties(){ return property;}


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @JsMethod("isProcessing")
    public boolean isProcessing(){ return transactionLocked; }

    protected transient String uid;
    protected transient long time;
    protected transient IOCommandType commandType;
    protected transient IOModule module;

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public IOModule getModule() { return module; }

    public void setModule(IOModule module) { this.module = module; }

    public void setUnit(IOUnit unit) { this.module = unit; }

    /* while locked, setValue leaves the value unchanged */
    public IOValue lock() { locked = true; return this; }
    public boolean isLocked() { return locked; }
    public IOValue unlock() { locked = false; return this; }

    /**
     * Only acts while writeLock is null, so on a deserialized instance it must run before anything
     * that calls getWriteLock, including getValue and setValue. Otherwise oldValue, uniqueId and
     * the three type classes are never restored.
     */
    void serializedObjectDefault(){
        if (writeLock==null){
            writeLock=new ReentrantLock();
            oldValue=value;
            locked = false;
            transactionLocked=false;
            uniqueId = UUID.randomUUID().toString();
            valueType=(Class<T>) ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            modBusType=(Class<V>) ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[1];
            knxType=(Class<K>) ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[2];

            onSerializedObjectDefault();
        }
    }

    protected void onSerializedObjectDefault(){}

    /**
     * Read from the generic superclass of the runtime class, so the concrete subclass should
     * extend IOValue directly with real type arguments. For example, extends IOValue<Double,
     * Integer, Boolean> yields Double, Integer and Boolean. Any other shape can fail during
     * construction.
     */
    private transient Class<T> valueType=(Class<T>) ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    private transient Class<V> modBusType=(Class<V>) ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[1];
    private transient Class<K> knxType=(Class<K>) ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[2];

    /**
     * Takes the same lock as the writers, so a value stored by another thread is seen.
     */
    public T getValue(){
        try {
            getWriteLock().lock();
            return value;
        }
        finally {
            getWriteLock().unlock();
        }
    }

    @Override
    public Object clone(){
        return null;
    }

    public Object convertBusValue(IOAddress bus) { return null;}


    public Object convertBusValue(IOAddress bus, Integer writeTimeOut) { return null; }


    /**
     * Silently returns this, unchanged, while a transaction is open or the value is locked. time
     * moves only when a value is actually stored, and oldValue is left alone.
     */
    public IOValue setValue(T value){
        try {
            getWriteLock().lock();
            if (transactionLocked || locked)
                return this;
            time=DateUtils.getTickCount();
            this.value=value;
            return this;
        }
        finally {
            getWriteLock().unlock();
        }

    }

    /**
     * Returns null if a transaction is already open, so only one runs at a time and callers must
     * check for null. Nothing is captured here: with oldValue 5, setValue(7) followed by
     * beginTransaction and rollback returns the value to 5, not 7.
     */
    public IOValue beginTransaction(){
        try {
            getWriteLock().lock();
            if (transactionLocked)
                return null;
            transactionLocked=true;
        }
        finally {
            getWriteLock().unlock();
        }
        return this;
    }

    /**
     * Does nothing without an open transaction; otherwise the current value becomes the new
     * restore point.
     */
    public IOValue commit(){
        try {
            getWriteLock().lock();
            if (transactionLocked){
                oldValue=value;
                transactionLocked=false;
            }
        }
        finally {
            getWriteLock().unlock();
        }
        return this;
    }

    public IOValue rollback(){
        try {
            getWriteLock().lock();
            if (transactionLocked){
                value=oldValue;
                transactionLocked=false;
            }
        }
        finally {
            getWriteLock().unlock();
        }
        return this;
    }

    public boolean isTransactionLocked(){
        return transactionLocked;
    }

    public Class getKnxType() {
        return knxType;
    }


    public K getKnxValue(){
        return getKnxToValue();
    }

    /**
     * Converts under the lock and stores the result even when the value is locked or in a
     * transaction, unlike setValue. oldValue is untouched, so a rollback of an open transaction
     * discards this write.
     */
    public IOValue setKnxValue(K value){
        try {
            getWriteLock().lock();
            T newVal=getValueToKnx(value);
            time=DateUtils.getTickCount();
            this.value=newVal;
            return this;
        }
        finally {
            getWriteLock().unlock();
        }

    }

    public Class getModBusType() {
        return modBusType;
    }

    public V getModBusValue(){
        return getModBusToValue();
    }

    public V getOldModBusValue(){
        return getOldModBusToValue();
    }

    /**
     * Follows the same path as setKnxValue, converting through getValueToModBus instead.
     */
    public IOValue setModBusValue(V value){
        try {
            getWriteLock().lock();
            T newVal=getValueToModBus(value);
            time=DateUtils.getTickCount();
            this.value=newVal;
            return this;
        }
        finally {
            getWriteLock().unlock();
        }
    }

    /**
     * Sets value and oldValue together under the lock and ignores the lock and transaction flags,
     * so a later rollback returns to this value.
     */
    public IOValue forceValue(T value){
        try {
            getWriteLock().lock();
            getAddressList();
            time=DateUtils.getTickCount();
            oldValue=value;
            this.value=value;
            return this;
        }
        finally {
            getWriteLock().unlock();
        }

    }

    public long getUpdateTime(){
        return time;
    }

    public IOAddressList getAddressList(){
        if (addressList==null)
            addressList=new IOAddressList();
        return addressList;
    }

    public IOCommandType getCommandType(){
        return commandType;
    }

    public void setCommandType(IOCommandType type){
        commandType=type;
    }

    public String getUniqueId() {
        return uniqueId;
    }


    public Class<T> getValueType() {
        return valueType;
    }

    /**
     * The text form comes entirely from the address list, not from the value.
     */
    public String toText() {
        return getAddressList().toText();
    }
}
