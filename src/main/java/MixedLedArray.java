/*
 * Builds a window of LED rows from the device-file lines that follow a %leds header. It reads
 * until the reader is no longer ready or a line starting with '%' appears, and it stores that line
 * in jsim.tmpline_devicefile. On each remaining line, the first field is a port and the other
 * fields are the colours of one MixedLeds row. Each row goes into a one-column grid and is
 * registered with IO.addDevice under that port and the file name. Closing the window ends the
 * whole program.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.util.Arrays;

import javax.swing.JPanel;

/**
 * Window of LED rows read from a %leds section: one line "port color [color ...]" per row.
 */
public class MixedLedArray extends Frame {

    /**
     * The reader is shared with whoever parses the other sections, so this constructor consumes
     * only its own lines and stops at the next header.
     */
    public MixedLedArray(String filename, BufferedReader filereader) {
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
        p1.setLayout(new GridLayout(0, 1));
        setTitle(filename);

        try {
            while(filereader.ready()) {
                // Squeezing whitespace runs to one space lets split(" ") give no empty fields; for
                // example, "  16   red  green " becomes "16 red green".
                String buffer = filereader.readLine().trim().replaceAll("\\s+", " ");
                // The empty test must come first, because substring(0,1) on an empty string
                // throws.
                if (buffer.equals("") || buffer.substring(0,1).equals("#"))
                    continue;
                // hand the line back for the next device section
                if (buffer.substring(0,1).equals("%")) {
                    jsim.tmpline_devicefile = buffer;
                    break;
                }
                String[] buffer_array = buffer.split(" ");
                int port = IO.read_integer(buffer_array[0]);
                // Drops the port field, so "16 red green" gives the row {"red", "green"}; a line
                // with only a port gives a row with no LEDs.
                MixedLeds row = new MixedLeds(Arrays.copyOfRange(buffer_array, 1, buffer_array.length));
                p1.add(row);
                IO.addDevice(port, filename, row);
            }
        } catch (Exception ex) {
            // Any exception ends the reading, but the rows already built stay, and the window is
            // still shown.
            System.out.println("problem reading file " + filename);
        }
        add(p1, BorderLayout.CENTER);
        pack();
        jsim.setLocation(this);
        setVisible(true);
    }
}
