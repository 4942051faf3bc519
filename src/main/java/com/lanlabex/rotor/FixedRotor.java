/*
 * Reports a constant heading with no serial traffic. A background thread, started by the
 * constructor, calls queryPosition about every 2000 ms, and each call fires a STATUS_FIXED
 * RotorEvent after a 500 ms delay on its own thread. Query events get a STATUS_OK reply at once.
 * Commands, stops and serial events are ignored.
 */
package com.lanlabex.rotor;

import com.lanlabex.event.RotorCommandEvent;
import com.lanlabex.event.RotorEvent;
import com.lanlabex.event.RotorQueryEvent;
import com.lanlabex.event.RotorStopEvent;

import java.io.IOException;

import javax.comm.SerialPortEvent;

public class FixedRotor extends SerialRotor {

    private final double heading;
    private volatile boolean open;
    private final PollThread pollThread;

    public FixedRotor(double heading) {
        this.heading = heading;
        open = true;
        pollThread = new PollThread();
        pollThread.start();
    }

    @Override
    public void openConnection(String port) {
        open = true;
    }

    @Override
    public void closeConnection() {
        open = false;
        // Ends the poll loop once its current sleep finishes; openConnection only sets the flag
        // and does not start polling again.
        pollThread.kill();
    }

    public void serialEvent(SerialPortEvent event) {
    }

    @Override
    public void queryPosition() throws IOException {
        final SerialRotor rotor = this;

        //wrap in a thread
        new Thread() {

            @Override
            public void run() {
                //short delay before reporting
                try {
                    Thread.sleep(500);
                    fireRotorEvent(new RotorEvent(rotor, heading, RotorEvent.STATUS_FIXED, 0));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public boolean isPortOpen() {
        return open;
    }

    @Override
    public void rotorCommandOccurred(RotorCommandEvent evt) {
    }

    @Override
    public void rotorQueryOccurred(RotorQueryEvent evt) {
        // Answers every query, whatever rotor it names, at once rather than after the 500 ms
        // delay.
        fireRotorEvent(new RotorEvent(this, heading, RotorEvent.STATUS_OK, 0));
    }

    class PollThread extends Thread {

        private volatile boolean kill = false;

        public void kill() {
            kill = true;
        }

        @Override
        public void run() {

            // kill is volatile so that a flag set by closeConnection on another thread is seen
            // here.
            while (!kill) {
                try {
                    queryPosition();
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void rotorStopEventOccurred(RotorStopEvent evt) {
    }
    
}
