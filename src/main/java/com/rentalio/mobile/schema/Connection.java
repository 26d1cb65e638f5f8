/*
 * Plain data holder for one saved home: its name, credentials, addresses or cloud serial, and
 * login state. Gson reads and writes the plain fields, while connected and connectionErrorCount
 * are transient, so they are never saved and start at false and 0 after each load. The no-argument
 * constructor leaves every field at its default for Gson to fill.
 */
package com.rentalio.mobile.schema;

/**
 * A saved home, kept by Gson in the default preferences under "Connections" keyed by toId().
 */
public class Connection {
    String connectionName;
    String userName;
    String password;
    String internalIp;
    String externalIp;
    String port;
    String serialNumber;
    String deviceSerial;
    boolean cloud;
    boolean login;
    long lastLogin;
    boolean versionError;
    transient boolean connected;
    public transient int connectionErrorCount;

    public Connection() {
    }

    /**
     * Made from the address fields and the user name, so a home read again from a QR code finds
     * its saved entry.
     */
    public String toId() {
        return (cloud ? "cloud:" + serialNumber : internalIp + ":" + externalIp + ":" + port) + ":" + userName;
    }

    public String getId() {
        return toId();
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInternalIp() {
        return internalIp;
    }

    public void setInternalIp(String internalIp) {
        this.internalIp = internalIp;
    }

    public String getExternalIp() {
        return externalIp;
    }

    public void setExternalIp(String externalIp) {
        this.externalIp = externalIp;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public boolean isCloud() {
        return cloud;
    }

    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * Has no getter in this class; the flag is still saved with the other plain fields.
     */
    public void setVersionError(boolean versionError) {
        this.versionError = versionError;
    }
}
