/*
 * Shows a small window for trying Java regular expressions: one field holds the text, another the
 * pattern, and pressing the button lists every match in the area below. The constructor builds the
 * widgets through initComponents and then puts a starting pattern in the regex field. Each button
 * press reads both fields at that moment, compiles the pattern afresh and rewrites the whole
 * result area, so no state carries over between presses.
 */
package org.zalsavik.propeller;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;

public class regext extends JFrame {

	/** Creates new form regext */
	public regext() {
		initComponents();
        
        // This must follow initComponents, which fills this field with its own name and would
        // otherwise replace the starting pattern, a literal percent sign or a run of hex digits
        // and underscores.
        jTextField2.setText( "\\Q%\\E|[0-9a-fA-F_]+" );
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTextField1 = new JTextField();
        jTextField2 = new JTextField();
        jButton1 = new JButton();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();

        // Closing the window ends the whole program, since this frame is the only window it opens.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jTextField1.setText("jTextField1");

        jTextField2.setText("jTextField2");

        jButton1.setText("Dale");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel1.setText("texto");

        jLabel2.setText("regex");

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the labels and fields sit 20 pixels in, with the fields stretched to fill
        // the rest, and the button is pushed 164 pixels in.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(20, 20, 20)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jLabel2)
                                    .add(jLabel1))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 56, Short.MAX_VALUE)
                                .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                                    .add(GroupLayout.TRAILING, jTextField1)
                                    .add(GroupLayout.TRAILING, jTextField2, GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)))))
                    .add(layout.createSequentialGroup()
                        .add(164, 164, 164)
                        .add(jButton1)))
                .addContainerGap())
        );
        // Vertically, the text row and the regex row are 23 pixels apart and the button comes 21
        // pixels lower. The result area below takes all remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1))
                .add(23, 23, 23)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel2))
                .add(21, 21, 21)
                .add(jButton1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * For the pattern above and the text ab%12, the area gets three lines: ab at 0 ends at 2, % at
     * 2 ends at 3, and 12 at 3 ends at 5. The end is one past the last matched character.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // A pattern that does not compile makes Pattern.compile throw PatternSyntaxException here,
        // before the result area is touched.
        Pattern p = Pattern.compile( jTextField2.getText() );
        Matcher m = p.matcher( jTextField1.getText() );
        String s = "";
        // Each call to find resumes after the previous match and steps past empty matches, so the
        // loop ends even for patterns that can match nothing.
        while( m.find() ) {
            s += m.group() + " at " + m.start() + " ends at " + m.end() + "\n";
        }
        jTextArea1.setText( s );
    }//GEN-LAST:event_jButton1ActionPerformed

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// The frame is built and shown on the Swing event thread rather than on the main thread.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				new regext().setVisible(true);
			}
		});
	}
    // Variables declaration//GEN-BEGIN:variables
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    private JTextField jTextField1;
    private JTextField jTextField2;
    // End of variables declaration//GEN-END:variables
}
