/*
 * Wraps a platform Ethernet device-info object, reached by reflection, so its interface name,
 * addresses, DNS, hardware address and connect mode can be read and written as strings and carried
 * in a Parcel. Both constructors resolve the same seven private fields of
 * android.net.ethernet.EthernetDevInfo and make them accessible. Every getter and setter then
 * reads or writes those fields on the wrapped object. The manager-based constructor also picks the
 * mode from the manager's isDhcp result and, for DHCP, fills the addresses from system properties
 * through a root shell. The enabled flag lives only in this wrapper and travels with it through
 * the parcel.
 */
package com.rentalio.androidHelper.ethernet;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.rentalio.androidHelper.shell.Shell;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.List;

public class EthernetInfo implements Parcelable
{
	/**
	 * The ordinals are what gets stored in the wrapped object's mode field: MANUAL is 0 and DHCP
	 * is 1, so the order of these constants must stay fixed.
	 */
	public static enum ConnectMode
	{
		MANUAL, DHCP
	}
	
	private boolean enabled = false;
	/**
	 * The wrapped device-info object; every Field below is applied to it, so it must be an
	 * instance of the reflected class.
	 */
	Object ethernetObject = null;
	/**
	 * Set only by the manager-based constructor; it stays null after unparceling.
	 */
	Object ethernetManager = null;
	private Field dev_name;
	private Field ipaddr;
	private Field netmask;
	private Field gw;
	private Field dns;
	private Field mode;
	private Field hwaddr;
	
	/**
	 * Rebuilds from a parcel written by writeToParcel: the enabled byte is read first, then the
	 * nested device-info object, matching the write order. Lookup failures are logged rather than
	 * thrown, which leaves the unresolved fields null.
	 */
	protected EthernetInfo(Parcel in) throws ClassNotFoundException
	{
		try
		{
			Class<?> cls = Class.forName("android.net.ethernet.EthernetDevInfo");
			
			enabled = in.readByte() != 0;
			// The reflected class's loader is used so the nested parcelable can be unpacked.
			ethernetObject = in.readParcelable(cls.getClassLoader());
			
			dev_name = cls.getDeclaredField("dev_name");
			ipaddr = cls.getDeclaredField("ipaddr");
			netmask = cls.getDeclaredField("netmask");
			gw = cls.getDeclaredField("gw");
			dns = cls.getDeclaredField("dns");
			mode = cls.getDeclaredField("mode");
			hwaddr = cls.getDeclaredField("hwaddr");
			
			// The fields are private on the platform class, so access checks are turned off before
			// any get or set.
			dev_name.setAccessible(true);
			ipaddr.setAccessible(true);
			netmask.setAccessible(true);
			gw.setAccessible(true);
			dns.setAccessible(true);
			mode.setAccessible(true);
			hwaddr.setAccessible(true);
		}
		catch (Exception e)
		{
			StringWriter writer = new StringWriter();
			
			e.printStackTrace(new PrintWriter(writer));
			writer.flush();
			Log.e("EthernetInfo", writer.toString());
		}
		Log.d("EthernetInfo", ethernetObject.toString());
	}
	
	/**
	 * Unlike the parcel constructor, reflection failures here propagate to the caller.
	 */
	public EthernetInfo(Object manager, Object parcelableObject) throws Exception
	{
		this.ethernetObject = parcelableObject;
		this.ethernetManager = manager;
		
		Class<?> cls = Class.forName("android.net.ethernet.EthernetDevInfo");
		
		dev_name = cls.getDeclaredField("dev_name");
		ipaddr = cls.getDeclaredField("ipaddr");
		netmask = cls.getDeclaredField("netmask");
		gw = cls.getDeclaredField("gw");
		dns = cls.getDeclaredField("dns");
		mode = cls.getDeclaredField("mode");
		hwaddr = cls.getDeclaredField("hwaddr");
		dev_name.setAccessible(true);
		ipaddr.setAccessible(true);
		netmask.setAccessible(true);
		gw.setAccessible(true);
		dns.setAccessible(true);
		mode.setAccessible(true);
		hwaddr.setAccessible(true);
		
		// Asks the manager by reflection whether DHCP is in use and stores the matching mode. Only
		// the DHCP path copies addresses in from system properties; the manual path keeps what the
		// object already holds.
		boolean isDHCP = (boolean) manager.getClass().getMethod("isDhcp").invoke(manager);
		if (isDHCP)
		{
			setConnectMode(ConnectMode.DHCP);
			prepair();
		}
		else
		{
			setConnectMode(ConnectMode.MANUAL);
		}
	}
	
	public Object getEthernetDevInfo()
	{
		return ethernetObject;
	}

	public void setIfName(String ifName) throws IllegalAccessException
	{
		dev_name.set(ethernetObject, ifName);
	}

	public String getIfName() throws IllegalAccessException
	{
		return valueToString(dev_name.get(ethernetObject));
	}

	public void setIpAddress(String ipAddress) throws IllegalAccessException
	{
		ipaddr.set(ethernetObject, ipAddress);
	}

	public String getIpAddress() throws IllegalAccessException
	{
		return valueToString(ipaddr.get(ethernetObject));
	}

	public void setNetMask(String ipAddress) throws IllegalAccessException
	{
		netmask.set(ethernetObject, ipAddress);
	}

	public String getNetMask() throws IllegalAccessException
	{
		return valueToString(netmask.get(ethernetObject));
	}

	public void setGateWay(String ipAddress) throws IllegalAccessException
	{
		gw.set(ethernetObject, ipAddress);
	}

	public String getGateWay() throws IllegalAccessException
	{
		return valueToString(gw.get(ethernetObject));
	}

	public void setDnsAddr(String ipAddress) throws IllegalAccessException
	{
		dns.set(ethernetObject, ipAddress);
	}

	public String getDnsAddr() throws IllegalAccessException
	{
		return valueToString(dns.get(ethernetObject));
	}
	
	public String getHwaddr() throws IllegalAccessException
	{
		return valueToString(hwaddr.get(ethernetObject));
	}

	public void setConnectMode(ConnectMode connect) throws IllegalAccessException
	{
		// Stores the ordinal, so DHCP becomes 1.
		mode.set(ethernetObject, connect.ordinal());
	}

	public ConnectMode getConnectMode() throws IllegalAccessException
	{
		// Maps the stored int back by ordinal: 0 gives MANUAL and 1 gives DHCP, while any other
		// value throws ArrayIndexOutOfBoundsException.
		return ConnectMode.values()[mode.getInt(ethernetObject)];
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	@Override
	public String toString()
	{
		try
		{
			// Lists the enabled flag, the mode and four addresses, one per line; the interface
			// name and hardware address are left out.
			return new StringBuilder().append("Enabled:")
					.append(isEnabled())
					.append("\n")
					.append("Mode:")
					.append(getConnectMode().toString())
					.append("\n")
					.append("IpAddress:")
					.append(getIpAddress())
					.append("\n")
					.append("NetMask:")
					.append(getNetMask())
					.append("\n")
					.append("Gateway:")
					.append(getGateWay())
					.append("\n")
					.append("DNS:")
					.append(getDnsAddr())
					.append("\n")
					.toString();
		}
		catch (Exception e)
		{
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			writer.flush();

			Log.e("EthernetInfo", writer.toString());
		}
		// Reached only when a reflective read fails; it falls back to Object's default text.
		return super.toString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Written as a single byte, 1 or 0, which the parcel constructor reads back in the same
		// position.
		dest.writeByte((byte) (enabled ? 1 : 0));
		// The cast requires the wrapped object to be Parcelable; otherwise a ClassCastException is
		// thrown here.
		dest.writeParcelable((android.os.Parcelable) ethernetObject, flags);
	}

	public static final Creator<EthernetInfo> CREATOR = new Creator<EthernetInfo>()
													  {
														  @Override
														  public EthernetInfo createFromParcel(
																  Parcel in)
														  {
															  try
															  {
																  return new EthernetInfo(in);
															  }
															  catch (ClassNotFoundException e)
															  {
																  e.printStackTrace();
															  }
															  // A missing platform class yields null instead of an
															  // instance.
															  return null;
														  }
														  
														  @Override
														  public EthernetInfo[] newArray(int size)
														  {
															  return new EthernetInfo[size];
														  }
													  };

	/**
	 * Reads the DHCP results for eth0 from system properties through a root shell, taking the
	 * first output line of each getprop. A property whose command returns no lines leaves that
	 * field untouched. The interface is fixed to eth0 whatever dev_name holds.
	 */
	private void prepair() throws IllegalAccessException
	{
		List<String> gw;
		gw = Shell.SU.run("getprop dhcp.eth0.dns1");
		if (gw.size() > 0)
			setDnsAddr(gw.get(0));
		
		gw = Shell.SU.run("getprop dhcp.eth0.gateway");
		if (gw.size() > 0)
			setGateWay(gw.get(0));
		
		gw = Shell.SU.run("getprop dhcp.eth0.ipaddress");
		if (gw.size() > 0)
			setIpAddress(gw.get(0));
		
		gw = Shell.SU.run("getprop dhcp.eth0.mask");
		if (gw.size() > 0)
			setNetMask(gw.get(0));
		
	}
	
	/**
	 * Turns a field value into text and returns an empty string for null, because the resulting
	 * NullPointerException is caught.
	 */
	String valueToString(Object value)
	{
		try
		{
			return value.toString();
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
}
