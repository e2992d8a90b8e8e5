/*
 * Checks the Scanner and WeightScales singletons by feeding them lines through socat
 * pseudo-terminal pairs. openPair links one pty end as the device's SerialPort and returns a
 * stream to the other end; bytes written there arrive at the listener the device registered. Both
 * singletons and socat processes live for the whole class and are shut down in stop.
 */
package com.ralderia.wms.wmsclient.device;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Each device reads a socat pseudo-terminal, opened the way WMSClient opens the configured port;
 * the test writes to the other end as the device would.
 */
class SerialDevicesTest {

    /**
     * Static so that openPair, which is static, can create the pty links in it.
     */
    @TempDir
    static Path dir;

    /**
     * Every socat started is kept here so stop can end each one.
     */
    private static final List<Process> socats = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startPlatform() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    /**
     * The devices are shut down before socat is destroyed, so their ports are not left reading
     * ends that vanish.
     */
    @AfterAll
    static void stop() {
        Scanner.getInstance().shutdown();
        WeightScales.getInstance().shutdown();
        socats.forEach(Process::destroy);
    }

    /** Starts a pty pair and opens its device end; returns the end the device writes to. */
    private static OutputStream openPair(String name, SerialPortDataListener device, Consumer<SerialPort> setPort) throws Exception {
        Path port = dir.resolve(name);
        Path feed = dir.resolve(name + "Feed");
        try {
            // socat creates two linked pty devices and places symlinks at port and feed.
            socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + feed).start());
        } catch (IOException e) {
            // A missing socat binary fails the start with an IOException; the assumption then
            // skips the test instead of failing it.
            assumeTrue(false, "socat is not installed");
        }
        // socat creates the links asynchronously, so this polls at most 100 times 50 ms, about 5
        // seconds, for both to exist.
        for (int i = 0; i < 100 && !(Files.exists(port) && Files.exists(feed)); i++) {
            Thread.sleep(50);
        }
        SerialPort serialPort = SerialPort.getCommPort(port.toString());
        serialPort.setNumDataBits(8);
        serialPort.setNumStopBits(1);
        serialPort.setParity(0);
        serialPort.setBaudRate(115200);
        assertTrue(serialPort.openPort());
        // The device is added as the port's data listener, so whatever is read from the port goes
        // straight to the device.
        serialPort.addDataListener(device);
        setPort.accept(serialPort);
        // Writing to the feed end is what makes data arrive at the device's port.
        return new FileOutputStream(feed.toFile());
    }

    private static void write(OutputStream out, String text) throws IOException {
        // The flush matters because each call is meant to reach the device as its own chunk, which
        // the partial-line checks depend on.
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Test
    void barcodeLineReachesListenerOnlyWhenWhole() throws Exception {
        BlockingQueue<String> barcodes = new LinkedBlockingQueue<>();
        // The assertion in the listener checks that barcodes are delivered on the FX application
        // thread.
        Scanner.getInstance().addListener(barcode -> {
            assertTrue(Platform.isFxApplicationThread());
            barcodes.add(barcode);
        });
        try (OutputStream feed = openPair("ttyScanner", Scanner.getInstance(), Scanner.getInstance()::setPort)) {
            write(feed, "460000");
            // An unterminated fragment must produce nothing within half a second.
            assertNull(barcodes.poll(500, TimeUnit.MILLISECONDS));
            // The first write completes the earlier fragment to 4600000000017 with CRLF; the
            // second barcode ends in a bare CR and must still be delivered.
            write(feed, "0000017\r\n2000000000015\r");
            assertEquals("4600000000017", barcodes.poll(5, TimeUnit.SECONDS));
            assertEquals("2000000000015", barcodes.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void weightIsParsedFromScalesLine() throws Exception {
        BlockingQueue<Double> weights = new LinkedBlockingQueue<>();
        WeightScales.getInstance().addListener(weights::add);
        try (OutputStream feed = openPair("ttyScales", WeightScales.getInstance(), WeightScales.getInstance()::setPort)) {
            // Joined with the next write this reads ST,GS,+  1,250kg, where the comma is the
            // decimal mark, giving 1.250, that is 1.25.
            write(feed, "ST,GS,+  1,2");
            assertNull(weights.poll(500, TimeUnit.MILLISECONDS));
            write(feed, "50kg\r\n");
            assertEquals(1.25, weights.poll(5, TimeUnit.SECONDS));
            // The last parsed weight is also kept and returned by getWeight.
            assertEquals(1.25, WeightScales.getInstance().getWeight());
            // A sign spaced from its number is still the number's: a tared scale below zero.
            write(feed, "ST,GS,-  0.020kg\r\n");
            assertEquals(-0.02, weights.poll(5, TimeUnit.SECONDS));
        }
    }
}
