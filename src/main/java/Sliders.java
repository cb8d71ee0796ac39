/*
 * Builds a window of labelled sliders from the lines after a %slider header. It stops at the end
 * of the ready input or at a '%' line, which is kept in jsim.tmpline_devicefile. Each line creates
 * a JSlider, a mySlider record that is registered with IO.addDevice under the port, and an entry
 * in theSliders. The frame listens to every slider; on a change, it copies the new value into the
 * matching record and may queue that record's interrupt type on IO.interruptQueue.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Window of sliders read from a %slider section: one line "label port int_type min max value"
 * per slider.
 */
public class Sliders extends Frame implements ChangeListener {
    /**
     * This list is searched by stateChanged to find the record whose JSlider fired, so every
     * slider built here must be added to it.
     */
    ArrayList<mySlider> theSliders = new ArrayList<mySlider>();

    public Sliders(String filename, BufferedReader filereader) {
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
        p1.setLayout(new GridLayout(0, 2));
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
                // The label comes first, so the port is the second field; for example, "temp 0x20
                // 0 0 100 50" is port 0x20 with no interrupt, range 0 to 100 and start 50.
                int port = IO.read_integer(buffer_array[1]);
                int int_type = IO.read_integer(buffer_array[2]);
                int min = IO.read_integer(buffer_array[3]);
                int max = IO.read_integer(buffer_array[4]);
                int value = IO.read_integer(buffer_array[5]);
                // JSlider rejects a start value outside min to max with an exception, which the
                // catch below turns into the end of reading.
                JSlider js = new JSlider(min, max, value);
                js.addChangeListener(this);
                // Label and slider fill one row of the two-column grid.
                p1.add(new JLabel(buffer_array[0]));
                p1.add(js);
                mySlider s = new mySlider(buffer_array[0], port, int_type, js, min, max, value);
                theSliders.add(s);
                IO.addDevice(port, filename, s);
            }
        } catch (Exception ex) {
            System.out.println("problem reading file " + filename);
        }
        add(p1, BorderLayout.CENTER);
        pack();
        jsim.setLocation(this);
        setVisible(true);
    }

    /**
     * Takes the slider's new value and queues its interrupt unless it is already pending.
     */
    public void stateChanged(ChangeEvent e) {
        // Events are matched by identity with the source, because one listener serves all the
        // sliders.
        for (mySlider s : theSliders) {
            if (s.jslider != e.getSource())
                continue;
            // The value is stored even when no interrupt is queued, so reads of the port see the
            // latest position.
            s.val = s.jslider.getValue();
            // An int_type of 0 queues nothing. The contains test keeps at most one pending entry
            // per type: dragging through many values while 0x26 is still queued adds nothing more.
            if (s.int_type != 0 && IO.interruptQueue.contains(s.int_type) == false) {
                IO.interruptQueue.offer(s.int_type);
            }
        }
    }
}
