/*
 * Builds a single header row of seven labels, sized with the same widths and gaps as a device row
 * so each title sits over its control.
 */
package com.lanlabex.gh_everyware_server;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The row of column titles over the device rows, one for each control of a SerialControlPanel,
 * laid out as that row is.
 */
public class RotorManagerHeadingPanel extends JPanel
{
    public RotorManagerHeadingPanel()
    {
        JLabel nameLabel = new JLabel("Name");
        JLabel portLabel = new JLabel("Port");
        JLabel pttLabel = new JLabel("PTT");
        JLabel deviceTypeLabel = new JLabel("Device Type");
        JLabel subTypeLabel = new JLabel("Subtype");
        JLabel wioAddressLabel = new JLabel("Address");
        JLabel connectLabel = new JLabel("Connect");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Sizes are min, preferred, max: Name and Port start at 90 and can grow, PTT keeps its
        // natural size, Device Type, Address and Connect are fixed at 143, 86 and 120, Subtype
        // prefers 134 but may shrink to 0 or grow, and a fixed 25-pixel gap ends the row; changing
        // one breaks the match with the rows below.
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
                .add(nameLabel, 90, 90, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(portLabel, 90, 90, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pttLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(deviceTypeLabel, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(subTypeLabel, 0, 134, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(wioAddressLabel, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(connectLabel, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                .add(25, 25, 25)
        );
        // All labels share one baseline, giving a single line of text.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.BASELINE)
                .add(nameLabel)
                .add(portLabel)
                .add(pttLabel)
                .add(deviceTypeLabel)
                .add(subTypeLabel)
                .add(wioAddressLabel)
                .add(connectLabel)
        );
    }
}
