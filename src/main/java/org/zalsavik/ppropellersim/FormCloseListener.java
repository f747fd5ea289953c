/*
 * Callback that FillHubMem calls after Apply, Clear or Cancel hides it.
 */
package org.zalsavik.ppropellersim;

public interface FormCloseListener {
	void watchedFormClose(FormCloseEvent event);
}
