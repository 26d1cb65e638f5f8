package com.oblaria.modbus.base;

/**
 * Values are the exception codes a slave returns in an exception response. By the Modbus standard,
 * that code follows the request's function code with its high bit set.
 */
public enum IOExceptions {
	
	/**
     * The function code received in the query is not an allowable action for the server (or slave)
     */
	EXCEPTION_ILLEGAL_FUNCTION((byte)1),

    /**
     * The data address received in the query is not an allowable address for the server (or slave). 
     * More specifically, the combination of reference number and transfer length is invalid. For a controller with 100 registers, 
     * a request with offset 96 and length 4 would succeed, a request with offset 96 and length 5 will generate Exception 02.
     */
	EXCEPTION_ILLEGAL_DATA_ADDRESS((byte)2),

    /**
     * A value contained in the query data field is not an allowable value for server (or slave). This indicates a fault in the structure of 
     * the remainder of a complex request, such as that the implied length is incorrect. It specifically does NOT mean that a data item submitted 
     * for storage in a register has a value outside the expectation of the application program, since the MODBUS protocol is unaware of the 
     * significance of any particular value of any particular register.
     */
	EXCEPTION_ILLEGAL_DATA_VALUE((byte)3),

    /**
     * An unrecoverable error occurred while the server (or slave) was attempting to perform the requested action.
     */
	EXCEPTION_SLAVE_DEVICE_FAILURE((byte)4),

    /**
     * Specialized use in conjunction with programming commands. The server (or slave) has accepted the request and is processing it, but a long duration of time will be required to do so. 
     * This response is returned to prevent a timeout error from occurring in the client (or master). The client (or master) can next issue a Poll Program Complete message to determine if processing is completed.
     */
	EXCEPTION_ACKNOLEDGE((byte)5),

    /**
     * Specialized use in conjunction with programming commands. The server (or slave) is engaged in processing a long-duration program command. 
     * The client (or master) should retransmit the message later when the server (or slave) is free.
     */
	EXCEPTION_SLAVE_DEVICE_BUSY((byte)6),
	
    /**
     * Negative acknowledge from the server (or slave).
     */
	EXCEPTION_NEGATIVE_ACKNOWLEDGE((byte)7),
	
	/**
     * Specialized use in conjunction with function codes 20 and 21 and reference type 6, to indicate that the extended file area failed to pass a consistency check. 
     * The server (or slave) attempted to read record file, but detected a parity error in the memory. The client (or master) can retry the request, 
     * but service may be required on the server (or slave) device.
     */
	EXCEPTION_MEMORY_PARITY_ERROR((byte)8);
	
	/**
	 * All codes are at most 8, so they fit in a signed byte without going negative.
	 */
	byte value;
	
	IOExceptions(byte _value) { value = _value; }
	
	/**
	 * Returned as a byte so it can be compared directly with the code byte of a received frame.
	 */
	public byte getValue() { return value; }
}
