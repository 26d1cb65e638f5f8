/*
 * Checks the Midea, Chigo and Midea control-panel providers under Robolectric, with the
 * AndroidMain.RunningClock rule applied to every test. Two tests open a provider built with true
 * as its third argument, write one indoor unit's setting and read statuses back through poll. The
 * other two hand 32-byte frames, all zero but for one byte, straight to the static response
 * parsers and check one decoded field.
 */
package com.valnenor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.utils.AndroidMain;
import com.valnenor.chigo.IOChigoProvider;
import com.valnenor.gateway.IOFanType;
import com.valnenor.gateway.IOProviderChannel;
import com.valnenor.gateway.IOUnit;
import com.valnenor.gateway.IOUnitStatus;
import com.valnenor.gateway.IOUnitType;
import com.valnenor.midea.IOMideaControlPanelProvider;
import com.valnenor.midea.IOMideaProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class IOProviderEmulatorTest {

    @Rule
    public AndroidMain.RunningClock clock = new AndroidMain.RunningClock();

    @Test
    public void swingWrittenToEitherEmulatorReadsBack() throws Exception {
        // each emulator on its own port (35005 + channel), as a closed one frees its port a moment later
        for (IOProvider provider : new IOProvider[]{new IOMideaProvider(IOProviderChannel.CHANNEL_1, null, true),
                new IOChigoProvider(IOProviderChannel.CHANNEL_2, null, true)}) {
            provider.open();
            // The unit takes the provider's own channel, so poll files it under the channel the
            // provider serves.
            IOUnit unit = new IOUnit("3", provider.getChannel(), IOUnitType.INDOOR);
            unit.getSwing().setValue(1).beginTransaction();
            provider.write(unit);
            assertEquals(1, (int) poll(provider, unit).getSwing());
            provider.close();
        }
    }

    @Test
    public void chigoFanOfOneUnitLeavesTheOthersAlone() throws Exception {
        IOProvider provider = new IOChigoProvider(IOProviderChannel.CHANNEL_1, null, true);
        provider.open();
        // Both units sit on channel 1 of the same provider; only the first is written.
        IOUnit first = new IOUnit("1", IOProviderChannel.CHANNEL_1, IOUnitType.INDOOR);
        first.getFanValue().setValue(IOFanType.Low).beginTransaction();
        provider.write(first);
        IOUnit second = new IOUnit("2", IOProviderChannel.CHANNEL_1, IOUnitType.INDOOR);
        // The status comes from statusQuery, not from the unit object, so Auto shows that writing
        // unit 1's fan left unit 2's fan as it was.
        assertEquals(IOFanType.Auto, poll(provider, second).getFanValue());
        provider.close();
    }

    @Test
    public void negativeBytesReadAsTheirUnsignedValue() {
        byte[] frame = new byte[32];
        // 0x90 is -112 as a Java byte but 144 unsigned; every parser must give exactly 52, since
        // the delta is 0.
        frame[11] = (byte) 0x90;
        assertEquals(52, IOMideaProvider.indoorResponseParse(null, frame).getRoomTemp(), 0);
        assertEquals(52, IOChigoProvider.indoorResponseParse(null, frame).getRoomTemp(), 0);
        assertEquals(52, IOMideaControlPanelProvider.indoorResponseParse(frame).getRoomTemp(), 0);
    }

    @Test
    public void outdoorByte8WithBit7SetReadsAsOn() {
        byte[] frame = new byte[32];
        // 0x80 is -128 as a signed byte and the frame's only set bit, so getOnOff can be true only
        // by reading bit 7 of byte 8.
        frame[8] = (byte) 0x80;
        assertTrue(IOMideaProvider.outdoorResponseParse(null, frame).getOnOff());
        assertTrue(IOChigoProvider.outdoorResponseParse(null, frame).getOnOff());
    }

    /**
     * Wraps the single unit in the nested map statusQuery takes, channel to unit id to unit, and
     * returns the first status it gives back.
     */
    static IOUnitStatus poll(IOProvider provider, IOUnit unit) {
        unit.setLastUpdateTime(0);
        HashMap<String, IOUnit> units = new HashMap<>();
        units.put(unit.getUniqueId(), unit);
        HashMap<IOProviderChannel, HashMap<String, IOUnit>> channels = new HashMap<>();
        channels.put(unit.getChannel(), units);
        return provider.statusQuery(channels).get(0);
    }
}
