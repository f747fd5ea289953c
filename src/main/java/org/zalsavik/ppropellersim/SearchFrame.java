/*
 * Shows a find-and-replace window for the assembly source editor and passes the text and options
 * the user picks to it. Each press of Find or Find & Replace copies the four check boxes into the
 * option fields, then calls find or replace on the editor set through setAsmEditor, so that editor
 * must be set before either button is pressed. Cancel only hides the window. Closing it from the
 * title bar disposes it. Other code can subscribe to close notifications and trigger them through
 * fireEventFormCloseListeners.
 */
package org.zalsavik.ppropellersim;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SearchFrame extends JFrame {

    protected AsmEditorWithSyntaxHighlight asmEditor;
    /**
     * Subscribers notified by fireEventFormCloseListeners, in the order they were added. A
     * listener added twice is called twice.
     */
    protected List<FormCloseListener> listeners = new ArrayList<FormCloseListener>();
    /**
     * text and replaceWith change only through their setters. The buttons read the text fields
     * directly and never write these two fields.
     */
    protected String text;
    protected String replaceWith;
    /**
     * These flags hold the check box states from the last button press. Until a button is pressed
     * they stay false. Their setters do not move the check boxes, and the next press overwrites
     * them.
     */
    protected boolean caseSensitive;
    protected boolean wholeWords;
    protected boolean backwards;
    protected boolean allMatches;

    /** Creates new form SearchFrame */
    public SearchFrame() {
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jtf_find = new JTextField();
        jtf_replace = new JTextField();
        jcb_case = new JCheckBox();
        jcb_rall = new JCheckBox();
        jcb_whole = new JCheckBox();
        jcb_back = new JCheckBox();
        jb_find = new JButton();
        jb_replace = new JButton();
        jb_cancel = new JButton();

        // The title-bar close disposes the window, while Cancel only hides it. Neither path calls
        // fireEventFormCloseListeners.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Find in source");
        setResizable(false);
        // Each control is placed at fixed pixel coordinates (x, y). A width or height of -1 means
        // the component's preferred size. The text fields are the exception, with a fixed width of
        // 210.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel1.setText("Text");
        getContentPane().add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 15, -1, -1));

        jLabel2.setText("Replace with");
        getContentPane().add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 55, -1, -1));
        getContentPane().add(jtf_find, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 10, 210, -1));
        getContentPane().add(jtf_replace, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 50, 210, -1));

        jcb_case.setMnemonic('s');
        jcb_case.setText("Case sensitive");
        getContentPane().add(jcb_case, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 110, -1, -1));

        jcb_rall.setMnemonic('A');
        // This box starts ticked, so allMatches becomes true on the first press unless the user
        // clears it.
        jcb_rall.setSelected(true);
        jcb_rall.setText("All matches");
        getContentPane().add(jcb_rall, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 110, -1, -1));

        jcb_whole.setMnemonic('W');
        jcb_whole.setText("Whole words");
        getContentPane().add(jcb_whole, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 150, -1, -1));

        jcb_back.setMnemonic('B');
        jcb_back.setText("Backwards");
        getContentPane().add(jcb_back, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 190, -1, -1));

        jb_find.setMnemonic('F');
        jb_find.setText("Find");
        jb_find.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_findActionPerformed(evt);
            }
        });
        getContentPane().add(jb_find, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 10, -1, -1));

        jb_replace.setMnemonic('R');
        jb_replace.setText("Find & Replace");
        jb_replace.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_replaceActionPerformed(evt);
            }
        });
        getContentPane().add(jb_replace, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 110, -1, -1));

        jb_cancel.setMnemonic('C');
        jb_cancel.setText("Cancel");
        jb_cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jb_cancelActionPerformed(evt);
            }
        });
        getContentPane().add(jb_cancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 180, -1, -1));

        // Sizes the non-resizable frame to fit the absolutely placed controls.
        pack();
    }

    /**
     * Refreshes all four option fields before searching, so the getters match what was sent to the
     * editor. An empty search string skips the call but still updates the fields.
     */
    private void jb_findActionPerformed(java.awt.event.ActionEvent evt) {
        wholeWords=jcb_whole.isSelected();
        backwards=jcb_back.isSelected();
        caseSensitive=jcb_case.isSelected();
        allMatches=jcb_rall.isSelected();
        if(jtf_find.getText().length()>0){
            asmEditor.find(jtf_find.getText(),wholeWords, backwards, caseSensitive, allMatches);
        }
    }

    /**
     * Same steps as Find, but also passes the replace field. An empty replacement is passed as it
     * is, while an empty search string suppresses the call.
     */
    private void jb_replaceActionPerformed(java.awt.event.ActionEvent evt) {
        wholeWords=jcb_whole.isSelected();
        backwards=jcb_back.isSelected();
        caseSensitive=jcb_case.isSelected();
        allMatches=jcb_rall.isSelected();
        if(jtf_find.getText().length()>0){
            asmEditor.replace(jtf_find.getText(),jtf_replace.getText(),wholeWords, backwards, caseSensitive, allMatches);
        }
    }

    /**
     * Hides without disposing, so the same frame and its field contents can be shown again.
     */
    private void jb_cancelActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }

    /**
     * Must be called before the user can press Find or Find & Replace, since both handlers call
     * methods on this reference.
     */
    public void setAsmEditor(AsmEditorWithSyntaxHighlight asmEditor) {
        this.asmEditor = asmEditor;
    }

    public void addFormCloseListener(FormCloseListener l) {
        listeners.add(l);
    }

    public void removeFormCloseListener(FormCloseListener l) {
        listeners.remove(l);
    }

    /**
     * Builds one FormCloseEvent with this frame as its source and passes it to every listener in
     * turn. The loop rereads the size on each pass, so a listener added during dispatch is called
     * in the same pass.
     */
    public void fireEventFormCloseListeners() {
        FormCloseEvent event = new FormCloseEvent(this);
        for (int i = 0; i < this.listeners.size(); i++) {
            FormCloseListener l = this.listeners.get(i);
            l.watchedFormClose(event);
        }
    }

    
    /**
     * The getters return the state from the last button press or setter call, whichever came
     * later.
     */
    public boolean isBackwards() {
        return backwards;
    }

    public void setBackwards(boolean backwards) {
        this.backwards = backwards;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isAllMatches() {
        return allMatches;
    }

    public void setAllMatches(boolean allMatches) {
        this.allMatches = allMatches;
    }

    public String getReplaceWith() {
        return replaceWith;
    }

    public void setReplaceWith(String replaceWith) {
        this.replaceWith = replaceWith;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isWholeWords() {
        return wholeWords;
    }

    public void setWholeWords(boolean wholeWords) {
        this.wholeWords = wholeWords;
    }
    
    // Variables declaration
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JButton jb_cancel;
    private javax.swing.JButton jb_find;
    private javax.swing.JButton jb_replace;
    private javax.swing.JCheckBox jcb_back;
    private javax.swing.JCheckBox jcb_case;
    private javax.swing.JCheckBox jcb_rall;
    private javax.swing.JCheckBox jcb_whole;
    private javax.swing.JTextField jtf_find;
    private javax.swing.JTextField jtf_replace;
    // End of variables declaration
    
}
