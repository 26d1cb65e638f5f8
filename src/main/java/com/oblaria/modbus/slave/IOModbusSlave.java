/*
 * Turns a Modbus request frame received by a slave into its reply frame. proces strips the
 * transport envelope, checking the CRC and unit address for serial RTU or the MBAP header for TCP,
 * and passes the PDU to adjustAndReply. That method dispatches on the function code, validates
 * counts, gates each request through onStatus, calls the matching read or write callback, and
 * wraps the reply in the same envelope. Rejected requests become Modbus exception replies, and bad
 * envelopes return null. proces stores transaction_id for adjustAndReply to echo, so for each
 * frame the field is written before it is read.
 */
package com.oblaria.modbus.slave;

import com.oblaria.device.IODeviceType;
import com.oblaria.modbus.base.IOBitConverter;
import com.oblaria.modbus.base.IOByteArrayBitIterable;
import com.oblaria.modbus.base.IOCRC16;
import com.oblaria.modbus.base.IOExceptions;
import com.oblaria.modbus.base.IOModbus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class IOModbusSlave extends IOModbus{


    /**
     * Set only by the constructor and returned by getBusId; frame handling never reads it, since
     * the unit id used there comes from each frame.
     */
    private int busId = 0;

    /**
     * The connection type passed to the parent selects the framing that proces strips and
     * adjustAndReply rebuilds.
     */
    public IOModbusSlave(int id,IOModbusConnectionType connectionType) {
        super(IODeviceType.MODBUS_SLAVE,connectionType);
        busId = id;
    }


    /*
    Process any ADU from Master
    return the response frame, or null if the frame is ignored
    */
    protected byte[] proces(byte[] frame) throws Exception {

        // Anything shorter than three bytes is dropped without a reply; for RTU this also leaves
        // room for the two CRC bytes read from the end.
        if (frame.length < 3) {
            return null;
        }

        // Stays 0 when the connection type is neither RTU nor TCP, in which case the whole frame
        // is treated as the PDU.
        byte unitID = 0;

        // A List<Byte> copy lets the CRC and ToUInt16 helpers work on it and lets the envelope
        // bytes be removed from the front.
        List<Byte> commandList = new ArrayList<Byte>();
        for (byte b : frame)
            commandList.add(b);

        if (connectionType == IOModbusConnectionType.SERIAL_RTU) {
            //Check CRC values
            int receivedCrc = IOBitConverter.ToUInt16(commandList, commandList.size() - 2);
            // The CRC covers every byte except the trailing two, which carry the received CRC.
            int calculatedCrc = IOCRC16.CalcCRC16(commandList, 0, commandList.size() - 2);
            // A CRC mismatch returns null, so a corrupted RTU frame gets no reply at all, not even
            // an exception response.
            if (receivedCrc != calculatedCrc)
                return null;
            //Unit address
            unitID = commandList.get(0);
            //Chop off unit address, 2 byte CRC
            commandList.remove(0);

            // These calls pass an int, so List.remove(int) removes by index; the two calls drop
            // the two CRC bytes from the end.
            commandList.remove(commandList.size() - 1);
            commandList.remove(commandList.size() - 1);

        } else if (connectionType == IOModbusConnectionType.TCP_IP) {
            // In TCP mode the frame must hold the whole MBAP header. The header is then checked
            // for a zero protocol id and a length field equal to the bytes after the first six,
            // and finally MBAP_HEADER_LEN bytes are stripped. Those stripped bytes must include
            // the unit id at index 6, because adjustAndReply reads the function code at index 0.
            if (commandList.size() < MBAP_HEADER_LEN)
                return null;
            //Store transaction_id
            transaction_id = ToUInt16(commandList, 0);

            //Protocol id should be 0
            if (ToUInt16(commandList, 2) != 0)
                return null;
            //Length
            int tcpLength = ToUInt16(commandList, 4);

            // The length field counts the unit id plus the PDU. For example, a 12-byte request
            // must declare 6.
            if (commandList.size() - 6 != tcpLength)
                return null;
            //Unit address
            unitID = commandList.get(6);
            //Remove MBAP
            for (int i = 0; i < MBAP_HEADER_LEN; i++)
                commandList.remove(0);


        }
        // The PDU here starts with the function code; unitID is echoed back in the reply envelope.
        return adjustAndReply(unitID,commandList);
    }

    /**
     * Expects a PDU laid out as function code at 0, start address at 1–2, and count or value at
     * 3–4, and returns the complete framed reply. Only IOModbusException is turned into an
     * exception reply; any other exception, including those thrown by the callbacks, propagates
     * out of proces.
     */
    private byte[] adjustAndReply(byte unitId, List<Byte> message) throws Exception {

        // A PDU shorter than five bytes cannot hold code, address and count, so it gets no reply,
        // even when its function code is unknown.
        if (message.size() < 5)
            return null;

        // A null result marks an unrecognised code and is answered below with exception 0x01.
        IOModbusCodes command = IOModbusCodes.getFromIndex(message.get(0));

        // The start address is read once for every function code, before dispatch.
        int startAddress = ToUInt16(message, 1);



        List<Byte> response = new ArrayList<Byte>();
        if (command == null) {
            // Sets the high bit of the raw request code, so an unknown 0x2B is answered with 0xAB,
            // 0x01.
            response.add((byte) (message.get(0) | 0x80)); //exception function code
            response.add((byte) 0x01); //illegal function
        } else switch (command) {



            //-----------------------READ DIGITAL COILS-----------------------------------
            case READ_COILS:
                // Each case below follows one order: range-check the count, then ask onStatus,
                // then call the callback, then build the reply.
                int numCoils = ToUInt16(message, 3);

                try {
                    if (numCoils < 1 || numCoils > MAX_COILS_IN_READ_MSG)
                        throw new IOModbusException(IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);

                    // onStatus vetoes a request before any callback runs; false becomes exception
                    // SLAVE_DEVICE_FAILURE.
                    if (onStatus(unitId, startAddress) == false)
                        throw new IOModbusException(  IOExceptions.EXCEPTION_SLAVE_DEVICE_FAILURE);

                    boolean[] status = onReadCoils(unitId, startAddress, numCoils);
                    response.add((byte) IOModbusCodes.READ_COILS.getValue());
                    //Calculate how many bytes we need to represent the coils
                    int byte_count = numCoils / 8 + (numCoils % 8 == 0 ? 0 : 1);
                    // byte_count rounds up to whole bytes: 10 coils give 1 + 1 = 2 bytes, and 16
                    // give exactly 2.
                    response.add((byte) byte_count);

                    //Create a bool array with modulo8 size
                    boolean[] wrapper = new boolean[byte_count * 8];
                    //Copy values
                    System.arraycopy(status, 0, wrapper, 0, Math.min(status.length, wrapper.length));
                    // wrapper pads status with false up to byte_count*8 bits, so unused bits in
                    // the last byte are zero, a short status array reads as false, and extra
                    // entries are cut off. EightBitToByte packs the eight bits that start at i*8.
                    for (int i = 0; i < byte_count; i++) { //*8 for bits to byte
                        response.add(EightBitToByte(wrapper, i * 8));
                    }
                    // A break inside the try leaves the switch, so the catch is reached only when
                    // a check or callback throws IOModbusException.
                    break;
                }  catch (IOModbusException ex) {
                    // Exception reply: the function code plus 128, which sets its high bit,
                    // followed by the error code carried by the exception.
                    response.add((byte)((byte)command.getValue() + 128));
                    response.add(ex.getError().getValue());
                    break;
                }
                //-----------------------READ DIGITAL INPUTS-----------------------------------
            case READ_DISCRETE_INPUTS:
                // numCoils was declared in the READ_COILS case and is still in scope across the
                // switch, so it is assigned again here before use.
                numCoils = ToUInt16(message, 3);

                try {
                    if (numCoils < 1 || numCoils > MAX_DISCRETE_INPUTS_IN_READ_MSG)
                        throw new IOModbusException (IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);

                    if (onStatus(unitId, startAddress) == false)
                        throw new IOModbusException(  IOExceptions.EXCEPTION_SLAVE_DEVICE_FAILURE);

                    // Discrete inputs are packed into bytes exactly as coils are above.
                    boolean[] status = onReadDiscreteInputRegister(unitId, startAddress, numCoils);
                    response.add((byte) IOModbusCodes.READ_DISCRETE_INPUTS.getValue());
                    //Calculate how many bytes we need to represent the coils
                    int byte_count = numCoils / 8 + (numCoils % 8 == 0 ? 0 : 1);  /*Divide by 8 and round up*/
                    response.add((byte) byte_count);

                    //Create a bool array with modulo8 size
                    boolean[] wrapper = new boolean[byte_count * 8];
                    //Copy values
                    System.arraycopy(status, 0, wrapper, 0, Math.min(status.length, wrapper.length));

                    for (int i = 0; i < byte_count; i++) { //*8 for bits to byte
                        response.add(EightBitToByte(wrapper, i * 8));
                    }
                    break;
                } catch (IOModbusException ex) {
                    response.add((byte) ((byte) command.getValue() + 128)); //exception function code
                    response.add(ex.getError().getValue());
                    break;
                }
                //-----------------------READ HOLDING REGISTERS-----------------------------------
            case READ_HOLDING_REGISTERS:
                int numInputRegisters = ToUInt16(message, 3);

                try {
                    if (numInputRegisters < 1 || numInputRegisters > MAX_HOLDING_REGISTERS_IN_READ_MSG)
                        throw new IOModbusException(IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);

                    if (onStatus(unitId, startAddress) == false)
                        throw new IOModbusException(  IOExceptions.EXCEPTION_SLAVE_DEVICE_FAILURE);

                    // The callback must return at least numInputRegisters values, because the loop
                    // below indexes the array up to that count.
                    int[] inputRegisters = onReadHoldingRegisters(unitId, startAddress, numInputRegisters);
                    response.add((byte) IOModbusCodes.READ_HOLDING_REGISTERS.getValue());
                    // Two bytes per register, so 3 registers give a byte count of 6.
                    int byte_count = numInputRegisters * 2;  /*2 Bytes*/
                    response.add((byte) byte_count);
                    // i steps by two bytes, so i / 2 is the register index; GetBytes supplies the
                    // bytes of one register.
                    for (int i = 0; i < byte_count; i += 2) { // 2 bytes per register
                        response.addAll(Arrays.asList(GetBytes(inputRegisters[i / 2])));
                    }
                    break;
                } catch (IOModbusException ex) {
                    response.add((byte) ((byte) command.getValue() + 128)); //exception function code
                    response.add(ex.getError().getValue());
                    break;
                }
                //-----------------------READ INPUT REGISTERS-----------------------------------
            case READ_INPUT_REGISTERS:
                numInputRegisters = ToUInt16(message, 3);

                try {
                    if (numInputRegisters < 1 || numInputRegisters > MAX_INPUT_REGISTERS_IN_READ_MSG)
                        throw new IOModbusException(IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);

                    if (onStatus(unitId, startAddress) == false)
                        throw new IOModbusException(  IOExceptions.EXCEPTION_SLAVE_DEVICE_FAILURE);

                    // Input registers are serialised exactly as holding registers are above.
                    int[] inputRegisters = onReadInputRegisters(unitId, startAddress, numInputRegisters);
                    response.add((byte) IOModbusCodes.READ_INPUT_REGISTERS.getValue());
                    int byte_count = numInputRegisters * 2;  /*2 Bytes*/
                    response.add((byte) byte_count);
                    for (int i = 0; i < byte_count; i += 2) { // 2 bytes per register
                        response.addAll(Arrays.asList(GetBytes(inputRegisters[i / 2])));
                    }
                    break;
                } catch (IOModbusException ex) {
                    response.add((byte) ((byte) command.getValue() + 128 )); //exception function code
                    response.add(ex.getError().getValue());
                    break;
                }
                //-----------------------WRITE SINGLE COIL-----------------------------------
            case WRITE_SINGLE_COIL:
                // For this function the field holds the coil value, not a count: 0x0000 means off,
                // 0xFF00 means on, and any other value is ILLEGAL_DATA_VALUE.
                numCoils = ToUInt16(message, 3);


                try {
                    boolean set = false;
                    if (numCoils == 0) set = false;
                    else if (numCoils == 0xFF00) set = true;
                    else throw new IOModbusException(  IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);

                    if (onStatus(unitId, startAddress) == false)
                        throw new IOModbusException(  IOExceptions.EXCEPTION_SLAVE_DEVICE_FAILURE);

                    // A single coil is sent as a one-element array through the same onWriteCoils
                    // callback that multiple-coil writes use.
                    boolean[] coil = new boolean[1];
                    coil[0] = set;
                    onWriteCoils(unitId, startAddress, coil);
                    response.add((byte) IOModbusCodes.WRITE_SINGLE_COIL.getValue());
                    // The reply echoes the address and the raw value field from the request.
                    response.addAll(Arrays.asList(GetBytes(startAddress))); //address
                    response.addAll(Arrays.asList(GetBytes(numCoils))); //original message value
                    break;
                } catch (IOModbusException ex) {
                    response.add((byte) ((byte) command.getValue() + 128)); //exception function code
                    response.add(ex.getError().getValue());
                    break;
                }
                //-----------------------WRITE SINGLE REGISTER-----------------------------------
            case WRITE_SINGLE_REGISTER:
                int numOutputRegisters = ToUInt16(message, 3);

                try {
                    if (numOutputRegisters < 0 || numOutputRegisters > 0xFFFF)
                        throw new IOModbusException(IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);
                    if (onStatus(unitId, startAddress) == false)
                        throw new IOModbusException(  IOExceptions.EXCEPTION_SLAVE_DEVICE_FAILURE);

                    // A single register goes through onWriteHoldingRegisters as a one-element
                    // array, just as multiple-register writes do.
                    int[] reg = new int[1];
                    reg[0] = numOutputRegisters;
                    onWriteHoldingRegisters(unitId, startAddress, reg);
                    response.add((byte) IOModbusCodes.WRITE_SINGLE_REGISTER.getValue());
                    response.addAll(Arrays.asList(GetBytes(startAddress))); //address
                    response.addAll(Arrays.asList(GetBytes(numOutputRegisters))); //original message value
                    break;
                } catch (IOModbusException ex) {
                    response.add((byte) ((byte) command.getValue() + 128)); //exception function code
                    response.add(ex.getError().getValue());
                    break;
                }
                //-----------------------WRITE MULTIPLE COILS-----------------------------------
            case WRITE_MULTIPLE_COILS:
                numCoils = ToUInt16(message, 3);

                try {
                    if (numCoils < 1 || numCoils > MAX_COILS_IN_WRITE_MSG)
                        throw new IOModbusException(IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);

                    if (onStatus(unitId, startAddress) == false)
                        throw new IOModbusException(  IOExceptions.EXCEPTION_SLAVE_DEVICE_FAILURE);


                    // Masking with 0xFF reads the byte count as unsigned, so 0x80 counts as 128
                    // rather than -128.
                    int byte_count = message.get(5) & 0xFF;
                    // The byte count must equal the rounded-up coil bytes, and the PDU must hold
                    // all of them. For example, 10 coils need a count of 2 and at least 8 PDU
                    // bytes.
                    if (byte_count != numCoils / 8 + (numCoils % 8 == 0 ? 0 : 1)
                            || message.size() < 6 + byte_count)
                        throw new IOModbusException(IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);

                    boolean[] val = new boolean[numCoils];
                    boolean[][] bytes = new boolean[byte_count][8];
                    for (int i = 0; i < byte_count; i++) {
                        // Each data byte from index 6 onward is expanded into eight booleans,
                        // stored in the order IOByteArrayBitIterable yields them.
                        IOByteArrayBitIterable itt = new IOByteArrayBitIterable(new Byte[]{message.get(i + 6)});
                        int j = 0;
                        for (Boolean coil : itt) {
                            bytes[i][j] = coil;
                            j++;
                        }

                    }

                    for (int i = 0; i < numCoils; i++) {
                        // Coil i is read from slot 7 - i%8 of byte i/8; coil 9, for example, comes
                        // from byte 1, slot 6. Padding bits past numCoils are never read.
                        val[i] = bytes[i / 8][7 - i % 8];
                    }
                    onWriteCoils(unitId, startAddress, val);
                    response.add((byte) IOModbusCodes.WRITE_MULTIPLE_COILS.getValue());
                    response.addAll(Arrays.asList(GetBytes(startAddress))); //address
                    response.addAll(Arrays.asList(GetBytes(numCoils)));//original message value
                    break;
                } catch (IOModbusException ex) {
                    response.add((byte) ((byte) command.getValue() + 128)); //exception function code
                    response.add(ex.getError().getValue());
                    break;
                }

                //-----------------------WRITE MULTIPLE REGISTERS-----------------------------------
            case WRITE_MULTIPLE_REGISTERS:
                numOutputRegisters = ToUInt16(message, 3);

                try {
                    if (numOutputRegisters < 1 || numOutputRegisters > MAX_HOLDING_REGISTERS_IN_WRITE_MSG)
                        throw new IOModbusException(IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);

                    if (onStatus(unitId, startAddress) == false)
                        throw new IOModbusException(  IOExceptions.EXCEPTION_SLAVE_DEVICE_FAILURE);

                    // Two bytes are needed per register, so 2 registers need a count of 4 and at
                    // least 10 PDU bytes.
                    int byte_count = message.get(5) & 0xFF;
                    if (byte_count != numOutputRegisters * 2
                            || message.size() < 6 + byte_count)
                        throw new IOModbusException(IOExceptions.EXCEPTION_ILLEGAL_DATA_VALUE);

                    // Registers are read as 16-bit values starting at PDU offset 6, each two bytes
                    // after the previous one.
                    int[] registers = new int[byte_count / 2];
                    for (int i = 0; i < byte_count; i += 2)
                        registers[i / 2] = ToUInt16(message, i + 6);

                    onWriteHoldingRegisters(unitId, startAddress, registers);
                    response.add((byte) IOModbusCodes.WRITE_MULTIPLE_REGISTERS.getValue());
                    response.addAll(Arrays.asList(GetBytes(startAddress)));  //address
                    response.addAll(Arrays.asList(GetBytes(numOutputRegisters)));//original message value

                    break;
                } catch (IOModbusException ex) {
                    response.add((byte) ((byte) command.getValue() + 128)); //exception function code
                    response.add(ex.getError().getValue());
                    break;
                }
            // Reached by codes the enum recognises but no case handles; for codes below 0x80
            // adding 128 gives the same byte as the OR at the top.
            default:
                response.add((byte) ((byte) command.getValue() + 128)); //exception function code
                response.add((byte) 0x01); //illegal function
                break;
        }

        // The reply is wrapped in the request's transport; any other connection type returns the
        // bare PDU without a unit id.
        switch (connectionType) {
            case SERIAL_RTU:
                // The CRC is computed over the unit address plus the PDU, after the address has
                // been prepended.
                response.add(0, unitId);
                int calculated_crc = IOCRC16.CalcCRC16(response, 0, response.size());
                // The CRC is appended low byte first, then high byte.
                response.add((byte) (calculated_crc & 0xFF));
                response.add((byte) (calculated_crc >> 8));
                break;
            case TCP_IP:
                // The transaction id saved by proces is echoed here, with GetBytes assumed to give
                // two bytes per value, as the register loops expect.
                InsertRange(response, GetBytes(transaction_id), 0);
                InsertRange(response, GetBytes(0), 2);
                // At this point the list holds 4 header bytes plus the PDU, so size - 4 is the PDU
                // length and +1 adds the unit id inserted next. A 5-byte PDU gives 9 + 1 - 4 = 6.
                InsertRange(response, GetBytes(response.size() + 1 - 4), 4); // unit id + PDU
                // The unit id goes after the six header bytes, at the same index 6 where proces
                // read it.
                response.add(6, unitId);
                break;
        }

        // The boxed list is copied into a primitive array for the caller.
        byte[] sendArray = new byte[response.size()];


        for (int i = 0; i < response.size(); i++) {
            sendArray[i] = response.get(i);
        }

        return sendArray;
    }

    /**
     * Inserts arr in order from index start, shifting later elements right. The TCP header calls
     * insert at 0, 2 and 4, so the header is built front to back ahead of the PDU.
     */
    private void InsertRange(List<Byte> list,Byte[] arr,int start) {
        for(int i = 0; i < arr.length ; i++) {
            list.add(start + i,arr[i]);
        }
    }

    /**
     * Returns the id given to the constructor.
     */
    public int getBusId() {
        return busId;
    }
}
