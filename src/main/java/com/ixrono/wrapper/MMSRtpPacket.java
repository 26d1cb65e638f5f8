package com.ixrono.wrapper;

/**
 * Fixed 12-byte RTP header with no CSRC list or extension bytes.
 */
@SuppressWarnings("unused")
public class MMSRtpPacket {

    //size of the RTP header:
    static int HEADER_SIZE = 12;

    //--------------------------
    //Fields that compose the RTP header
    public int Version = 2;
    public int Padding = 0;
    public int Extension = 0;
    public int CC = 0;
    public int Marker = 0;
    public int PayloadType;
    public int SequenceNumber;
    public int TimeStamp;
    public int Ssrc;

    //Bitstream of the RTP header
    public byte[] header;

    //size of the RTP payload
    public int payload_size;
    //Bitstream of the RTP payload
    public byte[] payload;


    //--------------------------
    //Constructor of an RTPpacket object from header fields and payload bitstream
    //--------------------------
    public MMSRtpPacket(int PType, int Framenb, int Time, byte[] data, int data_offset, int data_length) {
        // SSRC is 1337 unless setSsrc is called later.
        Ssrc = 1337;
        //fill changing header fields:
        SequenceNumber = Framenb;
        TimeStamp = Time;
        PayloadType = PType;
        this.header = new byte[HEADER_SIZE];

        //first byte of header
        header[0] = (byte) (Version << 6 | Padding << 5 | Extension << 4 | CC);
        //second byte of header
        header[1] = (byte) (Marker << 7 | PayloadType & 0x000000FF);
        //bytes 2, 3 of header
        header[2] = (byte) (SequenceNumber >> 8);
        header[3] = (byte) (SequenceNumber & 0xFF);
        //bytes 4, 5, 6, 7 of header
        header[4] = (byte) (TimeStamp >> 24);
        header[5] = (byte) (TimeStamp >> 16);
        header[6] = (byte) (TimeStamp >> 8);
        header[7] = (byte) (TimeStamp & 0xFF);

        //bytes 8, 9, 10, 11 of header SSRC
        header[8] = (byte) (Ssrc >> 24);
        header[9] = (byte) (Ssrc >> 16);
        header[10] = (byte) (Ssrc >> 8);
        header[11] = (byte) (Ssrc & 0xFF);

        //fill the payload bitstream:
        payload_size = data_length;
        payload = new byte[payload_size];
        // The payload is copied, so later changes to data do not reach the packet. Throws if
        // offset plus length runs past data.
        System.arraycopy(data, data_offset, payload, 0, data_length);
    }


    /**
     * The setters rewrite the matching header bytes so the field and header stay in step.
     */
    public void setSequenceNumber(int sequenceNumber) {
        SequenceNumber = sequenceNumber;
        header[2] = (byte) (SequenceNumber >> 8);
        header[3] = (byte) (SequenceNumber & 0xFF);
    }

    public void setMarker(boolean m) {
        Marker = m ? 1 : 0;
        header[1] = (byte) (Marker << 7 | PayloadType & 0x000000FF);
    }

    public void setTimeStamp(int timeStamp) {
        TimeStamp = timeStamp;
        header[4] = (byte) (TimeStamp >> 24);
        header[5] = (byte) (TimeStamp >> 16);
        header[6] = (byte) (TimeStamp >> 8);
        header[7] = (byte) (TimeStamp & 0xFF);
    }

    public void setSsrc(int ssrc) {
        Ssrc = ssrc;
        header[8] = (byte) (Ssrc >> 24);
        header[9] = (byte) (Ssrc >> 16);
        header[10] = (byte) (Ssrc >> 8);
        header[11] = (byte) (Ssrc & 0xFF);
    }

    //--------------------------
    //Constructor of a RTPpacket object from the packet bistream
    //--------------------------
    public MMSRtpPacket(byte[] packet, int packet_size) {
        //check if total packet size is lower than the header size
        if (packet_size >= HEADER_SIZE) {
            //get the header bitsream:
            header = new byte[HEADER_SIZE];
            for (int i = 0; i < HEADER_SIZE; i++)
                header[i] = packet[i];
            //get the payload bitstream:
            payload_size = packet_size - HEADER_SIZE;
            payload = new byte[payload_size];
            for (int i = HEADER_SIZE; i < packet_size; i++)
                payload[i - HEADER_SIZE] = packet[i];

            //interpret the changing fields of the header:
            Version = (header[0] & 0xFF) >>> 6;
            // The marker bit is masked off. Marker, Padding, Extension, CC and Ssrc are not read
            // and keep their defaults.
            PayloadType = header[1] & 127;
            SequenceNumber = (header[3] & 0xFF) + ((header[2] & 0xFF) << 8);
            // A timestamp of 2^31 or more comes out as a negative int.
            TimeStamp = (header[7] & 0xFF) + ((header[6] & 0xFF) << 8) + ((header[5] & 0xFF) << 16) + ((header[4] & 0xFF) << 24);
        }
    }

    //--------------------------
    //getpayload: return the payload bistream of the RTPpacket and its size
    //--------------------------
    public int getpayload(byte[] data) {

        // data must hold at least payload_size bytes.
        for (int i = 0; i < payload_size; i++)
            data[i] = payload[i];

        return (payload_size);
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] data) {
        // payload_size is not changed, so lengths and copies still use the old size.
        payload = data;
    }
    //--------------------------
    //getpayload_length: return the length of the payload
    //--------------------------

    public int getpayload_length() {
        return (payload_size);
    }

    //--------------------------
    //getlength: return the total length of the RTP packet
    //--------------------------
    public int getlength() {
        return (payload_size + HEADER_SIZE);
    }

    //--------------------------
    //getpacket: returns the packet bitstream and its length
    //--------------------------
    public int getpacket(byte[] packet) {
        //construct the packet = header + payload
        for (int i = 0; i < HEADER_SIZE; i++)
            packet[i] = header[i];
        // packet must hold payload_size + 12 bytes.
        for (int i = 0; i < payload_size; i++)
            packet[i + HEADER_SIZE] = payload[i];
        //return total size of the packet
        return (payload_size + HEADER_SIZE);
    }

    public byte[] getPacket() {
        // A new array is built on each call.
        byte[] packet = new byte[HEADER_SIZE + payload_size];

        //construct the packet = header + payload
        for (int i = 0; i < HEADER_SIZE; i++)
            packet[i] = header[i];
        for (int i = 0; i < payload_size; i++)
            packet[i + HEADER_SIZE] = payload[i];
        return packet;
    }

    //--------------------------
    //gettimestamp
    //--------------------------
    public int gettimestamp() {
        return (TimeStamp);
    }

    //--------------------------
    //getsequencenumber
    //--------------------------
    public int getsequencenumber() {
        return (SequenceNumber);
    }

    //--------------------------
    //getpayloadtype
    //--------------------------
    public int getpayloadtype() {
        return (PayloadType);
    }

    //--------------------------
    //print headers without the SSRC
    //--------------------------
    public void printheader() {
        System.out.print("[RTP-Header] ");
        System.out.println(
                "Version: " + Version
                        + ", Padding: " + Padding
                        + ", Extension: " + Extension
                        + ", CC: " + CC
                        + ", Marker: " + Marker
                        + ", PayloadType: " + PayloadType
                        + ", SequenceNumber: " + SequenceNumber
                        + ", TimeStamp: " + TimeStamp
        )


        ;

    }

}
