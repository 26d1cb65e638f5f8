/*
 * Finds the platform Ethernet manager by reflection, wraps the first device it lists in an
 * EthernetInfo, and broadcasts that wrapper on request. If the manager is null or lists no
 * devices, getSettings returns null and update broadcasts an intent whose extra is null.
 */
package com.rentalio.androidHelper.ethernet;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.List;

public class EthernetService
{
	Context context;
	public static final String ETHERNET_UPDATE_ACTION = "com.rentalio.ethernet.ETHERNET_UPDATE";
	public static final String EXTRA_ETHERNET_INFO = "ethernetInfo";
	EthernetInfo ethernetSetting = null;
	
	public EthernetService(Context context) throws Exception
	{
		this.context = context;
		
		Class<?> cls = Class.forName("android.net.ethernet.EthernetManager");
		Method getInstance = cls.getMethod("getInstance");
		
		// getInstance is static, so it is invoked with a null target.
		Object manager = getInstance.invoke(null);
		
		if (manager != null)
		{
			List<?> devList = (List<?>) manager.getClass()
			        .getMethod("getDeviceNameList").invoke(manager);
			
			if (devList.size() > 0)
			{
				// Only the first listed entry is used; any others are ignored.
				ethernetSetting = new EthernetInfo(manager, devList.get(0));
			}
		}
	}
	
	public EthernetInfo getSettings()
	{
		return ethernetSetting;
	}
	
	public void update()
	{
		Intent intent = new Intent(ETHERNET_UPDATE_ACTION);
		intent.putExtra(EXTRA_ETHERNET_INFO, getSettings());
		context.sendBroadcast(intent);
	}
	
}
