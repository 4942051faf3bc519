package com.lanlabex.wio;

import static com.lanlabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanlabex.TestSupport.PlayedDevice;
import com.lanlabex.gh_everyware_server.DeviceFactory;
import com.lanlabex.gh_everyware_server.IPServer;
import com.lanlabex.rotor.FixedRotor;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Stack matches on a played base. Each test takes its own address and is done before the remote's
 * first poll (2 s) re-sends the relays.
 */
class WioStackMatchTest {

    private static IPServer server;
    private static PlayedDevice device;

    @BeforeAll
    static void start() throws Exception {
        cleanWorkingFolder();
        server = onEdt(() -> new IPServer());
        for (String name : new String[]{"A", "B", "C", "D"}) {
            FixedRotor rotor = new FixedRotor(0);
            rotor.setName(name);
            server.addRotor(rotor);
        }
        device = new PlayedDevice();
        Files.writeString(workingFolder().resolve("ports.ini"), "RemoteAntenna=127.0.0.1:" + device.port + "\n");
    }

    private static IWioStackMatch stack(String antennas, int address, int type) throws Exception {
        IWioStackMatch stack = DeviceFactory.createWioStackMatch(antennas, "RemoteAntenna", address, "wio8", type, false);
        server.addStackMatch(stack);
        return stack;
    }

    /** The relay bytes of the 0x17 'IO' frames the played base got for that address. */
    private static List<Integer> relays(int address) {
        byte[] head = {0, 0, 0, 0, 0, 0, 0, 0, 0x10, (byte) address, 2, 'I', 'O'};
        List<Integer> out = new ArrayList<>();
        for (byte[] f : device.frames()) {
            if (f[3] == 0x17 && f.length == 20 && Arrays.equals(head, Arrays.copyOfRange(f, 5, 18))) {
                out.add(f[18] & 0xFF);
            }
        }
        return out;
    }

    private static void awaitRelays(int address, Integer... expected) {
        await(() -> relays(address).size() >= expected.length, 3000, "too few relay frames for " + address);
        assertEquals(List.of(expected), relays(address));
    }

    /** Antennas: all four, then 2 off, 3 off, 4 off; OK2ZAW stacks send their start first. */
    @ParameterizedTest(name = "type {0}")
    @CsvSource({
        "0, 1, '0x00,0x04,0x03,0x03'",
        "4, 2, '0x00,0x40,0x30,0x30'",
        "8, 3, '0x00,0x12,0x16,0x21'",
        "16, 4, '0x00,0x12,0x36,0x4E'",
        "32, 5, '0x0F,0x0F,0x0D,0x01,0x01'",
        "64, 6, '0xF0,0xF0,0xD0,0x10,0x10'"})
    void setAntennaSendsTheRelayPatternOfTheStackType(int type, int address, String expected) throws Exception {
        IWioStackMatch stack = stack("A,B,C,D", address, type);
        stack.setAntenna(1, true);
        for (int ant = 2; ant <= 4; ant++) {
            stack.setAntenna(ant, false);
        }
        awaitRelays(address, Arrays.stream(expected.split(",")).map(Integer::decode).toArray(Integer[]::new));
    }

    @Test
    void ok2zawStacksOnOneRemoteKeepEachOthersRelays() throws Exception {
        IWioStackMatch low = stack("A,B,C,D", 10, 32);
        IWioStackMatch high = stack("A,B,C,D", 10, 64);
        low.setAntenna(2, false);
        high.setAntenna(1, false);
        awaitRelays(10, 0x0F, 0xFF, 0xFD, 0xED);
    }

    @Test
    void setAntennaByName() throws Exception {
        IWioStackMatch stack = stack("A,B,C,D", 11, 0);
        stack.setAntenna("b", false);
        awaitRelays(11, 0x04);
        assertFalse(stack.getAntenna(2));
    }

    @Test
    void noAntennaSelectedIsRefusedAndTheOldStateKept() throws Exception {
        IWioStackMatch stack = stack("A,B,C,D", 12, 0);
        stack.setAntenna(2, false);
        stack.setAntenna(3, false);
        stack.setAntenna(1, false);
        assertTrue(stack.getAntenna(1));
        stack.setAntenna(2, true);
        awaitRelays(12, 0x04, 0x03, 0x08);
    }

    @Test
    void antennaWithoutConnectedRotorIsDropped() throws Exception {
        IWioStackMatch stack = stack("A,X,C,D", 13, 8);
        stack.setAntenna(1, true);
        assertFalse(stack.getAntenna(2));
        awaitRelays(13, 0x12);
    }

    @Test
    void goodStatusReachesStackMatchListeners() throws Exception {
        IWioStackMatch stack = stack("A,B,C,D", 14, 0);
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        stack.addStackMatchListener((sm, ants, status, rssi) -> statuses.add(status));
        device.send(frame("\u0097\u0001" + "\u0000".repeat(8) + "\u0010\u000EIO\u0000"));
        await(() -> !statuses.isEmpty(), 3000, "no update reached the listener");
        assertEquals(0, statuses.get(0), "the status of the update that the good answer made");
    }
}
