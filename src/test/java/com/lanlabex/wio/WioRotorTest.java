package com.lanlabex.wio;

import static com.lanlabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanlabex.TestSupport.PlayedDevice;
import com.lanlabex.event.RotorCommandEvent;
import com.lanlabex.event.RotorEvent;
import com.lanlabex.gh_everyware_server.DeviceFactory;

import devices.BaseUnit;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A WIO rotor behind the base reached as "RemoteAntenna". */
class WioRotorTest {

    private final List<WioRotor> rotors = new ArrayList<>();
    private PlayedDevice device;

    @AfterEach
    void closeAll() throws Exception {
        for (WioRotor r : rotors) {
            r.closeConnection();
        }
        if (device != null) {
            device.close();
        }
    }

    private WioRotor rotor(int port, int address) throws Exception {
        Files.writeString(workingFolder().resolve("ports.ini"), "RemoteAntenna=127.0.0.1:" + port + "\n");
        WioRotor r = (WioRotor) DeviceFactory.createWIORotor("Mast" + address, "RemoteAntenna", address, "RT-21",
                "wio8", false);
        rotors.add(r);
        return r;
    }

    private static List<RotorEvent> events(WioRotor r) {
        List<RotorEvent> events = new CopyOnWriteArrayList<>();
        r.addRotorEventListener(events::add);
        return events;
    }

    /** The rotor commands that the played base got in 0x01 frames for that address. */
    private List<String> commands(int address) {
        List<String> out = new ArrayList<>();
        for (byte[] f : device.frames()) {
            if (f[3] == 1 && f[5] == 0x10 && f[6] == address && f[7] == 0) {
                out.add(new String(f, 8, f.length - 9, StandardCharsets.ISO_8859_1));
            }
        }
        return out;
    }

    @Test
    void pollReplyBecomesRotorEvent() throws Exception {
        WioRotor rotor = rotor(startStandIn(BaseUnit::serve), 1);
        List<RotorEvent> events = events(rotor);
        await(() -> !events.isEmpty(), 5000, "no rotor event");
        RotorEvent e = events.get(0);
        assertEquals(45.0, e.getHeading());
        assertEquals(RotorEvent.STATUS_OK, e.getStatus());
        assertEquals(-64, e.getRemoteRSSI());
    }

    @Test
    void turnAndStopGoToTheRemote() throws Exception {
        device = new PlayedDevice();
        WioRotor rotor = rotor(device.port, 5);
        rotor.turn(123.4);
        rotor.turn(RotorCommandEvent.TURN_CW);
        rotor.stop();
        await(() -> commands(5).contains(";"), 3000, "no stop command");
        assertTrue(commands(5).containsAll(List.of("AP2123.4\r;", "AB0;")), "got " + commands(5));
    }

    @Test
    void unansweredPollsGiveErrorsUntilAReplyComes() throws Exception {
        device = new PlayedDevice();
        WioRotor rotor = rotor(device.port, 3);
        List<RotorEvent> events = events(rotor);
        await(() -> !commands(3).isEmpty(), 3000, "no poll");
        long start = System.currentTimeMillis();
        await(() -> !events.isEmpty(), 9000, "no error event");
        assertEquals(RotorEvent.STATUS_ERROR, events.get(0).getStatus());
        // the seventh poll, 6 x 800 ms after the first, finds six unanswered
        assertTrue(System.currentTimeMillis() - start >= 4400, "an error before six polls went unanswered");

        byte[] damaged = frame("\u0081\u0010\u0003\u0030\u0000300.0;");
        damaged[damaged.length - 1]++;
        device.send(damaged);
        device.send(frame("\u0081\u0010\u0004\u0030\u0000200.0;"));
        device.send(frame("\u0081\u0010\u0003\u0030\u0000123.0;"));
        await(() -> events.get(events.size() - 1).getStatus() == RotorEvent.STATUS_OK, 3000, "the reply made no event");
        assertEquals(123.0, events.get(events.size() - 1).getHeading());
        assertTrue(events.stream().allMatch(e -> e.getHeading() != 300.0 && e.getHeading() != 200.0));

        events.clear();
        int polls = commands(3).size();
        await(() -> commands(3).size() >= polls + 2, 3000, "polling stopped");
        assertTrue(events.isEmpty(), "an error right after a reply");
    }

    @Test
    void closedRotorPollsNoMore() throws Exception {
        device = new PlayedDevice();
        WioRotor closed = rotor(device.port, 1);
        rotor(device.port, 2); // keeps the link up
        await(() -> commands(1).contains("BI2;"), 3000, "no poll");
        closed.closeConnection();
        Thread.sleep(100);
        int polls = commands(1).size();
        int other = commands(2).size();
        await(() -> commands(2).size() >= other + 3, 4000, "the other rotor stopped polling");
        assertEquals(polls, commands(1).size(), "the closed rotor still polls");
    }
}
