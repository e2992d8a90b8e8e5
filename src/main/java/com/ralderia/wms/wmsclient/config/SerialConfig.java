package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Serial port settings of a device (scanner, weight scales, printer), saved in the settings file.
 * Parity and stop bits take the jSerialComm constants. successful is set at run time once the port
 * has been opened, and is not saved.
 */
public class SerialConfig {

    @JsonProperty("port_name")
    private String portName;

    @JsonProperty("data_bits")
    private int dataBits = 8;

    @JsonProperty("stop_bits")
    private int stopBits = 1;

    @JsonProperty("parity")
    private int parity;

    @JsonProperty("baud_rate")
    private int baudRate = 115200;

    @JsonIgnore
    private boolean successful;

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    @JsonIgnore
    public void setSucccessful(boolean successful) {
        this.successful = successful;
    }

    @Override
    public String toString() {
        return "SerialConfig{portName='" + portName + "', dataBits=" + dataBits + ", stopBits=" + stopBits
                + ", parity=" + parity + ", baudRate=" + baudRate + ", successful=" + successful + '}';
    }
}
