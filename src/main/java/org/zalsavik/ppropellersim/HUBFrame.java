/*
 * Builds the simulator's main window: a hub disassembly table, a hub memory table, one tab per
 * cog, and menus to load, compile, save, run, step and set breakpoints. Files and compiler output
 * go into one Hub object. The table models hold no data: they pass row indexes to renderers that
 * query the hub at paint time, which is why changes are followed by refresh calls. Run, run to
 * cursor and step over happen on a RunThread that advances the current cog in batches and clears
 * the shared runThread field when done; other handlers test that field and wait on it. Positions,
 * directories and recent files persist through Config and are saved on exit.
 */
package org.zalsavik.ppropellersim;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.zalsavik.Filters.ASMFilter;
import org.zalsavik.Filters.BINARYFilter;
import org.zalsavik.Filters.BINFilter;
import org.zalsavik.Filters.LISTFilter;
import org.zalsavik.hex.BinReader;
import org.zalsavik.hex.BinaryReader;
import org.zalsavik.propeller.Hub;

/**
 * Most fields are used only on the Swing event thread. RunThread also reads hub and currentCog
 * while it runs, and it writes runThread when it ends.
 */
public class HUBFrame extends javax.swing.JFrame {

    /**
     * Number of disassembly lines one screen holds. It sizes temp_asm_lines and enters both
     * MAX_EXE_ADDR and the cursor scrolling arithmetic.
     */
    protected final int MAX_ASM_LINES=22;
    protected final int MAX_REG_LINES = 16;
    protected Config curConfig;
    protected Color defForeColor;
    protected JMenuItem[] jmi_lof;
    protected JLabel[] jl_reg;

    /**
     * Cog address of the run-to-cursor line. The Cursor Up and Cursor Down handlers keep it
     * between 0 and MAX_COG_LONGS - 1, and updateAsmView copies it into the current cog panel.
     */
    protected int asm_cursor;
    /**
     * First address of the scrolled window. The cursor handlers move it so the cursor stays inside
     * a window of MAX_ASM_LINES lines, and they keep it no higher than MAX_EXE_ADDR.
     */
    protected int asm_min;
    protected Font kFont;
    protected String[] temp_asm_lines = new String[MAX_ASM_LINES];
    protected String[] temp_reg_lines = new String[MAX_REG_LINES];
    protected JTable jt;
    protected JPopupMenu jm_bkp;
    protected JMenuItem jmi_bkp_pc;
    protected JMenuItem jmi_bkp_rd;
    protected JMenuItem jmi_bkp_wr;
    protected JMenuItem jmi_bkp_eq;
    protected JMenuItem jmi_bkp_ne;
    protected JMenuItem jmi_bkp_clr;
    protected JMenuItem jmi_bkp_clrall;
    protected MouseListener popupListener;
    /**
     * One panel per hub cog, built in the constructor with the array index equal to the cog number
     * given to COGPanel; updateAsmView refreshes each one.
     */
    protected COGPanel[] cogPanels;
    /**
     * At most one breakpoint value dialog exists at a time. The equals and not-equals handlers
     * refuse to open another while this is non-null, and bkp_seteqne sets it back to null.
     */
    protected ValueDialog valueDialog;
    /**
     * Non-null only while the configuration frame is open; jmi_cfgActionPerformed relies on that
     * to open just one.
     */
    protected ConfigFrame configFrame;
    protected EditorForm asmEditor;
    protected MemoryDumpATM memdumpATM;
    protected CopyDataFrame copyDataFrame;
    protected AsmATM asmATM;
    protected AsmCellRenderer asmCE;
    protected JScrollPane asmSP;
    protected JTable asmTable;
    protected Hub hub;
    protected HubBitmapForm hubBitmap;
    protected HubMemoryDump hubMemDump;
    /**
     * Non-null while a run is in progress. The thread clears it itself when done, and the handlers
     * start a run only while it is null. It is volatile, so the handlers that wait for it to clear
     * see the thread's write.
     */
    private volatile RunThread runThread;

    /**
     * Cog that the run, step, reset, breakpoint and save-binary actions work on. No method in this
     * class assigns it, so within this class they all act on cog 0.
     */
    protected int currentCog = 0;
    /**
     * Number of longs in a cog's memory, so the cursor can reach addresses 0 through 511.
     */
    protected final int MAX_COG_LONGS = 512;
    /**
     * Evaluates to 512 - 22 + 6 = 496. Run uses it as the target address, step over refuses
     * targets at or past it, and Cursor Down caps asm_min at it.
     */
    protected final int MAX_EXE_ADDR = MAX_COG_LONGS - MAX_ASM_LINES + 6;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator10;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JSeparator jSeparator6;
    private javax.swing.JSeparator jSeparator7;
    private javax.swing.JSeparator jSeparator8;
    private javax.swing.JSeparator jSeparator9;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JButton jb_compile;
    private javax.swing.JButton jb_openfile;
    private javax.swing.JButton jb_reset;
    private javax.swing.JButton jb_run;
    private javax.swing.JButton jb_runToCursor;
    private javax.swing.JButton jb_stepinto;
    private javax.swing.JButton jb_stepover;
    private javax.swing.JButton jb_stop;
    private javax.swing.JCheckBoxMenuItem jcb_ssint;
    private javax.swing.JLabel jl_status;
    private javax.swing.JMenu jm_Data;
    private javax.swing.JMenu jm_File;
    private javax.swing.JMenu jm_edit;
    private javax.swing.JMenu jm_lastOpenFiles;
    private javax.swing.JMenu jm_run;
    private javax.swing.JMenuItem jmi_cfg;
    private javax.swing.JMenuItem jmi_compile;
    private javax.swing.JMenuItem jmi_copy;
    private javax.swing.JMenuItem jmi_copyasm;
    private javax.swing.JMenuItem jmi_cursorDown;
    private javax.swing.JMenuItem jmi_cursorup;
    private javax.swing.JMenuItem jmi_cut;
    private javax.swing.JMenuItem jmi_data;
    private javax.swing.JMenuItem jmi_editor;
    private javax.swing.JMenuItem jmi_exit;
    private javax.swing.JMenuItem jmi_hmb;
    private javax.swing.JMenuItem jmi_hmd;
    private javax.swing.JMenuItem jmi_new;
    private javax.swing.JMenuItem jmi_open;
    private javax.swing.JMenuItem jmi_openAsm;
    private javax.swing.JMenuItem jmi_openBin;
    private javax.swing.JMenuItem jmi_openlst;
    private javax.swing.JMenuItem jmi_paste;
    private javax.swing.JMenuItem jmi_program;
    private javax.swing.JMenuItem jmi_reset;
    private javax.swing.JMenuItem jmi_run;
    private javax.swing.JMenuItem jmi_runToCursor;
    private javax.swing.JMenuItem jmi_save;
    private javax.swing.JMenuItem jmi_saveAsm;
    private javax.swing.JMenuItem jmi_selectAll;
    private javax.swing.JMenuItem jmi_stepInto;
    private javax.swing.JMenuItem jmi_stepOver;
    private javax.swing.JMenuItem jmi_stop;
    private javax.swing.JMenuItem jmi_undo;
    private javax.swing.JMenuItem jmi_wreset;
    private javax.swing.JPanel jp_hard;
    private javax.swing.JPanel jp_hub;
    private javax.swing.JPanel jp_status;
    private javax.swing.JTabbedPane jtb_all;

    /**
     * Order matters here. The config is loaded before the editor, the frame and the cog panels
     * read positions and colours from it. The hub is created before the table models, whose
     * methods read it. The cog panels are built before the closing updateAsmView call, which
     * indexes cogPanels.
     */
    public HUBFrame() {
        initComponents();
        // The look and feel binds F10 to the menu bar, and that binding is looked up before item
        // accelerators; without it F10 reaches Run > Compile.
        jMenuBar1.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).getParent().remove(
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F10, 0));

        // Keeps the frame's foreground colour as it stands right after initComponents.
        defForeColor = getForeground();
        curConfig = new Config();
        // Loads the saved settings, so every later read in this constructor of positions, colours,
        // directories and the recent-files list sees the stored values.
        curConfig.loadConfig();

        hub = new Hub();
        // One bold monospaced font is shared by the disassembly table, the memory table and the
        // value editor, so hex columns line up.
        kFont = new Font("Monospaced", Font.BOLD, 12);

        asmSP = new JScrollPane();
        asmATM = new AsmATM();
        asmTable = new JTable(asmATM);
        asmTable.setFont(kFont);
        asmCE = new AsmCellRenderer();
        // AsmATM returns each row's index as its value, and this renderer turns that index into
        // the hub's disassembly line for the same row.
        asmTable.getColumnModel().getColumn(0).setCellRenderer(asmCE);
        asmSP.setViewportView(asmTable);
        // Places the disassembly at the left of the HUB tab. initComponents put the tabbed pane of
        // hardware and memory views at x = 530, just to the right of this 528-pixel-wide table.
        jp_hub.add(asmSP, new AbsoluteConstraints(0, 0, 528, 396));

        asm_min = 0;
        asm_cursor = 0;

        // The editor window is built hidden, with its saved bounds and colours. Only the menu
        // actions that open, create or copy assembly show it.
        asmEditor = new EditorForm(curConfig.getDefColors());
        asmEditor.setBounds(
                curConfig.getEditorInitialX(),
                curConfig.getEditorInitialY(),
                curConfig.getEditorWidth(),
                curConfig.getEditorHeight());
        asmEditor.setVisible(false);
        // The editor's compile, load and save requests are routed to this frame, so they share its
        // hub, its status line and the directories kept in curConfig.
        asmEditor.addCompileActionListener(
                new CompileActionListener() {
                    public void watchedCompileAction(CompileActionEvent e) {
                        compileActionPerformed();
                    }
                });
        asmEditor.addLoadActionListener(
                new LoadActionListener() {
                    public void watchedLoadAction(LoadActionEvent e) {
                        loadActionPerformed();
                    }
                });
        asmEditor.addSaveActionListener(
                new SaveActionListener() {
                    public void watchedSaveAction(SaveActionEvent e) {
                        saveActionPerformed();
                    }
                });

        memdumpATM = new MemoryDumpATM();
        jt = new JTable(memdumpATM);
        jt.setFont(kFont);
        // Column 0 is a narrow label with the byte address of each long. Column 1 holds the value,
        // drawn by MemoryDumpCellRenderer and edited in hex by ValueEditor.
        jt.getColumnModel().getColumn(0).setMaxWidth(50);
        jt.getColumnModel().getColumn(1).setCellRenderer(new MemoryDumpCellRenderer());
        jt.getColumnModel().getColumn(1).setCellEditor(new ValueEditor());

        // Breakpoint popup for the disassembly table. Every item acts on the table's selected row,
        // except Clears all, which clears every breakpoint of the current cog.
        jm_bkp = new JPopupMenu();
        jmi_bkp_pc = new JMenuItem();
        jmi_bkp_rd = new JMenuItem();
        jmi_bkp_wr = new JMenuItem();
        jmi_bkp_eq = new JMenuItem();
        jmi_bkp_ne = new JMenuItem();
        jmi_bkp_clr = new JMenuItem();
        jmi_bkp_clrall = new JMenuItem();
        jmi_bkp_pc.setText("Set breakpoint");
        jmi_bkp_pc.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_setpc(evt);
            }
        });

        jmi_bkp_rd.setText("Set breakpoint (read)");
        jmi_bkp_rd.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_setrd(evt);
            }
        });

        jmi_bkp_wr.setText("Set breakpoint (write)");
        jmi_bkp_wr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_setwr(evt);
            }
        });

        jmi_bkp_eq.setText("Set breakpoint (equals)");
        jmi_bkp_eq.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_seteq(evt);
            }
        });

        jmi_bkp_ne.setText("Set breakpoint (not eq)");
        jmi_bkp_ne.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_setne(evt);
            }
        });

        jmi_bkp_clr.setText("Clear breakpoint");
        jmi_bkp_clr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bkp_clr(evt);
            }
        });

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
        // Only the disassembly table gets the popup listener, so breakpoints are set by
        // right-clicking there and not in the memory table.
        asmTable.addMouseListener(popupListener);

        JScrollPane jsp = new JScrollPane();
        jsp.setViewportView(jt);
        jTabbedPane1.addTab("HUB Memory Dump", jsp);

        // setSelectedIndex throws IndexOutOfBoundsException for an index past the last tab. The
        // catch lets construction go on with the selection unchanged.
        try {
            jTabbedPane1.setSelectedIndex(2);
        } catch (IndexOutOfBoundsException e) {
        }

        this.setLocation(
                curConfig.getInitialX(),
                curConfig.getInitialY());

        // Eight reusable menu items for the recent-files menu. addFileToLOF relabels them and
        // attaches more of them as the list grows, and all of them share one handler that reads
        // the clicked item's text.
        jmi_lof = new JMenuItem[8];

        for (int i = 0; i < 8; i++) {
            jmi_lof[i] = new JMenuItem();
            jmi_lof[i].addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jmi_lofActionPerformed(evt);
                }
            });
        }
        // Only slots with a non-empty path get an item in the menu. addFileToLOF later takes the
        // menu's item count as the number of slots in use.
        for (int i = 0; i < 8; i++) {
            if (curConfig.getLastOpenFiles()[i].length() > 0) {
                jmi_lof[i].setText(curConfig.getLastOpenFiles()[i]);
                jm_lastOpenFiles.add(jmi_lof[i]);
            }
        }

        // Adds one tab per cog after the HUB tab, with each panel bound to the shared hub and its
        // own cog number.
        cogPanels = new COGPanel[hub.ncogs];
        for (int i = 0; i < hub.ncogs; i++) {
            cogPanels[i] = new COGPanel(hub, i, curConfig);
            jtb_all.add("COG #" + i, cogPanels[i]);
        }
        // Fills the disassembly table and the cog panels from the freshly built hub.
        updateAsmView();
    }

    /**
     * Builds the toolbar, status bar, tab panes and four menus at absolute positions in the
     * content pane. The open, step into, run to cursor and stop buttons share their handler
     * methods with the matching menu items.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        jToolBar1 = new javax.swing.JToolBar();
        jb_openfile = new javax.swing.JButton();
        jb_reset = new javax.swing.JButton();
        jb_run = new javax.swing.JButton();
        jb_stop = new javax.swing.JButton();
        jb_stepinto = new javax.swing.JButton();
        jb_stepover = new javax.swing.JButton();
        jb_runToCursor = new javax.swing.JButton();
        jb_compile = new javax.swing.JButton();
        jp_status = new javax.swing.JPanel();
        jl_status = new javax.swing.JLabel();
        jtb_all = new javax.swing.JTabbedPane();
        jp_hub = new javax.swing.JPanel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jp_hard = new javax.swing.JPanel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jm_File = new javax.swing.JMenu();
        jmi_new = new javax.swing.JMenuItem();
        jSeparator9 = new javax.swing.JSeparator();
        jm_lastOpenFiles = new javax.swing.JMenu();
        jmi_openlst = new javax.swing.JMenuItem();
        jmi_open = new javax.swing.JMenuItem();
        jmi_openBin = new javax.swing.JMenuItem();
        jmi_save = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        jmi_openAsm = new javax.swing.JMenuItem();
        jmi_saveAsm = new javax.swing.JMenuItem();
        jSeparator7 = new javax.swing.JSeparator();
        jmi_exit = new javax.swing.JMenuItem();
        jm_edit = new javax.swing.JMenu();
        jmi_undo = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        jmi_copy = new javax.swing.JMenuItem();
        jmi_cut = new javax.swing.JMenuItem();
        jmi_paste = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        jmi_selectAll = new javax.swing.JMenuItem();
        jmi_cursorup = new javax.swing.JMenuItem();
        jmi_cursorDown = new javax.swing.JMenuItem();
        jSeparator8 = new javax.swing.JSeparator();
        jmi_copyasm = new javax.swing.JMenuItem();
        jSeparator10 = new javax.swing.JSeparator();
        jmi_cfg = new javax.swing.JMenuItem();
        jmi_editor = new javax.swing.JMenuItem();
        jm_run = new javax.swing.JMenu();
        jmi_compile = new javax.swing.JMenuItem();
        jmi_run = new javax.swing.JMenuItem();
        jmi_runToCursor = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        jmi_stepOver = new javax.swing.JMenuItem();
        jmi_stepInto = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JSeparator();
        jmi_stop = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JSeparator();
        jmi_reset = new javax.swing.JMenuItem();
        jmi_wreset = new javax.swing.JMenuItem();
        jcb_ssint = new javax.swing.JCheckBoxMenuItem();
        jm_Data = new javax.swing.JMenu();
        jmi_hmd = new javax.swing.JMenuItem();
        jmi_program = new javax.swing.JMenuItem();
        jmi_data = new javax.swing.JMenuItem();
        jmi_hmb = new javax.swing.JMenuItem();

        // Closing the window first runs app_exitActionPerformed through the listener below. This
        // close operation then ends the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("HUB View - pPropellerSim");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                app_exitActionPerformed(evt);
            }
        });

        // Absolute layout places every child below at fixed coordinates; a width or height of -1
        // means the child's preferred size.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jb_openfile.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos13.png")));
        jb_openfile.setToolTipText("Open new compiled file");
        jb_openfile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_openActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_openfile);

        jb_reset.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos03.png")));
        jb_reset.setToolTipText("Warm reset");
        jb_reset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_resetActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_reset);

        jb_run.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos04.png")));
        jb_run.setToolTipText("Runs the current program");
        jb_run.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_runActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_run);

        jb_stop.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos05.png")));
        jb_stop.setToolTipText("Stop execution");
        jb_stop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_stopActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_stop);

        jb_stepinto.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos01.png")));
        jb_stepinto.setToolTipText("Step into next instruction");
        jb_stepinto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_stepIntoActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_stepinto);

        jb_stepover.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos02.png")));
        jb_stepover.setToolTipText("Step over next instruction");
        jb_stepover.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_stepoverActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_stepover);

        jb_runToCursor.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos06.png")));
        jb_runToCursor.setToolTipText("Run to cursor");
        jb_runToCursor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_runToCursorActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_runToCursor);

        jb_compile.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos10.png")));
        jb_compile.setToolTipText("Compiles to HUB");
        jb_compile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_compileActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_compile);

        getContentPane().add(jToolBar1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, -1, -1));

        jp_status.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jp_status.setFocusable(false);
        jp_status.setMaximumSize(new java.awt.Dimension(545, 32767));
        jp_status.setRequestFocusEnabled(false);
        jp_status.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jl_status.setFont(new java.awt.Font("Dialog", 0, 12));
        jl_status.setText("Ready");
        jp_status.add(jl_status, new org.netbeans.lib.awtextra.AbsoluteConstraints(4, 2, -1, -1));

        // The status bar sits at y = 490, just below the 460-pixel-high tab pane that starts at y
        // = 30. Compile and file actions write their messages into jl_status.
        getContentPane().add(jp_status, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 490, 920, 20));

        jp_hub.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jp_hard.setLayout(new java.awt.BorderLayout());

        jTabbedPane1.addTab("Hardware", jp_hard);

        // The hardware and memory tabs sit at x = 530, right of the 528-pixel disassembly table
        // that the constructor adds at x = 0.
        jp_hub.add(jTabbedPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(530, 0, 380, 410));

        jtb_all.addTab("HUB", jp_hub);

        getContentPane().add(jtb_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 30, 930, 460));

        jm_File.setMnemonic('F');
        jm_File.setText("File");

        jmi_new.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.event.InputEvent.CTRL_MASK));
        jmi_new.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos09.png")));
        jmi_new.setMnemonic('N');
        jmi_new.setText("New assembler file ...");
        jmi_new.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_newActionPerformed(evt);
            }
        });

        jm_File.add(jmi_new);

        jm_File.add(jSeparator9);

        jm_lastOpenFiles.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos14.png")));
        jm_lastOpenFiles.setText("Open recent files ...");
        jm_File.add(jm_lastOpenFiles);

        // Shift+Ctrl shortcuts open binaries and listings and save binaries, while plain Ctrl+O
        // and Ctrl+S act on assembly source.
        jmi_openlst.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.event.InputEvent.SHIFT_MASK | java.awt.event.InputEvent.CTRL_MASK));
        jmi_openlst.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos14.png")));
        jmi_openlst.setText("Open BST listing ...");
        jmi_openlst.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_openlstActionPerformed(evt);
            }
        });

        jm_File.add(jmi_openlst);

        jmi_open.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.SHIFT_MASK | java.awt.event.InputEvent.CTRL_MASK));
        jmi_open.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos13.png")));
        jmi_open.setMnemonic('O');
        jmi_open.setText("Open Propeller Tool binary ...");
        jmi_open.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_openActionPerformed(evt);
            }
        });

        jm_File.add(jmi_open);

        jmi_openBin.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos13.png")));
        jmi_openBin.setText("Open binary ...");
        jmi_openBin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_openBinActionPerformed(evt);
            }
        });

        jm_File.add(jmi_openBin);

        jmi_save.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.SHIFT_MASK | java.awt.event.InputEvent.CTRL_MASK));
        jmi_save.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos12.png")));
        jmi_save.setMnemonic('S');
        jmi_save.setText("Save binary ...");
        jmi_save.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_saveActionPerformed(evt);
            }
        });

        jm_File.add(jmi_save);

        jm_File.add(jSeparator1);

        jmi_openAsm.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));
        jmi_openAsm.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos08.png")));
        jmi_openAsm.setText("Open assembly ...");
        jmi_openAsm.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_openAsmActionPerformed(evt);
            }
        });

        jm_File.add(jmi_openAsm);

        jmi_saveAsm.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        jmi_saveAsm.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos11.png")));
        jmi_saveAsm.setText("Save assembly ...");
        jmi_saveAsm.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_saveAsmActionPerformed(evt);
            }
        });

        jm_File.add(jmi_saveAsm);

        jm_File.add(jSeparator7);

        jmi_exit.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK));
        jmi_exit.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos07.png")));
        jmi_exit.setMnemonic('E');
        jmi_exit.setText("Exit");
        jmi_exit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_exitActionPerformed(evt);
            }
        });

        jm_File.add(jmi_exit);

        jMenuBar1.add(jm_File);

        jm_edit.setMnemonic('E');
        jm_edit.setText("Edit");

        jmi_undo.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_U, java.awt.event.InputEvent.CTRL_MASK));
        jmi_undo.setText("Undo");
        jm_edit.add(jmi_undo);

        jm_edit.add(jSeparator2);

        jmi_copy.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_MASK));
        jmi_copy.setMnemonic('C');
        jmi_copy.setText("Copy");
        jm_edit.add(jmi_copy);

        jmi_cut.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_MASK));
        jmi_cut.setText("Cut");
        jm_edit.add(jmi_cut);

        jmi_paste.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.CTRL_MASK));
        jmi_paste.setText("Paste");
        jm_edit.add(jmi_paste);

        jm_edit.add(jSeparator3);

        jmi_selectAll.setText("Select All");
        jm_edit.add(jmi_selectAll);

        // Ctrl+Up and Ctrl+Down move the run-to-cursor line without changing the table selection.
        jmi_cursorup.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_UP, java.awt.event.InputEvent.CTRL_MASK));
        jmi_cursorup.setText("Cursor Up");
        jmi_cursorup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_cursorupActionPerformed(evt);
            }
        });

        jm_edit.add(jmi_cursorup);

        jmi_cursorDown.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DOWN, java.awt.event.InputEvent.CTRL_MASK));
        jmi_cursorDown.setText("Cursor Down");
        jmi_cursorDown.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jmi_cursorDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_cursorDownActionPerformed(evt);
            }
        });

        jm_edit.add(jmi_cursorDown);

        jm_edit.add(jSeparator8);

        jmi_copyasm.setText("Copy to editor");
        jmi_copyasm.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_copyasmActionPerformed(evt);
            }
        });

        jm_edit.add(jmi_copyasm);

        jm_edit.add(jSeparator10);

        jmi_cfg.setText("Configuration ...");
        jmi_cfg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_cfgActionPerformed(evt);
            }
        });

        jm_edit.add(jmi_cfg);

        jmi_editor.setText("Show asm editor");
        jmi_editor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_editorActionPerformed(evt);
            }
        });

        jm_edit.add(jmi_editor);

        jMenuBar1.add(jm_edit);

        jm_run.setMnemonic('R');
        jm_run.setText("Run");

        // The function keys map as follows: F10 compiles, F5 runs, F4 runs to the cursor, F8 steps
        // over and F7 steps into.
        jmi_compile.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F10, 0));
        jmi_compile.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos10.png")));
        jmi_compile.setText("Compile");
        jmi_compile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_compileActionPerformed(evt);
            }
        });

        jm_run.add(jmi_compile);

        jmi_run.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0));
        jmi_run.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos04.png")));
        jmi_run.setText("Run");
        jmi_run.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_runActionPerformed(evt);
            }
        });

        jm_run.add(jmi_run);

        jmi_runToCursor.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F4, 0));
        jmi_runToCursor.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos06.png")));
        jmi_runToCursor.setText("Run to cursor");
        jmi_runToCursor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_runToCursorActionPerformed(evt);
            }
        });

        jm_run.add(jmi_runToCursor);

        jm_run.add(jSeparator4);

        jmi_stepOver.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F8, 0));
        jmi_stepOver.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos02.png")));
        jmi_stepOver.setText("Step over");
        jmi_stepOver.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_stepOverActionPerformed(evt);
            }
        });

        jm_run.add(jmi_stepOver);

        jmi_stepInto.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F7, 0));
        jmi_stepInto.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos01.png")));
        jmi_stepInto.setText("Step into");
        jmi_stepInto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_stepIntoActionPerformed(evt);
            }
        });

        jm_run.add(jmi_stepInto);

        jm_run.add(jSeparator5);

        jmi_stop.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos05.png")));
        jmi_stop.setText("Stop");
        jmi_stop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_stopActionPerformed(evt);
            }
        });
        jm_run.add(jmi_stop);

        jm_run.add(jSeparator6);

        jmi_reset.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos03.png")));
        jmi_reset.setText("Cold reset");
        jmi_reset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_resetActionPerformed(evt);
            }
        });
        jm_run.add(jmi_reset);

        jmi_wreset.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos03.png")));
        jmi_wreset.setText("Warm reset");
        jmi_wreset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_wresetActionPerformed(evt);
            }
        });

        jm_run.add(jmi_wreset);

        // Toggling this sets the interpreter flag of cog 0 only, whichever cog is current.
        jcb_ssint.setText("Single-step Interpreter");
        jcb_ssint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcb_ssintActionPerformed(evt);
            }
        });

        jm_run.add(jcb_ssint);

        jMenuBar1.add(jm_run);

        jm_Data.setMnemonic('D');
        jm_Data.setText("Data");

        jmi_hmd.setText("Hub memory dump");
        jmi_hmd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_hmdActionPerformed(evt);
            }
        });

        jm_Data.add(jmi_hmd);

        jmi_program.setText("Program device");
        jmi_program.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_programActionPerformed(evt);
            }
        });

        jm_Data.add(jmi_program);

        jmi_data.setText("Copy HUB RAM to COG RAM");
        jmi_data.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_dataActionPerformed(evt);
            }
        });

        jm_Data.add(jmi_data);

        jmi_hmb.setText("Hub memory as bitmap");
        jmi_hmb.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jmi_hmbActionPerformed(evt);
            }
        });

        jm_Data.add(jmi_hmb);

        jMenuBar1.add(jm_Data);

        setJMenuBar(jMenuBar1);

        pack();
    }//GEN-END:initComponents

    /**
     * Shows the editor that the constructor built hidden. The same instance is reused each time,
     * so its text is kept.
     */
    private void jmi_editorActionPerformed(java.awt.event.ActionEvent evt) {
        asmEditor.setVisible(true);
    }

    /**
     * Opens a copy frame for the current cog, centred over this frame. A new frame is made on each
     * request and the old reference is dropped.
     */
    private void jmi_dataActionPerformed(java.awt.event.ActionEvent evt) {
        copyDataFrame = null;
        copyDataFrame = new CopyDataFrame(
                hub,
                currentCog);
        // Centring example: a frame at x 100 with width 930 and a dialog 400 wide gives 100 + 465
        // - 200 = 365.
        copyDataFrame.setLocation(
                getX() + (getWidth() / 2) - (copyDataFrame.getWidth() / 2),
                getY() + (getHeight() / 2) - (copyDataFrame.getHeight() / 2));
        // The copy changes cog memory, so the views are refreshed when the frame closes.
        copyDataFrame.addFormCloseListener(new FormCloseListener() {
            public void watchedFormClose(FormCloseEvent e) {
                updateAsmView();
            }
        });
        copyDataFrame.setVisible(true);
    }

    /**
     * Runs when the configuration frame closes. It disposes the frame and clears the reference so
     * the menu can open a new one, then reloads curConfig through loadConfig.
     */
    private void configGetNewConfig() {
        configFrame.dispose();
        configFrame = null;
        loadConfig();
    }

    /**
     * Returns at once while a configuration frame is already open.
     */
    private void jmi_cfgActionPerformed(java.awt.event.ActionEvent evt) {
        if (configFrame != null) {
            return;
        }
        configFrame = new ConfigFrame(curConfig);
        configFrame.addFormCloseListener(new FormCloseListener() {
            public void watchedFormClose(FormCloseEvent e) {
                configGetNewConfig();
            }
        });
        configFrame.setVisible(true);
    }

    private void jmi_programActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Copies the memory dump window's position and last directory into curConfig when it closes,
     * so the next dump window and saveConfig use them.
     */
    private void getHMDVars() {
        curConfig.setHubinitialX(hubMemDump.getX());
        curConfig.setHubinitialY(hubMemDump.getY());
        curConfig.setLastHubBINDir(hubMemDump.getLastBINDir());
    }

    /**
     * A new dump window is created on each request and placed where the last one closed. The field
     * keeps only the newest one, which saveConfig, loadFile, compileAndLoad, loadBinFile and the
     * exit handlers consult.
     */
    private void jmi_hmdActionPerformed(java.awt.event.ActionEvent evt) {
        hubMemDump = new HubMemoryDump(hub, curConfig.getLastHubBINDir());
        hubMemDump.setLocation(curConfig.getHubinitialX(), curConfig.getHubinitialY());
        hubMemDump.addFormCloseListener(new FormCloseListener() {
            public void watchedFormClose(FormCloseEvent e) {
                getHMDVars();
            }
        });
        hubMemDump.setVisible(true);
    }

    /**
     * Handles the window's close box. saveConfig runs first because it reads the editor's size and
     * position, so it must come before the editor is disposed below. Any run is asked to end, and
     * the loop waits until RunThread sets runThread to null, which happens only after its current
     * runTo call returns.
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
        // wait ...
        }
        asmEditor.setVisible(false);
        asmEditor.dispose();
        asmEditor = null;
    }

    /**
     * The recent-files item's text is a path, and its extension picks the loader. .binary is
     * tested before .bin because a name such as prog.binary also contains .bin and would otherwise
     * go to loadBinFile. A name that matches none of the three does nothing.
     */
    private void jmi_lofActionPerformed(java.awt.event.ActionEvent evt) {
        JMenuItem jmi = (JMenuItem) evt.getSource();
        String s = jmi.getText();
        if (s.lastIndexOf(".binary") != -1) {
            loadFile(new File(s));
        } else if (s.lastIndexOf(".bin") != -1) {
            loadBinFile(new File(s));
        } else if (s.lastIndexOf(".pasm") != -1) {
            curConfig.setLastEditorFile(new File(s));
            loadAsmFile(curConfig.getLastEditorFile());
            asmEditor.setVisible(true);
        }
    }

    /**
     * The thread clears runThread itself, so the field can turn null between the check and setEnd;
     * the catch covers that case. The run stops only after the current runTo batch returns.
     */
    private void jb_stopActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread == null) {
            return;
        }
        try {
            runThread.setEnd();
        } catch (NullPointerException e) {
        }
    }

    /**
     * The target is MAX_EXE_ADDR, 496, so the run goes on until hub.runTo returns true or Stop is
     * chosen. The field is assigned before start, so the thread's own final null write always
     * comes after this assignment.
     */
    private void jb_runActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread != null) {
            return;
        }
        runThread = new RunThread(MAX_EXE_ADDR);
        runThread.start();
    }

    /**
     * Menu and F5 twin of the toolbar Run button, with the same guard and target.
     */
    private void jmi_runActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread != null) {
            return;
        }
        runThread = new RunThread(MAX_EXE_ADDR);
        runThread.start();
    }

    /**
     * Ends any run and waits for the thread to clear runThread before resetting the current cog,
     * so the thread is not stepping the cog while it is reset.
     */
    private void jmi_wresetActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread != null) {
            runThread.setEnd();
        }
        while (runThread != null) { //wait ...
        }
        hub.cogWarmReset(currentCog);
        updateAsmView();
    }

    private void jmi_resetActionPerformed(java.awt.event.ActionEvent evt) {
        // cold reset, once any run has ended
        if (runThread != null) {
            runThread.setEnd();
        }
        while (runThread != null) { //wait ...
        }
        // Unlike the warm reset, which refreshes only the disassembly side, this also refreshes
        // the memory table.
        hub.reset();
        updateAsmView();
        memdumpATM.dataChanged();
    }

    /**
     * Opens a file chosen through BINFilter and loads it into cog 0 through loadBinFile. The
     * chooser's directory is stored even when the dialog is cancelled.
     */
    private void jmi_openBinActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser jfc;
        if (curConfig.getLastBINDir() != null) {
            jfc = new JFileChooser(curConfig.getLastBINDir());
        } else {
            jfc = new JFileChooser();
        }
        BINFilter binFilter = new BINFilter();
        jfc.setFileFilter(binFilter);
        jfc.setDialogTitle("Open pPropellerSim compiled file ...");
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadBinFile(jfc.getSelectedFile());
            addFileToLOF(jfc.getSelectedFile().getPath());
        }
        curConfig.setLastBINDir(jfc.getCurrentDirectory());
    }

    /**
     * .bin is appended only when the path has no .bin anywhere in it, so data.bin.old is kept as
     * typed while data becomes data.bin. The bytes written are the current cog's memory, through
     * saveBinFile.
     */
    private void jmi_saveActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser jfc;
        if (curConfig.getLastBINDir() != null) {
            jfc = new JFileChooser(curConfig.getLastBINDir());
        } else {
            jfc = new JFileChooser();
        }
        BINFilter binFilter = new BINFilter();
        jfc.setFileFilter(binFilter);
        jfc.setDialogTitle("Save pPropellerSim compiled binary file ...");
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            String f = jfc.getSelectedFile().getPath();
            if (f.lastIndexOf(".bin") == -1) {
                f += ".bin";
            }
            saveBinFile(f);
            addFileToLOF(f);
        }
        curConfig.setLastBINDir(jfc.getCurrentDirectory());
    }

    private void jmi_compileActionPerformed(java.awt.event.ActionEvent evt) {
        compileAndLoad();
    }

    private void jmi_copyasmActionPerformed(java.awt.event.ActionEvent evt) {
        // The lines of the HUB disassembly view replace the editor's text.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hub.getDisLength(); i++) {
            sb.append(hub.getDisLine(i)).append('\n');
        }
        asmEditor.asmEditor.setText(sb.toString());
        asmEditor.setVisible(true);
    }

    /**
     * The chooser starts on the last editor file when there is one. .pasm is appended only when
     * the path lacks it. The resulting path becomes the editor file that compileAndLoad saves to
     * when auto-save is on.
     */
    private void jmi_saveAsmActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser jfc;
        if (curConfig.getLastASMDir() != null) {
            jfc = new JFileChooser(curConfig.getLastASMDir());
        } else {
            jfc = new JFileChooser();
        }
        ASMFilter asmFilter = new ASMFilter();
        jfc.setFileFilter(asmFilter);
        jfc.setDialogTitle("Save assembly source file ...");
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        if (curConfig.getLastEditorFile() != null) {
            jfc.setSelectedFile(curConfig.getLastEditorFile());
        }
        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            String f = jfc.getSelectedFile().getPath();
            if (f.lastIndexOf(".pasm") == -1) {
                f += ".pasm";
            }
            curConfig.setLastEditorFile(new File(f));
            saveAsmFile(f);
            addFileToLOF(f);
        }
        curConfig.setLastASMDir(jfc.getCurrentDirectory());
    }

    /**
     * Loads the chosen source into the editor and makes it the editor file for later saves and
     * compiles. It also adds the file to the recent list and shows the editor.
     */
    private void jmi_openAsmActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser jfc;
        if (curConfig.getLastASMDir() != null) {
            jfc = new JFileChooser(curConfig.getLastASMDir());
        } else {
            jfc = new JFileChooser();
        }
        ASMFilter asmFilter = new ASMFilter();
        jfc.setFileFilter(asmFilter);
        jfc.setDialogTitle("Open assembly source file ...");
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        if (curConfig.getLastEditorFile() != null) {
            jfc.setSelectedFile(curConfig.getLastEditorFile());
        }
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadAsmFile(jfc.getSelectedFile());
            curConfig.setLastEditorFile(jfc.getSelectedFile());
            addFileToLOF(jfc.getSelectedFile().getPath());
            asmEditor.setVisible(true);
        }
        curConfig.setLastASMDir(jfc.getCurrentDirectory());
    }

    private void jb_compileActionPerformed(java.awt.event.ActionEvent evt) {
        compileAndLoad();
    }

    private void jb_resetActionPerformed(java.awt.event.ActionEvent evt) {
        // warm reset
        hub.cogWarmReset(currentCog);
        // This toolbar warm reset resets the current cog directly, without the stop-and-wait that
        // the menu's warm reset performs.
        updateAsmView();
    }

    /**
     * Runs the current cog until it reaches the address in asm_cursor. If the program counter
     * already equals that address, the thread ends at once without executing anything.
     */
    private void jmi_runToCursorActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread != null) {
            return;
        }
        runThread = new RunThread(asm_cursor);
        runThread.start();
    }

    /**
     * Executes one instruction of the current cog on the event thread. All views are refreshed,
     * including the memory table, since the instruction may have written hub memory.
     */
    private void jmi_stepIntoActionPerformed(java.awt.event.ActionEvent evt) {
        hub.singleStep(currentCog);
        updateAsmView();
        for (int i = 0; i < hub.ncogs; i++) {
            cogPanels[i].updateViews();
        }
        memdumpATM.dataChanged();
    }

    /**
     * Runs until the program counter reaches the address after the current one. With PC 494 the
     * target is 495 and the run starts; with PC 495 the target 496 equals MAX_EXE_ADDR and nothing
     * happens.
     */
    private void jmi_stepOverActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread != null) {
            return;
        }
        if (hub.cogGetPC(currentCog) + 1 >= MAX_EXE_ADDR) {
            return;
        }
        runThread = new RunThread(hub.cogGetPC(currentCog) + 1);
        runThread.start();

    }

    private void jmi_cursorDownActionPerformed(java.awt.event.ActionEvent evt) {
        // The cursor can go up to the last cog address, MAX_COG_LONGS - 1, and no further.
        if (asm_cursor < MAX_COG_LONGS - 1) {
            asm_cursor++;
        }
        // When the cursor passes the last visible line, the window is re-centred with the cursor
        // 15 lines down (11 plus 4). From asm_min 0, moving the cursor to 22 gives 0 + 22 <= 22,
        // so asm_min becomes 22 - 15 = 7. At the cursor's limit of 511, asm_min becomes 496.
        if (asm_min + MAX_ASM_LINES <= asm_cursor) {
            asm_min = asm_cursor - (MAX_ASM_LINES / 2) - 4 < 0 ? 0 : asm_cursor - (MAX_ASM_LINES / 2) - 4;
        }
        if (asm_min > MAX_EXE_ADDR) {
            asm_min = MAX_EXE_ADDR;
        }
        updateAsmView();
    }

    /**
     * At address 0 the cursor stays where it is. When it moves above the first visible line, the
     * window scrolls so the cursor becomes the first line.
     */
    private void jmi_cursorupActionPerformed(java.awt.event.ActionEvent evt) {
        if (asm_cursor > 0) {
            asm_cursor--;
        }
        if (asm_cursor < asm_min) {
            asm_min = asm_cursor;
        }
        updateAsmView();
    }

    /**
     * Toolbar twin of Step over, with the same guard and the same 496 limit.
     */
    private void jb_stepoverActionPerformed(java.awt.event.ActionEvent evt) {
        if (runThread != null) {
            return;
        }
        if (hub.cogGetPC(currentCog) + 1 >= MAX_EXE_ADDR) {
            return;
        }
        runThread = new RunThread(hub.cogGetPC(currentCog) + 1);
        runThread.start();
    }

    /**
     * Performs the same shutdown steps as the close box: saving the config, closing the dump
     * window, ending any run and disposing the editor. Then it hides and disposes this frame.
     */
    private void jmi_exitActionPerformed(java.awt.event.ActionEvent evt) {
        //exit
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
        // wait ...
        }
        asmEditor.setVisible(false);
        asmEditor.dispose();
        asmEditor = null;
        setVisible(false);
        dispose();
        // The program ends here, as it does when the window is closed, whatever windows and
        // refresh threads are still open.
        System.exit(0);
    }

    /**
     * Loads a program chosen through BINARYFilter into hub RAM via loadFile, which also moves the
     * cursor back to address 0.
     */
    private void jmi_openActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser jfc;
        if (curConfig.getLastBINDir() != null) {
            jfc = new JFileChooser(curConfig.getLastBINDir());
        } else {
            jfc = new JFileChooser();
        }
        BINARYFilter binFilter = new BINARYFilter();
        jfc.setFileFilter(binFilter);
        jfc.setDialogTitle("Open Propeller Tool compiled program ...");
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadFile(jfc.getSelectedFile());
            addFileToLOF(jfc.getSelectedFile().getPath());
        }
        curConfig.setLastBINDir(jfc.getCurrentDirectory());
    }

    private void jmi_hmbActionPerformed(java.awt.event.ActionEvent evt) {
        //view hub data as bitmap
        hubBitmap = new HubBitmapForm(hub);
        // The bitmap window opens at the saved memory dump position. Its close listener does
        // nothing, so its own position is not stored.
        hubBitmap.setLocation(curConfig.getHubinitialX(), curConfig.getHubinitialY());
        hubBitmap.addFormCloseListener(new FormCloseListener() {
            public void watchedFormClose(FormCloseEvent e) {
            }
        });
        hubBitmap.setVisible(true);
    }

    /**
     * Loads the default.pasm template into the editor and shows it.
     */
    private void jmi_newActionPerformed(java.awt.event.ActionEvent evt) {
        asmEditor.loadTemplate("default.pasm");
        asmEditor.setVisible(true);
    }

    /**
     * loadFile first puts the listing file's bytes into hub RAM and closes any dump window. Then
     * hub.loadBSTList is given the same file, and the views are refreshed after both steps.
     */
    private void jmi_openlstActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser jfc;
        if (curConfig.getLastLSTDir() != null) {
            jfc = new JFileChooser(curConfig.getLastLSTDir());
        } else {
            jfc = new JFileChooser();
        }
        LISTFilter listFilter = new LISTFilter();
        jfc.setFileFilter(listFilter);
        jfc.setDialogTitle("Open Brad's Spin Tool listing ...");
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadFile(jfc.getSelectedFile());
            addFileToLOF(jfc.getSelectedFile().getPath());
            hub.loadBSTList(jfc.getSelectedFile());
            updateAsmView();
            memdumpATM.dataChanged();
        }
        curConfig.setLastLSTDir(jfc.getCurrentDirectory());
    }

    private void jcb_ssintActionPerformed(java.awt.event.ActionEvent evt) {
        hub.cogSetHasInterpreter(0, jcb_ssint.isSelected());
    }

    /**
     * The disassembly table's selected row index is passed as the cog address. With no selection,
     * getSelectedRow returns -1 and nothing is set. Both tables are refreshed so they redraw with
     * the new breakpoint.
     */
    private void bkp_setpc(java.awt.event.ActionEvent evt) {
        int idx = -1;
        idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }
        hub.cogSetBreakPoint(currentCog, hub.BKP_EXE, idx, 0);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    /**
     * Same as bkp_setpc, but with the read breakpoint type.
     */
    private void bkp_setrd(java.awt.event.ActionEvent evt) {
        int idx = -1;
        idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }
        hub.cogSetBreakPoint(currentCog, hub.BKP_RD, idx, 0);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    /**
     * Same as bkp_setpc, but with the write breakpoint type.
     */
    private void bkp_setwr(java.awt.event.ActionEvent evt) {
        int idx = -1;
        idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }
        hub.cogSetBreakPoint(currentCog, hub.BKP_WR, idx, 0);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    /**
     * Opens a value dialog for an equal-to breakpoint at the selected row, prefilled with the
     * value already stored for that address. Type 0 tells bkp_seteqne to set BKP_EQ. The dialog
     * stays on top, and the work finishes in bkp_seteqne when it closes.
     */
    private void bkp_seteq(java.awt.event.ActionEvent evt) {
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
        valueDialog.setBkpType(0);
        valueDialog.setText("Value");
        valueDialog.setTitle("Set Breakpoint when equal to");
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
     * Same as bkp_seteq, but with type 1, which bkp_seteqne turns into BKP_NE.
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
        valueDialog.setBkpType(1);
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
     * Clears the breakpoint at the selected row's address; with no selection it does nothing.
     */
    private void bkp_clr(java.awt.event.ActionEvent evt) {
        int idx = asmTable.getSelectedRow();
        if (idx == -1) {
            return;
        }
        hub.cogClearBreakpoint(currentCog, idx);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    /**
     * Needs no selection: it clears every breakpoint of the current cog and redraws both tables.
     */
    private void bkp_clrall(java.awt.event.ActionEvent evt) {
        hub.cogClearAllBreakpoints(currentCog);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    class PopupListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            bkpShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            bkpShowPopup(e);
        }

        /**
         * Both press and release are checked, because platforms differ in which of the two reports
         * isPopupTrigger.
         */
        private void bkpShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                jm_bkp.show(e.getComponent(),
                        e.getX(), e.getY());
            }
        }
    }

    /**
     * The values are read from the dialog before the reference is cleared. The field is cleared on
     * both paths so the next equals or not-equals request can open a dialog. When getAction is
     * false, no breakpoint is set.
     */
    protected void bkp_seteqne() {
        int addr = valueDialog.getAddr();
        int val = valueDialog.getValue();
        int type = valueDialog.getBkpType();
        if (!valueDialog.getAction()) {
            valueDialog = null;
            return;
        }
        valueDialog = null;
        // dialog type 0 means "equal", otherwise "not equal"
        hub.cogSetBreakPoint(currentCog, type == 0 ? hub.BKP_EQ : hub.BKP_NE, addr, val);
        memdumpATM.fireTableDataChanged();
        asmATM.fireTableDataChanged();
    }

    /**
     * Central refresh after any change to cog state. It passes the cursor to the current cog's
     * panel, redraws every cog panel, and fires a full data change on the disassembly model, which
     * makes the table ask the hub for its row count again.
     */
    private void updateAsmView() {
        // The cog tab shows the run-to-cursor line that Edit > Cursor up/down move.
        if (cogPanels[currentCog] != null) {
            cogPanels[currentCog].asm_cursor = asm_cursor;
        }
        for (int i = 0; i < hub.ncogs; i++) {
            if (cogPanels[i] != null) {
                cogPanels[i].updateViews();
            }
        }
        asmATM.fireTableDataChanged();
    }

    /**
     * Draws a disassembly row by asking the hub for line x, so the text is the hub's text at paint
     * time.
     */
    protected class AsmCellRenderer extends DefaultTableCellRenderer {

        private Color defbg = getBackground();
        private Color selbg;
        private Color bkpbg;
        private Color bothbg;
        private Color deffg = getForeground();
        private String[] lastData;

        public AsmCellRenderer() {
        }

        /**
         * obj is the Integer row index that AsmATM.getValueAt supplies.
         */
        public void setValue(Object obj) {
            int x = (Integer) obj;
            String s = hub.getDisLine(x);
            setText(s);
        }
    }

    /**
     * Single-column model whose rows are the hub's disassembly lines. Each value is just the row
     * index, so the renderer looks up the text.
     */
    protected class AsmATM extends AbstractTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return new Integer(rowIndex);
        }

        public int getRowCount() {
            return hub.getDisLength();
        }

        public String getColumnName(int columnIndex) {
            return "Disassembler view";
        }

        public void fireTableDataChanged() {
            super.fireTableDataChanged();
        }
    }

    /**
     * Background run of the current cog toward addr. Only one exists at a time: the handlers
     * create one only while runThread is null, and both return paths of run set it back to null.
     */
    class RunThread extends Thread {

        protected int addr;
        protected boolean flag;
        /**
         * Written by setEnd on the event thread and read by the loop; volatile makes that write
         * visible to the running thread.
         */
        protected volatile boolean end;

        public RunThread(int addr) {
            this.end = false;
            this.addr = addr;
        }

        public void run() {
            flag = false;
            // A target equal to the current program counter ends the thread at once without
            // executing, as run to cursor does when the cursor sits on the PC.
            if (addr == hub.cogGetPC(currentCog)) {
                runThread = null;
                return;
            }
            // The loop ends when runTo returns true or a stop is requested. A stop takes effect
            // only after the running runTo call returns.
            do {
                // Calling runTo over and over, not once, lets the views refresh and a stop request
                // take effect between calls. The views are refreshed on the event thread.
                flag = hub.runTo(currentCog, addr, 100000);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateAsmView();
                        memdumpATM.fireTableDataChanged();
                    }
                });
            } while (flag == false && end == false);
            runThread = null;
        }

        /**
         * Only raises the flag; the caller must wait for runThread to turn null to know that the
         * run has stopped.
         */
        public void setEnd() {
            end = true;
        }
    }

    /**
     * Two-column view of hub RAM as 8192 longs, one per row, with row r at byte address r * 4, so
     * the rows span bytes 0 to 32767. Column 1 values are row indexes, turned into hex by
     * MemoryDumpCellRenderer and edited through ValueEditor.
     */
    protected class MemoryDumpATM extends AbstractTableModel {

        /**
         * Fires a full data change, for callers that reload or reset the hub.
         */
        public void dataChanged() {
            fireTableDataChanged();
        }

        public int findColumn(String columnName) {
            return super.findColumn(columnName);
        }

        /**
         * Writes the edited value into the hub long at byte address row * 4, then refreshes the
         * cell and the disassembly so both show the new long.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // parsed as long so that values above 0x7FFFFFFF are accepted
            try {
                // FFFFFFFF parses to 4294967295, and the int cast keeps its 32 bits, giving -1. A
                // null from ValueEditor.getCellEditorValue also lands in the catch, since
                // Long.parseLong throws NumberFormatException for null.
                int v = (int) Long.parseLong((String) aValue, 16);
                hub.setLong(rowIndex * 4, v);
                fireTableCellUpdated(rowIndex, columnIndex);
                updateAsmView();
            } catch (NumberFormatException e) {
            // do nothing ...
            }
        }

        public String getColumnName(int column) {
            if (column == 0) {
                return "Addr";
            }
            return "Value  Breakpoint(s)";
        }

        /**
         * Only the value column is editable; the address column falls back to AbstractTableModel,
         * which reports false.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (columnIndex == 1) {
                return true;
            }
            return super.isCellEditable(rowIndex, columnIndex);
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // Column 0 shows the row's byte address in hex: row 3 shows address 12.
                return hub.get4Hex(rowIndex * 4);
            }
            return new Integer(rowIndex);
        }

        /**
         * 8192 longs of four bytes each cover 32768 bytes of hub RAM.
         */
        public int getRowCount() {
            return 8192;
        }

        public int getColumnCount() {
            return 2;
        }
    }

    protected class MemoryDumpCellRenderer extends DefaultTableCellRenderer {

        private Color defbg = getBackground();

        public MemoryDumpCellRenderer() {
        }

        public void setValue(Object obj) {
            int x = (Integer) obj;
            // set fg normal
            this.setForeground(curConfig.getColor(1));
            // The mask keeps the low 32 bits of the long at byte address x * 4 before get8Hex
            // formats it.
            String s = hub.get8Hex((int) (0xffffffffL & hub.getLong(x * 4)));
            setText(s);
        }
    }

    /**
     * Hex text editor for the memory table that will not commit text Long.parseLong cannot read in
     * base 16. Enter is rebound to check the text first, stopCellEditing refuses invalid text, and
     * getCellEditorValue returns null for it.
     */
    protected class ValueEditor extends DefaultCellEditor {

        JTextField jtf;
        int addr;

        public ValueEditor() {
            super(new JTextField());
            addr = -1;
            jtf = (JTextField) getComponent();
            jtf.setFont(kFont);
            jtf.setHorizontalAlignment(JTextField.LEADING);
            // Enter is remapped to the check action, so an invalid entry keeps the editor open.
            // postActionEvent is what makes DefaultCellEditor stop editing on a valid entry.
            jtf.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0), "check");
            jtf.getActionMap().put("check", new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    try {
                        Long.parseLong(jtf.getText(), 16);
                        jtf.postActionEvent();
                    } catch (NumberFormatException f) {
                    }
                }
            });
        }

        /**
         * value is the row index from MemoryDumpATM. The field is filled with that row's long, and
         * the first eight characters are selected so typing replaces the old value.
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            JTextField jtf = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            Integer ii = (Integer) value;
            if (addr == -1) {
                addr = ii.intValue();
            }
            jtf.setText(hub.get8Hex(hub.getLong(ii.intValue() * 4)));
            jtf.setCaretPosition(0);
            jtf.moveCaretPosition(8);
            return jtf;
        }

        public Object getCellEditorValue() {
            String o = jtf.getText();
            try {
                Long.parseLong(o, 16);
            } catch (NumberFormatException e) {
                return null;
            }
            return o;
        }

        public boolean stopCellEditing() {
            try {
                Long.parseLong(jtf.getText(), 16);
                return super.stopCellEditing();
            } catch (NumberFormatException e) {
                return false;
            }
        }

        /**
         * Any event starts editing, including a single click, instead of DefaultCellEditor's usual
         * double click for text fields.
         */
        public boolean isCellEditable(EventObject eventObject) {
            return true;
        }
    }

    /**
     * Rereads the stored settings into the existing curConfig object.
     */
    protected void loadConfig() {
        curConfig.loadConfig();
    }

    /**
     * Collects the current window geometry into curConfig and writes it out. It reads asmEditor,
     * so it must run before the editor is disposed, as both exit paths do. The dump window's
     * values are taken only while it is open.
     */
    protected void saveConfig() {
        if (hubMemDump != null) {
            curConfig.setHubinitialX(hubMemDump.getX());
            curConfig.setHubinitialY(hubMemDump.getY());
            curConfig.setLastHubBINDir(hubMemDump.getLastBINDir());
        }
        curConfig.setEditorHeight(asmEditor.getHeight());
        curConfig.setEditorWidth(asmEditor.getWidth());
        curConfig.setEditorInitialX(asmEditor.getX());
        curConfig.setEditorInitialY(asmEditor.getY());
        curConfig.setEditorFontSize(asmEditor.getFontSize());
        curConfig.setInitialX(getX());
        curConfig.setInitialY(getY());
        curConfig.saveConfig();
    }

    /**
     * Puts a new path at the top of the eight-slot recent list. A path already in the list,
     * compared ignoring case, leaves list and menu unchanged. Otherwise one more menu item is
     * attached if fewer than eight are, the entries shift down one slot with slot 7 dropped, and
     * the first n items are relabelled. With A, B, C listed, adding D gives D, A, B, C in four
     * items.
     */
    protected void addFileToLOF(String fileName) {
        int n = jm_lastOpenFiles.getMenuComponentCount();
        String[] lastOpenFiles = curConfig.getLastOpenFiles();
        for (int i = 0; i < 8; i++) {
            if (fileName.equalsIgnoreCase(lastOpenFiles[i])) {
                return;
            }
        }
        if (n < 8) {
            jm_lastOpenFiles.add(jmi_lof[n]);
            n++;
        }
        for (int i = 8 - 1; i > 0; i--) {
            lastOpenFiles[i] = lastOpenFiles[i - 1];
        }
        lastOpenFiles[0] = fileName;
        for (int i = 0; i < n; i++) {
            jmi_lof[i].setText(lastOpenFiles[i]);
        }
    }

    /**
     * Saves the editor text to a file, runs the compiler on that file and, on success, loads the
     * result into the hub.
     */
    private void compileAndLoad() {
        String filename;
        // With auto-save on, an editor file with no path yet gets a new name in the last assembly
        // directory, or else in the user's home: ppsimedit_, then the current time in
        // milliseconds, then .pasm. That path becomes the editor file for later compiles. With
        // auto-save off, the text goes to ppropellersim.tmp.pasm in the working directory.
        if (curConfig.isAutoSave()) {
            if (curConfig.getLastEditorFile() == null) {
                if (curConfig.getLastASMDir() == null) {
                    filename =
                            System.getProperty("user.home") + curConfig.getFileSeparator() +
                            "ppsimedit_" + System.currentTimeMillis() + ".pasm";
                } else {
                    filename =
                            curConfig.getLastASMDir().getPath() +
                            curConfig.getFileSeparator() + "ppsimedit_" + System.currentTimeMillis() +
                            ".pasm";
                }
                saveAsmFile(filename);
                curConfig.setLastEditorFile(new File(filename));
            } else {
                filename = curConfig.getLastEditorFile().getPath();
            }
            saveAsmFile(filename);
        } else {
            filename = "ppropellersim.tmp.pasm";
            saveAsmFile(filename);
        }
        if (filename.length() < 1) {
            filename = "ppropellersim.tmp.pasm";
            saveAsmFile(filename);
        }

        // The output names come from the source name: demo.pasm compiles to demo.pasm.bin, with
        // the listing in demo.pasm.lst.
        org.zalsavik.propeller.Compiler c = new org.zalsavik.propeller.Compiler(
                filename,
                filename + ".bin",
                filename + ".lst");

        // An error code of 0 counts as success. The compiled code always goes to hub RAM, and also
        // into cog 0 when the editor is set to compile to a cog. Any open dump or bitmap window is
        // handed the hub again. On failure, the editor selects the reported line.
        if (c.getErrorCode() == 0) {
            if (asmEditor.isCompileToCog()) {
                hub.loadToHUBRAM(c.getCompiledCode());
                hub.cogLoadFromCompiled(0, c);
            } else {
                hub.loadToHUBRAM(c.getCompiledCode());
            }
            updateAsmView();
            memdumpATM.dataChanged();
            if (hubMemDump != null) {
                hubMemDump.setHub(hub);
            }
            if (hubBitmap != null) {
                hubBitmap.setHub(hub);
            }
        } else {
            asmEditor.selectLine(c.getErrorLine());
        }
        // The compiler's message is shown after both success and failure.
        jl_status.setText(c.getErrorString());
        c = null;
    }

    /**
     * Loads a whole file's bytes into hub RAM. Any open dump window is closed first, after its
     * position and directory are saved in curConfig. An IOException while reading resets the hub
     * instead. The cursor and window go back to address 0.
     */
    private void loadFile(File ff) {
        if (hubMemDump != null) {
            curConfig.setHubinitialX(hubMemDump.getX());
            curConfig.setHubinitialY(hubMemDump.getY());
            curConfig.setLastHubBINDir(hubMemDump.getLastBINDir());

            hubMemDump.setVisible(false);
            hubMemDump.dispose();
            hubMemDump = null;
        }
        BinaryReader hr;
        try {
            hr = new BinaryReader(ff);
            hub.loadBytesToHUBRAM(hr.readBytes());
            hr.close();
            hr = null;
        } catch (IOException e) {
            hub.reset();
        }
        asm_min = 0;
        asm_cursor = 0;
        updateAsmView();
        memdumpATM.dataChanged();
    }

    /**
     * Reads a file through BinReader into cog 0. Unlike loadFile, it leaves an open dump window
     * open and hands it the hub. An IOException resets the hub.
     */
    private void loadBinFile(File ff) {
        BinReader hr;
        try {
            hr = new BinReader(ff);
            hub.loadToCog0(hr.read(), null);
            hr.close();
            hr = null;
        } catch (IOException e) {
            hub.reset();
        }
        asm_min = 0;
        asm_cursor = 0;
        updateAsmView();
        memdumpATM.dataChanged();
        if (hubMemDump != null) {
            hubMemDump.setHub(hub);
        }
        if (hubBitmap != null) {
            hubBitmap.setHub(hub);
        }
    }

    /**
     * The editor reads the file and returns a status message, which the status bar shows.
     */
    protected void loadAsmFile(File ff) {
        jl_status.setText(asmEditor.loadAsmFile(ff));
    }

    /**
     * The editor writes its text to f and returns a status message, which the status bar shows.
     */
    protected void saveAsmFile(String f) {
        jl_status.setText(asmEditor.saveAsmFile(f));
    }

    /**
     * Writes the current cog's memory, not hub RAM, to f. The status bar reports either the saved
     * path or the error.
     */
    protected void saveBinFile(String f) {
        try (FileOutputStream out = new FileOutputStream(new File(f))) {
            out.write(hub.cogGetMemory(currentCog));
            out.flush();
            out.close();
            jl_status.setText(f + " saved");
        } catch (IOException e) {
            jl_status.setText("Error saving " + f);
        }
    }

    /**
     * The editor's compile request, handled the same way as the menu and toolbar compile.
     */
    protected void compileActionPerformed() {
        compileAndLoad();
    }

    /**
     * The editor's load request. It uses the same chooser as File > Open assembly, except that it
     * does not call setVisible on the editor.
     */
    protected void loadActionPerformed() {
        JFileChooser jfc;
        if (curConfig.getLastASMDir() != null) {
            jfc = new JFileChooser(curConfig.getLastASMDir());
        } else {
            jfc = new JFileChooser();
        }
        ASMFilter asmFilter = new ASMFilter();
        jfc.setFileFilter(asmFilter);
        jfc.setDialogTitle("Open assembly source file ...");
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        if (curConfig.getLastEditorFile() != null) {
            jfc.setSelectedFile(curConfig.getLastEditorFile());
        }
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadAsmFile(jfc.getSelectedFile());
            curConfig.setLastEditorFile(jfc.getSelectedFile());
            addFileToLOF(jfc.getSelectedFile().getPath());
        }
        curConfig.setLastASMDir(jfc.getCurrentDirectory());
    }

    /**
     * The editor's save request, handled the same way as File > Save assembly.
     */
    protected void saveActionPerformed() {
        JFileChooser jfc;
        if (curConfig.getLastASMDir() != null) {
            jfc = new JFileChooser(curConfig.getLastASMDir());
        } else {
            jfc = new JFileChooser();
        }
        ASMFilter asmFilter = new ASMFilter();
        jfc.setFileFilter(asmFilter);
        jfc.setDialogTitle("Save assembly source file ...");
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        if (curConfig.getLastEditorFile() != null) {
            jfc.setSelectedFile(curConfig.getLastEditorFile());
        }
        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            String f = jfc.getSelectedFile().getPath();
            if (f.lastIndexOf(".pasm") == -1) {
                f += ".pasm";
            }
            curConfig.setLastEditorFile(new File(f));
            saveAsmFile(f);
            addFileToLOF(f);
        }
        curConfig.setLastASMDir(jfc.getCurrentDirectory());
    }
}
