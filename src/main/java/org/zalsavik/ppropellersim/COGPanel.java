/*
 * Swing panel that views and drives one simulated COG inside a shared Hub. It shows a disassembly
 * table, a register column with CNT, PC and the Z and C flags, and an editable memory dump table
 * that also lists breakpoints per address. Every read and write goes through the hub with
 * currentCog, so the views keep no COG state of their own beyond small caches used to mark what
 * changed since the last paint. Step acts on the hub directly, while run, run-to-cursor and
 * step-over start one RunThread worker that loops on hub.runTo and hands each view refresh back to
 * the event thread. Breakpoint menus, value dialogs, file loaders and config save hooks all feed
 * the same hub and then call the refresh methods.
 */
package org.zalsavik.ppropellersim;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.zalsavik.propeller.Hub;

public class COGPanel extends JPanel {

    /**
     * Size of one assembler page for the scroll rules in updateAsmView; PC is kept between asm_min
     * and asm_min + 18.
     */
    protected final int MAX_ASM_LINES = 22;
    /**
     * Count of register lines, read from MAX_EXE_ADDR upward: 0x1F0 plus 16 ends at 0x1FF, the
     * last of the 512 COG longs.
     */
    protected final int MAX_REG_LINES = 16;
    protected Config curConfig;    // Configuration file
    protected Color defForeColor;       // Default foreground color
    protected JMenuItem[] jmi_lof;
    protected JLabel[] jl_reg;       // Register Labels
    protected Font kFont;            // Monospaced font for the views
    protected String[] temp_asm_lines = new String[MAX_ASM_LINES];
    /**
     * Last text written to each register label; updateRegView compares against it so only changed
     * lines get the change color.
     */
    protected String[] temp_reg_lines = new String[MAX_REG_LINES];
    protected JTable jt_cogmem;       // Link to the COG memory dump table
    protected JPopupMenu jm_bkp;      // Breakpoint menu
    protected JPopupMenu jm_mem;      // COG Memory menu
    protected JMenuItem jmi_bkp_pc;   // Opcode Exec
    protected JMenuItem jmi_bkp_rd;   // Memory Read
    protected JMenuItem jmi_bkp_wr;   // Memory Write
    protected JMenuItem jmi_bkp_eq;   // Equals
    protected JMenuItem jmi_bkp_ne;   // Not Equal
    protected JMenuItem jmi_bkp_clr;  // Clear breakpoints
    protected JMenuItem jmi_bkp_clrall; // Clear ALL breakpoints
    protected JMenuItem jmi_asDec;    // Show mem as Decimal or as Hex
    protected MouseListener popupListener;      // Listener for jm_bkp breakpoint menu
    protected MouseListener mempopupListener; // Listener for the MemDumpView table
    protected ValueDialog valueDialog;    // Value input dialog
    protected EditorForm asmEditor;       // Built-in Text Editor
    protected MemoryDumpATM memdumpATM;   // TableModel for COG Memory Dump Table View
    protected CopyDataFrame copyDataFrame;     // Dialog to copy two block of values
    protected AsmATM asmATM;          // Assembler Table Model
    protected AsmCellRenderer asmCE;
    protected JScrollPane asmSP;
    protected JTable asmTable;
    protected Hub hub;                  // Virtual Hub
    protected HubBitmapForm hubBitmap;          // Bitmap Hub display
    protected HubMemoryDump hubMemDump;    // Hub Memory Display
    /**
     * Set when run, run-to-cursor or step-over creates a worker, and nulled by that worker as it
     * exits; volatile so the event thread sees that write, and the three start actions check it to
     * allow one worker at a time.
     */
    private volatile RunThread runThread;             // Thread to run new COG Threads

    /**
     * COG index passed to every hub call made by this panel and its inner classes.
     */
    protected int currentCog;            // Current Cog
    /**
     * COG address the assembler view scrolls to; updateAsmView moves it so the PC row stays on
     * screen.
     */
    protected int asm_min;                   // Begin Assembler view index
    /**
     * Address treated as the cursor line: the target of run-to-cursor and a separate foreground
     * color in AsmCellRenderer.
     */
    protected int asm_cursor;                // Assembler line under the cursor
    /**
     * Row count of both tables, size of the renderer snapshots and the exclusive upper bound for a
     * PC typed into the PC field.
     */
    protected final int MAX_COG_LONGS = 512;
    /**
     * 0x1F0 is 496: run uses it as its target address and step-over refuses a target at or past
     * it.
     */
    protected final int MAX_EXE_ADDR = 0x1f0;   // Maximum executable code range address
    /**
     * True shows, edits and parses memory values in base 10, false in base 16; read by the dump
     * renderer, the model and the editor.
     */
    protected boolean asDec = false;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JLabel jl_cnt;
    private javax.swing.JLabel jl_pc;
    private javax.swing.JPanel jp_hard;
    private javax.swing.JPanel jp_regs;
    private javax.swing.JToggleButton jtb_C;
    private javax.swing.JToggleButton jtb_Z;
    private javax.swing.JTextField jtf_pc;
    /**
     * initComponents must run first because everything after it adds to jp_regs and jTabbedPane1;
     * hub, cog and config are stored before the first updateAsmView and updateRegView, which read
     * all three.
     */
    public COGPanel(Hub hub,int cog, Config config) {
        initComponents();

        defForeColor = getForeground();
        curConfig = config;
        this.hub = hub;
        currentCog = cog;
        kFont = new Font("Monospaced", Font.BOLD, 12);

        // Registers Panel
        jl_reg = new JLabel[MAX_REG_LINES];
        // Labels are stacked 16 pixels apart from y=16 inside the registers box and stay empty
        // until updateRegView fills them.
        for (int i = 0; i < MAX_REG_LINES; i++) {
            jl_reg[i] = new JLabel();
            jl_reg[i].setFont(kFont);
            jl_reg[i].setText("");
            jp_regs.add(jl_reg[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(8, 16 + (i * 16), -1, -1));
        }

        // Build Assembler View
        asmSP = new JScrollPane();
        asmATM = new AsmATM();
        // Each asm row holds only its own address, and AsmCellRenderer turns that into
        // disassembled text, so the model stores nothing.
        asmTable = new JTable(asmATM);
        asmTable.setFont(kFont);
        asmCE = new AsmCellRenderer();
        asmTable.getColumnModel().getColumn(0).setCellRenderer(asmCE);
        asmSP.setViewportView(asmTable);
        add(asmSP, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 410, 410));

        // Initialize Asm view
        asm_min = 0;                         // Set baseline view
        asm_cursor = 0;                         // Start with first asm line
        updateAsmView();                 // Renders assembly view
        updateRegView();              // Renders registers

        // Memory Dump Table for COG
        memdumpATM = new MemoryDumpATM();
        jt_cogmem = new JTable(memdumpATM);
        jt_cogmem.setFont(kFont);
        jt_cogmem.getColumnModel().getColumn(0).setMaxWidth(50);
        // Column 2 holds the row address; this renderer and ValueEditor fetch the live value for
        // it, and the renderer snapshots all COG memory when it is built.
        jt_cogmem.getColumnModel().getColumn(2).setCellRenderer(new MemoryDumpCellRenderer());
        jt_cogmem.getColumnModel().getColumn(2).setCellEditor(new ValueEditor());

        jm_mem = new JPopupMenu();
        jmi_asDec = new JMenuItem();
        jmi_asDec.setText("View values as Decimal");
        jmi_asDec.setArmed(true);
        jmi_asDec.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mem_asDec(evt);
            }
        });

        jm_mem.add(jmi_asDec);

        // A popup trigger on the memory table opens jm_mem, whose one item toggles decimal and
        // hex.
        mempopupListener = new MemPopupListener();
        jt_cogmem.addMouseListener(mempopupListener);

        // Breakpoint Popup menu
        jm_bkp = new JPopupMenu();
        jmi_bkp_pc = new JMenuItem();
        jmi_bkp_rd = new JMenuItem();
        jmi_bkp_wr = new JMenuItem();
        jmi_bkp_eq = new JMenuItem();
        jmi_bkp_ne = new JMenuItem();
        jmi_bkp_clr = new JMenuItem();
        jmi_bkp_clrall = new JMenuItem();

        // Breakpoint on PC (opcode exec)
        jmi_bkp_pc.setText("Set breakpoint");
        jmi_bkp_pc.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_setpc(evt);
            }
        });
        // Breakpoint on Memory Read
        jmi_bkp_rd.setText("Set breakpoint (read)");
        jmi_bkp_rd.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_setrd(evt);
            }
        });
        // Breakpoint on Memory Write
        jmi_bkp_wr.setText("Set breakpoint (write)");
        jmi_bkp_wr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_setwr(evt);
            }
        });
        // Breakpoint when equal
        jmi_bkp_eq.setText("Set breakpoint (equals)");
        jmi_bkp_eq.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_seteq(evt);
            }
        });
        // Breakpoint when not equal
        jmi_bkp_ne.setText("Set breakpoint (not eq)");
        jmi_bkp_ne.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_setne(evt);
            }
        });
        // Clear Breakpoint
        jmi_bkp_clr.setText("Clear breakpoint");
        jmi_bkp_clr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_clr(evt);
            }
        });
        // Clear All Breakpoints
        jmi_bkp_clrall.setText("Clears all breakpoints");
        jmi_bkp_clrall.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_clrall(evt);
            }
        });

        jm_bkp.add(jmi_bkp_pc);
        jm_bkp.add(jmi_bkp_rd);
        jm_bkp.add(jmi_bkp_wr);
        jm_bkp.add(jmi_bkp_eq);
        jm_bkp.add(jmi_bkp_ne);
        jm_bkp.add(jmi_bkp_clr);
        jm_bkp.add(jmi_bkp_clrall);

        popupListener = new PopupListener();
        // The breakpoint menu belongs to the asm table, so every breakpoint action takes the
        // selected asm row as the COG address.
        asmTable.addMouseListener(popupListener);

        // Add Dump/App Mem View
        JScrollPane jsp = new JScrollPane();
        jsp.setViewportView(jt_cogmem);
        jTabbedPane1.addTab("COG Memory Dump", jsp);

        // Select the Memory View as default at startup
        try {
            // Tab 0 is "Hardware" from initComponents and tab 1 is the memory dump added just
            // above; the catch only covers a tab count below two.
            jTabbedPane1.setSelectedIndex(1);
        } catch (IndexOutOfBoundsException e) {
        }

        // Restore the last saved position
        setLocation(curConfig.getInitialX(), curConfig.getInitialY());

        // Eight items whose text jmi_lofActionPerformed reads as a file path when one is clicked.
        jmi_lof = new JMenuItem[8];
        for (int i = 0; i < 8; i++) {
            jmi_lof[i] = new JMenuItem();
            jmi_lof[i].addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jmi_lofActionPerformed(evt);
                }
            });
        }
    }

    /**
     * Lays out the fixed absolute positions: registers box at x=410, tabbed pane at x=530, and the
     * Z, C, PC and CNT controls inside the registers box; the constructor adds the asm scroll pane
     * at x=0 afterwards.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jp_regs = new javax.swing.JPanel();
        jtb_Z = new javax.swing.JToggleButton();
        jtb_C = new javax.swing.JToggleButton();
        jtf_pc = new javax.swing.JTextField();
        jl_pc = new javax.swing.JLabel();
        jl_cnt = new javax.swing.JLabel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jp_hard = new javax.swing.JPanel();

        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jp_regs.setBorder(javax.swing.BorderFactory.createTitledBorder("Registers"));
        jp_regs.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jtb_Z.setFont(new java.awt.Font("Monospaced", 1, 14));
        jtb_Z.setText("Z");
        jtb_Z.setToolTipText("Toggles the status of the Zero flag");
        jtb_Z.setMargin(new java.awt.Insets(0, 4, 0, 4));
        // The Z and C toggles write the button's new state straight into the hub flag;
        // updateRegView sets the buttons back from the hub on every refresh.
        jtb_Z.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtb_ZActionPerformed(evt);
            }
        });

        jp_regs.add(jtb_Z, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 330, 80, -1));

        jtb_C.setFont(new java.awt.Font("Monospaced", 1, 14));
        jtb_C.setText("C");
        jtb_C.setToolTipText("Toggles the status of the Carry flag");
        jtb_C.setMargin(new java.awt.Insets(2, 4, 2, 4));
        jtb_C.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtb_CActionPerformed(evt);
            }
        });

        jp_regs.add(jtb_C, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 360, 80, -1));

        jtf_pc.setFont(new java.awt.Font("Monospaced", 1, 12));
        jtf_pc.setText("000");
        // Enter in the PC field runs jtf_pcActionPerformed, which reads the text as hex.
        jtf_pc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtf_pcActionPerformed(evt);
            }
        });

        jp_regs.add(jtf_pc, new org.netbeans.lib.awtextra.AbsoluteConstraints(50, 306, 60, -1));

        jl_pc.setFont(new java.awt.Font("Monospaced", 1, 12));
        jl_pc.setText("PC");
        jp_regs.add(jl_pc, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 310, -1, -1));

        jl_cnt.setFont(new java.awt.Font("Monospaced", 1, 12));
        jl_cnt.setText("CNT");
        jp_regs.add(jl_cnt, new org.netbeans.lib.awtextra.AbsoluteConstraints(8, 290, -1, -1));

        add(jp_regs, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 10, 120, 402));

        jp_hard.setLayout(new java.awt.BorderLayout());

        jTabbedPane1.addTab("Hardware", jp_hard);

        add(jTabbedPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(530, 0, 380, 422));

    }//GEN-END:initComponents

    /**
     * Copies the hub memory window's position and last binary directory into the config;
     * hubMemDump must be non-null here.
     */
    private void getHMDVars() {
        curConfig.setHubinitialX(hubMemDump.getX());
        curConfig.setHubinitialY(hubMemDump.getY());
        curConfig.setLastHubBINDir(hubMemDump.getLastBINDir());
    }

    /**
     * Config is saved first, while the windows still exist; then the hub window is closed, any
     * worker is asked to stop, the loop waits until that worker nulls runThread on exit, and only
     * then is the editor disposed. asmEditor must be non-null, here and in saveConfig.
     */
    private void app_exitActionPerformed(java.awt.event.WindowEvent evt) {
        saveConfig();
        if (hubMemDump != null) {
            hubMemDump.setVisible(false);
            hubMemDump.dispose();
            hubMemDump = null;
        }
        if (runThread != null) {
            runThread.setEnd();
        }
        while (runThread != null) {
        }
        asmEditor.setVisible(false);
        asmEditor.dispose();
        asmEditor = null;
    }

    private void jmi_lofActionPerformed(java.awt.event.ActionEvent evt) {
        JMenuItem jmi = (JMenuItem) evt.getSource();
        String s = jmi.getText();
        // ".binary" is tested before ".bin" because a name such as "a.binary" also contains ".bin"
        // and would otherwise reach the plain binary loader.
        if (s.lastIndexOf(".binary") != -1) {
            loadFile(new File(s));
        } else if (s.lastIndexOf(".bin") != -1) {
            loadBinFile(new File(s));
        } else if (s.lastIndexOf(".pasm") != -1) {
            // The path is stored in the config before loading, and loadAsmFile reads it back from
            // there.
            curConfig.setLastEditorFile(new File(s));
            loadAsmFile(curConfig.getLastEditorFile());
            asmEditor.setVisible(true);
        }
    }

    private void jtb_CActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtb_CActionPerformed
        hub.cogSetC(currentCog, jtb_C.isSelected());
    }

    private void jtb_ZActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtb_ZActionPerformed
        hub.cogSetZ(currentCog, jtb_Z.isSelected());
    }

    private void jtf_pcActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtf_pcActionPerformed
        String s = jtf_pc.getText();
        try {
            // Example: "1f" gives 31 and is accepted, "200" gives 512 and fails the range test,
            // "g1" throws; both failures fall through to the red background, while success
            // restores config color 0.
            int i = Integer.parseInt(s, 16);
            if (i >= 0 && i < MAX_COG_LONGS) {
                hub.cogSetPC(currentCog, i);
                jtf_pc.setBackground(curConfig.getColor(0));
                updateAsmView();
                return;
            }
        } catch (NumberFormatException e) {
        }
        jtf_pc.setBackground(Color.RED);
    }//GEN-LAST:event_jtf_pcActionPerformed

    // *************************************
    // ** Views/Model Update Functions
    // *************************************
    public void updateViews() {
        // Public refresh of all three views for callers that changed the hub outside this panel.
        updateAsmView();
        updateRegView();
        memdumpATM.fireTableDataChanged();
    }

    public void stopActionPerformed(java.awt.event.ActionEvent evt) {
        // Only a stop request is made; the worker finishes its current runTo call and then leaves
        // its loop.
        if (runThread == null) {
            return;
        }
        // runThread is read again here and the worker may have nulled it since the check above,
        // hence the caught NullPointerException.
        try {
            runThread.setEnd();
        } catch (NullPointerException e) {
        }
    }

    public void runActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread != null) {
            return;
        }
        // Runs toward MAX_EXE_ADDR until the hub reports a stop or the user stops it.
        runThread = new RunThread(MAX_EXE_ADDR);
        runThread.start();
    }

    public void resetActionPerformed(java.awt.event.ActionEvent evt) {
        hub.cogWarmReset(currentCog);
        updateAsmView();
        updateRegView();
    }

    public void runToCursorActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread != null) {
            return;
        }
        // If asm_cursor already equals the PC, the worker exits at once without running.
        runThread = new RunThread(asm_cursor);
        runThread.start();
    }

    public void stepIntoActionPerformed(java.awt.event.ActionEvent evt) {
        // Runs on the calling thread without a worker, so it does not check runThread; afterwards
        // the three views are redrawn.
        hub.singleStep(currentCog);
        updateAsmView();
        updateRegView();
        memdumpATM.dataChanged();
    }

    public void stepoverActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread != null) {
            return;
        }
        // Example: PC 0x1EF gives a target of 0x1F0, equal to MAX_EXE_ADDR, so nothing starts; PC
        // 0x10 starts a worker aimed at 0x11.
        if (hub.cogGetPC(currentCog) + 1 >= MAX_EXE_ADDR) {
            return;
        }
        runThread = new RunThread(hub.cogGetPC(currentCog) + 1);
        runThread.start();
    }

    public void openActionPerformed(java.awt.event.ActionEvent evt) {
        // ToBeCompleted
    }



    // ********************************************************************
    // ** Breakpoint Listeners
    // ********************************************************************
    /**
     * Set pc Breakpoint
     * @param evt
     */
    private void bkp_setpc(java.awt.event.ActionEvent evt) {
        int idx = -1;
        // The row index is the COG address because AsmATM returns each row's own index; -1 means
        // no row is selected.
        idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }

        // The value argument is 0 here; only the equal and not-equal paths pass a value from the
        // dialog.
        hub.cogSetBreakPoint(currentCog, hub.BKP_EXE, idx, 0);
        // Both tables are redrawn because both renderers show breakpoint state.
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    /**
     * Set read breakpoint
     * @param evt
     */
    private void bkp_setrd(java.awt.event.ActionEvent evt) {
        int idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }

        hub.cogSetBreakPoint(currentCog, hub.BKP_RD, idx, 0);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    /**
     * Set write breakpoint
     * @param evt
     */
    private void bkp_setwr(java.awt.event.ActionEvent evt) {
        int idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }

        hub.cogSetBreakPoint(currentCog, hub.BKP_WR, idx, 0);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    /**
     * Set breakpoint when Memory equals
     * @param evt
     */
    private void bkp_seteq(java.awt.event.ActionEvent evt) {
        int idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }

        // A non-null valueDialog means one is already open; bkp_seteqne nulls it when that dialog
        // closes, so only one can be open at a time.
        if (valueDialog != null) {
            return;
        }
        valueDialog = new ValueDialog();
        // Prefilled with whatever breakpoint value the hub already holds for this address.
        valueDialog.setValue((int) hub.cogGetBkpValue(currentCog, idx));
        valueDialog.setAddr(idx);
        valueDialog.setBkpType(0);     // 0: equal
        valueDialog.setText("Value");
        valueDialog.setTitle("Set Breakpoint when equal to");
        valueDialog.setAlwaysOnTop(true);
        valueDialog.setLocation(jTabbedPane1.getX(), 200);
        // The result is collected in bkp_seteqne when the dialog reports that it closed.
        valueDialog.addFormCloseListener(new FormCloseListener() {

            public void watchedFormClose(FormCloseEvent e) {
                bkp_seteqne();
            }
        });
        valueDialog.setVisible(true);

    }

    /**
     * Set breakpoint when Memory is NOT Equal
     * @param evt
     */
    private void bkp_setne(java.awt.event.ActionEvent evt) {
        int idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }

        if (valueDialog != null) {
            return;
        }
        valueDialog = new ValueDialog();
        valueDialog.setValue((int) hub.cogGetBkpValue(currentCog, idx));
        valueDialog.setAddr(idx);
        // Same flow as bkp_seteq; type 1 is what bkp_seteqne maps to BKP_NE.
        valueDialog.setBkpType(1);     // 1: not equal
        valueDialog.setText("Value");
        valueDialog.setTitle("Set Breakpoint when not equal to");
        valueDialog.setAlwaysOnTop(true);
        valueDialog.setLocation(jTabbedPane1.getX(), 200);
        valueDialog.addFormCloseListener(new FormCloseListener() {

            public void watchedFormClose(FormCloseEvent e) {
                bkp_seteqne();
            }
        });
        valueDialog.setVisible(true);
    }

    /**
     * Toggles dec/hex representation of COG memory on the MemoryDumpView
     * @param evt
     */
    private void mem_asDec(java.awt.event.ActionEvent evt) {
        // The item's selected flag is flipped here and copied into asDec, then the dump is redrawn
        // in the new base.
        jmi_asDec.setSelected(!jmi_asDec.isSelected());
        asDec = jmi_asDec.isSelected();
        memdumpATM.fireTableDataChanged();
    }

    /**
     * Clears any breakpoint
     * @param evt
     */
    private void bkp_clr(java.awt.event.ActionEvent evt) {
        int idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }
        // Clears every breakpoint kind the hub holds for the selected address.
        hub.cogClearBreakpoint(currentCog, idx);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    /**
     * Clear all breakpoints
     * @param evt
     */
    private void bkp_clrall(java.awt.event.ActionEvent evt) {
        // Needs no selection; acts on the whole COG.
        hub.cogClearAllBreakpoints(currentCog);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    // ------------------------
    // ** Breakpoint functions
    // ------------------------
    /**
     * Sets eq - ne breakpoints
     */
    protected void bkp_seteqne() {
        // All dialog fields are read before valueDialog is nulled; getAction false means the
        // dialog was canceled, and then the slot is only freed.
        int addr = valueDialog.getAddr();
        int val = valueDialog.getValue();
        int type = valueDialog.getBkpType();

        // is the dialog canceled
        if (!valueDialog.getAction()) {
            valueDialog = null;
            return;
        }
        valueDialog = null;
        // Type 0 maps to BKP_EQ and any other type to BKP_NE, with the value the user entered.
        hub.cogSetBreakPoint(currentCog,
                type == 0 ? hub.BKP_EQ : hub.BKP_NE, addr, val);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    // *********************************************************
    // ************ Miscellaneous Private functions
    // *********************************************************
    /**
     * AsmView Render handler
     */
    private void updateAsmView() {
        // Example with asm_min 0: PC 30 exceeds 0 + 22 - 4 = 18, and 30 + 20 < 512, so asm_min
        // becomes 26; PC 2 with asm_min 26 drops below, and 2 - 4 < 0 clamps to 0; PC 500 gives
        // 520 >= 512, so asm_min is pinned at 490.
        int pc = hub.cogGetPC(currentCog);

        // Adjust the asm view according pc
        if (pc < asm_min) {
            asm_min = ((pc - 4) < 0) ? 0 : (pc - 4);
        }
        if (pc > asm_min + MAX_ASM_LINES - 4) {
            asm_min = ((pc + MAX_ASM_LINES - 2) >= MAX_COG_LONGS) ? 490 : (pc - 4);
        }
        // The scroll bar maximum is scaled by asm_min / MAX_COG_LONGS; multiplying before dividing
        // keeps integer precision, so a maximum of 8192 with asm_min 26 gives 416.
        asmSP.getVerticalScrollBar().setValue(asm_min * asmSP.getVerticalScrollBar().getMaximum() / MAX_COG_LONGS);
        asmATM.fireTableDataChanged();
    }

    /**
     * Register View Render handler
     */
    private void updateRegView() {
        String s;
        for (int i = 0; i < MAX_REG_LINES; i++) {
            // Symbol name left-padded to 4 characters, three spaces, then the hex value of the
            // register long.
            s = String.format("%-4s   %s",
                    hub.cogGetSymbolName(currentCog, MAX_EXE_ADDR + i),
                    hub.get8Hex(hub.cogGetLong(currentCog, MAX_EXE_ADDR + i)));

            // On the first pass the cache is an empty string, which never equals the formatted
            // line since that always holds the three spaces, so every label is filled and colored
            // once.
            if (temp_reg_lines[i] == null) {
                temp_reg_lines[i] = new String();
            } else if (temp_reg_lines[i].equalsIgnoreCase(s)) {
                jl_reg[i].setForeground(defForeColor);
                continue;
            }
            // Different, write bold
            if (temp_reg_lines[i].equalsIgnoreCase(s)) {
                jl_reg[i].setForeground(defForeColor);
            } else {
                // Changed lines take config color 3 until a later refresh finds them unchanged and
                // resets them to the default color.
                jl_reg[i].setForeground(curConfig.getColor(3));
            }
            jl_reg[i].setText(s);
            temp_reg_lines[i] = s;
        }
        // CNT is shown in decimal, 8 wide; PC is shown as unpadded hex, the form
        // jtf_pcActionPerformed parses back.
        jl_cnt.setText(String.format("CNT    %8d", hub.getCnt()));
        jtf_pc.setText(Integer.toHexString(hub.cogGetPC(currentCog)));
        jtb_Z.setSelected(hub.cogGetZFlag(currentCog));
        jtb_C.setSelected(hub.cogGetCFlag(currentCog));
    }

    /**
     * Compile the assembler code and load the compiled code to the virtual COG
     * memory.
     */
    private void compileAndLoad() {
        String filename;
        // Save the code to a .pasm file or to a temporary .lmmpasm file
        if (curConfig.isAutoSave()) {
            // We will save the file only if the ppsimedit instance is configured to do so
            if (curConfig.getLastEditorFile() == null) {
                // We have no last file name yet since we have never loaded a file
                if (curConfig.getLastASMDir() == null) {
                    // With no editor file yet, a timestamped ".pasm" name is built in the user's
                    // home directory, or in the last assembler directory when one is known, then
                    // saved and stored as the editor file so later compiles reuse it.
                    filename = System.getProperty("user.home") + curConfig.getFileSeparator()
                            + "ppsimedit_" + System.currentTimeMillis() + ".pasm";
                } else {
                    filename = curConfig.getLastASMDir().getPath() + curConfig.getFileSeparator()
                            + "ppsimedit_" + System.currentTimeMillis() + ".pasm";
                }
                saveAsmFile(filename);
                curConfig.setLastEditorFile(new File(filename));
            } else {
                filename = curConfig.getLastEditorFile().getPath();
            }
            saveAsmFile(filename);
        } else {
            // Without autosave the source goes to a fixed relative name in the working directory,
            // replaced on each compile.
            filename = "ppropellersim.tmp.lmmpasm";
            saveAsmFile(filename);
        }
        // Compile the saved file
        org.zalsavik.propeller.Compiler c = new org.zalsavik.propeller.Compiler(filename,
                filename + ".bin", filename + ".lst");
        // The compiler gets the source name plus output names made by appending ".bin" and ".lst";
        // error code 0 loads the code and symbol table into the hub and refreshes the views and
        // any open hub windows.
        if (c.getErrorCode() == 0) {
            hub.loadToCog0(c.getCompiledCode(), c.getSymbolTable());
            // Update the Views
            updateAsmView();
            updateRegView();
            memdumpATM.dataChanged();
            if (hubMemDump != null) {
                hubMemDump.setHub(hub);
            }
            if (hubBitmap != null) {
                hubBitmap.setHub(hub);
            }
        } else {
            // On failure the editor selects the reported line; asmEditor must be non-null.
            asmEditor.selectLine(c.getErrorLine());
        }
        // Quick destroy...
        c = null;
    }

    /**
     * Loads a binary+ file into the simulator
     * @param ff binary+ file
     */
    private void loadFile(File ff) {
        // The hub memory window is closed, after its position and directory are saved into config.
        if (hubMemDump != null) {
            curConfig.setHubinitialX(hubMemDump.getX());
            curConfig.setHubinitialY(hubMemDump.getY());
            curConfig.setLastHubBINDir(hubMemDump.getLastBINDir());
            hubMemDump.setVisible(false);
            hubMemDump.dispose();
            hubMemDump = null;
        }

        try {
            org.zalsavik.hex.BinaryReader hr = new org.zalsavik.hex.BinaryReader(ff);
            // A failure to read or close the file resets the whole hub instead of leaving a
            // partial load.
            hub.loadToCog0(hr.read(false), null);
            hr.close();
            hr = null;
        } catch (IOException e) {
            hub.reset();
        }
        // The view baseline and cursor go back to address 0 so the new code is shown from the top.
        asm_min = 0;
        asm_cursor = 0;
        updateAsmView();
        updateRegView();
        memdumpATM.dataChanged();
    }

    /**
     * Loads a binary file into the simulator
     * @param ff Propeller binary object file
     */
    private void loadBinFile(File ff) {
        try {
            org.zalsavik.hex.BinReader hr = new org.zalsavik.hex.BinReader(ff);
            hub.loadToCog0(hr.read(), null);
            hr.close();
            hr = null;
        } catch (IOException e) {
            hub.reset();
        }
        asm_min = 0;
        asm_cursor = 0;
        updateAsmView();
        updateRegView();
        memdumpATM.dataChanged();
        // Any open hub windows are pointed at the hub again after the load.
        if (hubMemDump != null) {
            hubMemDump.setHub(hub);
        }
        if (hubBitmap != null) {
            hubBitmap.setHub(hub);
        }
    }

    protected void loadAsmFile(File ff) {
    }

    protected void saveAsmFile(String f) {
    }

    protected void saveBinFile(String f) {
        // try-with-resources closes the stream even when write throws; a caught IOException is
        // dropped.
        try (FileOutputStream out = new FileOutputStream(new File(f))) {
            out.write(hub.cogGetMemory(currentCog));
            out.flush();
            out.close();
        } catch (IOException e) {
        } // TODO: Handle this better
    }

    protected void loadConfig() {
        curConfig.loadConfig();
    }

    protected void saveConfig() {
        // Memory dump
        if (hubMemDump != null) {
            // Hub window state is saved only if that window is open, but the editor fields below
            // are read unconditionally.
            curConfig.setHubinitialX(hubMemDump.getX());
            curConfig.setHubinitialY(hubMemDump.getY());
            curConfig.setLastHubBINDir(hubMemDump.getLastBINDir());
        }
        // Editor
        curConfig.setEditorHeight(asmEditor.getHeight());
        curConfig.setEditorWidth(asmEditor.getWidth());
        curConfig.setEditorInitialX(asmEditor.getX());
        curConfig.setEditorInitialY(asmEditor.getY());
        curConfig.setEditorFontSize(asmEditor.getFontSize());
        // Main Window
        curConfig.setInitialX(getX());
        curConfig.setInitialY(getY());
        curConfig.saveConfig();
    }

    // ********************************************************************
    // ** Auxiliary Classes
    // ********************************************************************
    protected class MemoryDumpCellRenderer extends DefaultTableCellRenderer {

        /**
         * Snapshot of each value as last drawn; a live value that differs marks the cell once and
         * overwrites the snapshot, so the next paint without another change shows the default
         * background.
         */
        private long[] lastData = new long[MAX_COG_LONGS];
        private Color defbg;

        public MemoryDumpCellRenderer() {
            for (int i = 0; i < MAX_COG_LONGS; i++) {
                lastData[i] = hub.cogGetLong(currentCog, i);
            }
            defbg = getBackground();
        }

        @Override
        public void setValue(Object obj) {
            // The cell value is the row address, the Integer that MemoryDumpATM returns for column
            // 2.
            int addr = (Integer) obj;
            setForeground(curConfig.getColor(1));
            if (lastData[addr] != hub.cogGetLong(currentCog, addr)) {
                setBackground(curConfig.getColor(3));
                lastData[addr] = hub.cogGetLong(currentCog, addr);
            } else {
                setBackground(defbg);
            }
            byte bp = hub.cogGetBreakpoint(currentCog, addr);
            String s;
            if (asDec) {
                // Masking and casting back to int keeps the same 32 bits, so decimal view is
                // signed: a stored -1 becomes 0xFFFFFFFF and then -1 again, shown as "-1".
                s = Integer.toString((int) (lastData[addr] & 0x00000000FFFFFFFFL));
            } else {
                s = hub.get8Hex((int) (lastData[addr] & 0x00000000ffffffffL));
            }
            // After two spaces, tags follow in a fixed order, one per set bit: "EXE ", "RD ", "WR
            // ", then EQ(v) and NE(v) with the compared value in the current base.
            if (bp != 0) {
                s += "  ";
                if ((bp & hub.BKP_EXE) != 0) {
                    s += "EXE ";
                }
                if ((bp & hub.BKP_RD) != 0) {
                    s += "RD ";
                }
                if ((bp & hub.BKP_WR) != 0) {
                    s += "WR ";
                }
                if (asDec) {
                    if ((bp & hub.BKP_EQ) != 0) {
                        s += "EQ(" + Integer.toString((int) (hub.cogGetBkpValue(currentCog, addr) & 0x00000000FFFFFFFFL)) + ")";
                    }
                    if ((bp & hub.BKP_NE) != 0) {
                        s += "NE(" + Integer.toString((int) (hub.cogGetBkpValue(currentCog, addr) & 0x00000000FFFFFFFFL)) + ")";
                    }
                } else {
                    if ((bp & hub.BKP_EQ) != 0) {
                        s += "EQ(" + hub.get8Hex((int) (hub.cogGetBkpValue(currentCog, addr) & 0x00000000FFFFFFFFL)) + ")";
                    }
                    if ((bp & hub.BKP_NE) != 0) {
                        s += "NE(" + hub.get8Hex((int) (hub.cogGetBkpValue(currentCog, addr) & 0x00000000FFFFFFFFL)) + ")";
                    }
                }
            }
            setText(s);
        }
    }

    /**
     * Three columns: trace value, symbol or address, and the row address, which the renderer and
     * editor resolve against the hub.
     */
    protected class MemoryDumpATM extends AbstractTableModel {

        public void dataChanged() {
            fireTableDataChanged();
        }

        @Override
        public int findColumn(String columnName) {
            return super.findColumn(columnName);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            try {
                int value;
                if (asDec) {
                    // Parsed as a long and cast to int: "FFFFFFFF" gives 4294967295 and is stored
                    // as -1, while "100000000" keeps only its low 32 bits and stores 0; text that
                    // fails to parse leaves memory unchanged.
                    value = (int) Long.parseLong((String) aValue, 10);
                } else {
                    value = (int) Long.parseLong((String) aValue, 16);
                }
                hub.cogSetLong(currentCog, rowIndex, value);
                fireTableCellUpdated(rowIndex, columnIndex);
                // The asm view is redrawn because writing memory can change its disassembly.
                updateAsmView();
            } catch (NumberFormatException e) {
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return "Trace";
            }
            if (column == 1) {
                return "Addr";
            }
            return "Value  Breakpoint(s)";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (columnIndex == 2) {
                return true;
            }
            return super.isCellEditable(rowIndex, columnIndex);
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return hub.cogGetTraceValue(currentCog, rowIndex);
            }
            if (columnIndex == 1) {
                return hub.cogGetSymbolorAddr(currentCog, rowIndex);
            }
            // The row index stands in for the value so that the renderer can compare it with its
            // snapshot and the editor can fetch it live.
            return new Integer(rowIndex);
        }

        public int getRowCount() {
            return MAX_COG_LONGS;
        }

        public int getColumnCount() {
            return 3;
        }
    }

    // Value Editor for the Model for updating values on the Memory Dump Table
    protected class ValueEditor extends DefaultCellEditor {

        JTextField jtf;
        int addr = -1;    // The address that is on the edit location

        public ValueEditor() {
            super(new JTextField());
            jtf = (JTextField) getComponent();
            jtf.setFont(kFont);
            jtf.setHorizontalAlignment(JTextField.LEADING);
            // Enter is bound to "check", which posts the action that ends editing only when the
            // text parses in the current base; otherwise the editor stays open.
            jtf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
            jtf.getActionMap().put("check", new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (asDec) {
                            Long.parseLong(jtf.getText(), 10);
                        } else {
                            Long.parseLong(jtf.getText(), 16);
                        }
                        jtf.postActionEvent();
                    } catch (NumberFormatException ex) {
                    }
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable table, Object value, boolean isSelected, int row, int column) {
            // The value is the row address from the model, and the field is filled with the live
            // memory value at that address.
            JTextField jtf = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);

            Integer index = (Integer) value;
            String number;

            if (addr == -1) {
                addr = index.intValue();
            }
            if (asDec) {
                number = Integer.toString(hub.cogGetLong(currentCog, index.intValue()));
            } else {
                number = hub.get8Hex(hub.cogGetLong(currentCog, index.intValue()));
            }
            jtf.setText(number);
            // Caret at 0 and then moved to the end selects the whole number, so typing replaces
            // it.
            jtf.setCaretPosition(0);
            jtf.moveCaretPosition(number.length());
            return jtf;
        }



        @Override
        public Object getCellEditorValue() {
            // Returns the raw text, which setValueAt parses again, or null when it does not parse.
            String o = jtf.getText();
            try {
                if (asDec) {
                    Long.parseLong(o, 10);
                } else {
                    Long.parseLong(o, 16);
                }
                return o;
            } catch (NumberFormatException e) {
            }
            return null;
        }

        @Override
        public boolean stopCellEditing() {
            // Returning false keeps the editor open on bad input, so setValueAt only ever sees
            // parseable text from this editor.
            try {
                if (asDec) {
                    Long.parseLong(jtf.getText(), 10);
                } else {
                    Long.parseLong(jtf.getText(), 16);
                }
                return super.stopCellEditing();
            } catch (NumberFormatException e) {
            }
            return false;
        }

        @Override
        public boolean isCellEditable(EventObject eventObject) {
            // Returning true for any event lets a single click start editing, instead of the
            // double click that DefaultCellEditor asks for with a text field.
            return true;
        }
    }

    /**
     * Press and release are both checked because platforms differ on which one is the popup
     * trigger.
     */
    class PopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            bkpShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            bkpShowPopup(e);
        }

        private void bkpShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                jm_bkp.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    class MemPopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            memShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            memShowPopup(e);
        }

        private void memShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                jm_mem.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * RunThread creates an internal thread to run the COG until the appropriate 
     * internal breakpoints are hit
     */
    class RunThread extends Thread {

        /**
         * Target address passed to each hub.runTo call.
         */
        protected int addr;
        /**
         * Last result from hub.runTo; true ends the loop.
         */
        protected boolean flag;
        /**
         * Set from the event thread by setEnd; volatile so the worker loop sees it.
         */
        protected volatile boolean end = false; // Allow to end this thread

        public RunThread(int addr) {
            this.addr = addr;
        }

        @Override
        public void run() {
            flag = false;
            // Already at the target: the worker ends without running, nulling runThread so a new
            // run can start.
            if (addr == hub.cogGetPC(currentCog)) {
                runThread = null;
                return;
            }
            do {
                // Each call passes 100000 as its last argument; the loop repeats until runTo
                // returns true or setEnd is called.
                flag = hub.runTo(currentCog, addr, 100000);
                // The views are refreshed on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    // One refresh is queued per runTo call, so the views update after each batch
                    // rather than only at the end.
                    public void run() {
                        updateAsmView();
                        updateRegView();
                        memdumpATM.fireTableDataChanged();
                    }
                });
            } while (!flag && !end);
            // Nulling the field lets new runs start and ends the wait in app_exitActionPerformed.
            runThread = null;
        }

        public void setEnd() {
            end = true;
        }
    }

    /**
     * One column whose value is the row index; AsmCellRenderer does all the work of turning it
     * into text.
     */
    protected class AsmATM extends AbstractTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return new Integer(rowIndex);
        }

        public int getRowCount() {
            return MAX_COG_LONGS;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return "Assembler view";
        }

        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
        }
    }

    /**
     * Cellrenderer for the assembler table
     */
    protected class AsmCellRenderer extends DefaultTableCellRenderer {

        private String[] lastData = new String[MAX_COG_LONGS];
        private Color defbg, selbg, bkpbg, bothbg, deffg;

        /**
         * The disassembly of every address is taken once at construction; setValue replaces an
         * entry when the live text differs.
         */
        public AsmCellRenderer() {
            for (int i = 0; i < MAX_COG_LONGS; i++) {
                lastData[i] = hub.cogDisassemble(currentCog, i);
            }
            defbg = getBackground();
            deffg = getForeground();
        }

        @Override
        public void setValue(Object obj) {
            int addr = (Integer) obj;
            String s = hub.cogDisassemble(currentCog, addr);
            if (!s.equalsIgnoreCase(lastData[addr])) {
                lastData[addr] = s;
            }

            // Foreground by role: a row that is both PC and cursor gets config color 5, PC alone
            // color 3, cursor alone color 4, others the default.
            if (addr == hub.cogGetPC(currentCog)) {
                if (addr == asm_cursor) {
                    setForeground(curConfig.getColor(5));
                } else {
                    setForeground(curConfig.getColor(3));
                }
            } else if (addr == asm_cursor) {
                setForeground(curConfig.getColor(4));
            } else {
                setForeground(deffg);
            }

            // Any breakpoint bit at the address gives config color 2 as the background.
            if (hub.cogGetBreakpoint(currentCog, addr) == 0) {
                setBackground(defbg);
            } else {
                setBackground(curConfig.getColor(2));
            }
            setText(s);
        }
    }
}
