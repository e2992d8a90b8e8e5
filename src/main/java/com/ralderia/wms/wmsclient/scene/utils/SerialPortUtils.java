package com.ralderia.wms.wmsclient.scene.utils;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;

/**
 * Serial ports of this machine, as offered in the settings dialog for the scanner and the weight
 * scales.
 */
public class SerialPortUtils {

    /**
     * System names of the ports present now ("COM3", "ttyUSB0"), the form SerialPort.getCommPort
     * takes back. Each call asks the system again.
     */
    public static String[] getAvailablePorts() {
        return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortName).toArray(String[]::new);
    }
}
