/*
 * Tracks a unit search over two provider channels: a searching flag and one IOSearchChannel per
 * channel. Each channel holds a unit type, a search index against a total, a count, an enabled
 * flag and a result string. The channel class is inner (non-static), so every channel object
 * belongs to an enclosing result. getTime and getDate format the current clock on each call rather
 * than a stored time. reset clears the index, total, result and unit type on both channels, but
 * leaves count, enabled and searching unchanged.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsMethod;
import com.rentalio.json.JsObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@JsObject
public class IOSearchResult{
	
	private Boolean searching=false;
	private IOSearchChannel channel1Result = new IOSearchChannel(IOProviderChannel.CHANNEL_1);
	private IOSearchChannel channel2Result = new IOSearchChannel(IOProviderChannel.CHANNEL_2);

	@JsObject
	public class IOSearchChannel {
		
		private IOUnitType unitType = IOUnitType.INDOOR;
	    /**
	     * Starts at 64, but reset sets it to 0, so a reset channel differs from a newly built one.
	     */
	    private Integer totalSearchIndex = 64;
	    private Integer searchIndex = 0;
	    
	    private Integer count = 0;
	    
	    private boolean enabled = false;
	    private String result = "";
	    
	    private IOProviderChannel channel;
	    
	    public IOSearchChannel(IOProviderChannel channel) {
			super();
			this.channel = channel;
		}
	    
	    public boolean isEnabled() {
			return enabled;
		}
	    
	    public IOProviderChannel getChannel () {
	    	return channel;
	    }

		public IOUnitType getUnitType() {
			return unitType;
		}

		public void setUnitType(IOUnitType unitType) {
			this.unitType = unitType;
		}

		public Integer getTotalSearchIndex() {
			return totalSearchIndex;
		}

		public void setTotalSearchIndex(Integer totalSearchIndex) {
			this.totalSearchIndex = totalSearchIndex;
		}

		public Integer getSearchIndex() {
			return searchIndex;
		}

		public void setSearchIndex(Integer searchIndex) {
			this.searchIndex = searchIndex;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}
		public void setEnabled(boolean enable)
		{
			this.enabled = enable;
		}
	}

	/**
	 * Returns the boxed flag as stored, so the result is null if setSearching(null) was called.
	 */
	public Boolean isSearching() {
		return searching;
	}
	
	public IOSearchChannel getChannel1Result() {
		return channel1Result;
	}
	
	public void setChannel1Result(IOSearchChannel channel1Result) {
		this.channel1Result = channel1Result;
	}

	public void setChannel2Result(IOSearchChannel channel2Result) {
		this.channel2Result = channel2Result;
	}

	public IOSearchChannel getChannel2Result() {
		return channel2Result;
	}
	
	/**
	 * The format gives hours and minutes on a 24-hour clock, for example 14:05, in the JVM default
	 * time zone.
	 */
	@JsMethod("time")
	public String getTime() {
		return IOSearchResult.format("HH:mm", new Date ());
	}
	
	@JsMethod("date")
	public String getDate () {
		return IOSearchResult.format("dd/MM/yyyy", new Date ());
	}
	
	public void reset () {
		channel1Result.setSearchIndex (0);
		channel1Result.setTotalSearchIndex (0);
		channel1Result.setResult("");
		channel1Result.setUnitType (IOUnitType.INDOOR);
		
		channel2Result.setSearchIndex (0);
		channel2Result.setTotalSearchIndex (0);
		channel2Result.setResult("");
		channel2Result.setUnitType (IOUnitType.INDOOR);
	}
	
	/**
	 * Builds a new SimpleDateFormat on every call, so no formatter instance is shared between
	 * threads; it uses the default locale and time zone.
	 */
	private static String format(String format, Date date) {
        return new SimpleDateFormat(format).format(date);
    }
    
    private static String format(String format, Date date, Locale locale) {
        return new SimpleDateFormat(format, locale).format(date);
    }
	
	public void setSearching(Boolean searching) {
		this.searching = searching;
	}
}
