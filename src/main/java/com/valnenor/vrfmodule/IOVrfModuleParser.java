/*
 * Translates between the text a VRF gateway module exchanges and the gateway's unit and value
 * objects. parseOStats builds outdoor unit statuses from a listing. parseStats builds indoor
 * statuses from a fixed-column table, and parseIStats then adds model and key:value details to
 * that same list, matched by uid, so it must run after parseStats. toRaw renders one value change
 * as a CRLF-terminated command, and fromRaw checks the module's reply for the "OK\r\n>" marker.
 * The brand picks the uid format and fan-speed letters, and the two directions keep the same
 * mapping.
 */
package com.valnenor.vrfmodule;

import com.rentalio.utils.StringUtils;
import com.oblaria.device.IOCommandType;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOAdvanced;
import com.valnenor.gateway.IOFanType;
import com.valnenor.gateway.IOFanValue;
import com.valnenor.gateway.IOModType;
import com.valnenor.gateway.IOModValue;
import com.valnenor.gateway.IOOnOffValue;
import com.valnenor.gateway.IORoomTempValue;
import com.valnenor.gateway.IOSetTempValue;
import com.valnenor.gateway.IOSwingValue;
import com.valnenor.gateway.IOUnit;
import com.valnenor.gateway.IOUnitStatus;
import com.valnenor.gateway.IOUnitType;
import com.valnenor.gateway.IOVRFBrands;
import com.valnenor.gateway.IOValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods, so no state is shared between calls.
 */
public class IOVrfModuleParser {
	public static List<IOUnitStatus> parseOStats(IOVRFBrands brand, String input) {
		List<IOUnitStatus> uss = new ArrayList<IOUnitStatus>();
			// A null or blank input returns an empty list, never null.
			if(input != null && !input.trim().equals("")){
				String[] units = input.split("\\n");
				for(int i = 0; i < units.length; i++){
					String unit = units[i].trim().replaceAll("\\s+"," ");
					
					Pattern pattern = Pattern.compile(":(\\s+)", Pattern.DOTALL); 
					Matcher matcher = pattern.matcher(unit); 
					if (matcher.find()){
					    unit = matcher.replaceAll(":");
					}
					
					String[] split = unit.split("\\s+");
					IOUnitStatus us = null;
					if(split.length > 1){
						us = new IOUnitStatus(IOCommandType.QUERY, IOUnitType.OUTDOOR);
						// Unit ids are left-padded with zeros to three characters, e.g. "5"
						// becomes "005". Brands other than Mitsubishi, Hitachi and Daikin skip
						// every line, so they yield an empty list.
						if(brand == IOVRFBrands.Mitsubishi || brand == IOVRFBrands.Hitachi){
							 
							split[0] = String.format("%3s", split[0].trim()).replace(' ', '0');
							us.setUid(split[0]);
							 
						}else if(brand == IOVRFBrands.Daikin){
							if(split[0].toLowerCase().trim().contains("sys")){
								// For example "SYS2" becomes "sys2", then "2", then "002".
								us.setUid(String.format("%3s", split[0].toLowerCase().trim().replace("sys", "").trim()).replace(' ', '0'));
								us.setName(split[0]);
							}else if(split[0].toLowerCase().matches("s[0-9]u[0-9]")){
								// For example "s1u2" drops its letters to "12" and gets a leading
								// "1", giving uid "112".
								us.setUid("1" + String.format("%2s", split[0].toLowerCase().replaceAll("s|u","").trim()).replace(' ', '0'));
								us.setName(split[0]);
							}else{
								continue;
							}
							
						}else{
							continue;
						}
						us.setErrorCode("00");
						us.setModel(split[1]);
						// The scan starts at index 1, so the model token is also checked and only
						// becomes a detail if it holds a colon.
						for (int j = 1; j < split.length; j++) {
							// A colon at position 0 is not a pair. The -1 limit keeps an empty
							// value, so "key:" gives value "". In "a:b:c" only "a" and "b" are
							// used.
							if(split[j].indexOf(":")>0){	
								String[] data = split[j].split(":", -1);
								us.getDetails().add(new IOAdvanced(us.getUid(), data[0], data[1], data[1]));
							}
						}
						uss.add(us);
					}
				}
			}
		return uss;
	}
	
	public static void parseIStats(IOVRFBrands brand, List<IOUnitStatus> iStats, String input) {
		// Returns without touching iStats when there is nothing to merge.
		if(iStats == null || iStats.size() == 0 || input == null || input.equals("")){
			return;
		}
		Map<String, ModuleInfo> details = new HashMap<String, ModuleInfo>();
		
		String[] units = input.split("\\n");
		for(String unit : units){
			unit = unit.trim().replaceAll("\\s+", " ");
			
			Pattern pattern = Pattern.compile(":(\\s+)", Pattern.DOTALL); 
			Matcher matcher = pattern.matcher(unit); 
			if (matcher.find()){
			    unit = matcher.replaceAll(":");
			}
			
			String[] split = unit.split("\\s+");
			if(split.length > 1){
				if(brand == IOVRFBrands.Mitsubishi) 				{
					split[0] = String.format("%3s", split[0].trim()).replace(' ', '0');
				}else if(brand == IOVRFBrands.Daikin){
					// Turns a zero-based index into group*100 plus position, e.g. 17 gives
					// (1+1)*100+1 = "201" and 0 gives "100". A non-numeric first token throws
					// NumberFormatException out of this method.
					split[0] = String.format("%03d", ((Integer.parseInt(split[0].trim())/16) + 1) * 100 + Integer.parseInt(split[0].trim()) % 16);
				}else{
					continue;
				}
				
				// Only the first line seen for a uid is kept, and later duplicates are ignored.
				if(!details.containsKey(split[0])){
					ModuleInfo mi = new ModuleInfo();
					if(brand == IOVRFBrands.Mitsubishi){
						mi.model = split[1];
					}
					for (int j = 1; j < split.length; j++) {
						if(split[j].indexOf(":")>0){	
							String[] data = split[j].split(":", -1);
							mi.details.add(new IOAdvanced(split[0], data[0], data[1], data[1]));
						}
					}
					 
					details.put(split[0], mi);
				}
			}
		}
		
		for(IOUnitStatus us : iStats){
			// Units with no matching line are left unchanged. For matched units on brands other
			// than Mitsubishi, the model is overwritten with the default "".
			ModuleInfo mi = details.get(us.getUid());
			if(mi != null){
				us.setModel(mi.model);
				us.getDetails().addAll(mi.details);
			}
		}
	}
	
	private static class ModuleInfo{
		/**
		 * Defaults to "" because only Mitsubishi lines set a model.
		 */
		public String model = "";
		public List<IOAdvanced> details = new ArrayList<IOAdvanced>();
		public ModuleInfo create(){
			return new ModuleInfo();
		}
	}
	
	public static boolean parseSwing(IOVRFBrands type, String input, boolean extra) {
		String[] units = null;
		if(input != null){
			units = input.split("\\n");
			if(units.length > 1){
				// The reply's second line carries the state, and any value other than "0" means
				// swing is on. A single-line reply gives false.
				return !units[1].trim().equals("0");
			}
		}
		return false;
	}
	
	public static List<IOUnitStatus> parseStats(IOVRFBrands type, String input, boolean extra, boolean defName) {
		IOUnitStatus us = null;
		List<IOUnitStatus> uss = new ArrayList<IOUnitStatus>();
		
		if(input != null){
			String[] units = input.split("\\n");
			for(String unit : units){
		        String[] values = unit.split("\\s+");
		        // Lines with fewer than seven whitespace-separated columns, such as headers or
		        // prompts, are skipped.
		        if(values == null || values.length < 7){
		        	continue;
		        }		        
				
		        try {
		        	// Columns: uid, on/off, set temp, room temp, fan, mode, error
		        	us = new IOUnitStatus(IOCommandType.QUERY, IOUnitType.INDOOR);
			        
		        	// Only rows whose first column is hexadecimal become units, so other rows are
		        	// dropped silently.
		        	if(StringUtils.regexIsMatch("^([0-9a-fA-F]+)$", values[0].trim())){
		        		String uid, name;
			        	if(type == IOVRFBrands.LG || type == IOVRFBrands.LG_SLAVE){
			                name = String.format("%3s", values[0].trim()).replace(' ', '0');
			                // LG ids are hex. "1A" is displayed as name "01A" and stored as
			                // decimal uid "026", and toRaw converts it back.
			                uid = String.format("%3s", String.valueOf(Integer.parseInt(name, 16))).replace(' ', '0');
			        	}else{
			        		uid  = String.format("%3s", values[0].trim()).replace(' ', '0');
			        		name = uid;
			        	}
			        	us.setUid(uid);
			        	if(defName)
			        		us.setName(name);
			        	us.setOnOff(values[1].trim().toLowerCase().equals("on"));
			        	// A trailing unit letter is stripped, e.g. "24.5C" parses as 24.5.
			        	us.setSetTemp(Double.parseDouble(values[2].trim().toLowerCase().replace("c", "")));
			        	us.setRoomTemp(Double.parseDouble(values[3].trim().toLowerCase().replace("c", "")));
			        	us.setFanValue(getFanValue(type, values[4]));
			        	us.setModValue(getModValue(type, values[5]));
			        	if(extra){
			        		us.setErrorCode("00");
			        	}else{
			        		// "OK" is stored as "00", and any other token is kept as the error
			        		// code.
			        		us.setErrorCode(values[6].equals("OK") ? "00" : values[6]);
			        	}
			        	us.setSwing(0);
			          	uss.add(us);
		        	}
		        } catch (Exception e) {
		          	// A parse failure drops only this row, and later rows are still read.
		          	IOLog.logE(e);
		        }
			}
		}
		return uss;
	}
	
	public static String toRaw(IOVRFBrands type, IOValue value) {
		String unit = ((IOUnit)value.getModule()).getUid();
		if(type == IOVRFBrands.LG || type == IOVRFBrands.LG_SLAVE){
			// Reverses the LG mapping in parseStats, e.g. uid "26" becomes "01A".
			unit = String.format("%03X", Integer.parseInt(unit));
		}
		
		if(value instanceof IOOnOffValue){
			IOOnOffValue v = (IOOnOffValue)value;
			if(v.getValue())
				return "on " + unit + "\r\n";
			else
				return "off " + unit + "\r\n";
			
		}else if(value instanceof IOFanValue){
			IOFanValue v = (IOFanValue)value;
			// For Mitsubishi, each level is written one letter higher (Low as "m", Med as "h",
			// High as "t"), which matches how getFanValue reads those letters back.
			switch (v.getValue()) {
			case Auto:
				return "fspeed " + unit + " a\r\n";
			case VLow:
				if(type == IOVRFBrands.Mitsubishi)
					return "fspeed " + unit + " l\r\n";
				else
					return "fspeed " + unit + " v\r\n";
			case Low:
				if(type == IOVRFBrands.Mitsubishi)
					return "fspeed " + unit + " m\r\n";
				else
					return "fspeed " + unit + " l\r\n";
			case Med:
				if(type == IOVRFBrands.Mitsubishi)
					return "fspeed " + unit + " h\r\n";
				else
					return "fspeed " + unit + " m\r\n";
			case High:
				if(type == IOVRFBrands.Mitsubishi)
					return "fspeed " + unit + " t\r\n";
				else
					return "fspeed " + unit + " h\r\n";
			case Top:
				return "fspeed " + unit + " t\r\n";
				
			case VHi:
			case FHi:
			default:
				// VHi and FHi have no command, so they fall through to the null return.
				break;
			}
		}else if(value instanceof IOModValue){
			IOModValue v = (IOModValue)value;
			switch (v.getValue()) {
			case Auto:
				return "auto " + unit + "\r\n";
			case Cool:
				return "cool " + unit + "\r\n";
			case Dry:
				return "dry " + unit + "\r\n";
			case Fan:
				return "fan " + unit + "\r\n";
			case Heat:
				return "heat " + unit + "\r\n";
				
			case HExc:
			case Bps:
			default:
				break;
			}
		}else if(value instanceof IOSetTempValue){
			IOSetTempValue v = (IOSetTempValue)value;
			// The decimal point becomes a comma, e.g. 22.5 is sent as "temp 001 22,5\r\n".
			return "temp " + unit + " " + v.getValue().toString().replace(".", ",") + "\r\n";
		}else if(value instanceof IORoomTempValue){
			IORoomTempValue v = (IORoomTempValue)value;
			return "feed " + unit + " " + v.getValue().toString().replace(".", ",") + "\r\n";
		}else if(value instanceof IOSwingValue){
			if(type == IOVRFBrands.Daikin || type == IOVRFBrands.Hitachi){
				IOSwingValue v = (IOSwingValue)value;
				// Daikin and Hitachi use "3" for swing off, and other brands use "v". Swing on is
				// "a" for all brands.
				return "swing " + unit + " " + ( v.getValue() == 0 ? "3" : "a") + "\r\n";
			}else{
				IOSwingValue v = (IOSwingValue)value;
				return "swing " + unit + " " + ( v.getValue() == 0 ? "v" : "a") + "\r\n";
			}
		}else if(value instanceof IORoomTempValue){
			return "query " + unit + " a\r\n";
		}
		
		// Null means there is no command for this value, for example the VHi or Bps cases.
		return null;
	}
	
	/**
	 * Returns the same value object when the reply confirms the command, and null otherwise,
	 * including for null input.
	 */
	public static IOValue fromRaw(IOVRFBrands type, IOValue value, String input) {
		if(input != null){
			if(value instanceof IOOnOffValue){
				if(input.indexOf("OK\r\n>") >= 0 ){
					return value;
				}
			}else if(value instanceof IOFanValue){
				if(input.indexOf("OK\r\n>") >= 0 ){
					return value;
				}
			}else if(value instanceof IOModValue){
				if(input.indexOf("OK\r\n>") >= 0 ){
					return value;
				}
			}else if(value instanceof IOSetTempValue){
				if(input.indexOf("OK\r\n>") >= 0 ){
					return value;
				}
			}else if(value instanceof IOSwingValue){
				if(input.indexOf("OK\r\n>") >= 0 ){
					// A swing reply counts as confirmed with exactly four lines, or with any line
					// count for Daikin and Hitachi.
					if(input.split("\\n").length == 4){
						return value;
					}else if(type == IOVRFBrands.Daikin || type == IOVRFBrands.Hitachi)
						return value;
				}
			}else if(value instanceof IORoomTempValue){
				if(input.indexOf("OK\r\n>") >= 0 ){
					String[] datas = input.split("\\n");
					// A five-line reply carries the reading on its second line. It is written into
					// the passed value before that value is returned.
					if(datas.length == 5){
						value.setValue(Double.parseDouble(datas[1]));
						return value;
					}
				}
			}
		}
		return null;
	}
	
	private static IOModType getModValue(IOVRFBrands type, String value) {
		// Any word starting with "aut" counts as Auto, and unrecognised words also fall back to
		// Auto.
		if(value.trim().toLowerCase().startsWith("aut")){
			return IOModType.Auto;
		}if(value.trim().toLowerCase().equals("bps")){
			return IOModType.Bps;
		}if(value.trim().toLowerCase().equals("hexc")){
			return IOModType.HExc;
		}if(value.trim().toLowerCase().equals("cool")){
			return IOModType.Cool;
		}if(value.trim().toLowerCase().equals("dry")){
			return IOModType.Dry;
		}if(value.trim().toLowerCase().equals("heat")){
			return IOModType.Heat;
		}if(value.trim().toLowerCase().equals("fan")){
			return IOModType.Fan;
		}
		
		return IOModType.Auto;
	}

	private static IOFanType getFanValue(IOVRFBrands type, String value) {
		// For Mitsubishi each word maps one level lower, e.g. "high" gives Med and "low" gives
		// VLow, mirroring the letters toRaw sends. Unknown words give Auto.
		if(value.trim().toLowerCase().equals("high")){
			if(type == IOVRFBrands.Mitsubishi)
				return IOFanType.Med;
			else
				return IOFanType.High;
		}else if(value.trim().toLowerCase().equals("top")){
			if(type == IOVRFBrands.Mitsubishi)
				return IOFanType.High;
			else
				return IOFanType.Top;
		}else if(value.trim().toLowerCase().equals("fhi")){
			return IOFanType.FHi;
		}else if(value.trim().toLowerCase().equals("vhi")){
			return IOFanType.VHi;
		}else if(value.trim().toLowerCase().equals("med")){
			if(type == IOVRFBrands.Mitsubishi)
				return IOFanType.Low;
			else
				return IOFanType.Med;
		}else if(value.trim().toLowerCase().equals("low")){
			if(type == IOVRFBrands.Mitsubishi)
				return IOFanType.VLow;
			else
				return IOFanType.Low;
		}else if(value.trim().toLowerCase().equals("vlow")){
			return IOFanType.VLow;
		}
		return IOFanType.Auto;
	}
}
