/*
 * Builds a twelve-key keypad window from one device-file section and exposes it as two kRegister
 * devices, a data port and a state port. A key press stores the key's code, sets READY (adding
 * OVERRUN if READY was still set) and queues the interrupt once. getValue serves either register
 * and clears the flags. All state is static, so a second Keyboard section replaces the first one's
 * values.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;

import javax.swing.JButton;
import javax.swing.JPanel;

public class Keyboard extends Frame implements ActionListener {
    /**
     * Code of the last key: 0–9 for digits, 10 for '*', 11 for '#', and -1 before any press.
     */
    public static int value;
    public static int state;
    public static int int_type;
    public static int port_data;
    public static int port_state;

    public static final int READY = 1;
    public static final int OVERRUN = 2;

    public static kRegister state_register;
    public static kRegister data_register;

    public Keyboard(String filename, BufferedReader filereader) {
        setSize(200, 200);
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

        // Four rows of three give the telephone layout of the twelve labels in str.
        p1.setLayout(new GridLayout(4, 3));
        setTitle(filename);

        try {
            JButton b1_aux = null;
            value=-1;
            state=0;
            while(filereader.ready()){
                String buffer = filereader.readLine().trim().replaceAll("\\s+"," ");
                // skip blank line and commens
                if (buffer.equals("") || buffer.substring(0,1).equals("#"))
                    continue;
                // hand the line back for the next device section
                if (buffer.substring(0,1).equals("%")) {
                    jsim.tmpline_devicefile = buffer;
                    break;
                }

                String[] buffer_array = buffer.split(" ");
                String[] str = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
                // Fields are data port, state port and interrupt type, each decimal or 0x-prefixed
                // hex; every further line adds twelve more buttons and overwrites these ports.
                port_data = IO.read_integer(buffer_array[0]);
                port_state = IO.read_integer(buffer_array[1]);
                int_type = IO.read_integer(buffer_array[2]);
                for (int i=0; i<12; i++) {
                    b1_aux = new JButton(str[i]);
                    b1_aux.addActionListener(this);
                    p1.add(b1_aux);
                }
            }
        } catch (Exception ex) {
            System.out.println("problem reading file " + filename);
            // Returning here skips creating and registering both registers, so a bad section
            // leaves no keyboard device.
            return;
        }
        data_register = new kRegister(filename, port_data, 0, 0, this);
        state_register = new kRegister(filename, port_state, int_type, 1, this);
        // Both registers use the file name as device name; a port already in use drops only that
        // register.
        IO.addDevice(port_data, filename, data_register);
        IO.addDevice(port_state, filename, state_register);

        add(p1, BorderLayout.CENTER);
        jsim.setLocation(this);
        setVisible(true);
    }

    /**
     * Synchronized with getValue so a press and a register read cannot interleave their updates of
     * value and state.
     */
    public synchronized void actionPerformed(ActionEvent e) {
        char ch = e.getActionCommand().charAt(0);
        switch(ch) {
            case '*':
                value=10;
                break;
            case '#':
                value=11;
                break;
            default:
                value = Character.getNumericValue(ch);
                break;
        }
        // a key still unread means overrun
        if((state & READY) != 0) {
            state |= OVERRUN;
        }
        state |= READY;
        // A nonzero type already in the queue is not added again, so several presses before
        // service give one interrupt.
        if (int_type != 0 && IO.interruptQueue.contains(int_type) == false) {
            IO.interruptQueue.offer(int_type);
        }
    }

    /**
     * type 0 returns the key code and any other type returns the flags.
     */
    synchronized byte getValue(int type) {
        /* Reading either register clears the READY and OVERRUN flags */
        byte r = (byte) state;
        // Either read clears the flags: after two unread presses a state read returns 3
        // (READY|OVERRUN), and a data read right after still returns the key code but leaves state
        // 0.
        state = 0;
        if (type == 0)
            return (byte) value;
        else
            return r;
    }
}
