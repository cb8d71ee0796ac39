import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Holds at most 20 buttons; a 21st line in the section overruns theButtons.
 */
public class Buttons extends Frame implements ActionListener {
    myButton[] theButtons = new myButton[20];

    /**
     * One pair per window, so a repeated button name or port in it overwrites the earlier index.
     */
    public HashMap<String, Integer> mapName = new HashMap<String, Integer>();
    public HashMap<Integer, Integer> mapPort = new HashMap<Integer, Integer>();

    public Buttons(String filename, BufferedReader filereader) {
        /*
        - Read lines of the form: name port int_type T|P
            - T creates a toggle button, P a push button
            - each button is registered as an IO device and in mapName / mapPort
        - Closing the window exits the program
        - Pressing a button sets (push) or flips (toggle) its state
          and queues its interrupt
        */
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

        int i = 0;
        JPanel p1 = new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.CENTER));
        setTitle(filename);

        try {
            JToggleButton tb1_aux = null;
            JButton pb_aux = null;
            // Reads until the stream is exhausted or a "%" line starts the next device section.
            while(filereader.ready()) {
                String buffer = filereader.readLine().trim().replaceAll("\\s+", " ");
                if (buffer.equals("") || buffer.substring(0,1).equals("#"))
                    continue;
                // hand the line back for the next device section
                if (buffer.substring(0,1).equals("%")) {
                    jsim.tmpline_devicefile = buffer;
                    break;
                }
                // Fields are name, port, int_type and T|P; a short line throws out of the loop and
                // stops reading the rest of the section.
                String[] buffer_array = buffer.split(" ");
                // int port number
                int port = IO.read_integer(buffer_array[1]);
                // interrupt type
                int int_type = IO.read_integer(buffer_array[2]);
                if (buffer_array[3].equals("T")) {
                    tb1_aux = new JToggleButton(buffer_array[0]);
                    tb1_aux.addActionListener(this);
                    p1.add(tb1_aux);
                    // A toggle is stored with type 1, and pb_aux may still hold the previous push
                    // button.
                    theButtons[i] = new myButton(buffer_array[0], port, int_type, tb1_aux, pb_aux, 1);
                    IO.addDevice(port, "tbutton", IO.deviceType.TBUTTON, theButtons[i]);
                } else if (buffer_array[3].equals("P")) {
                    pb_aux = new JButton(buffer_array[0]);
                    pb_aux.addActionListener(this);
                    p1.add(pb_aux);
                    // A push button is stored with type 0, and tb1_aux may still hold the previous
                    // toggle.
                    theButtons[i] = new myButton(buffer_array[0], port, int_type, tb1_aux, pb_aux, 0);
                    IO.addDevice(port, "button", IO.deviceType.JBUTTON, theButtons[i]);
                } else {
                    // An unknown kind still gets a slot index and map entries, but theButtons[i]
                    // stays null.
                    System.out.println("problem reading file " + filename);
                }
                mapName.put(buffer_array[0], i);
                mapPort.put(port, i);
                i++;
            }
        } catch (Exception ex) {
            System.out.println("problem reading file " + filename);
        }
        add(p1, BorderLayout.CENTER);
        pack();
        Dimension d = this.getSize();
        // Keeps the window at least 180 pixels wide even with few buttons.
        if (d.width < 180) {
            d.width = 180;
            this.setSize(d);
        }
        jsim.setLocation(this);
    }

    /**
     * Looks up the button by its label, so duplicate labels all resolve to the last one
     * registered.
     */
    public void actionPerformed(ActionEvent e) {
        // name of the pressed button
        String ch = e.getActionCommand();
        // get the index of the button
        int indx = mapName.get(ch);
        // a push button is set, a toggle button flips its state
        if (theButtons[indx].type == 0) {
            theButtons[indx].state = 1;
        } else {
            theButtons[indx].state = (1 - theButtons[indx].state);
        }
        // queue the button's interrupt unless it is already pending
        if (theButtons[indx].int_type != 0 && IO.interruptQueue.contains(theButtons[indx].int_type) == false) {
            IO.interruptQueue.offer(theButtons[indx].int_type);
        }
    }
}
