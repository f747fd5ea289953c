/*
 * Shows a tabbed window with one COGPanel for each of the hub's cogs, labelled "COG #0", "COG #1"
 * and so on. initComponents has to run first, because it creates the tab pane that the
 * constructor's loop fills.
 */
package org.zalsavik.ppropellersim;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.zalsavik.propeller.Hub;

public class COGSFrame extends JFrame
{
    protected Hub hub;
    protected COGPanel [] cogPanels;
    public COGSFrame(Hub hub,Config config) {
        initComponents();
        this.hub=hub;
        cogPanels=new COGPanel[hub.ncogs];
        
        for (int i=0;i<this.hub.ncogs;i++) {
            cogPanels[i]=new COGPanel(this.hub,i,config);
            jtb_cogs.add("COG #"+i, cogPanels[i]);
            
        }
    }
    private void initComponents() {
        jtb_cogs = new JTabbedPane();

        setTitle("COGS View - pPropellerSim");
        getContentPane().add(jtb_cogs, BorderLayout.CENTER);

        pack();
    }
    private JTabbedPane jtb_cogs;
}
