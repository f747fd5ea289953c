package org.zalsavik.ppropellersim;

/**
 * Entry point; opens the hub frame.
 */
public class Main
{

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        HUBFrame pf = new HUBFrame();
        pf.setVisible(true);
    }
}
