/*
 * Callback contract: an implementer receives a LoadActionEvent through watchedLoadAction.
 */
package org.zalsavik.ppropellersim;

public interface LoadActionListener
{
    public void watchedLoadAction(LoadActionEvent e);
}
