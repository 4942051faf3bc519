package com.lanlabex.gh_everyware_server;

import static com.lanlabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanlabex.TestSupport.Pty;

import devices.RotorController;

import java.util.List;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

class SmokeTest {

    @Test
    void rt21RowConnects() throws Exception {
        cleanWorkingFolder();
        int port = startStandIn(RotorController::serve);
        try (Pty pty = new Pty(port)) {
            IPServer.main(new String[0]);
            DeviceManager dm = awaitWindow(DeviceManager.class, 10000);
            List<SerialControlPanel> rows = find(dm.getContentPane(), SerialControlPanel.class);
            assertEquals(100, rows.size());
            SerialControlPanel row = rows.get(0);
            onEdt(() -> {
                row.setName("Yagi");
                row.setPortName(pty.path);
                row.connect();
            });
            JToggleButton button = find(row, JToggleButton.class).get(1);
            await(() -> "Connected".equals(button.getText()), 10000, "not connected: " + button.getText());
            assertTrue(IPServer.getIPServerReference().isRotorConnected("Yagi"));
        }
    }
}
