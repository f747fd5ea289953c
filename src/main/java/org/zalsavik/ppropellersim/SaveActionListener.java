/*
 * Callback contract: an implementer receives a SaveActionEvent through watchedSaveAction.
 */
package org.zalsavik.ppropellersim;

public interface SaveActionListener
{

    public void watchedSaveAction(SaveActionEvent e);
}
