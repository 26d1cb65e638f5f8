/*
 * Checks NetworkInfo against what PanelShellLog records from the su program first on PATH: the
 * getters' values for the default interface, and the exact commands setNetworkSetting sends. Each
 * test builds a PanelShellLog before it acts, so lines() returns only the commands that test
 * produced.
 */
package com.rentalio.androidHelper.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentalio.androidHelper.shell.PanelShellLog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class NetworkInfoTest {

	@Test
	public void readsTheAddressesThePanelShellReports() {
		new PanelShellLog();
		NetworkInfo info = new NetworkInfo();
		assertEquals("192.0.2.10", info.getIpAddress());
		assertEquals("255.255.255.0", info.getNetMask());
		assertEquals("192.0.2.1", info.getGateway());
		assertEquals("192.0.2.53", info.getDns());
		assertEquals("00:1e:06:12:34:56", info.getMacAddress());
		// For wlan0 the recorded shell reports no address, so the getter returns null.
		assertEquals(null, new NetworkInfo("wlan0").getIpAddress());
	}

	@Test
	public void staticAddressIsOneRootCommandToTheStandIn() throws Exception {
		PanelShellLog log = new PanelShellLog();
		// A null DNS leaves out the setprop step, and false selects the full address setup. The
		// operstate read runs through sh before the single su command.
		NetworkInfo.setNetworkSetting("192.0.2.20", "255.255.255.0", "192.0.2.1", null, false);
		assertEquals(Arrays.asList("sh: cat /sys/class/net/eth0/operstate",
				"su: netcfg eth0 down && sleep 0.1 && ifconfig eth0 192.0.2.20 netmask 255.255.255.0 down up"
						+ " && route add default gw 192.0.2.1 dev eth0 && ip rule flush"
						+ " && ip rule add lookup main pref 32766 && ip rule add lookup default pref 32767"),
				log.lines());
		// The log keeps growing. Index 3 is this call's su command, after the first call's two
		// lines and this call's operstate read.
		NetworkInfo.setNetworkSetting("192.0.2.20", "255.255.255.0", "192.0.2.1", "192.0.2.54", false);
		assertTrue(log.lines().get(3), log.lines().get(3).endsWith(" pref 32767 && setprop net.dns1 192.0.2.54"));
	}

	@Test
	public void addressThatIsNotPlainIpv4SendsNoRootCommand() throws Exception {
		PanelShellLog log = new PanelShellLog();
		// The first address carries an extra shell command, and the second gateway has an octet
		// above 255. Neither call reaches su, but each one still reads operstate.
		NetworkInfo.setNetworkSetting("192.0.2.20; reboot", null, null, null, false);
		NetworkInfo.setNetworkSetting("192.0.2.20", "255.255.255.0", "192.0.2.300", null, false);
		assertEquals(Collections.nCopies(2, "sh: cat /sys/class/net/eth0/operstate"), log.lines());
	}

	@Test
	public void routeOnlyAddsTheLocalRouteOfTheDefaultGateway() throws Exception {
		PanelShellLog log = new PanelShellLog();
		NetworkInfo.setNetworkSetting(null, null, null, null, true);
		assertTrue(log.lines().toString(), log.lines().contains(
				"su: ip route add 192.0.2.0/24 dev eth0  table local  proto static  scope link"));
	}
}
