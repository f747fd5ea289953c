/*
 * Non-resizable window that collects settings for filling hub memory. The user picks a fill kind
 * (random bytes, incremental, or a hex byte pattern) with hex From and To addresses, or asks to
 * clear all memory. The window fills nothing itself. Apply, Clear all memory and Cancel each
 * record the outcome in action and clear, notify every FormCloseListener, then hide the window.
 * Listeners read the outcome through getAction, getFillType, getPatt, getInit and getEnd, and the
 * setters prefill the fields before the window is shown again.
 */
package org.zalsavik.ppropellersim;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.zalsavik.InputVerifiers.HexVerify;

public class FillHubMem extends JFrame{
	/**
	 * Listeners are called in the order they were added; adding one twice makes it fire twice.
	 */
	protected List<FormCloseListener> listeners=new ArrayList<>();
	/**
	 * False at first and after Cancel, true after Apply or Clear. Closing with the window's close
	 * button leaves it unchanged and notifies no one.
	 */
	protected boolean action;
	/**
	 * Clear sets this and Apply resets it, so getFillType answers 3 only after Clear.
	 */
	protected boolean clear;
	
	/** Creates new form FillHubMem */
	public FillHubMem() {
		initComponents();
		action=false;
		clear=false;
	}
	
	private void initComponents() {//GEN-BEGIN:initComponents
		bg_type = new ButtonGroup();
		jb_cancel = new JButton();
		jPanel1 = new JPanel();
		jb_apply = new JButton();
		jrb_rb = new JRadioButton();
		jrb_inc = new JRadioButton();
		jrb_patt = new JRadioButton();
		jtf_patt = new JTextField();
		jtf_from = new JTextField();
		jtf_to = new JTextField();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jb_clr = new JButton();

		// The close button disposes the window without telling listeners. The three buttons only
		// hide it, so the same instance can be shown again.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Fill Hub memory");
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jb_cancel.setText("Cancel");
		jb_cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jb_cancelActionPerformed(evt);
			}
		});

		jPanel1.setBorder(BorderFactory.createEtchedBorder());

		jb_apply.setText("Apply");
		jb_apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jb_applyActionPerformed(evt);
			}
		});

		bg_type.add(jrb_rb);
		jrb_rb.setText("Random bytes");
		jrb_rb.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jrb_rb.setMargin(new Insets(0, 0, 0, 0));

		bg_type.add(jrb_inc);
		jrb_inc.setText("Incremental");
		jrb_inc.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jrb_inc.setMargin(new Insets(0, 0, 0, 0));

		bg_type.add(jrb_patt);
		jrb_patt.setSelected(true);
		jrb_patt.setText("with");
		jrb_patt.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jrb_patt.setMargin(new Insets(0, 0, 0, 0));

		// The defaults ask for byte 0xaa over 0x0000 to 0x1fff. The setters write lowercase hex
		// without leading zeros, so setInit(0) shows "0" and setEnd(0x1fff) shows "1fff".
		jtf_patt.setColumns(2);
		jtf_patt.setText("aa");
		jtf_patt.setInputVerifier(new HexVerify(256L));

		jtf_from.setColumns(4);
		jtf_from.setText("0000");
		jtf_from.setInputVerifier(new HexVerify(65536L));

		jtf_to.setColumns(4);
		jtf_to.setText("1fff");
		jtf_to.setInputVerifier(new HexVerify(65536L));

		jLabel1.setText("From");

		jLabel2.setText("to");

		// The panel stacks the random, incremental and pattern options, with the From/to row below
		// them and Apply to the right of the first option.
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
								.add(jPanel1Layout.createSequentialGroup()
										.add(jrb_rb)
										.add(106, 106, 106)
										.add(jb_apply))
										.add(jPanel1Layout.createSequentialGroup()
												.add(jLabel1)
												.add(24, 24, 24)
												.add(jtf_from, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(LayoutStyle.RELATED)
												.add(jLabel2)
												.add(10, 10, 10)
												.add(jtf_to, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.add(jPanel1Layout.createSequentialGroup()
														.addPreferredGap(LayoutStyle.RELATED)
														.add(jrb_patt)
														.addPreferredGap(LayoutStyle.RELATED)
														.add(jtf_patt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
														.add(jrb_inc))
														.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
								.add(jb_apply)
								.add(jPanel1Layout.createSequentialGroup()
										.add(jrb_rb)
										.addPreferredGap(LayoutStyle.RELATED, 15, Short.MAX_VALUE)
										.add(jrb_inc)
										.add(15, 15, 15)
										.add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
												.add(jtf_patt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.add(jrb_patt))
												.addPreferredGap(LayoutStyle.RELATED)
												.add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
														.add(jtf_from, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.add(jLabel1)
														.add(jLabel2)
														.add(jtf_to, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
														.addContainerGap())
				);

		jb_clr.setText("Clear all memory");
		jb_clr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jb_clrActionPerformed(evt);
			}
		});
		// The clear and cancel buttons sit on one baseline below the panel.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.add(layout.createSequentialGroup()
										.add(21, 21, 21)
										.add(jb_clr)
										.add(62, 62, 62)
										.add(jb_cancel)))
										.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(layout.createParallelGroup(GroupLayout.BASELINE)
								.add(jb_clr)
								.add(jb_cancel))
								.addContainerGap())
				);
		pack();
	}//GEN-END:initComponents
	
	private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
	}//GEN-LAST:event_formWindowClosing
	
	private void jb_applyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_applyActionPerformed
		// An invalid range makes Apply do nothing: the window stays open and no listener is told.
		// From must be below To; for example, 0000 to 1fff passes (0 < 8191), but 1fff to 1fff
		// fails.
		if(getInit()>=getEnd())
			return;
		// parseInt accepts a leading minus sign, so From can be negative. To may be at most
		// 0x10000, which is 0xffff + 1.
		if((getInit()<0)||(getEnd()>0x10000))
			return;
		// Resetting clear makes getFillType report the selected option rather than a 3 left over
		// from an earlier Clear.
		clear=false;
		action=true;
		// Listeners run before the window hides, and they already see the new action and clear
		// values.
		fireEventFormCloseListeners();
		setVisible(false);
	}//GEN-LAST:event_jb_applyActionPerformed
	
	private void jb_cancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_cancelActionPerformed
		// clear keeps its previous value, so after a Cancel only getAction shows that nothing was
		// chosen.
		action=false;
		fireEventFormCloseListeners();
		setVisible(false);
	}//GEN-LAST:event_jb_cancelActionPerformed
	
	private void jb_clrActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_clrActionPerformed
		// Clear skips the range checks that Apply makes.
		clear=true;
		action=true;
		fireEventFormCloseListeners();
		setVisible(false);
	}//GEN-LAST:event_jb_clrActionPerformed
	
	public void addFormCloseListener(FormCloseListener l){
		listeners.add(l);
	}
	
	public void removeFormCloseListener(FormCloseListener l){
		listeners.remove(l);
	}
	
	public void fireEventFormCloseListeners(){
		final FormCloseEvent event=new FormCloseEvent(this);
		// Each call builds one event with this window as its source. size() is read on every pass.
		for(int i=0;i<listeners.size();i++){
			final FormCloseListener l=listeners.get(i);
			l.watchedFormClose(event);
		}
	}
	
	/**
	 * The text is parsed as base 16. Anything parseInt rejects, such as an empty field or "zz",
	 * gives 0, while "-5" gives -5.
	 */
	public int getPatt(){
		try{
			return Integer.parseInt(jtf_patt.getText(),16);
		}
		catch(NumberFormatException e){
			return 0;
		}
	}
	
	public int getInit(){
		try{
			return Integer.parseInt(jtf_from.getText(),16);
		}
		catch(NumberFormatException e){
			return 0;
		}
	}
	
	/**
	 * An unparsable To gives 0, which Apply then rejects, because From must be below To and cannot
	 * be negative.
	 */
	public int getEnd(){
		try{
			return Integer.parseInt(jtf_to.getText(),16);
		}
		catch(NumberFormatException e){
			return 0;
		}
	}
	
	/**
	 * The codes are 0 for random, 1 for incremental, 2 for pattern and 3 for clear. clear is
	 * checked first, so it overrides the radio selection, and 2 is also the fallback when neither
	 * of the first two options is selected.
	 */
	public int getFillType(){
		if(clear)
			return 3;
		if(jrb_rb.isSelected())
			return 0;
		if(jrb_inc.isSelected())
			return 1;
		return 2;
	}
	
	public boolean getAction(){
		return action;
	}
	
	public void setPatt(int p){
		jtf_patt.setText(Integer.toHexString(p));
	}
	
	public void setInit(int p){
		jtf_from.setText(Integer.toHexString(p));
	}
	
	public void setEnd(int p){
		jtf_to.setText(Integer.toHexString(p));
	}
	
	/**
	 * Any value other than 0 or 1, including 3, selects the pattern option. clear is not touched,
	 * so setFillType(3) does not request a clear.
	 */
	public void setFillType(int p){
		switch(p){
		case 0:
			jrb_rb.setSelected(true);
			break;
		case 1:
			jrb_inc.setSelected(true);
			break;
		default:
			jrb_patt.setSelected(true);
			break;
		}
	}
	
	
	/**
	 * bg_type makes the three fill options mutually exclusive; all of these are built in
	 * initComponents.
	 */
	private ButtonGroup bg_type;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JButton jb_apply;
    private JButton jb_cancel;
    private JButton jb_clr;
    private JRadioButton jrb_inc;
    private JRadioButton jrb_patt;
    private JRadioButton jrb_rb;
    private JTextField jtf_from;
    private JTextField jtf_patt;
    private JTextField jtf_to;
    
}
