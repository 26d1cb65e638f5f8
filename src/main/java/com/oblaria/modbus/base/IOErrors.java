package com.oblaria.modbus.base;

/**
 * Every failure has a negative value and success is 0, so callers can test getValue() < 0. The
 * EXCEPTION_ entries share names with IOExceptions constants but not values: these are negative
 * library codes, not protocol codes.
 */
public enum IOErrors
{
	/// <summary>
    /// No error
    /// </summary>
	NO_ERROR(0),
	
    /// <summary>
    /// Rx timeout
    /// </summary>
	RX_TIMEOUT(-1),
	
    /// <summary>
    /// Modbus TCP wrong transaction ID
    /// </summary>
	WRONG_TRANSACTION_ID(-2),
	
    /// <summary>
    /// Modbus TCP wrong protocol ID
    /// </summary>
	WRONG_PROTOCOL_ID(-3),
	
    /// <summary>
    /// Wrong response unit ID
    /// </summary>
	WRONG_RESPONSE_UNIT_ID(-4),
	
    /// <summary>
    /// Wrong response function code
    /// </summary>
	WRONG_RESPONSE_FUNCTION_CODE(-5),
	
    /// <summary>
    /// Wrong response message length
    /// </summary>
	WRONG_MESSAGE_LEN(-6),
	
    /// <summary>
    /// Wrong response address
    /// </summary>
	WRONG_RESPONSE_ADDRESS(-7),
	
    /// <summary>
    /// Wrong number of registers in response
    /// </summary>
	WRONG_RESPONSE_REGISTERS(-8),
	
    /// <summary>
    /// Wrong value in response. Ex. wrong value in write single coil, single register
    /// </summary>
	WRONG_RESPONSE_VALUE(-9),
	
    /// <summary>
    /// Wrong CRC
    /// </summary>
	WRONG_CRC(-10),
	
    /// <summary>
    /// Wrong LRC
    /// </summary>
	WRONG_LRC(-11),
	
    /// <summary>
    /// Start character was not found
    /// </summary>
	START_CHAR_NOT_FOUND(-12),
	
    /// <summary>
    /// End characters were not found
    /// </summary>
	END_CHARS_NOT_FOUND(-13),
	
    /// <summary>
    /// Wrong AND mask in mask write register response
    /// </summary>
	WRONG_RESPONSE_AND_MASK(-14),
	
    /// <summary>
    /// Wrong OR mask in mask write register response
    /// </summary>
	WRONG_RESPONSE_OR_MASK(-15),
	
    /// <summary>
    /// The thread is blocked by another thread
    /// </summary>
	THREAD_BLOCK_REQUEST(-16),
	
    /// <summary>
    /// Only 0xFF00 and 0x0000 values can be used for single coil write
    /// </summary>
	WRONG_WRITE_SINGLE_COIL_VALUE(-17),
	
    /// <summary>
    /// Too many registers requested at once
    /// </summary>
	TOO_MANY_REGISTERS_REQUESTED(-18),
	
    /// <summary>
    /// Zero registers requested 
    /// </summary>
	ZERO_REGISTERS_REQUESTED(-19),

    /// <summary>
    /// Illegal function for the slave
    /// </summary>
	EXCEPTION_ILLEGAL_FUNCTION(-20),
	
    /// <summary>
    /// Illegal address in request
    /// </summary>
	EXCEPTION_ILLEGAL_DATA_ADDRESS(-21),
	
    /// <summary>
    /// Illegal data value in request
    /// </summary>
	EXCEPTION_ILLEGAL_DATA_VALUE(-22),
	
    /// <summary>
    /// Slave device failure
    /// </summary>
	EXCEPTION_SLAVE_DEVICE_FAILURE(-23),
	
    /// <summary>
    /// Slave device acknowledges the transaction
    /// </summary>
	EXCEPTION_ACKNOLEDGE(-24),
	
    /// <summary>
    /// Slave device is busy
    /// </summary>
	EXCEPTION_SLAVE_DEVICE_BUSY(-25),
	
    /// <summary>
    /// Slave device memory parity error
    /// </summary>
	EXCEPTION_MEMORY_PARITY_ERROR(-26),
	
    /// <summary>
    /// Slave device unavailable
    /// </summary>
	EXCEPTION_GATEWAY_PATH_UNAVAILABLE(-27),
	
    /// <summary>
    /// Slave device did not respond
    /// </summary>
	EXCEPTION_GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND(-28),
	
    /// <summary>
    /// Wrong register address in register function
    /// </summary>
	WRONG_REGISTER_ADDRESS(-29);
	
	/**
	 * Values run from 0 down to -29 with no gaps. Each constant must keep a distinct value for
	 * callers comparing raw ints.
	 */
	int value;
	
	/**
	 * The value is fixed per constant and is never changed after construction.
	 */
	IOErrors(int _value) { value = _value; }
	
	public int getValue() { return value; }
}
