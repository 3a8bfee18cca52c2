/*
 * Undecorated, centered splash window with an image, a status label and a progress bar, held as
 * one static instance driven by the update code through static calls. Show creates it on demand.
 * SetStatus updates it on the event thread and does nothing while no window exists. Close disposes
 * it so a later Show builds a fresh one.
 */
package com.dramefen.beans;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class SplashScreen extends JWindow {

    /**
     * Progress range; SetStatus cycles the value through 0..MAX-1 as an activity indicator, not a
     * percentage.
     */
    private static final int MAX = 20;
    private static SplashScreen splashScreen = null;
    JProgressBar progress = new JProgressBar();
    JLabel labelProcess = new JLabel("Loading..");

    /**
     * Builds and shows the window at once, centered from its packed preferred size; slide.jpg is
     * loaded from this class's package.
     */
    public SplashScreen() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        setBackground(Color.lightGray);

        URL url = SplashScreen.class.getResource("slide.jpg");

        JPanel panel = new JPanel();
        getContentPane().add(panel);

        JLabel label = new JLabel(new ImageIcon(url));

        panel.setBorder(BorderFactory.createLineBorder(Color.black));
        panel.setLayout(new BorderLayout());
        panel.add("North", label);
        panel.add("South", progress);
        panel.add("Center", labelProcess);

        progress.setMaximum(MAX);
        progress.setValue(0);

        labelProcess.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));

        pack();

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        int x = (screenSize.width - getPreferredSize().width) / 2;
        int y = (screenSize.height - getPreferredSize().height) / 2;
        setLocation(x, y);
        super.toFront();
        super.requestFocus();
        setVisible(true);

    }

    /**
     * Creates at most one window; calls while one exists do nothing.
     */
    public static void Show() {
        if (splashScreen == null) {
            splashScreen = new SplashScreen();
        }
    }

    /**
     * Queued on the event thread so any thread may report status. It re-shows a hidden window and
     * advances the bar by one, wrapping at MAX, e.g. 19 becomes 0. The null check runs when the
     * task executes, so a status queued just before Close may be dropped.
     */
    public static void SetStatus(String status) {

        EventQueue.invokeLater(() -> {
            if (splashScreen == null) {
                return;
            }
            splashScreen.setVisible(true);
            splashScreen.labelProcess.setText(status);
            splashScreen.progress.setValue((splashScreen.progress.getValue() + 1) % MAX);
        });
    }

    public static void Hide() {
        if (splashScreen == null) {
            return;
        }
        splashScreen.setVisible(false);
    }

    /**
     * Sets the bar to the midpoint and queues Done, then waits 200 ms before disposing the window
     * and clearing the reference so a later Show starts over.
     */
    public static void Close() {
        if (splashScreen == null) {
            return;
        }
        splashScreen.progress.setValue(MAX / 2);
        SplashScreen.SetStatus("Done");
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        splashScreen.setCursor(Cursor.getDefaultCursor());
        splashScreen.setVisible(false);
        splashScreen.dispose();
        splashScreen = null;
    }

}
