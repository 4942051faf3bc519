package com.lanlabex.wio;

import com.lanlabex.rotor.CablePullListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.comm.SerialPort;

/**
 * The radio base unit ("GHE Base"), on a serial port or on a TCP link. The link carries API
 * frames: 0x7E, a two-byte length of the frame data, the frame data (its first byte the frame
 * type) and a checksum. The base reads the link on a thread of its own and hands each whole frame
 * to the remote it belongs to.
 */
public class WioBase extends Thread {

    private final SerialPort serialPort;
    private final InputStream in;
    private final OutputStream out;
    private final Object writeLock = new Object();
    private final Map<Integer, WioPhysicalRemote> remotes = Collections.synchronizedMap(new HashMap<>());
    private final Set<CablePullListener> cablePullListeners = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean closed = false;

    public WioBase(SerialPort serialPort) {
        this(serialPort, serialPort.getInputStream(), serialPort.getOutputStream());
    }

    public WioBase(InputStream in, OutputStream out) {
        this(null, in, out);
    }

    private WioBase(SerialPort serialPort, InputStream in, OutputStream out) {
        super("WioBase");
        this.serialPort = serialPort;
        this.in = in;
        this.out = out;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                if (readByte() == 0x7E) {
                    readFrame();
                }
            }
        } catch (IOException ex) {
            if (closed) {
                return;
            }
            ex.printStackTrace();
            close();
            List<CablePullListener> listeners;
            synchronized (cablePullListeners) {
                listeners = new ArrayList<>(cablePullListeners);
                cablePullListeners.clear();
            }
            for (CablePullListener l : listeners) {
                l.cablePulled();
            }
        }
    }

    /**
     * A serial read that ends on the receive timeout is no failure: reading goes on. The end of
     * a TCP stream is.
     */
    private int readByte() throws IOException {
        int b;
        while ((b = in.read()) == -1) {
            if (serialPort == null || closed) {
                throw new EOFException("The link to the base unit is closed");
            }
        }
        return b;
    }

    private void readFrame() throws IOException {
        int length = (readByte() << 8) | readByte();
        byte[] frame = new byte[length + 4];
        frame[0] = 0x7E;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        int sum = 0;
        for (int i = 3; i < frame.length; i++) {
            frame[i] = (byte) readByte();
            sum += frame[i];
        }
        // the checksum is 0xFF less the low byte of the sum of the frame data
        if ((sum & 0xFF) != 0xFF) {
            return;
        }
        int address;
        switch (frame[3] & 0xFF) {
            case 0x88: // answer to a local command: the base itself
                address = 0;
                break;
            case 0x97: // answer to a remote command, from 0x10 and the address
                address = frame[14] & 0xFF;
                break;
            case 0x81: // data from a 16-bit address
                address = frame[5] & 0xFF;
                break;
            default:
                return;
        }
        WioPhysicalRemote remote = remotes.get(address);
        if (remote != null) {
            remote.processData(frame);
        }
    }

    public void sendData(byte[] frame) throws IOException {
        synchronized (writeLock) {
            if (closed) {
                throw new IOException("The link to the base unit is closed");
            }
            out.write(frame);
            out.flush();
        }
    }

    public WioPhysicalRemote getPhysicalRemote(int address, String wioHardwareType) {
        return remotes.computeIfAbsent(address, a -> new WioPhysicalRemote(this, a, wioHardwareType));
    }

    public IWioRotor getRotor(int address) {
        WioPhysicalRemote remote = remotes.get(address);
        return remote == null ? null : remote.getRotor();
    }

    /**
     * Forgets the remote; with no remote left the base closes its link.
     */
    public void wioPhysicalRemoteClosed(WioPhysicalRemote remote) {
        synchronized (remotes) {
            remotes.remove(remote.getAddress(), remote);
            if (!remotes.isEmpty()) {
                return;
            }
        }
        close();
    }

    public void addCablePullListener(CablePullListener listener) {
        cablePullListeners.add(listener);
    }

    private void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (serialPort != null) {
                serialPort.close();
            } else {
                in.close();
                out.close();
            }
            // the reader ends before a caller asks isAlive() again
            if (Thread.currentThread() != this) {
                join(5000);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
