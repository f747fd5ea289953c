/*
 * Empty JPanel subclass that adds no fields or behaviour of its own.
 */
package org.zalsavik.ppropellersim;

import javax.swing.JPanel;

public class HWPanel extends JPanel{
}
