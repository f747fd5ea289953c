/*
 * Shows a region of hub memory as a grayscale bitmap in a window, with fields for width, height,
 * bits per pixel and a hex start address. A background ImageUpdater thread reads those fields
 * about once a second into the new values nw, nh, nbpp and ns, clamps them, and asks the HubBitmap
 * panel to repaint. The panel's paint compares them with the shown values sw, sh, sbpp and ss. If
 * any differ, it rebuilds the image; otherwise it redraws only when the hub bytes differ from its
 * last copy. Closing the window stops the thread and notifies registered FormCloseListener
 * objects.
 */
package org.zalsavik.ppropellersim;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.zalsavik.propeller.Hub;

/**
 * The frame owns the hub reference, both sets of view values and the updater thread; the panel and
 * the thread are inner classes that read and write these fields directly.
 */
public class HubBitmapForm extends javax.swing.JFrame {
    
    /**
     * Source of memory bytes, read through getHUBMemory on every pass, so a replaced hub is picked
     * up without rebuilding the frame.
     */
    protected Hub hub;
    protected HubBitmap hubBitmap;
    /**
     * Default panel size; the panel never asks for less than this, and it is the fallback height
     * when the height field holds zero or less.
     */
    protected int defw = 320;
    protected int defh = 240;
    protected int sw; // showing width
    protected int sh; // showing height
    protected int sbpp; // showing bpp
    protected int ss; // showing start
    /**
     * The n-values are written by the updater thread from the text fields; paint copies them into
     * the s-values once it has built an image for them.
     */
    protected int nw; // new width
    protected int nh; // new height
    protected int nbpp; // new bpp
    protected int ns; // new start
    protected ImageUpdater updater;
    protected List<FormCloseListener> listeners = new ArrayList<FormCloseListener>();
    /**
     * When true, the next paint draws the existing image unchanged and clears the flag, skipping
     * all comparisons.
     */
    protected boolean forcerepaint = true;

    public HubBitmapForm(Hub h) {
        hub = h;
        initComponents();
        // The view values must be set before HubBitmap is created, because its constructor builds
        // the first image from nw, nh, nbpp and ns. They match the initial text of the fields, so
        // the first updater pass finds no change.
        nw = sw = defw;
        nh = sh = defh;
        sbpp = 1;
        nbpp = 1;
        ss = 0x5a80;
        ns = 0x5a80;
        hubBitmap = new HubBitmap();
        getContentPane().add(hubBitmap, new AbsoluteConstraints(4, 30, defw, defh));
        pack();
        // Started last, since its loop repaints hubBitmap, which must exist by then.
        updater = new ImageUpdater();
        updater.start();
    }
    
    /**
     * Only the source changes; the image still holds bytes from the old hub until a later pass
     * sees that the new bytes differ and copies them.
     */
    public void setHub(Hub hub) {
        this.hub = hub;
        forcerepaint = true;
        hubBitmap.repaint();
        pack();
    }

    private void initComponents() {//GEN-BEGIN:initComponents

        jtf_w = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jtf_h = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jtf_start = new javax.swing.JTextField();
        jcb_bpp = new JComboBox();

        setTitle("Bitmap view");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jtf_w.setText("320");
        getContentPane().add(jtf_w, new org.netbeans.lib.awtextra.AbsoluteConstraints(42, 0, 40, -1));

        jLabel1.setText("Width");
        getContentPane().add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 6, -1, -1));

        jLabel2.setText("Height");
        getContentPane().add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(95, 6, -1, -1));

        jtf_h.setText("240");
        getContentPane().add(jtf_h, new org.netbeans.lib.awtextra.AbsoluteConstraints(145, 0, 40, -1));

        jLabel3.setText("Bpp");
        getContentPane().add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(195, 6, -1, -1));

        jLabel4.setText("Start  0x");
        getContentPane().add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 6, -1, -1));

        jtf_start.setText("5a80");
        getContentPane().add(jtf_start, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 0, 50, -1));

        // Index 0 is "1"; the updater selects it when it rejects a region. These four entries are
        // the only depths createImage builds an image for.
        jcb_bpp.setModel(new DefaultComboBoxModel(new String[]{"1", "2", "4", "8"}));
        jcb_bpp.setPreferredSize(new java.awt.Dimension(35, 16));
        getContentPane().add(jcb_bpp, new org.netbeans.lib.awtextra.AbsoluteConstraints(225, 0, 60, 30));

        pack();
    }//GEN-END:initComponents

    /**
     * Stops the updater loop first, then tells listeners; the thread may still finish its current
     * sleep before it exits.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        updater.end();
        fireEventFormCloseListeners();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Duplicates are kept, so a listener added twice is called twice; remove takes out one
     * occurrence.
     */
    public void addFormCloseListener(FormCloseListener l) {
        listeners.add(l);
    }

    public void removeFormCloseListener(FormCloseListener l) {
        listeners.remove(l);
    }

    public void fireEventFormCloseListeners() {
        FormCloseEvent event = new FormCloseEvent(this);
        // The size is read on each pass, so a listener added while the event is being dispatched
        // is also called in the same pass.
        for (int i = 0; i < listeners.size(); i++) {
            FormCloseListener l = listeners.get(i);
            l.watchedFormClose(event);
        }
    }

    /**
     * Panel holding the current image and imagedata, the copy of hub bytes that the shown image
     * was built from and that paint compares against live memory.
     */
    protected class HubBitmap extends JPanel {

        protected Graphics g;
        protected Graphics2D g2d;
        protected BufferedImage bim;
        protected byte[] imagedata;
        // 1 bit per pixel: black, white
        protected IndexColorModel bpp1;
        // 2 bits per pixel: black, dark gray, light gray, white
        protected IndexColorModel bpp2;
        // 4 bits per pixel
        protected IndexColorModel bpp4;
        // 8 bits per pixel: 256 grays
        protected IndexColorModel bpp8;
        protected byte[] rgb1 =
        { (byte) 0x00,
            (byte) 0xFF
        };
        protected byte[] rgb2 =
        { (byte) 0x00,
            (byte) 0x55,
            (byte) 0xAA,
            (byte) 0xFF
        };
        protected byte[] rgb4 =
        { (byte) 0x00,
            (byte) 0x11,
            (byte) 0x22,
            (byte) 0x33,
            (byte) 0x44,
            (byte) 0x55,
            (byte) 0x66,
            (byte) 0x77,
            (byte) 0x88,
            (byte) 0x99,
            (byte) 0xAA,
            (byte) 0xBB,
            (byte) 0xCC,
            (byte) 0xDD,
            (byte) 0xEE,
            (byte) 0xFF
        };

        /**
         * Reads hub through the enclosing frame, so the frame's hub and view values must be set
         * before construction. Builds the four gray palettes, the 8-bit one as a ramp where index
         * i maps to gray level i, and then the first image.
         */
        public HubBitmap() {
            setPreferredSize(new Dimension(defw, defh));
            setMinimumSize(new Dimension(defw, defh));
            byte[] hm = hub.getHUBMemory();
            bpp1 = new IndexColorModel(1, 2, rgb1, rgb1, rgb1);
            bpp2 = new IndexColorModel(2, 4, rgb2, rgb2, rgb2);
            bpp4 = new IndexColorModel(4, 16, rgb4, rgb4, rgb4);
            byte[] rgb8 = new byte[256];
            for (int i = 0; i < 256; i++) {
                rgb8[i] = (byte) i;
            }
            bpp8 = new IndexColorModel(8, 256, rgb8, rgb8, rgb8);
            createImage();
            System.arraycopy(hm, ss, imagedata, 0, imagedata.length);
            hm = null;
        }

        @Override
        public void paint(Graphics g) {

            // Set at construction and by setHub.
            if (forcerepaint) {
                g2d = (Graphics2D) g;
                g2d.drawImage(bim, 0, 0, this);
                forcerepaint = false;
                return;
            }

            boolean flag = false;
            byte hm[];

            // All four view values match, so only the memory contents may have changed.
            if ((nw == sw) &&
                    (nh == sh) &&
                    (nbpp == sbpp) &&
                    (ns == ss)) {

                if (nbpp != sbpp) {
                    sbpp = nbpp;
                    createImage();
                    g2d = (Graphics2D) g;
                    g2d.clearRect(0, 0, getWidth(), getHeight());
                    g2d.drawImage(bim, 0, 0, this);
                    return;
                }

                if (ns != ss) {
                    flag = true;
                }
                ss = ns;

                // Compares the live hub bytes with the last copy and, when nothing changed, draws
                // the image it has without a new raster.
                if (!flag) {
                    // Compares imagedata-sized runs starting at ns; for 320 by 240 at 1 bpp that
                    // is ((76800 + 7) >> 3) * 1 = 9600 bytes, from 0x5a80 up to 0x8000.
                    hm = hub.getHUBMemory();
                    for (int i = ns,
                            l = ns + (((nw * nh) + 7) >> 3) * nbpp,
                            j = 0;
                            i < l;
                            i++,
                            j++) {
                        if (hm[i] != imagedata[j]) {
                            flag = true;
                            break;
                        }
                    }
                }

                if (!flag) {
                    g2d = (Graphics2D) g;
                    g2d.drawImage(bim, 0, 0, this);
                    return;
                }
                // Same geometry, new bytes: a fresh copy is wrapped in a packed raster and written
                // into the existing image with setData, which keeps the image's color model.
                imagedata = null;
                imagedata = new byte[(((nw * nh) + 7) >> 3) * nbpp];
                System.arraycopy(hub.getHUBMemory(),
                        ns,
                        imagedata,
                        0,
                        imagedata.length);
                DataBuffer db = new DataBufferByte(imagedata, imagedata.length);
                WritableRaster r = Raster.createPackedRaster(db,
                        nw, nh, nbpp, null);
                bim.setData(r);
                g2d = (Graphics2D) g;
                g2d.clearRect(0, 0, getWidth(), getHeight());
                g2d.drawImage(bim, 0, 0, this);
                return;
            }

            // A view value changed: adopt all four, rebuild the image from them and draw it on a
            // cleared panel.
            sw = nw;
            sh = nh;
            sbpp = nbpp;
            ss = ns;
            createImage();
            g2d = (Graphics2D) g;
            g2d.clearRect(0, 0, getWidth(), getHeight());
            g2d.drawImage(bim, 0, 0, this);

            // The preferred size grows to fit the image but never goes below the default; for 160
            // by 480 it becomes 320 by 480.
            int x, y;
            if (nw > defw) {
                x = nw;
            } else {
                x = defw;
            }
            if (nh > defh) {
                y = nh;
            } else {
                y = defh;
            }
            setPreferredSize(new Dimension(x, y));
        }

        /**
         * Builds the image from the n-values, so callers copy them into the s-values to keep both
         * sets in step. The length is the pixel count divided by 8, rounded up, times nbpp.
         * Because the width is kept a multiple of 8, every row ends on a byte boundary and this
         * length matches the packed rows. nbpp must be 1, 2, 4 or 8 to get a color model.
         */
        protected void createImage() {
            bim = null;
            imagedata = null;
            imagedata = new byte[(((nw * nh) + 7) >> 3) * nbpp];
            System.arraycopy(hub.getHUBMemory(),
                    ns,
                    imagedata,
                    0,
                    imagedata.length);
            DataBuffer db = new DataBufferByte(imagedata, imagedata.length);
            WritableRaster r = Raster.createPackedRaster(db, nw, nh, nbpp, null);

            switch (nbpp) {
                case 1:
                    bim = new BufferedImage(bpp1, r, false, null);
                    break;
                case 2:
                    bim = new BufferedImage(bpp2, r, false, null);
                    break;
                case 4:
                    bim = new BufferedImage(bpp4, r, false, null);
                    break;
                case 8:
                    bim = new BufferedImage(bpp8, r, false, null);
                    break;

            }
        }
    }

    /**
     * Polls the form fields roughly once a second on its own thread. end only clears the flag, so
     * the loop stops after its current sleep, and an interrupt only cuts a sleep short.
     */
    protected class ImageUpdater extends Thread {

        protected volatile boolean letsrun = false;

        @Override
        public void start() {
            letsrun = true;
            super.start();
        }

        @Override
        public void run() {
            while (letsrun) {
                try {
                    sleep(990);
                } catch (InterruptedException e) {
                }

                try {
                    // Fields are parsed in this order; if one fails, the values parsed before it
                    // are kept and the rest stay as they were.
                    ns = Integer.parseInt(jtf_start.getText(), 16);
                    nw = Integer.parseInt(jtf_w.getText());
                    nh = Integer.parseInt(jtf_h.getText());
                    nbpp = Integer.parseInt(jcb_bpp.getSelectedItem().toString());
                } catch (NumberFormatException e) {
                }

                // Sizes of zero or less fall back: height to defh, width to 8, the smallest width
                // the rounding below allows.
                if (nh <= 0) {
                    nh = defh;
                    jtf_h.setText(Integer.toString(nh));
                }
                if (nw <= 0) {
                    nw = 8;
                    jtf_w.setText(Integer.toString(nw));
                }
                // Rounds the width up to a multiple of 8, e.g. 100 becomes (107 >> 3) << 3 = 104,
                // and writes the rounded value back to the field.
                if (nw != ((nw + 7) >> 3) << 3) {
                    nw = ((nw + 7) >> 3) << 3;
                    jtf_w.setText(Integer.toString(nw));
                }

                // A region that would end past 0xffff is not repainted. The fields go back to the
                // values shown, and depth is reset to the first entry, "1", which is read on the
                // next pass.
                if ((ns + (((nw * nh) + 7)
                        >> 3)
                        * nbpp) > 0xffff) {
                    // For example, 320 by 240 at 8 bpp from 0x5a80 needs 76800 bytes and ends at
                    // 99968, past 0xffff, so the previous view is restored. At 4 bpp it needs
                    // 38400 bytes and ends at 61568, which passes.
                    ns = ss;
                    nw = sw;
                    nh = sh;
                    nbpp = sbpp;
                    jtf_start.setText(Integer.toHexString(ns));
                    jtf_w.setText(Integer.toString(nw));
                    jtf_h.setText(Integer.toString(nh));
                    jcb_bpp.setSelectedIndex(0);
                    continue;
                }

                // Requests a repaint on every accepted pass; paint decides whether anything is
                // redrawn from new bytes.
                hubBitmap.repaint();
            }
            // Clears the frame's reference to this thread once the loop has ended.
            updater = null;
        }

        public void end() {
            letsrun = false;
        }
    }
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JComboBox jcb_bpp;
    private javax.swing.JTextField jtf_h;
    private javax.swing.JTextField jtf_start;
    private javax.swing.JTextField jtf_w;
}
