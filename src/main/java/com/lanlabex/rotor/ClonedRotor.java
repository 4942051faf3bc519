package com.lanlabex.rotor;

import com.lanlabex.event.RotorCommandEvent;
import com.lanlabex.event.RotorEvent;
import com.lanlabex.event.RotorEventListener;
import com.lanlabex.event.RotorQueryEvent;
import com.lanlabex.event.RotorStopEvent;

import java.io.IOException;

import javax.comm.SerialPortEvent;

/**
 * This class represents one rotor that is connected to tracking other rotor,
 * an offset for headings is provided.
 */
public class ClonedRotor extends SerialRotor implements RotorEventListener {

    private SerialRotor model;
    private boolean open = false;
    private double offset = 0;
    public static final int MODEL_UNKNOWN = -1;
    public static final int MODEL_RT20 = 20;
    public static final int MODEL_RT21 = 21;
    /**
     * Sentinel headings far outside 0 to 360, so they cannot be mistaken for real turn targets.
     */
    public static double TURN_CCW = -10000000;
    public static double TURN_CW = -20000000;
    protected int modelnumber = MODEL_UNKNOWN;

    /**
     * Create a new rotor that follows the given model rotor, shifted by an
     * offset, and register it as a listener for the model's rotor events.
     *
     * @param name is the name used to identify this rotor.
     * @param model is the rotor this rotor follows.
     * @param myOffset is the heading offset relative to the model rotor.
     */
    public ClonedRotor(String name, SerialRotor model, Double myOffset) {
        // Auto-unboxed, so a null myOffset throws NullPointerException.
        offset = myOffset;
        this.model = model;
        this.setName(name);
        // From here until closeConnection, every heading report from the model is passed through
        // rotorEventOccurred.
        model.addRotorEventListener(this);
        open = true;
    }

    public boolean isPortOpen() {
        return open;
    }

    @Override
    public void closeConnection() throws IOException {
        // The model's port stays open; only this rotor stops following it.
        model.removeRotorEventListener(this);
        open = false;
    }

    public void queryPosition() throws IOException {
        model.queryPosition();
    }

    public void rotorCommandOccurred(RotorCommandEvent evt) {
        // Commands are acted on only when addressed to this rotor's name, then re-addressed to the
        // model.
        if (evt.getRotor().equals(getName())) {
            if (evt.getHeading() == RotorCommandEvent.TURN_CCW) {
                model.rotorCommandOccurred(new RotorCommandEvent(this, model.getName(), TURN_CCW));
            } else if (evt.getHeading() == RotorCommandEvent.TURN_CW) {
                model.rotorCommandOccurred(new RotorCommandEvent(this, model.getName(), TURN_CW));
            } else {
                System.out.println("matched this cloned rotor");
                System.out.println("turn this rotator " + model.getName() + " " + (evt.getHeading() - offset));
                // One wrap step keeps the result in [0, 360) when the offset is within plus or
                // minus 360. For example, a command of 10 with offset 30 gives -20, which becomes
                // 340.
                double heading = evt.getHeading() - offset;
                if (heading < 0.0) {
                    heading += 360.0;
                }
                if (heading >= 360.0) {
                    heading -= 360.0;
                }
                model.rotorCommandOccurred(new RotorCommandEvent(this, model.getName(), heading));
            }
        }
    }

    /**
     * Unlike commands and stops, every query is forwarded with no name check.
     */
    public void rotorQueryOccurred(RotorQueryEvent evt) {
        model.rotorQueryOccurred(new RotorQueryEvent(evt.getSource(), model.getName()));
    }

    public void rotorStopEventOccurred(RotorStopEvent evt) {
        if (evt.getRotor().equals(getName())) {
            model.rotorStopEventOccurred(new RotorStopEvent(evt.getSource(), model.getName()));
        }
    }

    public double getOffset() {
        return offset;
    }

    public void serialEvent(SerialPortEvent event) {
    }

    /**
     * The loops wrap any offset into [0, 360). For example, a model heading of 350 with offset 30
     * gives 380, which becomes 20.
     */
    public void rotorEventOccurred(RotorEvent evt) {
        double heading = evt.getHeading() + offset;
        while (heading < 0.0) {
            heading += 360.0;
        }
        while (heading >= 360.0) {
            heading -= 360.0;
        }
        fireRotorEvent(new RotorEvent(this, heading, RotorEvent.STATUS_CLONE, 0));
    }
}
