package com.ralderia.wms.wmsclient.device;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import javafx.application.Platform;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The weight scales on a serial port. It is the data listener of its port: the bytes received
 * are collected until a line end (CR or LF), and the first number in the line, with a point or a
 * comma before its fraction and its sign next to it or spaced from it, is the weight; any status
 * or unit text around it is ignored, and a line without a number is skipped. The weight is kept
 * for getWeight and handed to every listener on the JavaFX thread.
 */
public class WeightScales implements SerialPortDataListener {

    private static final Pattern WEIGHT = Pattern.compile("[-+]?\\s*\\d+(?:[.,]\\d+)?");

    private static WeightScales instance;

    private final List<WeightScalesListener> listeners = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private SerialPort port;

    private volatile double weight;

    private WeightScales() {
    }

    public static synchronized WeightScales getInstance() {
        if (instance == null) {
            instance = new WeightScales();
        }
        return instance;
    }

    public void setPort(SerialPort port) {
        this.port = port;
    }

    public void addListener(WeightScalesListener listener) {
        listeners.add(listener);
    }

    /**
     * The last weight received, 0 before the first.
     */
    public double getWeight() {
        return weight;
    }

    @Override
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        for (byte b : event.getReceivedData()) {
            if (b != '\r' && b != '\n') {
                buffer.write(b);
                continue;
            }
            Matcher matcher = WEIGHT.matcher(buffer.toString(StandardCharsets.US_ASCII));
            buffer.reset();
            if (matcher.find()) {
                double received = Double.parseDouble(matcher.group().replaceAll("\\s", "").replace(',', '.'));
                weight = received;
                Platform.runLater(() -> listeners.forEach(listener -> listener.onWeightReceived(received)));
            }
        }
    }

    /**
     * Closes the port and forgets the listeners: a restart opens the port again and registers
     * its own.
     */
    public void shutdown() {
        if (port != null) {
            port.closePort();
            port = null;
        }
        buffer.reset();
        listeners.clear();
    }
}
