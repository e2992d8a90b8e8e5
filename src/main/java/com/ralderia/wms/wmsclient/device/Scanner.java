package com.ralderia.wms.wmsclient.device;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import javafx.application.Platform;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The barcode scanner on a serial port. It is the data listener of its port: the bytes received
 * are collected until a line end (CR or LF), and each non-empty line is handed as a barcode to
 * every listener on the JavaFX thread.
 */
public class Scanner implements SerialPortDataListener {

    private static Scanner instance;

    private final List<ScannerListener> listeners = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private SerialPort port;

    private Scanner() {
    }

    public static synchronized Scanner getInstance() {
        if (instance == null) {
            instance = new Scanner();
        }
        return instance;
    }

    public void setPort(SerialPort port) {
        this.port = port;
    }

    public void addListener(ScannerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ScannerListener listener) {
        listeners.remove(listener);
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
            String barcode = buffer.toString(StandardCharsets.UTF_8).trim();
            buffer.reset();
            if (!barcode.isEmpty()) {
                Platform.runLater(() -> listeners.forEach(listener -> listener.onBarcodeScanned(barcode)));
            }
        }
    }

    /**
     * Closes the port and forgets the listeners: a restart opens the port again and the new main
     * window registers its own.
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
