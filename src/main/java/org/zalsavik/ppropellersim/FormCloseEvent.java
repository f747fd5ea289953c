package org.zalsavik.ppropellersim;

import javax.swing.JFrame;

/**
 * Carries the frame that closed so listeners can read it back.
 */
public class FormCloseEvent {
	private JFrame source;
	
	/** Creates a new instance of FormCloseEvent */
	public FormCloseEvent(JFrame s) {
		source=s;
	}
	public JFrame getSource(){
		return source;
	}
}
