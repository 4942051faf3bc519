/*
 * Dialog over a WioSwitchEditor's virtual list for one named position: the constructor copies that
 * position's device and position pairs into a table model, Add and Remove change only that model,
 * and OK rebuilds the editor's list and tells the editor of the change. Cancel disposes without
 * touching the editor, so edits made here are lost.
 */
package com.lanlabex.gh_everyware_server.switchEditor;

import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

/**
 * Edits the real device and position pairs of one position of a virtual switch profile. The
 * editor's virtual list holds String[3] entries {virtual position, real device name, real
 * position}; OK puts this position's entries back and keeps the other positions' entries.
 */
public class VirtualPositionsDialog extends javax.swing.JDialog {

    private final WioSwitchEditor editor;
    private final String positionName;
    /**
     * Two-column copy of this position's pairs; the editor's list stays unchanged until OK.
     */
    private final DefaultTableModel pairs = new DefaultTableModel(new Object[]{"Device", "Position"}, 0);

    public VirtualPositionsDialog(java.awt.Frame parent, WioSwitchEditor editor, boolean modal, String positionName) {
        super(parent, modal);
        this.editor = editor;
        this.positionName = positionName;
        // Entries whose first element matches positionName exactly, case included, become rows in
        // list order; with entries {A, Sw1, 2} and {B, Sw2, 1} and position A, one row Sw1 | 2 is
        // shown.
        for (Object o : editor.getVirtualList()) {
            String[] entry = (String[]) o;
            if (entry[0].equals(positionName)) {
                pairs.addRow(new Object[]{entry[1], entry[2]});
            }
        }
        initComponents();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        pairTable = new javax.swing.JTable(pairs);
        deviceTextField = new javax.swing.JTextField(12);
        positionTextField = new javax.swing.JTextField(8);
        addButton = new javax.swing.JButton("Add");
        removeButton = new javax.swing.JButton("Remove");
        okButton = new javax.swing.JButton("OK");
        cancelButton = new javax.swing.JButton("Cancel");

        // Closing the window disposes it just as Cancel does; nothing is written back.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Virtual Positions -- " + positionName);

        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        javax.swing.JPanel entryPanel = new javax.swing.JPanel();
        entryPanel.add(new javax.swing.JLabel("Device"));
        entryPanel.add(deviceTextField);
        entryPanel.add(new javax.swing.JLabel("Position"));
        entryPanel.add(positionTextField);
        entryPanel.add(addButton);
        entryPanel.add(removeButton);
        javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        javax.swing.JPanel southPanel = new javax.swing.JPanel(new java.awt.BorderLayout());
        southPanel.add(entryPanel, java.awt.BorderLayout.NORTH);
        southPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

        javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(pairTable);
        scrollPane.setPreferredSize(new java.awt.Dimension(400, 150));
        getContentPane().add(scrollPane, java.awt.BorderLayout.CENTER);
        getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);
        pack();
    }

    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {
        String device = deviceTextField.getText().trim();
        String position = positionTextField.getText().trim();
        // Blank or space-only fields add nothing; the same pair can be added more than once and
        // each becomes its own entry.
        if (!device.isEmpty() && !position.isEmpty()) {
            pairs.addRow(new Object[]{device, position});
            deviceTextField.setText("");
            positionTextField.setText("");
        }
    }

    private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        int row = pairTable.getSelectedRow();
        // getSelectedRow gives -1 when nothing is selected; with no row sorter set, the view row
        // is also the model row.
        if (row >= 0) {
            pairs.removeRow(row);
        }
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Commits a cell still being edited so its typed text is in the model before the rows are
        // read.
        if (pairTable.isEditing()) {
            pairTable.getCellEditor().stopCellEditing();
        }
        // Other positions' entries keep their order and this position's rows go after them, so
        // with A's entries first and B's after, editing A leaves B's entries first and A's at the
        // end.
        ArrayList list = new ArrayList();
        for (Object o : editor.getVirtualList()) {
            if (!((String[]) o)[0].equals(positionName)) {
                list.add(o);
            }
        }
        for (int i = 0; i < pairs.getRowCount(); i++) {
            list.add(new String[]{positionName, (String) pairs.getValueAt(i, 0), (String) pairs.getValueAt(i, 1)});
        }
        // propertyChange is called after the new list is set, so whatever it does sees the edited
        // entries.
        editor.setVirtualList(list);
        editor.propertyChange();
        dispose();
    }

    private javax.swing.JButton addButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JTextField deviceTextField;
    private javax.swing.JButton okButton;
    private javax.swing.JTable pairTable;
    private javax.swing.JTextField positionTextField;
    private javax.swing.JButton removeButton;
}
