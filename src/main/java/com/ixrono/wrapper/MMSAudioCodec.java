package com.ixrono.wrapper;

/**
 * Audio codec with its native codec id.
 */
public enum MMSAudioCodec {
    /**
     * Aac
     */
    AAC(0x15002), /* Aac */
    AC3(0x15003),
    ADPCM_ADX(0x11009),
    ADPCM_G722(0x1101C),
    ADPCM_G726(0x1100B),
    ADPCM_IMA_QT(0x11000),
    ADPCM_IMA_WAV(0x11001),
    ADPCM_MS(0x11006),
    ADPCM_SWF(0x1100D),
    ADPCM_YAMAHA(0x1100E),
    ALAC(0x15010),
    COMFORT_NOISE(0x1503E),
    /**
     * A digital audio format
     */
    DTS(0x15004),
    /* A digital audio format */
    EAC3(0x15029),
    FLAC(0x1500C),
	G723_1(0x15035),
    /**  Mpeg Audio */
    MP2(0x15000), /* Mpeg Audio */
    NELLYMOSER(0x15022),
    PCM_ALAW(0x10007),
    PCM_F32BE(0x10014),
    PCM_F32LE(0x10015),
    PCM_F64BE(0x10016),
    PCM_F64LE(0x10017),
    PCM_MULAW(0x10006),
    /**
     * Big-endian (BE) 16-bit signed PCM sample data
     */
    PCM_S16BE(0x10001),
    /* Big-endian (BE) 16-bit signed PCM sample data */
    /**
     * PCM data planar.
     */
    PCM_S16BE_PLANAR(0x50535010),
    /* PCM data planar. */
    /**
     * Raw PCM data. As in signed 16-bit
     */
    PCM_S16LE(0x10000),/* Raw PCM data. As in signed 16-bit */
    /**
     * PCM data planar.
     */
    PCM_S16LE_PLANAR(0x10000),
    /* PCM data planar. */
    /**
     *
     */
    PCM_S24BE(0x1000D),/* 24bit Big endian */
    PCM_S24DAUD(0x10010),
    /**
     *
     */
    PCM_S24LE(0x1000C),/* 24bit Little endian */
    PCM_S24LE_PLANAR(0x18505350),
    PCM_S32BE(0x10009),
    PCM_S32LE(0x10008),
    PCM_S32LE_PLANAR(0x20505350),
    PCM_S8(0x10004),
    PCM_S8_PLANAR(0x1001B),
    PCM_U16BE(0x10003),
    PCM_U16LE(0x10002),
    PCM_U24BE(0x1000F),
    PCM_U24LE(0x1000E),
    PCM_U32BE(0x1000B),
    PCM_U32LE(0x1000A),
    PCM_U8(0x10005),
    RA_144(0x13000),
    ROQ_DPCM(0x14000),
	SONIC(0x534F4E43),
    SONIC_LS(0x534F4E4C),
    /**
     * Vorbis
     */
    VORBIS(0x15005),
    /* Vorbis */
    WMAV1(0x15007),
    WMAV2(0x15008);

    private final int index;

    /**
     * index is the native codec id passed to native code, not the enum ordinal.
     */
    MMSAudioCodec(int index) {
        this.index = index;
    }

    public int intValue() {
        return this.index;
    }

    /**
     * PCM_S16LE and PCM_S16LE_PLANAR share 0x10000, and the first declared match wins, so 0x10000
     * yields PCM_S16LE. Unknown ids fall back to PCM_MULAW instead of throwing.
     */
    public static MMSAudioCodec valueOfInt(int i) {
        for (MMSAudioCodec c : values()) {
            if (c.intValue() == i)
                return c;
        }
        return MMSAudioCodec.PCM_MULAW;
    }

}
