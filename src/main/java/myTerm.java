/*
 * Swing console panel with an input field and a scrolled, read-only output area. Pressing Enter
 * stores the field's text in a shared volatile buffer. read_from_console spins on that buffer in
 * the calling thread, then clears the field and the buffer and returns the line. The write methods
 * append text and scroll to the end. input, output and mbuffer are static, so every instance uses
 * the components of the most recently built panel.
 */
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class myTerm extends JPanel implements ActionListener {

    private static JTextField input;
    private static JTextArea output;
    private final static String newline = "\n";
    
    /**
     * An empty string means no line is pending. It is volatile so the polling thread sees the
     * event thread's write.
     */
    private static volatile String mbuffer = "";

    public myTerm() {
        super(new GridBagLayout());

	// JTextField() constructor.
	input = new JTextField(40);
	// Font() constructor.
	Font theFont = new Font("monospaced",Font.PLAIN,12);
	input.setFont(theFont);
        input.addActionListener(this);

	// JTextArea() constructor.
	output = new JTextArea(20, 40);
	output.setEditable(false);
	output.setFont(theFont);
        JScrollPane scrollPane = new JScrollPane(output);

	// GridBagConstraints() constructor.
        GridBagConstraints c = new GridBagConstraints();
        // REMAINDER gives each component its own row, so the field sits above the output.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(input, c);

        // BOTH with full weights gives any extra window space to the output area.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(scrollPane, c);
    }

    public void actionPerformed(ActionEvent evt) {
	// A new line replaces any line not yet read.
	mbuffer = input.getText();
        input.selectAll();
    }
    
    public String read_from_console() {
	int count = 0;
	int count2 = 0;
	// Busy-waits without sleeping, checking again every 100,000,000 iterations and printing a
	// notice every tenth check.
	while (mbuffer.equals("")) {
	    count++;
	    if ((count % 100000000) == 0) {
		count2++;
		if (!mbuffer.equals("")) break;
		if ((count2 % 10) == 0) {
		    System.out.printf("waiting for input...\n");
		}
	    }
	}
        input.setText("");
	String str  = mbuffer;
	mbuffer     = "";
	return str;
    }

    public void write_to_console(byte tmp) {
       	// Each byte is appended as one character.
       	output.append(String.valueOf((char) tmp));
	// Moving the caret to the end makes the scroll pane follow new output.
	output.setCaretPosition(output.getDocument().getLength());
    }

    public void write_str_to_console(String tmp2) {
       	output.append(tmp2);
	output.setCaretPosition(output.getDocument().getLength());
    }

    public static void createAndShowGUI() {
        //Create and set up the window.
        JFrame frame = new JFrame("Console");
        // Closing this window ends the whole program.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Add contents to the window.
        frame.add(new myTerm());

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }
}
