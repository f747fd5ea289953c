/*
 * Stores the JFrame passed to its constructor, null included, and returns it from getSource for
 * save listeners.
 */
package org.zalsavik.ppropellersim;

import javax.swing.JFrame;

public class SaveActionEvent
{

    private JFrame source;

    public SaveActionEvent(JFrame source)
    {
        this.source = source;
    }

    public JFrame getSource()
    {
        return source;
    }
}
