/*
 * Drives indoor and outdoor air-conditioning units over a serial, RS-485 or TCP stream, using
 * 16-byte request frames and 32-byte reply frames that begin with 0xAA and end with 0x55. IOSearch
 * probes each address once, IOUpdateStatus polls one due unit per call in a round-robin, and write
 * sends a D3 frame with a unit's settings, then commits or rolls back its locked values depending
 * on the reply. An exchange builds a frame with a checksum, switches the serial rate to 4800 for
 * indoor or 600 for outdoor, and writes the frame. It then lets read and parse collect one reply
 * frame, which indoorResponseParse or outdoorResponseParse decodes into an IOUnitStatus. The
 * request, receive and parse buffers are instance fields reused by these exchanges, so exchanges
 * must not overlap. In emulator mode a local IOChigoEmulator server is started, and the provider
 * talks to it over TCP.
 */
package com.valnenor.chigo;

import android.util.Log;

import com.rentalio.utils.DateUtils;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IO485Stream;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.IOStream;
import com.net.IOTCPClient;
import com.net.IOTCPServer;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOAdvanced;
import com.valnenor.gateway.IOConnectValue;
import com.valnenor.gateway.IOFanType;
import com.valnenor.gateway.IOModType;
import com.valnenor.gateway.IOProviderChannel;
import com.valnenor.gateway.IOUnit;
import com.valnenor.gateway.IOUnitStatus;
import com.valnenor.gateway.IOUnitType;
import com.valnenor.gateway.IOVRFBrands;
import com.valnenor.gateway.IOValue;
import com.valnenor.provider.IOProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class IOChigoProvider extends IOProvider {

	/**
	 * Reply windows passed to read, compared against DateUtils.getTickCount differences: outdoor
	 * exchanges wait 700 against 200 for indoor ones, and write also uses the indoor window.
	 */
	static final int INDOOR_TIMEOUT = 200;
	static final int OUTDOOR_TIMEOUT = 700;
	/**
	 * Minimum age of a unit's last update before IOUpdateStatus polls it again; write refreshes
	 * that time, so a unit just written is skipped by polling until this much time has passed.
	 */
	static final int WAIT_TIMEOUT = 10000;

	boolean isEmulator = false;

	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Receive accumulator for read; each call appends bytes from index 0 onward, up to 1024 of
	 * them.
	 */
	byte[] tmpBuffer = new byte[1024];
	/**
	 * Request frame shared by requestIndoor and requestOutdoor; neither writes bytes 6 to 12, so
	 * those stay zero and add nothing to the checksum.
	 */
	byte[] requestTmpData = new byte[16];
	/**
	 * Receives the frame found by parse and is returned itself, so its contents change on the next
	 * parse and must be decoded before another read.
	 */
	byte[] parseTmpData = new byte[32];

	/**
	 * Round-robin cursors for IOUpdateStatus: indoor addresses 0 to 64 are walked first, then
	 * outdoor 0 to 16, and IOOpen resets both to 0.
	 */
	int indoorUnitId = 0x00;
	int outDoorUnitId = 0x00;

	IOChigoEmulator emulator = null;

	/**
	 * Gates the Log.d hex dumps of sent and received frames.
	 */
	static boolean DEBUG = false;
	static FileOutputStream flOut;

	ReentrantLock writeLock = new ReentrantLock();

	public IOChigoProvider(IOProviderChannel channel, IOStream stream, boolean isEmulator) throws IOException {
		// In emulator mode the given stream is replaced by a TCP client to a local port of 35005
		// plus the channel ordinal, so each channel gets its own port.
		super(IOVRFBrands.Chigo, channel, isEmulator ? new IOTCPClient("127.0.0.1", 35005 + channel.ordinal()) : stream);
		this.isEmulator = isEmulator;
		if (isEmulator)
			emulator = new IOChigoEmulator(new IOTCPServer(35005 + channel.ordinal()), 20, 4);

		// This assigns a static timeout on IOConnectValue, so it applies beyond this provider
		// instance.
		IOConnectValue.TIME_OUT = 60000;
	}

	/**
	 * Runs a provider on CHANNEL_1 and searches in an endless loop with no listener; because
	 * isEmulator is true, the constructor replaces the serial stream with the local TCP client.
	 */
	public static void main(String args[]) throws IOException {
		new IOTCPClient(args.length > 1 ? args[1] : "192.168.2.111", 35000);
		IOSerialStream stream = new IOSerialStream(args.length > 0 ? args[0] : "/dev/pts/2", 9600, IOSerialStream.Parity.None, 8,
				IOSerialStream.StopBits.One);
		IOChigoProvider provider = new IOChigoProvider(IOProviderChannel.CHANNEL_1, stream, true);
		provider.open();
		while (true)
			provider.search(null);
	}

	/**
	 * Sends a frame only when at least one of power, mode, fan, set temperature or swing is
	 * transaction-locked, yet the frame carries all five current values. The returned list holds
	 * just the locked values, already committed or rolled back.
	 */
	@Override
	public List<IOValue> write(IOUnit unit) {
		List<IOValue> ioValues = new ArrayList<>();
		// A fresh frame each call, so bytes 9, 10 and 12 are zero and byte 11 starts from zero
		// before its bits are ORed in.
		byte[] requestData = new byte[16];
		if (unit.getOnOff().isTransactionLocked())
			ioValues.add(unit.getOnOff());
		if (unit.getModValue().isTransactionLocked())
			ioValues.add(unit.getModValue());
		if (unit.getFanValue().isTransactionLocked())
			ioValues.add(unit.getFanValue());
		if (unit.getSetTemp().isTransactionLocked())
			ioValues.add(unit.getSetTemp());
		if (unit.getSwing().isTransactionLocked())
			ioValues.add(unit.getSwing());

		requestData[0x00] = (byte) 0xAA;
		requestData[0x01] = (byte) ChigoCommand.D3.getValue();
		// Address in little-endian order: uid "005" gives 0x05 then 0x00, and uid "300" gives 0x2C
		// then 0x01. Integer.parseInt throws NumberFormatException for a non-numeric uid.
		requestData[0x02] = (byte) (Integer.parseInt(unit.getUid()) & 0xFF);
		requestData[0x03] = (byte) (Integer.parseInt(unit.getUid()) >> 8);
		requestData[0x04] = (byte) 0x80;
		requestData[0x05] = (byte) 0x00;

		// byte 6
		requestData[0x06] = (byte) (((unit.getOnOff().getValue() ? 1 : 0) << 7));
		// Power is bit 7 and each mode sets one bit, the same layout indoorResponseParse reads
		// from reply byte 8: on with Cool gives 0x80 | 0x08 = 0x88, and any other mode leaves only
		// the power bit.
		switch (unit.getModValue().getValue()) {
			case Auto:
				requestData[0x06] |= (1 << 4);
				break;
			case Cool:
				requestData[0x06] |= (1 << 3);
				break;
			case Dry:
				requestData[0x06] |= (1 << 1);
				break;
			case Fan:
				requestData[0x06] |= (1 << 0);
				break;
			case Heat:
				requestData[0x06] |= (1 << 2);
				break;
			default:
				break;
		}

		// byte7
		switch (unit.getFanValue().getValue()) {
			// Fan codes match reply byte 9 as indoorResponseParse decodes it: High 0x01, Med 0x02,
			// Low 0x04, VLow 0x08, Auto 0x80; any other fan value leaves the byte zero.
			case Auto:
				requestData[0x07] = (byte) 0x80;
				break;

			case High:
				requestData[0x07] = 0x01;
				break;

			case Med:
				requestData[0x07] = 0x02;
				break;

			case Low:
				requestData[0x07] = 0x04;
				break;

			case VLow:
				requestData[0x07] = 0x08;
				break;

			default:
				break;
		}

		// byte8
		requestData[0x08] = unit.getSetTemp().getValue().byteValue();

		// byte11
		requestData[0x0B] |= (unit.getSwing().getValue().intValue() == 1 ? 1 : 0) << 2;
		// Bits 0 and 1 of byte 11 are set in every write, beside the swing flag in bit 2, which is
		// set only when swing equals 1.
		requestData[0x0B] |= 1;
		requestData[0x0B] |= 2;

		// byte13
		requestData[0x0D] = (byte) (0x2F - ((byte) ChigoCommand.D3.getValue() & 0x0F));

		// byte14
		int sum = 0;
		// Byte 13 is 0x2F minus the command's low nibble, 0x2C for D3, and it is included in the
		// sum. Byte 14 gets the two's complement of the low byte of the signed sum of bytes 1 to
		// 13, so bytes 1 to 14 add to zero modulo 256.
		for (int i = 1; i < requestData.length - 2; i++) {
			sum += (int) requestData[i];
		}

		// When the low byte of the sum is zero, (0 ^ 0xFF) + 1 = 256 and the byte cast stores 0.
		requestData[0x0E] = (byte) (((sum ^ 0xFF) & 0xFF) + 1);

		// byte15
		requestData[0x0F] = (byte) 0x55;

		// Indoor units are addressed at 4800 baud and outdoor units at 600. The rate is changed
		// and the stream flushed only when it differs, so a run of same-type exchanges leaves the
		// port alone; units of any other type keep the current rate.
		if (stream instanceof IO485Stream || stream instanceof IOSerialStream) {
			if (unit.getUnitType() == IOUnitType.INDOOR) {
				if (((IOSerialStream) stream).getBaudrate() != 4800) {
					((IOSerialStream) stream).setBaudrate(4800);
					stream.flush();
				}
			} else if (unit.getUnitType() == IOUnitType.OUTDOOR) {
				if (((IOSerialStream) stream).getBaudrate() != 600) {
					((IOSerialStream) stream).setBaudrate(600);
					stream.flush();
				}
			}
		}

		IOUnitStatus refreshStatus = null;

		// Nothing is sent when no value is locked, though the rate switch above has already run.
		if (ioValues.size() > 0) {
			if (DEBUG)
				Log.d("DEBUG", "Send->   " + hexToAscii(requestData));
			stream.write(requestData, 0, requestData.length);
			// The reply is awaited for INDOOR_TIMEOUT whatever the unit type, and only a full
			// 32-byte frame is decoded.
			byte[] buffer = read(tmpBuffer, INDOOR_TIMEOUT);
			if (buffer != null && buffer.length == 32) {
				refreshStatus = indoorResponseParse(unit, buffer);
				// indoorResponseParse always returns a status, so a 32-byte frame whose uid is not
				// this unit's is discarded. Without a matching frame every locked value is rolled
				// back.
				if (refreshStatus != null)
					if (refreshStatus.getUid().equals(unit.getUid())) {
						refreshStatus.setChannel(channel);
						refreshStatus.setUniqueId(unit.getUniqueId());
					} else
						refreshStatus = null;

			}

		}

		// All-or-nothing: one matching reply commits every locked value, while a missing reply or
		// one with another uid rolls them all back.
		for (IOValue ioValue : ioValues) {
			if (refreshStatus != null)
				ioValue.commit();
			else
				ioValue.rollback();
		}

		// Stamping the time here makes IOUpdateStatus skip this unit for WAIT_TIMEOUT, even when
		// nothing was sent.
		unit.setLastUpdateTime(DateUtils.getTickCount());

		return ioValues;
	}

	/**
	 * Probes indoor addresses 0 to 63 and, when outdoor querying is enabled, outdoor addresses 0
	 * to 15 (64 to 79 in emulator mode), keeping only replies whose uid matches. After each probe
	 * the listener gets the total, the 1-based step and the status or null. Returning false stops
	 * the search, and null is returned instead of the partial list.
	 */
	@Override
	protected List<IOUnitStatus> IOSearch(IOStatusListener searchListener) {
		List<IOUnitStatus> units = new ArrayList<>();
		for (int id = 0; id < 64; id++) {
			IOUnitStatus status = requestIndoor(null, id);
			if (status != null) {
				IOLog.logD(status.toString());
				units.add(status);
			}
			if (searchListener != null) {
				try {
					// The pause between steps runs only in emulator mode and only when a listener
					// is present.
					if (isEmulator)
						Thread.sleep(100);
				} catch (InterruptedException e) {
					IOLog.logE(e);
				}
				if (!searchListener.onSearch(64, id + 1, IOUnitType.INDOOR, status))
					return null;
			}
		}
		if (isOutdoorQueryEnable()) {
			for (int id = 0; id < 16; id++) {
				IOUnitStatus status = requestOutdoor(null, (isEmulator ? 64 : 0) + id);
				if (status != null)
					units.add(status);
				if (searchListener != null) {
					try {
						if (isEmulator)
							Thread.sleep(100);
					} catch (InterruptedException e) {
						IOLog.logE(e);
					}
					if (!searchListener.onSearch(16, id + 1, IOUnitType.OUTDOOR, status))
						return null;
				}
			}
		}

		return units;
	}

	/**
	 * Builds the same D0 probe as requestIndoor, but with byte 13 at zero. It sends at 600 baud,
	 * waits up to OUTDOOR_TIMEOUT and decodes with outdoorResponseParse. The status is returned
	 * only when its uid equals id in three digits, for example 7 as "007", and null otherwise.
	 */
	private IOUnitStatus requestOutdoor(IOUnit unit, int id) {
		requestTmpData[0x00] = (byte) 0xAA;
		requestTmpData[0x01] = (byte) ChigoCommand.D0.getValue();
		requestTmpData[0x02] = (byte) (id & 0xFF);
		requestTmpData[0x03] = (byte) (id >> 8);

		// byte4
		requestTmpData[0x04] = (byte) 0x80;

		// byte5
		requestTmpData[0x05] = (byte) 0x00;

		// byte6
		// algun byte sobrante?

		// byte7;
		// vacio

		// byte8
		// vacio

		// byte9
		// vacio

		// byte10
		// vacio

		// byte11
		// vacio

		// byte12
		// vacio

		// byte13
		requestTmpData[0x0D] = (byte) 0x00;

		// byte14
		int sum = 0;
		// With bytes 6 to 13 zero, the checksum covers only the command, the address and 0x80: for
		// id 3 the sum is -48 + 3 - 128 = -173, whose low byte is 0x53, giving (0x53 ^ 0xFF) + 1 =
		// 0xAD.
		for (int i = 1; i < requestTmpData.length - 2; i++)
			sum += (int) requestTmpData[i];
		requestTmpData[0x0E] = (byte) (((sum ^ 0xFF) & 0xFF) + 1);

		// byte15
		requestTmpData[0x0F] = (byte) 0x55;

		// Same rate rule as in write, here fixed at 600 for outdoor units.
		if (stream instanceof IO485Stream || stream instanceof IOSerialStream)
			if (((IOSerialStream) stream).getBaudrate() != 600) {
				((IOSerialStream) stream).setBaudrate(600);
				stream.flush();
			}

		if (DEBUG)
			Log.d("DEBUG", "Send->   " + hexToAscii(requestTmpData));
		stream.write(requestTmpData, 0, requestTmpData.length);
		byte[] buffer = read(tmpBuffer, OUTDOOR_TIMEOUT);
		if (buffer != null && buffer.length == 32) {
			// During polling the unit's temp status is filled in place; during a search unit is
			// null and a new status is built.
			IOUnitStatus status = outdoorResponseParse(unit, buffer);
			if (status != null) {
				String statusUid = String.format("%03d", id);
				if (status.getUid().equals(statusUid)) {
					status.setChannel(channel);
					return status;
				}
			}
		}

		return null;
	}

	/**
	 * Sends the D0 probe for one indoor address at 4800 baud and waits up to INDOOR_TIMEOUT; it
	 * returns null on timeout, on a reply of another length, or on a uid other than id in three
	 * digits.
	 */
	private IOUnitStatus requestIndoor(IOUnit unit, int id) {
		requestTmpData[0x00] = (byte) 0xAA;
		requestTmpData[0x01] = (byte) ChigoCommand.D0.getValue();
		requestTmpData[0x02] = (byte) (id & 0xFF);
		requestTmpData[0x03] = (byte) (id >> 8);

		// byte4
		requestTmpData[0x04] = (byte) 0x80;

		// byte5
		requestTmpData[0x05] = (byte) 0x00;

		// byte6
		// algun byte sobrante?

		// byte7;
		// vacio

		// byte8
		// vacio

		// byte9
		// vacio

		// byte10
		// vacio

		// byte11
		// vacio

		// byte12
		// vacio

		// byte13
		requestTmpData[0x0D] = (byte) (0x2F - ((byte) ChigoCommand.D0.getValue() & 0xF));

		// byte14
		int sum = 0;
		// Byte 13 for D0 is 0x2F - 0 = 0x2F. For id 5 the sum is -48 + 5 - 128 + 47 = -124, low
		// byte 0x84, so byte 14 is (0x84 ^ 0xFF) + 1 = 0x7C.
		for (int i = 1; i < requestTmpData.length - 2; i++)
			sum += (int) requestTmpData[i];
		requestTmpData[0x0E] = (byte) (((sum ^ 0xFF) & 0xFF) + 1);

		// byte15
		requestTmpData[0x0F] = (byte) 0x55;

		if (stream instanceof IO485Stream || stream instanceof IOSerialStream)
			if (((IOSerialStream) stream).getBaudrate() != 4800) {
				((IOSerialStream) stream).setBaudrate(4800);
				stream.flush();
			}

		if (DEBUG)
			Log.d("DEBUG", "Send->   " + hexToAscii(requestTmpData));
		stream.write(requestTmpData, 0, requestTmpData.length);
		DateUtils.getTickCount();
		byte[] buffer = read(tmpBuffer, INDOOR_TIMEOUT);
		if (buffer != null && buffer.length == 32) {
			IOUnitStatus status = indoorResponseParse(unit, buffer);
			if (status != null) {
				String statusUid = String.format("%03d", id);
				if (status.getUid().equals(statusUid)) {
					status.setChannel(channel);
					return status;
				}
			}
		}

		return null;
	}

	/**
	 * Builds a log line: the current time through sdf, then each byte as two uppercase hex digits
	 * and a space, ending in CRLF.
	 */
	private String getString(byte data[]) {
		String result = "";
		result += sdf.format(new Date()) + "   ";
		for (int i = 0; i < data.length; i++)
			result += String.format("%02X ", data[i]);
		result += "\r\n";
		return result;
	}

	/**
	 * Polls the stream until a frame is found or the timeout elapses, sleeping 10 ms between
	 * polls. Each chunk is appended after the bytes already held, and parse rescans everything
	 * from index 0, so a frame split over several reads is still found. Returns the shared
	 * parseTmpData, or null on timeout.
	 */
	private byte[] read(byte[] data, int timeout) {
		int countBytesRead = 0;
		long time = DateUtils.getTickCount();
		try {
			while (DateUtils.getTickCount() - time < timeout) {
				if (stream.available() > 0) {
					int byteRead = 0;
					if (stream instanceof IOSerialStream)
						byteRead = ((IOSerialStream) stream).nativeRead(data, countBytesRead, data.length - countBytesRead,
								-1);
					else
						byteRead = stream.read(data, countBytesRead, data.length - countBytesRead, -1);
					if (byteRead > 0) {
						countBytesRead += byteRead;
						byte[] buffer = parse(data, 0, countBytesRead);
						if (buffer != null)
							return buffer;
					}
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} finally {
			// When DEBUG is set, the finally block dumps every byte received, whether or not a
			// frame was found.
			if (DEBUG) {
				String str = "";
				for (int i = 0; i < countBytesRead; i++)
					str += String.format("%02X-", data[i]);
				Log.d("DEBUG", "READ :" + str);
			}
		}

		return null;
	}

	/**
	 * Returns the first index from start to start + len inclusive that holds b, so len 1 checks
	 * two positions. It returns -1 when b is absent or start + len lies beyond the array.
	 */
	private int indexOf(byte[] data, int start, int len, byte b) {
		int offset = start;
		int offsetLen = start + len;
		if (data.length < offsetLen)
			return -1;

		while (offset <= offsetLen && offset < data.length) {
			if (data[offset] == b)
				return offset;
			offset++;
		}
		return -1;
	}

	/**
	 * Finds the first 0xAA and accepts a frame only when 0x55 sits exactly 31 bytes later, copying
	 * those 32 bytes into parseTmpData; otherwise it retries from the byte after that 0xAA. With a
	 * stray 0xAA at 0, no 0x55 at 31 and a real frame at 3 to 34, the retry from 1 finds the frame
	 * at 3. It returns null once no 0xAA is left in the window.
	 */
	private byte[] parse(byte[] data, int start, int len) {
		int offset = indexOf(data, start, len, (byte) 0xAA);
		if (offset >= 0 && offset < start + len) {
			// start found;
			int end = indexOf(data, offset + (parseTmpData.length - 1), 1, (byte) 0x55);
			if (end > offset && end < start + len && (end - offset + 1) == parseTmpData.length) {
				// end found;
				System.arraycopy(data, offset, parseTmpData, 0, parseTmpData.length);
				if (DEBUG)
					Log.d("DEBUG", "Receive->   " + hexToAscii(parseTmpData));
				return parseTmpData;
			}
			// The length shrinks by the bytes skipped, so the window still ends at start + len.
			return parse(data, offset + 1, len - (offset + 1 - start));
		}
		return null;
	}

	/**
	 * Formatter prints a byte by its unsigned value, so (byte) 0xD0 appears as "D0"; a 16-byte
	 * frame becomes 32 hex digits without separators.
	 */
	private String hexToAscii(byte[] array) {
		String str = "";
		for (int i = 0; i < array.length; i++)
			str += String.format("%02X", array[i]);

		return str;
	}

	/**
	 * Polls at most one unit per call and returns a one-element list with its refreshed status. It
	 * returns null when the chosen unit is not due, gives no matching reply, or no enabled unit is
	 * found. Indoor addresses come first; after the indoor cursor passes 64 the outdoor cursor
	 * runs, and once that passes 16 both restart at 0. Without outdoor querying, the indoor cursor
	 * restarts directly.
	 */
	@Override
	protected List<IOUnitStatus> IOUpdateStatus(HashMap<IOProviderChannel, HashMap<String, IOUnit>> channels) {
		if (indoorUnitId > 64) {
			if (isOutdoorQueryEnable()) {
				if (outDoorUnitId > 16) {
					indoorUnitId = 0;
					outDoorUnitId = 0;
				}
			} else {
				indoorUnitId = 0;
			}
		}

		if (indoorUnitId <= 64) {
			IOUnit unit = getUnit(channels, indoorUnitId, IOUnitType.INDOOR);
			// Skips addresses with no enabled indoor unit on this channel; if it runs past 64 this
			// call polls nothing, and the next call turns to outdoor units or restarts.
			while (unit == null)
				if (indoorUnitId <= 64) {
					indoorUnitId++;
					unit = getUnit(channels, indoorUnitId, IOUnitType.INDOOR);
				} else {
					unit = null;
					break;
				}

			// A unit is polled only when its last update is older than WAIT_TIMEOUT.
			if (unit != null && (unit.getLastUpdateTime() + WAIT_TIMEOUT < DateUtils.getTickCount())) {
				IOUnitStatus status = requestIndoor(unit, Integer.parseInt(unit.getUid()));
				if (status != null) {
					status.setUniqueId(unit.getUniqueId());
					status.setChannel(channel);
					status.setConnected(true);

					// A reply fan of None or VLow is replaced by the unit's current fan setting,
					// or by Low when that is None too.
					if (status.getFanValue() == IOFanType.None || status.getFanValue() == IOFanType.VLow) {
						if (unit.getFanValue().getValue() == IOFanType.None)
							status.setFanValue(IOFanType.Low);
						else
							status.setFanValue(unit.getFanValue().getValue());
					}

					// While the unit is off, the reply's mode is replaced by the unit's current
					// mode, or by Fan when that is None.
					if (!status.getOnOff()) {
						if (unit.getModValue().getValue() == IOModType.None)
							status.setModValue(IOModType.Fan);
						else
							status.setModValue(unit.getModValue().getValue());
					}
					updateDetails(unit, status);
					List<IOUnitStatus> list = new ArrayList<>();
					list.add(status);
					indoorUnitId++;
					return list;
				}
			}
			// The cursor advances even when the unit was skipped or silent, so one unreachable
			// unit does not stall the round.
			indoorUnitId++;
		} else if (outDoorUnitId <= 16) {
			if (isOutdoorQueryEnable()) {
				// In emulator mode outdoor uids are offset by 64, matching the addresses IOSearch
				// probes.
				IOUnit unit = getUnit(channels, outDoorUnitId + (isEmulator ? 64 : 0), IOUnitType.OUTDOOR);
				if (unit != null && (unit.getLastUpdateTime() + WAIT_TIMEOUT < DateUtils.getTickCount())) {
					IOUnitStatus status = requestOutdoor(unit, outDoorUnitId + (isEmulator ? 64 : 0));
					if (status != null) {
						status.setChannel(channel);
						status.setUniqueId(unit.getUniqueId());
						status.setConnected(true);
						updateDetails(unit, status);
						List<IOUnitStatus> list = new ArrayList<>();
						list.add(status);
						outDoorUnitId++;
						return list;
					}
				}
				outDoorUnitId++;
			}
		}

		return null;
	}

	/**
	 * Merges the reply's detail entries into the unit's map by name: existing entries take the new
	 * value and text through forceValue and setText, while new names store the status's own
	 * IOAdvanced object.
	 */
	private void updateDetails(IOUnit unit, IOUnitStatus status) {
		for (IOAdvanced advancedStatus : status.getDetails()) {
			IOAdvanced advancedUnit = unit.getDetailValues().get(advancedStatus.getName());
			if (advancedUnit != null) {
				advancedUnit.forceValue(advancedStatus.getValue());
				advancedUnit.setText(advancedStatus.getText());
			} else {
				unit.getDetailValues().put(advancedStatus.getName(), advancedStatus);
			}
		}
	}

	/**
	 * Looks only at this provider's channel and matches the uid as a three-digit string, so
	 * address 7 finds uid "007". Disabled units and units of the other type are ignored, and the
	 * first match in map iteration order wins.
	 */
	private IOUnit getUnit(HashMap<IOProviderChannel, HashMap<String, IOUnit>> channels, int uid, IOUnitType ioUnitType) {
		HashMap<String, IOUnit> units = channels.get(channel);
		String formatUid = String.format("%03d", uid);
		if (units != null)
			for (IOUnit unit : units.values())
				if (unit.isEnable() && unit.getUnitType() == ioUnitType && unit.getUid().equals(formatUid))
					return unit;

		return null;
	}

	@Override
	protected boolean IOOpen() throws IOException {
		// Resetting the cursors makes polling restart from indoor address 0 after each open.
		indoorUnitId = 0;
		outDoorUnitId = 0;

		if (emulator != null) {
			emulator.open();
			try {
				// The emulator gets one second to start listening before the client stream
				// connects to it.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				IOLog.logE(e);
			}
		}
		boolean opened = stream.open();

		if (opened)
			IOLog.log(getBrand().toString() + "  Provider opened");
		else
			IOLog.log(getBrand().toString() + " Provider not opened");

		return opened;
	}

	@Override
	protected boolean IOClose() throws IOException {
		// Errors from closing the emulator are ignored so the stream is still closed.
		if (emulator != null)
			try {
				emulator.close();
			} catch (Exception ex) {
			}
		boolean closed = stream.close();
		if (closed)
			IOLog.log(getBrand().toString() + " Provider closed");
		else
			IOLog.log(getBrand().toString() + " Provider not closed");

		return closed;
	}

	/**
	 * Decodes a 32-byte outdoor reply. With a unit its reusable temp status is filled, so detail
	 * entries persist across polls; otherwise a new status is made. The uid is set first because
	 * addDetailValue tags new entries with it. Temperatures are unsigned byte / 2 - 20, so 0x64
	 * reads 30, and compressor D values are unsigned byte - 20. Bytes 12 and 16 to 22 are printed
	 * from the signed byte.
	 */
	public static IOUnitStatus outdoorResponseParse(IOUnit unit, byte[] buffer) {
		IOUnitStatus status;
		if (unit != null) {
			status = unit.getTmpStatus();
			status.setType(IOCommandType.READWRITE);
			status.setUnitType(IOUnitType.OUTDOOR);
		} else
			status = new IOUnitStatus(IOCommandType.READWRITE, IOUnitType.OUTDOOR);

		// The uid is bytes 4 and 5 combined as signed values and formatted with three digits: 0x07
		// and 0x00 give "007".
		status.setUid(String.format("%03d", ((buffer[0x05] << 8) | buffer[0x04])));

		// Byte 8
		status.setOnOff(buffer[0x08] != 0);

		// The unit reads as on when any bit of byte 8 is set, bit 7 included.
		// The first mode bit found wins, tested in the order Heat, Cool, Lock, Forcing.
		if (((buffer[0x08] & (1 << 1)) == (1 << 1))) {
			status.setModValue(IOModType.Heat);
		} else if (((buffer[0x08] & (1 << 0)) == (1 << 0))) {
			status.setModValue(IOModType.Cool);
		} else if (((buffer[0x08] & (1 << 5)) == (1 << 5))) {
			status.setModValue(IOModType.Lock_Sign);
		} else if (((buffer[0x08] & (1 << 7)) == (1 << 7))) {
			status.setModValue(IOModType.Forcing_Sign);
		} else {
			status.setModValue(IOModType.None);
		}

		// byte 9
		if ((buffer[0x09] & (1 << 0)) != 0) {
			// Outdoor fan bits run Low, Med, High from bit 0 upward, the reverse of the indoor
			// order, and the lowest set bit wins.
			status.setFanValue(IOFanType.Low);
		} else if ((buffer[0x09] & (1 << 1)) != 0) {
			status.setFanValue(IOFanType.Med);
		} else if ((buffer[0x09] & (1 << 2)) != 0) {
			status.setFanValue(IOFanType.High);
		} else {
			status.setFanValue(IOFanType.None);
		}

		// byte 10
		addDetailValue(status, "Outdoor T4", String.valueOf(convertInt(buffer[0x0A]) / 2 - 20), String.valueOf(convertInt(buffer[0x0A]) / 2 - 20));

		// byte 11
		addDetailValue(status, "Outlet T3", String.valueOf(convertInt(buffer[0x0B]) / 2 - 20), String.valueOf(convertInt(buffer[0x0B]) / 2 - 20));

		// byte 12
		addDetailValue(status, "Inlet T3", String.valueOf(buffer[0x0C]), String.valueOf(buffer[0x0C]));

		// byte 13
		addDetailValue(status, "Compressor-D1", String.valueOf(convertInt(buffer[0x0D]) - 20), String.valueOf(convertInt(buffer[0x0D]) - 20));

		// byte 14
		addDetailValue(status, "Compressor-D2", String.valueOf(convertInt(buffer[0x0E]) - 20), String.valueOf(convertInt(buffer[0x0E]) - 20));

		// byte 15
		addDetailValue(status, "Compressor-D3", String.valueOf(convertInt(buffer[0x0F]) - 20), String.valueOf(convertInt(buffer[0x0F]) - 20));

		// byte 16
		addDetailValue(status, "Unit Count", String.valueOf(buffer[0x10]), String.valueOf(buffer[0x10]));

		// byte 17
		addDetailValue(status, "Compressor-1A", String.valueOf(buffer[0x11]), String.valueOf(buffer[0x11]) + "A");

		// byte 18
		addDetailValue(status, "Compressor-2A", String.valueOf(buffer[0x12]), String.valueOf(buffer[0x12]) + "A");

		// byte 19
		addDetailValue(status, "Compressor-3A", String.valueOf(buffer[0x13]), String.valueOf(buffer[0x13]) + "A");

		// byte 20
		addDetailValue(status, "Compressor Rate", String.valueOf(buffer[0x14]), String.valueOf(buffer[0x14]));

		// byte 21
		addDetailValue(status, "EXV-1", String.valueOf(buffer[0x15]), String.valueOf(buffer[0x15]));

		// byte 22
		addDetailValue(status, "EXV-2", String.valueOf(buffer[0x16]), String.valueOf(buffer[0x16]));

		// byte 23
		String Solenoid_Valve = "";
		// Each set valve bit appends its label and CRLF, and trim drops the final CRLF: byte 0x05
		// yields "ST1-4-way" and "SV3-Cooling" on two lines. The stored value is the signed byte,
		// so 0x80 gives -128.
		if ((buffer[0x17] & (1 << 0)) != 0) {
			Solenoid_Valve += "ST1" + "-4-way" + "\r\n";
		}

		if ((buffer[0x17] & (1 << 1)) != 0) {
			Solenoid_Valve += "ST2" + "-Assist_4-way" + "\r\n";
		}

		if ((buffer[0x17] & (1 << 2)) != 0) {
			Solenoid_Valve += "SV3" + "-Cooling" + "\r\n";
		}

		if ((buffer[0x17] & (1 << 3)) != 0) {
			Solenoid_Valve += "SV4" + "\r\n";
		}

		if ((buffer[0x17] & (1 << 4)) != 0) {
			Solenoid_Valve += "SV5" + "\r\n";
		}

		if ((buffer[0x17] & (1 << 5)) != 0) {
			Solenoid_Valve += "SV6" + "\r\n";
		}

		if ((buffer[0x17] & (1 << 6)) != 0) {
			Solenoid_Valve += "SV7" + "\r\n";
		}

		if ((buffer[0x17] & (1 << 7)) != 0) {
			Solenoid_Valve += "SV8" + "\r\n";
		}
		if (Solenoid_Valve.equals(""))
			Solenoid_Valve = "None\r\n";

		addDetailValue(status, "Solenoid Valve", "" + (int) buffer[0x17], Solenoid_Valve.trim());

		// byte 24
		String Compressor_Assist = "";
		// Only bits 0 to 2 count: 0x0B gives value 3 with Compressor-1 and Compressor-2, and with
		// none of them set the value is 0 with text None.
		if ((buffer[0x18] & (1 << 0)) != 0) {
			Compressor_Assist += "Compressor-1" + "\r\n";
		}

		if ((buffer[0x18] & (1 << 1)) != 0) {
			Compressor_Assist += "Compressor-2" + "\r\n";
		}

		if ((buffer[0x18] & (1 << 2)) != 0) {
			Compressor_Assist += "Compressor-3" + "\r\n";
		}

		if (!Compressor_Assist.equals("")) {
			String strLabel = Compressor_Assist.trim();
			addDetailValue(status, "Compressor Assist", "" + (int) (((buffer[0x18] & (1 << 0))
					| (buffer[0x18] & (1 << 1)) | (buffer[0x18] & (1 << 2)))), strLabel);
		} else
			addDetailValue(status, "Compressor Assist", "0", "None");

		// byte 25, 26
		if ((buffer[0x19] & (1 << 0)) != 0)
			status.setErrorCode("E8");
		else if ((buffer[0x19] & (1 << 1)) != 0)
			status.setErrorCode("E9");
		else if ((buffer[0x19] & (1 << 2)) != 0)
			status.setErrorCode("EA");
		else if ((buffer[0x19] & (1 << 3)) != 0)
			status.setErrorCode("EB");
		else if ((buffer[0x19] & (1 << 4)) != 0)
			status.setErrorCode("EC");
		else if ((buffer[0x19] & (1 << 5)) != 0)
			status.setErrorCode("ED");
		else if ((buffer[0x19] & (1 << 6)) != 0)
			status.setErrorCode("EE");
		else if ((buffer[0x19] & (1 << 7)) != 0)
			status.setErrorCode("EF");
		else if ((buffer[0x1A] & (1 << 0)) != 0)
			status.setErrorCode("E0");
		else if ((buffer[0x1A] & (1 << 1)) != 0)
			status.setErrorCode("E1");
		else if ((buffer[0x1A] & (1 << 2)) != 0)
			status.setErrorCode("E2");
		else if ((buffer[0x1A] & (1 << 3)) != 0)
			status.setErrorCode("E4");
		else if ((buffer[0x1A] & (1 << 4)) != 0)
			status.setErrorCode("E3");
		else if ((buffer[0x1A] & (1 << 5)) != 0)
			status.setErrorCode("E5");
		else if ((buffer[0x1A] & (1 << 6)) != 0)
			status.setErrorCode("E6");
		else if ((buffer[0x1A] & (1 << 7)) != 0)
			status.setErrorCode("E7");
		else
			status.setErrorCode("00");

		// byte 27, 28
		if ((buffer[0x1B] & (1 << 0)) != 0)
			addDetailValue(status, "Protection", "8", "P8");
		else if ((buffer[0x1B] & (1 << 1)) != 0)
			addDetailValue(status, "Protection", "9", "P9");
		else if ((buffer[0x1B] & (1 << 2)) != 0)
			addDetailValue(status, "Protection", "10", "PA");
		else if ((buffer[0x1B] & (1 << 3)) != 0)
			addDetailValue(status, "Protection", "11", "PB");
		else if ((buffer[0x1B] & (1 << 4)) != 0)
			addDetailValue(status, "Protection", "12", "PC");
		else if ((buffer[0x1B] & (1 << 5)) != 0)
			addDetailValue(status, "Protection", "13", "PD");
		else if ((buffer[0x1B] & (1 << 6)) != 0)
			addDetailValue(status, "Protection", "14", "PE");
		else if ((buffer[0x1B] & (1 << 7)) != 0)
			addDetailValue(status, "Protection", "15", "PF");
		else if ((buffer[0x1C] & (1 << 0)) != 0)
			addDetailValue(status, "Protection", "0", "P0");
		else if ((buffer[0x1C] & (1 << 1)) != 0)
			addDetailValue(status, "Protection", "1", "P1");
		else if ((buffer[0x1C] & (1 << 2)) != 0)
			addDetailValue(status, "Protection", "2", "P2");
		else if ((buffer[0x1C] & (1 << 3)) != 0)
			addDetailValue(status, "Protection", "3", "P3");
		else if ((buffer[0x1C] & (1 << 4)) != 0)
			addDetailValue(status, "Protection", "4", "P4");
		else if ((buffer[0x1C] & (1 << 5)) != 0)
			addDetailValue(status, "Protection", "5", "P5");
		else if ((buffer[0x1C] & (1 << 6)) != 0)
			addDetailValue(status, "Protection", "6", "P6");
		else if ((buffer[0x1C] & (1 << 7)) != 0)
			addDetailValue(status, "Protection", "7", "P7");
		else
			addDetailValue(status, "Protection", "00", "00");

		// byte 29
		addDetailValue(status, "Unit Capacity", String.valueOf(buffer[0x1D]), String.valueOf(buffer[0x1D]));
		// The error code and Protection entry come from the first set bit, byte 25 before 26 and
		// byte 27 before 28, with "00" when none is set. A Protection value is its decimal number
		// and its text is P plus a hex digit, so bit 2 of byte 27 gives 10 and PA.
		return status;
	}

	/**
	 * Updates the detail with the same label, or appends a new IOAdvanced bearing the status's
	 * current uid, so repeated parses into one reused status keep a single entry per label.
	 */
	private static void addDetailValue(IOUnitStatus status, String label, String value, String text) {
		boolean finded = false;
		for (IOAdvanced advanced : status.getDetails())
			if (advanced.getName().equals(label)) {
				advanced.forceValue(value);
				advanced.setText(text);
				finded = true;
				break;
			}
		if (!finded)
			status.getDetails().add(new IOAdvanced(status.getUid(), label, value, text));
	}

	/**
	 * Decodes a 32-byte indoor reply. Power is bit 7 of byte 8 alone, mode and fan take the lowest
	 * set bit, and swing is bit 2 of byte 20. Error codes run E0 to EF over bytes 22 and 23, and
	 * Protection P0 to PF over bytes 24 and 25, lowest bit first, with "00" when none is set.
	 */
	public static IOUnitStatus indoorResponseParse(IOUnit unit, byte[] buffer) {
		IOUnitStatus status;
		if (unit != null) {
			status = unit.getTmpStatus();
			status.setType(IOCommandType.READWRITE);
			status.setUnitType(IOUnitType.INDOOR);
		} else
			status = new IOUnitStatus(IOCommandType.READWRITE, IOUnitType.INDOOR);

		// Same uid rule as outdoor replies: bytes 4 and 5, formatted with three digits.
		status.setUid(String.format("%03d", (Integer) (buffer[0x05] << 8 | (int) buffer[0x04])));
		// byte 8
		status.setOnOff(((buffer[0x08] & (1 << 7)) != 0));
		if (((buffer[0x08] & (1 << 0)) << 0) != 0)
			status.setModValue(IOModType.Fan);
		else if ((buffer[0x08] & (1 << 1)) != 0)
			status.setModValue(IOModType.Dry);
		else if ((buffer[0x08] & (1 << 2)) != 0)
			status.setModValue(IOModType.Heat);
		else if ((buffer[0x08] & (1 << 3)) != 0)
			status.setModValue(IOModType.Cool);
		else if ((buffer[0x08] & (1 << 4)) != 0)
			status.setModValue(IOModType.Auto);
		else
			status.setModValue(IOModType.None);

		// byte 9
		if ((buffer[0x09] & (1 << 0)) != 0)
			status.setFanValue(IOFanType.High);
		else if ((buffer[0x09] & (1 << 1)) != 0)
			status.setFanValue(IOFanType.Med);
		else if ((buffer[0x09] & (1 << 2)) != 0)
			status.setFanValue(IOFanType.Low);
		else if ((buffer[0x09] & (1 << 3)) != 0)
			status.setFanValue(IOFanType.VLow);
		else if ((buffer[0x09] & (1 << 7)) != 0)
			status.setFanValue(IOFanType.Auto);
		else
			status.setFanValue(IOFanType.None);

		// Set temperature is byte 10 read unsigned and used whole, while the room temperature and
		// T2 and T2B below use unsigned byte / 2 - 20, so 0x64 reads 30.
		status.setSetTemp((double) convertInt(buffer[0x0A]));
		status.setRoomTemp((double) (convertInt(buffer[0x0B]) / 2 - 20));
		status.setSwing((buffer[0x14] & (1 << 2)) > 0 ? 1 : 0);

		// Each reply this method decodes marks the status connected.
		status.setConnected(true);

		int t2 = convertInt(buffer[0x0C]) / 2 - 20;
		int t2b = convertInt(buffer[0x0D]) / 2 - 20;
		addDetailValue(status, "T2", String.valueOf(t2), String.valueOf(t2));
		addDetailValue(status, "T2B", String.valueOf(t2b), String.valueOf(t2b));

		// byte 22, 23
		if ((buffer[0x16] & (1 << 0)) != 0)
			status.setErrorCode("E0");
		else if ((buffer[0x16] & (1 << 1)) != 0)
			status.setErrorCode("E1");
		else if ((buffer[0x16] & (1 << 2)) != 0)
			status.setErrorCode("E2");
		else if ((buffer[0x16] & (1 << 3)) != 0)
			status.setErrorCode("E3");
		else if ((buffer[0x16] & (1 << 4)) != 0)
			status.setErrorCode("E4");
		else if ((buffer[0x16] & (1 << 5)) != 0)
			status.setErrorCode("E5");
		else if ((buffer[0x16] & (1 << 6)) != 0)
			status.setErrorCode("E6");
		else if ((buffer[0x16] & (1 << 7)) != 0)
			status.setErrorCode("E7");
		else if ((buffer[0x17] & (1 << 0)) != 0)
			status.setErrorCode("E8");
		else if ((buffer[0x17] & (1 << 1)) != 0)
			status.setErrorCode("E9");
		else if ((buffer[0x17] & (1 << 2)) != 0)
			status.setErrorCode("EA");
		else if ((buffer[0x17] & (1 << 3)) != 0)
			status.setErrorCode("EB");
		else if ((buffer[0x17] & (1 << 4)) != 0)
			status.setErrorCode("EC");
		else if ((buffer[0x17] & (1 << 5)) != 0)
			status.setErrorCode("ED");
		else if ((buffer[0x17] & (1 << 6)) != 0)
			status.setErrorCode("EE");
		else if ((buffer[0x17] & (1 << 7)) != 0)
			status.setErrorCode("EF");
		else
			status.setErrorCode("00");

		// byte 24, 25
		if ((buffer[0x18] & (1 << 0)) != 0)
			addDetailValue(status, "Protection", "0", "P0");
		else if ((buffer[0x18] & (1 << 1)) != 0)
			addDetailValue(status, "Protection", "1", "P1");
		else if ((buffer[0x18] & (1 << 2)) != 0)
			addDetailValue(status, "Protection", "2", "P2");
		else if ((buffer[0x18] & (1 << 3)) != 0)
			addDetailValue(status, "Protection", "3", "P3");
		else if ((buffer[0x18] & (1 << 4)) != 0)
			addDetailValue(status, "Protection", "4", "P4");
		else if ((buffer[0x18] & (1 << 5)) != 0)
			addDetailValue(status, "Protection", "5", "P5");
		else if ((buffer[0x18] & (1 << 6)) != 0)
			addDetailValue(status, "Protection", "6", "P6");
		else if ((buffer[0x18] & (1 << 7)) != 0)
			addDetailValue(status, "Protection", "7", "P7");
		else if ((buffer[0x19] & (1 << 0)) != 0)
			addDetailValue(status, "Protection", "8", "P8");
		else if ((buffer[0x19] & (1 << 1)) != 0)
			addDetailValue(status, "Protection", "9", "P9");
		else if ((buffer[0x19] & (1 << 2)) != 0)
			addDetailValue(status, "Protection", "10", "PA");
		else if ((buffer[0x19] & (1 << 3)) != 0)
			addDetailValue(status, "Protection", "11", "PB");
		else if ((buffer[0x19] & (1 << 4)) != 0)
			addDetailValue(status, "Protection", "12", "PC");
		else if ((buffer[0x19] & (1 << 5)) != 0)
			addDetailValue(status, "Protection", "13", "PD");
		else if ((buffer[0x19] & (1 << 6)) != 0)
			addDetailValue(status, "Protection", "14", "PE");
		else if ((buffer[0x19] & (1 << 7)) != 0)
			addDetailValue(status, "Protection", "15", "PF");
		else
			addDetailValue(status, "Protection", "00", "00");


		return status;
	}

	/**
	 * Non-negative bytes are returned unchanged, and negative ones have 256 added.
	 */
	static int convertInt(byte b) {
		// For example (byte) 0xC8 is -56 and comes back as 200, which the halved temperature
		// fields turn into 200 / 2 - 20 = 80.
		if (b < 0)
			return b + 256;
		return b;
	}

	/**
	 * Command codes placed in frame byte 1: write uses D3 and both probes use D0.
	 */
	public enum ChigoCommand {
		C0((byte) 0xC0), C1((byte) 0xC1), C3((byte) 0xC3), CA((byte) 0xCA), CB((byte) 0xCB), CC((byte) 0xCC),
		CD((byte) 0xCD), CE((byte) 0xCE), CF((byte) 0xCF), D0((byte) 0xD0), D3((byte) 0xD3);

		byte value;

		ChigoCommand(byte value) {
			this.value = value;
		}

		/**
		 * The stored byte is sign-extended, so D0 returns -48 rather than 208; callers cast back
		 * to byte or mask the low nibble, so the frame bytes come out as 0xD0 and 0xD3.
		 */
		public int getValue() {
			return value;
		}

		/**
		 * Maps a received code to its constant; any unlisted code yields CF.
		 */
		public static ChigoCommand getFromIndex(byte index) {
			switch (index) {
				case (byte) 0xC0:
					return C0;
				case (byte) 0xC1:
					return C1;
				case (byte) 0xC3:
					return C3;
				case (byte) 0xCA:
					return CA;
				case (byte) 0xCB:
					return CB;
				case (byte) 0xCC:
					return CC;
				case (byte) 0xCD:
					return CD;
				case (byte) 0xCE:
					return CE;
				case (byte) 0xCF:
					return CF;
				case (byte) 0xD0:
					return D0;
				case (byte) 0xD3:
					return D3;
				default:
					return CF;
			}
		}
	}

}
