/*
 * Declares the single callback that receives a CompileActionEvent for a compile action.
 */
package org.zalsavik.ppropellersim;

public interface CompileActionListener {
    public void watchedCompileAction(CompileActionEvent we);
}
