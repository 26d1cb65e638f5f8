/*
 * Abstract base for a device provider that holds an IO stream, a channel and a brand, and offers
 * search, status query and write operations. The public search and statusQuery methods only
 * forward to the abstract IOSearch and IOUpdateStatus, so each subclass supplies the protocol
 * while callers use one entry point. Four query enable flags, all true by default, let a subclass
 * skip indoor detail, outdoor, outdoor detail or swing queries. The search timeout is kept in
 * milliseconds.
 */
package com.valnenor.provider;

import com.prirotix.io.IONative;
import com.prirotix.io.IOStream;
import com.valnenor.gateway.IOProviderChannel;
import com.valnenor.gateway.IOUnit;
import com.valnenor.gateway.IOUnitStatus;
import com.valnenor.gateway.IOUnitType;
import com.valnenor.gateway.IOVRFBrands;
import com.valnenor.gateway.IOValue;

import java.util.HashMap;
import java.util.List;

public abstract class IOProvider extends IONative{
    /**
     * Set once by the constructor and shared with subclasses, which send their commands through
     * it.
     */
    protected IOStream stream = null;

    private boolean indoorDetailQueryEnable=true;
    private boolean outdoorQueryEnable=true;
    private boolean outdoorDetailQueryEnable=true;
    private boolean swingQueryEnable=true;

    public void setSearchTimeOut(int timeOut){
        searchTimeOut=timeOut;
    }
    public int getSearchTimeOut(){
        return searchTimeOut;
    }

    public IOProviderChannel getChannel() {
        return channel;
    }

    protected IOProviderChannel channel;
    private IOVRFBrands brand;
    /**
     * 1000 * 120 = 120000 ms, so two minutes unless a subclass or caller changes it with
     * setSearchTimeOut.
     */
    protected int searchTimeOut = 1000 * 120;
    public IOProvider(IOVRFBrands brand,IOProviderChannel channel,IOStream stream){
        this.stream = stream;
        this.channel = channel;
        this.brand = brand;
    }
    public IOVRFBrands getBrand() {
        return brand;
    }

    /**
     * Forwards to the subclass's IOSearch; what a null listener means is decided there.
     */
    public List<IOUnitStatus> search(IOStatusListener l){
        return IOSearch(l);
    }

    /**
     * The map is keyed first by channel, then by a string key per unit.
     */
    public List<IOUnitStatus> statusQuery(HashMap<IOProviderChannel, HashMap<String, IOUnit>> units)
    {
        return IOUpdateStatus(units);
    }

    public IOStream getStream(){
        return stream;
    }

    abstract protected List<IOUnitStatus> IOUpdateStatus(HashMap<IOProviderChannel, HashMap<String, IOUnit>> units);
    abstract protected List<IOUnitStatus> IOSearch(IOStatusListener listener);
    public abstract List<IOValue> write(IOUnit unit);

    public boolean isIndoorDetailQueryEnable() {
        return indoorDetailQueryEnable;
    }

    public void setIndoorDetailQueryEnable(boolean indoorDetailQueryEnable) {
        this.indoorDetailQueryEnable = indoorDetailQueryEnable;
    }

    public boolean isOutdoorQueryEnable() {
        return outdoorQueryEnable;
    }

    public void setOutdoorQueryEnable(boolean outdoorQueryEnable) {
        this.outdoorQueryEnable = outdoorQueryEnable;
    }

    public boolean isOutdoorDetailQueryEnable() {
        return outdoorDetailQueryEnable;
    }

    public void setOutdoorDetailQueryEnable(boolean outdoorDetailQueryEnable) {
        this.outdoorDetailQueryEnable = outdoorDetailQueryEnable;
    }
    /**
     * Receives the slot total and a 1-based slot index, with a null status for an empty slot; a
     * subclass search may stop as soon as this returns false.
     */
    public interface IOStatusListener {
        public boolean onSearch(int total,int index,IOUnitType type,IOUnitStatus status);
    }

    public boolean isSwingQueryEnable() {
        return swingQueryEnable;
    }

    public void setSwingQueryEnable(boolean swingQueryEnable) {
        this.swingQueryEnable = swingQueryEnable;
    }
}
