/*
 * Checks the life cycle of the WIO base that DeviceFactory hands out for the name RemoteAntenna: a
 * dropped link fires each cable-pull listener once and ends the base, while closing its devices
 * one by one ends it only with the last and fires no listener.
 */
package com.lanlabex.wio;

import static com.lanlabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanlabex.TestSupport.PlayedDevice;
import com.lanlabex.gh_everyware_server.DeviceFactory;
import com.lanlabex.rotor.SerialRotor;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The link to the base: cable pull on a lost link, and the base closing with its last device. */
class WioBaseTest {

    private static WioBase base(PlayedDevice device) throws Exception {
        // getWioBase takes the address for the name from ports.ini in the working folder, so the
        // file is written first, pointing at the played device on the local host.
        Files.writeString(workingFolder().resolve("ports.ini"), "RemoteAntenna=127.0.0.1:" + device.port + "\n");
        return DeviceFactory.getWioBase("RemoteAntenna", false);
    }

    @Test
    void lostLinkCallsEveryCablePullListenerOnce() throws Exception {
        try (PlayedDevice device = new PlayedDevice()) {
            WioBase base = base(device);
            AtomicInteger first = new AtomicInteger();
            AtomicInteger second = new AtomicInteger();
            base.addCablePullListener(first::incrementAndGet);
            base.addCablePullListener(second::incrementAndGet);
            device.close();
            await(() -> !base.isAlive(), 5000, "the base outlived its link");
            assertEquals(1, first.get());
            assertEquals(1, second.get());
        }
    }

    @Test
    void closingTheLastDeviceClosesTheBase() throws Exception {
        try (PlayedDevice device = new PlayedDevice(); PlayedDevice next = new PlayedDevice()) {
            WioBase base = base(device);
            AtomicInteger pulls = new AtomicInteger();
            base.addCablePullListener(pulls::incrementAndGet);
            SerialRotor rotor = DeviceFactory.createWIORotor("Mast", "RemoteAntenna", 1, "RT-21", "wio8", false);
            IWioStackMatch stack = DeviceFactory.createWioStackMatch("A,B", "RemoteAntenna", 2, "wio8", 0, false);
            // Both devices share the one base fetched above, so it must outlive the rotor's close.
            assertSame(base, stack.getWioBase());

            rotor.closeConnection();
            assertTrue(base.isAlive(), "closed while a device was left");
            stack.close();
            assertFalse(base.isAlive(), "the base outlived its last device");
            assertEquals(0, pulls.get(), "a deliberate close is no cable pull");

            // After the close a new call builds a fresh, live base instead of handing back the
            // closed one.
            WioBase again = base(next);
            assertNotSame(base, again);
            assertTrue(again.isAlive());
        }
    }
}
