/*
 * Drives serial rotors from DeviceFactory through a PlayedDevice reached over a Pty, checking the
 * exact bytes each rotor writes and the RotorEvents it reports for the device's replies. Each test
 * closes the device, the Pty and the rotor in try-with-resources, so the port is released even
 * when an assertion fails. Events arrive on another thread, so they are gathered in copy-on-write
 * lists and awaited with time limits.
 */
package com.lanlabex.rotor;

import static com.lanlabex.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlabex.TestSupport.PlayedDevice;
import com.lanlabex.TestSupport.Pty;
import com.lanlabex.event.EEUpdateEvent;
import com.lanlabex.event.RotorCommandEvent;
import com.lanlabex.event.RotorEvent;
import com.lanlabex.event.RotorQueryEvent;
import com.lanlabex.event.RotorStopEvent;
import com.lanlabex.gh_everyware_server.DeviceFactory;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RotorProtocolTest {

    private static final char OK = RotorEvent.STATUS_OK;

    /**
     * The listener is added before any reply is sent, so no event is missed; the copy-on-write
     * list lets the test thread read while the delivering thread appends.
     */
    private static List<RotorEvent> events(SerialRotor rotor) {
        List<RotorEvent> events = new CopyOnWriteArrayList<>();
        rotor.addRotorEventListener(events::add);
        return events;
    }

    /**
     * Headings are compared with exact double equality, so the expected value must be the parsed
     * heading, e.g. 45.0 for the reply "045;"; the failure message lists every heading/status pair
     * seen.
     */
    private static void awaitEvent(List<RotorEvent> events, double heading, char status) {
        await(() -> events.stream().anyMatch(e -> e.getHeading() == heading && e.getStatus() == status), 5000,
                "no event " + heading + "/" + status + " among " + events.stream().map(e -> e.getHeading() + "/"
                        + e.getStatus()).toList());
    }

    /** Waits until the device has the whole text, then checks that nothing else came. */
    private static void assertReceived(PlayedDevice dev, String text) {
        dev.awaitReceived(text, 5000);
        // Carriage returns become a visible \r on both sides only for the failure message; the
        // comparison stays exact, so one extra trailing command fails.
        assertEquals(text.replace("\r", "\\r"), dev.received().replace("\r", "\\r"));
    }

    /**
     * Rotors whose name differs from the event's name ignore it, as the tests with "other" show.
     */
    private static void command(SerialRotor rotor, String name, double heading) {
        rotor.rotorCommandOccurred(new RotorCommandEvent(RotorProtocolTest.class, name, heading));
    }

    private static void stop(SerialRotor rotor, String name) {
        rotor.rotorStopEventOccurred(new RotorStopEvent(RotorProtocolTest.class, name));
    }

    /** The statuses of the events so far, once the Swing event thread has delivered them. */
    private static String statuses(List<RotorEvent> events) throws Exception {
        CountDownLatch delivered = new CountDownLatch(1);
        // invokeLater runs tasks in posting order, so once this countdown runs, every event queued
        // on the Swing thread before it has been delivered.
        SwingUtilities.invokeLater(delivered::countDown);
        assertTrue(delivered.await(5, TimeUnit.SECONDS), "the Swing event thread is stuck");
        return events.stream().map(e -> String.valueOf(e.getStatus())).collect(Collectors.joining());
    }

    @Test
    void dcuRotorPollsByItself() throws Exception {
        try (PlayedDevice dev = new PlayedDevice(); Pty pty = new Pty(dev.port)) {
            SerialRotor rotor = DeviceFactory.getDCURotor("dcu", pty.path);
            try (AutoCloseable c = rotor::closeConnection) {
                List<RotorEvent> events = events(rotor);
                // Two polls with no queryPosition call show that the DCU rotor polls by itself;
                // the regex then allows nothing but whole BI2; commands.
                dev.awaitReceived("BI2;BI2;", 6000);
                assertTrue(dev.received().matches("(BI2;)+"), dev.received());
                dev.send("200.5;");
                awaitEvent(events, 200.5, OK);
            }
        }
    }

    @Test
    void turnsInTheFormOfTheLastReplyStopsAndReportsHeadings() throws Exception {
        Locale before = Locale.getDefault();
        // a comma locale must not reach the rotor's decimal point
        Locale.setDefault(Locale.GERMANY);
        try (PlayedDevice dev = new PlayedDevice(); Pty pty = new Pty(dev.port)) {
            SerialRotor rotor = DeviceFactory.getSerialRotor("yagi", pty.path);
            try (AutoCloseable c = rotor::closeConnection) {
                List<RotorEvent> events = events(rotor);
                // With no reply yet, the expected bytes hold nothing for the two turns: 45.26 goes
                // out rounded as AP2045;AM2; and the query as BI2;.
                command(rotor, "yagi", RotorCommandEvent.TURN_CW);
                command(rotor, "yagi", RotorCommandEvent.TURN_CCW);
                command(rotor, "yagi", 45.26);
                rotor.queryPosition();
                assertReceived(dev, "AP2045;AM2;BI2;");
                // After this decimal reply, 45.26 goes out as AP2045.3 with a carriage return,
                // TURN_CW as AB0;, TURN_CCW as AA0; and stop as a lone ';'.
                dev.send("123.4;");
                awaitEvent(events, 123.4, OK);
                // Emptied so the next check sees only the second batch.
                dev.clear();
                command(rotor, "yagi", 45.26);
                command(rotor, "yagi", RotorCommandEvent.TURN_CW);
                command(rotor, "yagi", RotorCommandEvent.TURN_CCW);
                stop(rotor, "yagi");
                assertReceived(dev, "AP2045.3\r;AB0;AA0;;");
                dev.send("045;");
                awaitEvent(events, 45.0, OK);
            }
        } finally {
            // Restored in finally so later tests in the same JVM do not run under the German
            // locale.
            Locale.setDefault(before);
        }
    }

    @Test
    void aWholeDegreeReplyMakesItAnRt20AgainAndOtherNamesAreIgnored() throws Exception {
        try (PlayedDevice dev = new PlayedDevice(); Pty pty = new Pty(dev.port)) {
            DefaultSerialRotor rotor = (DefaultSerialRotor) DeviceFactory.getSerialRotor("rt", pty.path);
            try (AutoCloseable c = rotor::closeConnection) {
                List<RotorEvent> events = events(rotor);
                // A decimal reply and then a whole-degree one; waiting for 45.0 makes sure both
                // were read before any command goes out.
                dev.send("123.4;045;");
                awaitEvent(events, 45.0, OK);
                // Now TURN_CW sends nothing and everything for "other" is ignored, so only two
                // headings reach the device: 3.4 rounds to 003 and 200.5 rounds up to 201.
                command(rotor, "rt", RotorCommandEvent.TURN_CW);
                command(rotor, "other", 100);
                stop(rotor, "other");
                rotor.rotorQueryOccurred(new RotorQueryEvent(this, "other"));
                command(rotor, "rt", 3.4);
                command(rotor, "rt", 200.5);
                assertReceived(dev, "AP2003;AM2;AP2201;AM2;");
            }
        }
    }

    @Test
    void eeSettingsAndQueries() throws Exception {
        try (PlayedDevice dev = new PlayedDevice(); Pty pty = new Pty(dev.port)) {
            DefaultSerialRotor rotor = (DefaultSerialRotor) DeviceFactory.getSerialRotor("ee", pty.path);
            try (AutoCloseable c = rotor::closeConnection) {
                List<RotorEvent> events = events(rotor);
                List<EEUpdateEvent> ee = new CopyOnWriteArrayList<>();
                rotor.addEEUpdateListener(ee::add);
                rotor.setMaxSpeed(7);
                rotor.queryMaxSpeed();
                assertReceived(dev, "WG27;RG0;");
                // The first reply is the ACK; only the second yields an EE update, read as
                // register G with value 7.
                dev.send("\006;G\0017;");
                await(() -> !ee.isEmpty(), 5000, "no EE update");
                assertEquals("G=7", ee.get(0).getRegister() + "=" + ee.get(0).getValue());
                assertEquals(1, ee.size());
                assertEquals("", statuses(events), "the ACK gave a rotor event");
            }
        }
    }

    @Test
    void aHeadingReplyRestartsTheUnansweredCountAndErrorsKeepTheLastHeading() throws Exception {
        try (PlayedDevice dev = new PlayedDevice(); Pty pty = new Pty(dev.port)) {
            SerialRotor rotor = DeviceFactory.getSerialRotor("count", pty.path);
            try (AutoCloseable c = rotor::closeConnection) {
                List<RotorEvent> events = events(rotor);
                for (int i = 0; i < 5; i++) {
                    rotor.queryPosition();
                }
                dev.send("123.4;");
                awaitEvent(events, 123.4, OK);
                // Without the reset, the first of these would be the sixth unanswered query;
                // instead the only event is the OK one.
                for (int i = 0; i < 5; i++) {
                    rotor.queryPosition();
                }
                assertEquals("0", statuses(events));
                // The sixth unanswered query in a row gives an error that keeps the last heading.
                rotor.queryPosition();
                awaitEvent(events, 123.4, RotorEvent.STATUS_ERROR);
                // a whole-degree reply restarts the count too
                dev.send("045;");
                awaitEvent(events, 45.0, OK);
                for (int i = 0; i < 5; i++) {
                    rotor.queryPosition();
                }
                assertEquals("050", statuses(events));
                rotor.queryPosition();
                awaitEvent(events, 45.0, RotorEvent.STATUS_ERROR);
            }
        }
    }

    @Test
    void clonedRotorFollowsWithOffsetAndTurnsTheModelLessTheOffset() throws Exception {
        try (PlayedDevice dev = new PlayedDevice(); Pty pty = new Pty(dev.port)) {
            SerialRotor model = DeviceFactory.getSerialRotor("model", pty.path);
            try (AutoCloseable c = model::closeConnection) {
                // Offset 30: the model's 350.0 plus 30 wraps to 20.0, reported with the clone
                // status.
                SerialRotor clone = DeviceFactory.getClonedRotor("clone", pty.path, "N/A", "N/A", false, 30.0);
                List<RotorEvent> events = events(clone);
                dev.send("350.0;");
                awaitEvent(events, 20.0, RotorEvent.STATUS_CLONE);
                // The model is turned to the heading less the offset: 10 − 30 = −20, wrapped to
                // 340.0, in decimal form because the last reply was decimal.
                command(clone, "clone", 10);
                assertReceived(dev, "AP2340.0\r;");
            }
        }
    }

    @Test
    void cloneWrapsBothWaysForwardsTurnAndStopAndNeedsAnOpenRotor() throws Exception {
        try (PlayedDevice dev = new PlayedDevice(); Pty pty = new Pty(dev.port)) {
            SerialRotor model = DeviceFactory.getSerialRotor("model2", pty.path);
            try (AutoCloseable c = model::closeConnection) {
                SerialRotor clone = DeviceFactory.getClonedRotor("clone2", pty.path, "N/A", "N/A", false, -30.0);
                List<RotorEvent> events = events(clone);
                // Offset −30: 10.0 − 30 wraps to 340.0, and a clone heading of 350 sends 350 + 30
                // = 380, wrapped to 20.0.
                dev.send("010.0;");
                awaitEvent(events, 340.0, RotorEvent.STATUS_CLONE);
                command(clone, "clone2", 350);
                command(clone, "clone2", RotorCommandEvent.TURN_CCW);
                // Named for the model, not the clone, so nothing is sent; the stop that follows
                // goes out as ';'.
                command(clone, "model2", 100);
                stop(clone, "clone2");
                assertReceived(dev, "AP2020.0\r;AA0;;");
            }
            // Once the model is closed its path has no rotor, just like a path that never had one.
            for (String port : List.of(pty.path, pty.path + "-none")) {
                Exception e = assertThrows(Exception.class,
                        () -> DeviceFactory.getClonedRotor("c", port, "N/A", "N/A", false, 0.0), port);
                assertTrue(e.getMessage().contains("does not have a rotor"), e.getMessage());
            }
        }
    }

    @Test
    void serialCommandRotorPassesDollarCommandsAndPollsTheUndefinedHeading() throws Exception {
        try (PlayedDevice dev = new PlayedDevice(); Pty pty = new Pty(dev.port)) {
            SerialRotor rotor = DeviceFactory.getSerialCommand("cmd", pty.path, 9600);
            try (AutoCloseable c = rotor::closeConnection) {
                List<RotorEvent> events = events(rotor);
                // Only text for this rotor's name that starts with '$' is sent, with the '$'
                // stripped.
                rotor.rotorCommandOccurred(new RotorCommandEvent(this, "cmd", "AP2200;"));
                rotor.rotorCommandOccurred(new RotorCommandEvent(this, "other", "$AP2300;"));
                rotor.rotorCommandOccurred(new RotorCommandEvent(this, "cmd", "$AP2100;AM2;"));
                assertReceived(dev, "AP2100;AM2;");
                // The heading 999.9 with the fixed status comes without more bytes reaching the
                // device, as the next check confirms.
                awaitEvent(events, 999.9, RotorEvent.STATUS_FIXED);
                assertEquals("AP2100;AM2;", dev.received());
            }
        }
    }
}
