/*
 * Carries the frame that raised a compile action to CompileActionListener implementers.
 */
package org.zalsavik.ppropellersim;

import javax.swing.JFrame;

public class CompileActionEvent {
    private JFrame source;
    public CompileActionEvent(JFrame s) {
        source=s;
    }
    public JFrame getSource() {
        return source;
    }
}
