/*
 * Builds a window of 7-segment digits from the device-file lines that follow a %7segs header.
 * Reading stops when the reader is no longer ready or at a line starting with '%', which is stored
 * in jsim.tmpline_devicefile. Each remaining line gives a port in its first field; a new SegDisp
 * is placed left to right in a centred row and registered with IO.addDevice under that port.
 * Closing the window exits the program.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;

import javax.swing.JPanel;

/**
 * Window of 7-segment digits read from a %7segs section: one line "port" per digit, left to
 * right.
 */
public class SegmentDisplay extends Frame {

    public SegmentDisplay(String filename, BufferedReader filereader) {
        class BasicWindowMonitor extends WindowAdapter {
            public void windowClosing(WindowEvent e) {
                Window w = e.getWindow();
                w.setVisible(false);
                w.dispose();
                System.exit(0);
            }
        }
        // exit the program when the window is closed
        addWindowListener(new BasicWindowMonitor());

        JPanel p1 = new JPanel();
        // FlowLayout keeps the digits in one row in file order, each at its 50 by 80 preferred
        // size.
        p1.setLayout(new FlowLayout(FlowLayout.CENTER));
        setTitle(filename);

        try {
            while(filereader.ready()) {
                String buffer = filereader.readLine().trim().replaceAll("\\s+", " ");
                if (buffer.equals("") || buffer.substring(0,1).equals("#"))
                    continue;
                // hand the line back for the next device section
                if (buffer.substring(0,1).equals("%")) {
                    jsim.tmpline_devicefile = buffer;
                    break;
                }
                String[] buffer_array = buffer.split(" ");
                // Only the first field is read, so any further fields on the line are ignored.
                int port = IO.read_integer(buffer_array[0]);
                SegDisp digit = new SegDisp();
                p1.add(digit);
                IO.addDevice(port, filename, digit);
            }
        } catch (Exception ex) {
            // Digits read before the failure stay registered and shown.
            System.out.println("problem reading file " + filename);
        }
        add(p1, BorderLayout.CENTER);
        pack();
        jsim.setLocation(this);
        setVisible(true);
    }
}
