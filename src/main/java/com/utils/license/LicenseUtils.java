/*
 * Checks an encrypted license key against this device. At class load the device serial is read
 * from /proc/cpuinfo, with a fixed fallback, and the expected activation key is derived from it by
 * XOR-ing each hex digit of a template key with every serial byte in turn. checkLicense decrypts
 * the key with Encryptor, reads feature flags, a unit count and an activation key from the
 * resulting JSON, and marks the shared LicenseStatus valid only when that activation key equals
 * the one derived from the device serial. All state is static, so every caller sees the one status
 * object as left by the last checkLicense call.
 */
package com.utils.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LicenseUtils {

	public static class LicenseStatus
	{
		private String activationKey;
		private String serialNumber;
		private boolean knx;
		private boolean modbus;
		private boolean outdoor;
		private boolean valid;
		private int unitCount;		
		/**
		 * Template for checkActivationKey: its hex digits are transformed and its dashes kept in
		 * place.
		 */
		private String key = "000000-000000-000000-000000";

		
		public LicenseStatus() {
			
		}
		

		public String getActivationKey() {
			return activationKey;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public boolean isKnx() {
			return knx;
		}

		public boolean isModbus() {
			return modbus;
		}
		
		public boolean isOutdoor() {
			return outdoor;
		}

		public boolean isValid() {
			return valid;
		}

		public int getUnitCount() {
			return unitCount;
		}
		
		/**
		 * Rebuilds the activation key from the given serial with the same XOR rule as
		 * readActivationKey and compares it exactly with the key read from the license.
		 */
		private boolean checkActivationKey(String readSerialNumber, String readActivationKey)
		{
			String aKey = key;
			byte seriennummer[] = readSerialNumber.getBytes();
			
			// die Bytes der Seriennummer durchgehen und jede Stelle des Keys mit dem Byte xoren
			for (int j=0; j<seriennummer.length; j++)		
			{	
				String tempKey = "";
				for (int i=0; i<aKey.length(); i++)
				{
					String sign = aKey.substring(i, i + 1);
					int value;			
					String keyHex;
					// Bindestriche darf man nicht xoren
					if (sign.equalsIgnoreCase("-"))  
					{
						tempKey = tempKey + "-";
					}
					else
					{
						// Each hex digit is XORed with the serial byte and cut to its low four
						// bits, e.g. digit A (10) with byte '1' (0x31) gives 0x3B, masked to 0xB,
						// written as "b".
						int intSign = Integer.parseInt(sign, 16);
						
						value = seriennummer[j] ^ intSign;
						value = value & 0xf;
						keyHex = Integer.toHexString(value);				
						tempKey = tempKey + keyHex;								
					}
				}	
				// Each serial byte transforms the result of the previous pass, so the final key
				// depends on every byte in order; the key keeps its length.
				aKey = tempKey;
		
			}
	
			// toHexString yields lowercase letters, so the result is upper-cased before the
			// comparison.
			aKey = aKey.toUpperCase();
			
			return aKey.equals(readActivationKey);
		}
		
		private void parseLicenseKey(String licenseKey)
		{
			// Resets the result so a failed decrypt or parse leaves the status invalid; knx,
			// modbus and serialNumber keep their earlier values.
			activationKey = null;
			valid = false;					
			unitCount = 0;		
			outdoor = false;		
			unitCount = 0;		
			
			// A null result from Encryptor skips parsing and leaves valid false.
			String decKey = Encryptor.decrypt(licenseKey);
			
			if (decKey != null)		
			{
				JSONParser parser = new JSONParser();
				try {
					JSONObject decObject = (JSONObject) parser.parse(decKey);
					if (decObject.containsKey("knx")) { knx = ((Boolean)decObject.get("knx")).booleanValue();}
					if (decObject.containsKey("modbus")) { modbus = ((Boolean)decObject.get("modbus")).booleanValue();}
					if (decObject.containsKey("outdoor")) { outdoor = ((Boolean)decObject.get("outdoor")).booleanValue();}
					if (decObject.containsKey("serialnumber")) { serialNumber = decObject.get("serialnumber").toString();}
					if (decObject.containsKey("activationkey")) { activationKey = decObject.get("activationkey").toString();}
					// json-simple parses JSON integers as Long, hence the cast; a field of another
					// type throws and ends in the catch below.
					if (decObject.containsKey("unitCount")) { unitCount = ((Long)decObject.get("unitCount")).intValue();}					
					
					// the activation key must match the serial number of this device
					if (checkActivationKey(LicenseUtils.serialNumber, activationKey)) {						
						// The device serial from /proc/cpuinfo is checked, not the serialnumber
						// field from the license; the flag is set on the shared static status, the
						// same object this method runs on when called through checkLicense.
						status.valid = true;
					}

				} catch (Exception e) {
					// Malformed JSON or a wrongly typed field lands here.
					status.valid = false;
				} 
				
			}
			
		}
	}
	
	// Authentication key the activation key is derived from
	static String key = "000000-000000-000000-000000";
		
	/**
	 * Single shared status; checkLicense overwrites it on every call, so results already handed to
	 * callers change too.
	 */
	static LicenseStatus status = new LicenseStatus();
	
	static String serialNumber;
	
	static String activationKey;
	
	
	static
	{
		try
		{
			// A missing or unreadable /proc/cpuinfo yields null, which is replaced by a fixed
			// fallback below.
			serialNumber = readSerialNumber();		
		}
		catch(Exception ex)
		{			
		}

		if (serialNumber == null) {
			serialNumber = "1534687";
		}

		// Must run after serialNumber is set, because readActivationKey reads it.
		activationKey = readActivationKey();

	}
	
	
	// Konvertiert Bytes in hexadezimale Zahlen
	private static String byteArrayToHex(byte[] a) {
		   // Two lowercase hex digits per byte; negative bytes are formatted unsigned, so 16 MD5
		   // bytes give 32 characters.
		   StringBuilder sb = new StringBuilder(a.length * 2);
		   for(byte b: a)
		      sb.append(String.format("%02x", b));
		   return sb.toString();
		}
	
	// Access Method für die Seriennummer
	public static String getSerialNumber() {
		return serialNumber;
	}
	
	// Berechnet eine eindeutige UID zurück, aus einer Seriennummer ein MD5 erzeugt
	public static String getUniqueId() throws NoSuchAlgorithmException
	{
		String serial = getSerialNumber();	
		// MD5 of the serial in the platform's default charset, as 32 uppercase hex characters.
		String monitorUID = byteArrayToHex(MessageDigest.getInstance("MD5").digest(serial.getBytes())).toUpperCase();
		return monitorUID;
	}

	public static String getActivationKey() {
		return activationKey;
	}
	

	

	// Parst die Seriennummer aus der cpuinfo
	public static String readSerialNumber() {

		String readSerialNumber = null;
		// Group 3 takes the text after the last colon because group 2 is greedy, e.g. "Serial\t\t:
		// 00000000abcd1234" yields "00000000abcd1234"; at least one character must sit between
		// "Serial" and the colon.
		Pattern pattern = Pattern.compile("^(.+)?Serial(.+):(.+)$");
		File file = new File("/proc/cpuinfo");
		
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;

			while ((line = reader.readLine()) != null) {
				if (line.matches(pattern.pattern())) {

					Matcher matcher = pattern.matcher(line);
					if (!matcher.matches())
					{
						continue;
					}
	

					readSerialNumber = matcher.group(3).trim();
					// Only the first matching line is used.
					break;					
				}
			}

		} catch (Exception ex) {
			// A read error gives null, as does a file with no Serial line.
			return null;
		}
		finally
		{
			if (reader != null)
			{
				try {
					reader.close();
				} catch (IOException e) {
				}					
			}
		}
		
		
		return readSerialNumber;
	}

	// Prüft den license Key auf seine Gültigkeit
	public static LicenseStatus checkLicense(String licenseKey) 
	{		
		// Updates and returns the shared status rather than a new object.
		status.parseLicenseKey(licenseKey);
		
		return status;		
	}

	
	public static LicenseStatus getStatus() {
		return status;
	}
	
	// Erzeugt den Aktivierungskey
	public static String readActivationKey()
	{
		// Same transformation as LicenseStatus.checkActivationKey, applied to the device serial,
		// e.g. a 7-byte serial runs seven XOR passes over the key.
		String aKey = key;
		byte seriennummer[] = serialNumber.getBytes();

		// die Bytes der Seriennummer durchgehen und jede Stelle des Keys
		// mit dem Byte xoren
		for (int j = 0; j < seriennummer.length; j++) {
			String tempKey = "";
			for (int i = 0; i < aKey.length(); i++) {
				String sign = aKey.substring(i, i + 1);
				int value;
				String keyHex;
				// Bindestriche darf man nicht xoren
				if (sign.equalsIgnoreCase("-")) {
					tempKey = tempKey + "-";
				} else {
					int intSign = Integer.parseInt(sign, 16);

					value = seriennummer[j] ^ intSign;
					value = value & 0xf;
					keyHex = Integer.toHexString(value);
					tempKey = tempKey + keyHex;
				}
			}
			aKey = tempKey;

		}

		aKey = aKey.toUpperCase();		
		return aKey;
	}

}
