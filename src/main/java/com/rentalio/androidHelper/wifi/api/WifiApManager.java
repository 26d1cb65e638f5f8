package com.rentalio.androidHelper.wifi.api;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiApManager
{
	private final WifiManager wifiManager;

	public WifiApManager(Context context)
	{
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * getWifiApState is not public API, so it is found by reflection; a state that cannot be read
	 * counts as disabled.
	 */
	public boolean isWifiApEnabled()
	{
		try
		{
			Method method = wifiManager.getClass().getMethod("getWifiApState");
			int tmp = ((Integer) method.invoke(wifiManager));
			// 13: WIFI_AP_STATE_ENABLED
			return tmp == 13;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
