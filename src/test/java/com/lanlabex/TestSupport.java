package com.lanlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Test helpers: a pty that socat bridges to a TCP port, device stand-ins and devices that a test
 * plays on TCP, and waiting on Swing.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public interface Server {
        void serve(ServerSocket server) throws IOException;
    }

    /**
     * Starts a device stand-in's serve loop (devices.RotorController::serve, devices.BaseUnit::serve)
     * on a free loopback port, and gives that port.
     */
    public static int startStandIn(Server standIn) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                standIn.serve(server);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /**
     * A pty that socat makes, its other end connected to a TCP port on this machine. The program
     * opens {@link #path} as a serial port.
     */
    public static final class Pty implements AutoCloseable {
        public final String path;
        private final Process socat;

        public Pty(int tcpPort) throws IOException {
            path = Files.createTempDirectory("pty").resolve("tty").toString();
            socat = new ProcessBuilder("socat", "-d", "-d", "pty,link=" + path + ",raw,echo=0", "tcp:127.0.0.1:" + tcpPort)
                    .redirectErrorStream(true).start();
            CountDownLatch ready = new CountDownLatch(1);
            Thread log = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(socat.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.contains("starting data transfer loop")) {
                            ready.countDown();
                        }
                    }
                } catch (IOException e) {
                    // socat ended
                }
            });
            log.setDaemon(true);
            log.start();
            // socat sets the pty's terminal modes after it makes the link, and is done once it moves
            // data; a port opened earlier could lose its read timeout
            await(() -> ready.getCount() == 0, 5000, "socat made no pty at " + path);
        }

        @Override
        public void close() throws InterruptedException {
            socat.destroy();
            socat.waitFor();
        }
    }

    /**
     * A device that the test plays: it takes one TCP connection, keeps every byte that arrives and
     * sends what the test gives it.
     */
    public static final class PlayedDevice implements AutoCloseable {
        public final int port;
        private final ServerSocket server;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private volatile Socket socket;

        public PlayedDevice() throws IOException {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            port = server.getLocalPort();
            Thread t = new Thread(() -> {
                try {
                    socket = server.accept();
                    InputStream in = socket.getInputStream();
                    int b;
                    while ((b = in.read()) != -1) {
                        synchronized (received) {
                            received.write(b);
                        }
                    }
                } catch (IOException e) {
                    // the test closed the device
                }
            });
            t.setDaemon(true);
            t.start();
        }

        public byte[] receivedBytes() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        /** What arrived so far, one char a byte. */
        public String received() {
            return new String(receivedBytes(), StandardCharsets.ISO_8859_1);
        }

        /**
         * The API frames that arrived so far (0x7E, two length bytes, frame data, checksum), each
         * checked for its start and checksum.
         */
        public List<byte[]> frames() {
            List<byte[]> frames = new ArrayList<>();
            byte[] in = receivedBytes();
            for (int i = 0; i + 3 < in.length; ) {
                assertEquals(0x7E, in[i] & 0xFF, "no frame starts at " + i);
                int end = i + 4 + ((in[i + 1] & 0xFF) << 8 | in[i + 2] & 0xFF);
                if (end > in.length) {
                    break;
                }
                byte[] f = Arrays.copyOfRange(in, i, end);
                assertEquals(0xFF, dataSum(f, f.length) & 0xFF, "bad checksum");
                frames.add(f);
                i = end;
            }
            return frames;
        }

        public void clear() {
            synchronized (received) {
                received.reset();
            }
        }

        public void awaitReceived(String part, long ms) {
            await(() -> received().contains(part), ms, "the device never received " + part.replace("\r", "\\r")
                    + "; it received " + received().replace("\r", "\\r"));
        }

        public void send(byte[] bytes) throws IOException {
            await(() -> socket != null, 5000, "nothing connected to the device");
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        }

        public void send(String s) throws IOException {
            send(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        @Override
        public void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
            server.close();
        }
    }

    /** An API frame around the frame data given (one char a byte), with its length and checksum. */
    public static byte[] frame(String data) {
        byte[] f = ("\u007E\u0000\u0000" + data + "\u0000").getBytes(StandardCharsets.ISO_8859_1);
        f[2] = (byte) data.length();
        f[f.length - 1] = (byte) (0xFF - dataSum(f, f.length - 1));
        return f;
    }

    private static int dataSum(byte[] f, int end) {
        int sum = 0;
        for (int i = 3; i < end; i++) {
            sum += f[i];
        }
        return sum;
    }

    public static void await(BooleanSupplier condition, long ms, String failure) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(failure);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** Every component of that type under the container, in the order they were added. */
    public static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** The connect toggle of a Device Manager row (its PTT JCheckBox is a toggle too). */
    public static JToggleButton connectButton(Container row) {
        return find(row, JToggleButton.class).stream().filter(b -> !(b instanceof JCheckBox)).findFirst().get();
    }

    public static void awaitText(Container row, String text) {
        await(() -> text.equals(connectButton(row).getText()), 10000, "row shows " + connectButton(row).getText());
    }

    /** The showing window of that type. */
    public static <T extends Window> T awaitWindow(Class<T> type, long ms) {
        AtomicReference<T> found = new AtomicReference<>();
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found.set(type.cast(w));
                    return true;
                }
            }
            return false;
        }, ms, "no " + type.getSimpleName() + " showed");
        return found.get();
    }

    /**
     * Waits for a JOptionPane dialog, closes it with the option given (null to close it with no
     * choice) and gives its message.
     */
    public static String answerDialog(Object option, long ms) throws Exception {
        JDialog dialog = awaitWindow(JDialog.class, ms);
        return onEdt(() -> {
            JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class).get(0);
            pane.setValue(option);
            dialog.dispose();
            return String.valueOf(pane.getMessage());
        });
    }

    /** Waits for an input dialog, types the text into it and presses OK; gives its message. */
    public static String answerInput(String text, long ms) throws Exception {
        JDialog dialog = awaitWindow(JDialog.class, ms);
        return onEdt(() -> {
            JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class).get(0);
            pane.setInputValue(text);
            pane.setValue(JOptionPane.OK_OPTION);
            dialog.dispose();
            return String.valueOf(pane.getMessage());
        });
    }

    /** Removes the settings files that the program writes into its working folder. */
    public static void cleanWorkingFolder() throws IOException {
        File dir = new File(System.getProperty("user.dir"));
        for (File f : dir.listFiles()) {
            if (f.isFile()) {
                Files.delete(f.toPath());
            }
        }
        File profiles = new File(dir, "wioProfiles");
        if (profiles.isDirectory()) {
            for (File f : profiles.listFiles()) {
                Files.delete(f.toPath());
            }
        }
    }

    public static Path workingFolder() {
        return new File(System.getProperty("user.dir")).toPath();
    }
}
