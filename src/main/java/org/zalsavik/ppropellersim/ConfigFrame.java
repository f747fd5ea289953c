package org.zalsavik.ppropellersim;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

/**
 * Edit > Configuration. Shows the settings the user chooses (Auto save). Ok writes the choice
 * into the config, and Ok and Cancel both save it and fire the close listeners, which read the
 * config back from its file.
 */
public class ConfigFrame extends JFrame {

    protected List<FormCloseListener> listeners = new ArrayList<FormCloseListener>();
    protected Config config;

    public ConfigFrame(Config config) {
        this.config = config;
        initComponents();
        jcb_autosave.setSelected(config.isAutoSave());
    }

    private void initComponents() {
        jcb_autosave = new JCheckBox();
        jb_ok = new JButton();
        jb_cancel = new JButton();

        // Closing from the title bar counts as Cancel, so HUBFrame can open the window again.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Configuration - pPropellerSim");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                jb_cancelActionPerformed(null);
            }
        });
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jcb_autosave.setText("Auto save");
        getContentPane().add(jcb_autosave, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 15, -1, -1));

        jb_ok.setText("Ok");
        jb_ok.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_okActionPerformed(evt);
            }
        });
        getContentPane().add(jb_ok, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 60, 90, -1));

        jb_cancel.setText("Cancel");
        jb_cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_cancelActionPerformed(evt);
            }
        });
        getContentPane().add(jb_cancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 60, 90, -1));

        pack();
    }

    private void jb_okActionPerformed(java.awt.event.ActionEvent evt) {
        config.setAutoSave(jcb_autosave.isSelected());
        saveAndClose();
    }

    private void jb_cancelActionPerformed(java.awt.event.ActionEvent evt) {
        saveAndClose();
    }

    /**
     * Cancel saves too, because the listeners reload the config from its file and would
     * otherwise drop what changed since the last save.
     */
    protected void saveAndClose() {
        config.saveConfig();
        fireEventFormCloseListeners();
        setVisible(false);
    }

    public void addFormCloseListener(FormCloseListener l) {
        listeners.add(l);
    }

    public void fireEventFormCloseListeners() {
        FormCloseEvent event = new FormCloseEvent(this);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).watchedFormClose(event);
        }
    }

    private JButton jb_cancel;
    private JButton jb_ok;
    private JCheckBox jcb_autosave;
}
