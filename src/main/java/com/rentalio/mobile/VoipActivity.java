package com.rentalio.mobile;

import android.app.Activity;
import android.os.Bundle;

import com.rentalio.mobile.pages.Voip;
import com.rentalio.mobile.tools.Proxy.SIPMessage;
import com.rentalio.sip.contact.CodecInfo;

/**
 * The screen of a door call, started by Voip.show under the call overlay and finished when
 * Voip.closeCallPage removes it. Its static methods, which SIPProxyClient calls, pass on to Voip.
 */
public class VoipActivity extends Activity {
    static VoipActivity instance;
    CodecInfo codecInfo;

    public static VoipActivity getInstance() {
        return instance;
    }

    public static void openCallPage(SIPMessage message) {
        Voip.getInstance().openCallPage(message);
    }

    public static void closeCallPage(boolean sendReject) {
        Voip.getInstance().closeCallPage(sendReject);
    }

    public static void acceptedCallPage() {
        Voip.getInstance().acceptedCallPage();
    }

    /**
     * Media of the accepted call as the panel gave it.
     */
    public void setCodecInfo(CodecInfo codecInfo) {
        this.codecInfo = codecInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
