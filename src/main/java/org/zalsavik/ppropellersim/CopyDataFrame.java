/*
 * Lets the user copy a block of longs from hub RAM into one cog's memory through a small dialog.
 * Three hex fields give the hub byte address, the cog long address and the count. Copy checks that
 * the block fits in both memories, then reads each long with Hub.getLong and stores it with
 * Hub.cogSetLong. Copy and Cancel both notify the registered close listeners and hide the window.
 * With the initial values 0000, 000 and 1f0, Copy moves 496 longs from hub bytes 0 to 1983 into
 * cog longs 0 to 0x1EF.
 */
package org.zalsavik.ppropellersim;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.zalsavik.InputVerifiers.HexVerify;
import org.zalsavik.propeller.Hub;

/**
 * Data > Copy HUB RAM to COG RAM: copies a block of longs from a hub byte address into the cog
 * memory. All fields are hex. Copy and Cancel fire the close listeners, so the views can follow.
 */
public class CopyDataFrame extends JFrame {

    protected List<FormCloseListener> listeners = new ArrayList<FormCloseListener>();
    /**
     * Cog memory size in longs, which bounds to + count.
     */
    protected final int MAX_COG_LONGS = 512;
    /**
     * Hub RAM size in bytes, which bounds from + count * 4.
     */
    protected final int MAX_HUB_BYTES = 65536;
    protected Hub hub;
    protected int cog;

    public CopyDataFrame(Hub hub, int cog) {
        this.hub = hub;
        // Must be set before initComponents, which puts the cog number in the title.
        this.cog = cog;
        initComponents();
        jtf_from.setInputVerifier(new HexVerify(MAX_HUB_BYTES));
        jtf_to.setInputVerifier(new HexVerify(MAX_COG_LONGS));
        // The count field gets a bound one larger than the cog-address field.
        jtf_count.setInputVerifier(new HexVerify(MAX_COG_LONGS + 1));
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jtf_from = new JTextField();
        jtf_to = new JTextField();
        jtf_count = new JTextField();
        jb_copy = new JButton();
        jb_cancel = new JButton();

        // Closing from the title bar disposes the window without firing the close listeners.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Copy HUB RAM to COG #" + cog);
        setResizable(false);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel1.setText("From HUB address");
        getContentPane().add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 15, -1, -1));
        jtf_from.setText("0000");
        getContentPane().add(jtf_from, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 12, 80, -1));

        jLabel2.setText("To COG address");
        getContentPane().add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 45, -1, -1));
        jtf_to.setText("000");
        getContentPane().add(jtf_to, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 42, 80, -1));

        jLabel3.setText("Longs");
        getContentPane().add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 75, -1, -1));
        jtf_count.setText("1f0");
        getContentPane().add(jtf_count, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 72, 80, -1));

        jb_copy.setText("Copy");
        jb_copy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_copyActionPerformed(evt);
            }
        });
        getContentPane().add(jb_copy, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 110, 90, -1));

        jb_cancel.setText("Cancel");
        jb_cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_cancelActionPerformed(evt);
            }
        });
        getContentPane().add(jb_cancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 110, 90, -1));

        pack();
    }

    /**
     * A block that runs past the cog's 512 longs or past hub RAM copies nothing.
     */
    private void jb_copyActionPerformed(java.awt.event.ActionEvent evt) {
        int from = getHex(jtf_from);
        int to = getHex(jtf_to);
        int count = getHex(jtf_count);
        // Example: to 0x1F0 with count 0x20 gives 0x210 = 528 > 512, so nothing is copied. Any
        // field that fails to parse is -1 and also skips the copy.
        if (from >= 0 && to >= 0 && count >= 0
                && to + count <= MAX_COG_LONGS && from + count * 4 <= MAX_HUB_BYTES) {
            for (int i = 0; i < count; i++) {
                // getLong masks the address with 0xFFFC, so an unaligned from such as 0x0002 reads
                // the long at 0x0000.
                hub.cogSetLong(cog, to + i, hub.getLong(from + i * 4));
            }
        }
        // Runs whether or not the copy happened, so listeners cannot tell a rejected range from a
        // successful copy.
        fireEventFormCloseListeners();
        setVisible(false);
    }

    private void jb_cancelActionPerformed(java.awt.event.ActionEvent evt) {
        fireEventFormCloseListeners();
        setVisible(false);
    }

    public void addFormCloseListener(FormCloseListener l) {
        listeners.add(l);
    }

    /**
     * Listeners run in the order they were added, each with the same event.
     */
    public void fireEventFormCloseListeners() {
        FormCloseEvent event = new FormCloseEvent(this);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).watchedFormClose(event);
        }
    }

    /**
     * The field as hex, or -1 when it does not parse.
     */
    protected int getHex(JTextField jtf) {
        try {
            // trim allows surrounding spaces. A leading "-" still parses, for example "-5" gives
            // -5, which the >= 0 checks then reject.
            return Integer.parseInt(jtf.getText().trim(), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JButton jb_cancel;
    private JButton jb_copy;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JTextField jtf_count;
    private JTextField jtf_from;
    private JTextField jtf_to;
}
