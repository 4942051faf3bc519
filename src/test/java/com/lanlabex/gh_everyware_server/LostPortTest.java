package com.lanlabex.gh_everyware_server;

import static com.lanlabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanlabex.TestSupport.Pty;

import devices.RotorController;

import org.junit.jupiter.api.Test;

/** A serial port that goes away under a connected rotor row. */
class LostPortTest {

    @Test
    void lostPortShowsErrorThenRetrying() throws Exception {
        cleanWorkingFolder();
        Pty pty = new Pty(startStandIn(RotorController::serve));
        IPServer.main(new String[0]);
        DeviceManager dm = awaitWindow(DeviceManager.class, 10000);
        SerialControlPanel row = find(dm.getContentPane(), SerialControlPanel.class).get(0);
        onEdt(() -> {
            row.setName("Yagi");
            row.setPortName(pty.path);
            row.connect();
        });
        awaitText(row, "Connected");

        pty.close();
        awaitText(row, "Error");
        awaitText(row, "Retrying");
        assertFalse(IPServer.getIPServerReference().isRotorConnected("Yagi"));
        // the port comes back only if the system lists it, which a pty never is, so the retry goes on
    }
}
