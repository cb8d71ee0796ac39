/*
 * Reads device lines from an already open reader, creates a timer for each line that gives a port
 * and an interrupt number, and registers it with IO. Blank lines and lines starting with '#' are
 * skipped. A line starting with '%' is handed back through jsim.tmpline_devicefile and ends this
 * section.
 */
import java.io.BufferedReader;

public class Timers {
    myTimer theTimer;

    public Timers(String filename, BufferedReader inputfile) {
	try {
	    while (inputfile.ready()) {
		String atstart = inputfile.readLine();
		// The empty check must come first, or substring would throw on a blank line.
		if (!atstart.equals("") && (!atstart.substring(0,1).equals("#"))) {
		    if (atstart.substring(0,1).equals("%")) {
			jsim.tmpline_devicefile = atstart;
			return;
		    }
		    String[] str = atstart.split(" ");
		    int port = IO.read_integer(str[0]);
		    int inttype = IO.read_integer(str[1]);
		    theTimer = new myTimer(str[0], port, inttype);
		    IO.addDevice(port, "timer", theTimer);
		}
	    }
	} catch (Exception e) {
	    // Any failure, such as a line with fewer than two fields, ends parsing here.
	    System.out.println("problem reading file " + filename);
	}
    }
}
