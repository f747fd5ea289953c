/*
 * Keeps the JFrame given to the constructor and returns it unchanged from getSource for load
 * listeners.
 */
package org.zalsavik.ppropellersim;

import javax.swing.JFrame;

public class LoadActionEvent
{
    private JFrame source;
    public LoadActionEvent(JFrame source)
    {
        this.source=source;
    }
    public JFrame getSource()
    {
        return source;
    }
}
