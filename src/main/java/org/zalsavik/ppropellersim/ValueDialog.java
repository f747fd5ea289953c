/*
 * Asks the user to confirm or edit one 32-bit value shown as hex digits, and reports whether they
 * pressed Ok or Cancel. The caller sets the label, value, address and type, shows the frame, and
 * reads getAction and getValue from a FormCloseListener. Ok and Cancel both set action before
 * notifying the listeners, then hide the frame. Cancel first puts the original value back into the
 * field, so getValue then returns what was passed to setValue.
 */
package org.zalsavik.ppropellersim;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.zalsavik.InputVerifiers.HexVerify;

public class ValueDialog extends JFrame {

    /**
     * Notified on Ok, Cancel and title-bar close, in the order they were added.
     */
    protected List<FormCloseListener> listeners=new ArrayList<FormCloseListener>();
    /**
     * addr and type are stored only for the caller to read back. Nothing in this class uses them.
     */
    protected int addr;
    /**
     * The last value given to setValue. Cancel uses it to restore the text field.
     */
    protected int val;
    protected int type;
    /**
     * True after Ok, false after Cancel or close. It is set before the listeners run, so they can
     * read it.
     */
    protected boolean action;

    /** Creates new form ValueDialog */
    public ValueDialog() {
        initComponents();
        // Eight columns fit one 32-bit word written as hex digits.
        jtf_value.setColumns(8);
        jtf_value.setInputVerifier(new HexVerify(0x100000000L));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jtf_value = new JTextField();
        jl_txt = new JLabel();
        jb_ok = new JButton();
        jb_cln = new JButton();
        jLabel1 = new JLabel();

        // Closing from the title bar counts as Cancel, so the listeners hear of it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                CancelActionPerformed(null);
            }
        });

        jtf_value.setText("00000000");

        jl_txt.setText(".....");

        jb_ok.setText("Ok");
        jb_ok.setPreferredSize(new Dimension(75, 25));
        jb_ok.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OKActionPerformed(evt);
            }
        });

        jb_cln.setText("Cancel");
        jb_cln.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CancelActionPerformed(evt);
            }
        });

        jLabel1.setText("$");

        // Label, "$" sign and value field share one baseline row. Ok and Cancel share a second row
        // 23 pixels below.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(jl_txt)
                        .addPreferredGap(LayoutStyle.RELATED, 119, Short.MAX_VALUE)
                        .add(jLabel1))
                    .add(GroupLayout.LEADING, jb_ok, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(jtf_value)
                    .add(jb_cln))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jl_txt)
                    .add(jLabel1)
                    .add(jtf_value, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(23, 23, 23)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jb_cln)
                    .add(jb_ok, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * evt may be null when called from the window-closing handler. The event is not read here.
     * Restoring the text before firing means a listener calling getValue sees the original value,
     * not the edit.
     */
    private void CancelActionPerformed(ActionEvent evt) {
        jtf_value.setText(Integer.toHexString(val));
        action=false;
        fireEventFormCloseListeners();
        setVisible(false);
    }

    private void OKActionPerformed(ActionEvent evt) {
        action=true;
        fireEventFormCloseListeners();
        setVisible(false);
    }

    public void setText(String txt){
        jl_txt.setText(txt);
    }

    /**
     * Integer.toHexString writes lowercase digits without leading zeros and treats negatives as
     * unsigned. For example, 16 becomes "10" and -1 becomes "ffffffff", unlike the padded
     * "00000000" shown at start.
     */
    public void setValue(int value){
        val=value;
        jtf_value.setText(Integer.toHexString(value));
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public int getAddr() {
        return addr;
    }

    public void setBkpType(int type) {
        this.type = type;
    }

    public int getBkpType() {
        return type;
    }

    /**
     * Example: "ffffffff" parses to 4294967295L, and the cast gives -1. Text that is empty or
     * holds non-hex characters makes Long.parseLong throw NumberFormatException.
     */
    public int getValue(){
        // parsed as long so that values with the top bit set wrap to negative ints
        return (int) Long.parseLong(jtf_value.getText(), 16);
    }
    
    public boolean getAction(){
        return action;
    }
    
    public void addFormCloseListener(FormCloseListener l) {
        listeners.add(l);
    }

    public void removeFormCloseListener(FormCloseListener l) {
        listeners.remove(l);
    }

    /**
     * One event with this dialog as its source goes to each listener. Because the size is reread
     * on each pass, a listener added during dispatch is called in the same pass.
     */
    public void fireEventFormCloseListeners() {
        FormCloseEvent event = new FormCloseEvent(this);
        for (int i = 0; i < this.listeners.size(); i++) {
            FormCloseListener l = this.listeners.get(i);
            l.watchedFormClose(event);
        }
    }

    // Variables declaration
    private JLabel jLabel1;
    private JButton jb_cln;
    private JButton jb_ok;
    private JLabel jl_txt;
    private JTextField jtf_value;
    // End of variables declaration

}
