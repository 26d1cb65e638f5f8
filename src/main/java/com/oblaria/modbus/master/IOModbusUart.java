/*
 * Abstract Modbus master type that adds no members to those it inherits.
 */
package com.oblaria.modbus.master;

public abstract class IOModbusUart extends IOModbusMaster {

}
