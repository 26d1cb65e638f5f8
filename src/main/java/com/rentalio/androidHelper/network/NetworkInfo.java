/*
 * Reads network state for an interface by running shell commands and pulling IPv4 or MAC addresses
 * out of their text output, and changes Ethernet settings through root shell commands. The
 * instance getters use the device given to the constructor, or try eth0 then wlan0 when none was
 * given, and return the first match or null. The public IP comes from an HTTP request and is
 * cached in a static field. The static network actions first read eth0's operstate, but only
 * setNetworkSetting acts on it, skipping changes while the link reports down.
 */
package com.rentalio.androidHelper.network;

import com.rentalio.androidHelper.shell.Shell;
import com.rentalio.androidHelper.shell.ShellUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkInfo {
	private static final String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	String device = null;

	public NetworkInfo() {
	}

	public NetworkInfo(String device) {
		this.device = device;
	}

	/**
	 * Returns the first IPv4 address in the net.dns1 property, or null when the property is empty
	 * or holds none.
	 */
	public String getDns() {
		String line;

		if (!(line = executeCommand("getprop net.dns1")).equals("")) {
			List<String> r = ipParse(line);
			if (r.size() > 0)
				return r.get(0);
		}
		return null;
	}

	public String getGateway() {
		String line;

		// Takes the first IPv4 address in the default route lines of the ip route output.
		if (!(line = executeCommand("ip route | grep default")).equals("")) {
			List<String> result = ipParse(line);
			if (result.size() > 0)
				return result.get(0);
		}
		return null;
	}

	/**
	 * Shared across instances; it holds the last valid public IP, or null after a response that
	 * did not match the IPv4 pattern.
	 */
	static String internetIp = null;

	/**
	 * Returns the cached value unless refreshCache is true or nothing is cached. A non-200
	 * response or any exception returns null and leaves the cache as it was, while a 200 response
	 * that is not a plain IPv4 address clears the cache. The connection is disconnected in finally
	 * whenever it was opened.
	 */
	public static String getInternetIp(boolean refreshCache) throws IOException {
		HttpURLConnection conn = null;
		try {
			if (internetIp != null && !refreshCache)
				return internetIp;

			// At most 100 bytes of the body are read; the loop stops when the buffer is full or
			// the stream ends.
			byte[] buffer = new byte[100];
			int readedLength = 0;
			URL url = null;
			url = new URL("http://api.company.example/api/v1/ip");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setInstanceFollowRedirects(false);

			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// Redirects are not followed, so a redirect status also ends in null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			} else {
				int readed;
				while ((readed = conn.getInputStream().read(buffer, readedLength,
				        buffer.length - readedLength)) > 0)
					readedLength += readed;
				String ip = new String(buffer, 0, readedLength).trim();
				Pattern p = Pattern.compile(IPADDRESS_PATTERN);
				Matcher m = p.matcher(ip);
				if (!m.matches())
					internetIp = null;
				else
					internetIp = ip;
				return internetIp;
			}

		} catch (Exception ex) {
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	public static String getInternetIp() throws IOException {
		return getInternetIp(false);
	}

	public String getIpAddress() {
		String[] interfaces;

		interfaces = device == null || device.equals("") ? new String[] { "eth0", "wlan0" }
		        : new String[] { device };

		for (String routeDevice : interfaces) {
			String line;

			if (!(line = executeCommand("ifconfig " + shellQuote(routeDevice))).equals("")) {
				List<String> r = ipParse(line);
				if (r.size() > 0)
					return r.get(0);

			}
		}
		return null;
	}

	/**
	 * Returns the MAC address parsed from the first candidate whose netcfg line is non-empty. If
	 * that line holds no MAC, it returns null without trying later candidates.
	 */
	public String getMacAddress() {
		String[] interfaces;

		interfaces = device == null || device.equals("") ? new String[] { "eth0", "wlan0" }
		        : new String[] { device };

		for (String routeDevice : interfaces) {
			String line;
			if (!(line = executeCommand("netcfg | grep " + shellQuote(routeDevice))).equals(""))
				return parseMacAddr(line);
		}

		return null;
	}

	/**
	 * Uses the second IPv4 address in the ifconfig output, which in the sample format is the mask,
	 * 255.255.255.0. Output with fewer than two addresses moves on to the next candidate.
	 */
	public String getNetMask() {
		String[] interfaces;

		interfaces = (device == null || device.equals("")) ? new String[] { "eth0", "wlan0" }
		        : new String[] { device };

		for (String routeDevice : interfaces) {
			String line;

			if (!(line = executeCommand("ifconfig " + shellQuote(routeDevice))).equals("")) {
				List<String> r = ipParse(line);
				if (r.size() > 1)
					return r.get(1);
			}
		}
		return null;
	}

	/**
	 * Wraps a value in single quotes for the shell and turns each embedded quote into '\'', so a'b
	 * becomes 'a'\''b' and is passed as one literal argument.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Synchronized so only one of these commands runs at a time; it returns the command's success
	 * output, which callers compare with an empty string.
	 */
	private synchronized static String executeCommand(String command) {
		ShellUtils.CommandResult commandResult = null;

		try {
			commandResult = ShellUtils.execCommand(command, false);
		} catch (Exception ex) {
		}
		return commandResult.successMsg;
	}

	// eth0: ip 192.168.2.5 mask 255.255.255.0 flags
	// [up broadcast running multicast]
	private static List<String> ipParse(String result) {
		List<String> resultd = new ArrayList<>();

		if (result != null) {
			final String RegexIPPattern = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

			Pattern pattern = Pattern.compile(RegexIPPattern);
			Matcher matcher = pattern.matcher(result);

			while (matcher.find())
				resultd.add(matcher.group(0));
		}
		return resultd;
	}

	/**
	 * Returns the MAC address that ends the line, such as 00:11:22:aa:bb:cc at the end of a netcfg
	 * line for eth0, or null when the line does not end with one.
	 */
	private static String parseMacAddr(String result) {
		if (result != null) {
			// matches() needs the whole line to fit, so the line must end with the MAC address.
			// The line may begin with any device name.
			final String macAddrPattern = ".+(([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2}))";
			Pattern p = Pattern.compile(macAddrPattern);
			Matcher m = p.matcher(result);
			if (m.matches())
				return m.group(1).trim();
		}
		return null;
	}

	/**
	 * Always checks eth0, not the constructor's device. It reports connected when the first
	 * operstate line is anything but "down", such as "up" or "unknown"; a null result or no output
	 * counts as not connected.
	 */
	public boolean isConneted() {
		List<String> r;

		r = Shell.SH.run("cat /sys/class/net/eth0/operstate");

		if (r != null && r.size() > 0 && !r.get(0).toLowerCase().equals("down"))
			return true;
		return false;
	}

	@SuppressWarnings("unused")
	public static void networkDown() {
		try {
			List<String> r;

			r = Shell.SH.run("cat /sys/class/net/eth0/operstate");

			r = Shell.SU.run("ifconfig eth0 down");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Brings eth0 up through a root shell; the operstate read beforehand is not used, and errors
	 * are only printed.
	 */
	public static void networkUp() {
		try {
			List<String> r;

			r = Shell.SH.run("cat /sys/class/net/eth0/operstate");

			r = Shell.SU.run("ifconfig eth0 up");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public static void networkReset() {
		try {
			List<String> r;

			r = Shell.SH.run("cat /sys/class/net/eth0/operstate");

			// Down and up are chained with &&, so the interface is raised only if the down step
			// succeeds, with a short pause between them.
			r = Shell.SU.run("ifconfig eth0 down && sleep 0.1 && ifconfig eth0 up");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With routeOnly false, applies a static address, mask, gateway and optional DNS to eth0 in
	 * one root command. With routeOnly true, restarts eth0 and re-adds a /24 route for the default
	 * gateway's network. Both paths do nothing while the operstate reads "down".
	 */
	public static void setNetworkSetting(
	        String ipAdress,
	        String netMask,
	        String gateWay,
	        String DNS,
	        boolean routeOnly) {
		try {
			List<String> r;

			r = Shell.SH.run("cat /sys/class/net/eth0/operstate");

			if (!routeOnly) {
				netMask = netMask == null || netMask.trim().equals("") ? "255.255.255.0" : netMask;
				gateWay = gateWay == null || gateWay.trim().equals("") ? "0.0.0.0" : gateWay;

				// values go into a root shell command, so only plain IPv4 addresses are accepted
				boolean withDns = DNS != null && !DNS.trim().equals("");
				if (ipAdress == null || !ipAdress.matches(IPADDRESS_PATTERN)
				        || !netMask.matches(IPADDRESS_PATTERN) || !gateWay.matches(IPADDRESS_PATTERN)
				        || (withDns && !DNS.matches(IPADDRESS_PATTERN)))
					return;

				// The placeholders are filled with replaceAll. The validated values hold only
				// digits and dots, so nothing in them is read as a group reference. The ip rule
				// steps reset policy routing to the main and default tables.
				final String command = "netcfg eth0 down && sleep 0.1 && ifconfig eth0 {ipAddress} netmask {netmask} down up && route add default gw {gateway} dev eth0 && ip rule flush && ip rule add lookup main pref 32766 && ip rule add lookup default pref 32767"
				        .replaceAll(
				                "\\{ipAddress\\}",
				                ipAdress)
				        .replaceAll(
				                "\\{netmask\\}",
				                netMask)
				        .replaceAll(
				                "\\{gateway\\}",
				                gateWay)
				        // the server getDns reads back
				        + (withDns ? " && setprop net.dns1 " + DNS : "");

				if (r != null && r.size() > 0 && !r.get(0).toLowerCase().equals("down"))
					r = Shell.SU.run(command);

			} else {
				if (r == null || !(r.size() > 0 && !r.get(0).toLowerCase().equals("down")))
					return;

				// The default route is read before the interface is restarted, so the gateway used
				// below comes from the state before the restart.
				List<String> routes = Shell.SU.run("ip route | grep default");
				r = Shell.SU.run("netcfg eth0 down  && sleep 0.1 && netcfg eth0 up");

				if (routes.size() > 0)
				{
					final String routePattern = "(.+)?default.via.((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)).dev";

					Pattern p = Pattern.compile(routePattern);
					Matcher m = p.matcher(routes.get(0));
					if (m.find()) {
						String src = m.group(2).trim();

						String[] ips = src.trim().split("\\.");
						src = ips[0] + "." + ips[1] + "." + ips[2] + ".0";

						r = Shell.SU.run("ip route add "
						        + src.trim()
						        + "/24 dev eth0  table local  proto static  scope link");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs ipParse on the sample line; the list is discarded.
	 */
	public static void main(String[] args) {
		ipParse("eth0: ip 192.168.2.5 mask 255.255.255.0 flags [up broadcast running multicast]\n");
	}
}
