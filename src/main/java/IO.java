import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class IO {

    /**
     * Keyed by a long value and mapped to a command string.
     */
    public static HashMap<Long, String> mapCmd = new HashMap<Long, String>();

    /* Map from port number to device index */
    private static HashMap<Integer, Integer> mapPort = new HashMap<Integer, Integer>();
    /* Queue to store active interrupt devices */
    public static Queue<Integer> interruptQueue = new LinkedList<Integer>();
    /* Array for storing link to devices */
    public static Device[] Devices = new Device[30];
    /* keeping track of devices */
    private static int numDevices = 0;
    /* list of all possible devices */
    enum deviceType {DISPLAY, TBUTTON, JBUTTON, LEDS, MIXEDLEDS, TIMER, KEYBOARD, SLIDER, SYSTICK, ALPHADISPLAY, LOGGER, DUMMY};

    /* --------------------
     * Input: String s
     * Output: int i
     * Description: method for reading the string into the interger
     * using parseInt method and translating a specified string into an integer. "0x" indicates the string is hex
     * --------------------
     * */
    public static int read_integer(String s) {
        if (s.length()>2 && s.substring(0,2).equals("0x"))
            return Integer.parseInt(s.substring(2,s.length()), 16);
        else
            return Integer.parseInt(s);
    }
    /* --------------------
     * Input: int portNum, String deviceName, deviceType, mybutton theButtons
     * Description: register a button device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, deviceType T, myButton theButtons) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        // The port maps to the slot index the device is about to fill, so put must come before
        // numDevices is incremented.
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, T, theButtons);
        // This check follows a put, so it cannot fire.
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }
    /* --------------------
     * Input: int portNum, string deviceName, mySlider ms
     * Description: register a mySlider device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, mySlider ms) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, ms);
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }
    /* --------------------
     * Input: int portNum, string deviceName, myTimer ms
     * Description: register a myTimer device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, myTimer ms) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, ms);
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }
    /* --------------------
     * Input: int portNum, string deviceName, kRegister ms
     * Description: register a kRegister device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, kRegister ms) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, ms);
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }

    /* --------------------
     * Input: int portNum, string deviceName, Leds ms
     * Description: register a Leds device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, Leds ms) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, ms);
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }

    /* --------------------
     * Input: int portNum, string deviceName, MixedLeds ms
     * Description: register a MixedLeds device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, MixedLeds ms) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, ms);
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }

    /* --------------------
     * Input: int portNum, string deviceName, SegDisp ms
     * Description: register a SegDisp device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, SegDisp ms) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, ms);
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }


    /* --------------------
     * Input: int portNum, string deviceName, SysTickRegister ms
     * Description: register a SysTickRegister device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, SysTickRegister ms) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, ms);
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }

    /* --------------------
     * Input: int portNum, string deviceName, myLogger ms
     * Description: register a myLogger device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, myLogger ms) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, ms);
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }

    /* --------------------
     * Input: int portNum, string deviceName, myDummy ms
     * Description: register a myDummy device at the given port
     * --------------------
     * */
    public static void addDevice(int portNum, String deviceName, myDummy ms) {
        /* Signalling conflict */
        if (mapPort.containsKey(portNum))
        {
            System.err.printf("Port number %08x already in use, device %s not installed\n", portNum, deviceName);
            return;
        }
        mapPort.put(portNum, numDevices);
        // Save the device into devices
        Devices[numDevices++] = new Device(deviceName, ms);
        if (mapPort.containsKey(portNum) == false)
        {
            System.err.printf("Port number %08x problem, device %s not installed\n", portNum, deviceName);
        }
    }

    /*
     * getInputString
     *
     * This method reads an input from stdin or from the journal_datareader
     * when replaying a journal file
     */
    public static String getInputString() throws IOException {
        String inputStr = "";
        byte[] bufbytes = new byte[200];

        if (jsim.inJournalFile)
            // Read from journal file
            inputStr = jsim.journal_datareader.readLine().trim();
        else {
            // Read from keyboard(stdin)
            System.in.read(bufbytes, 0, 200);
            // Convert to a string
            inputStr = new String(bufbytes).trim();
        }
        // When replaying the journal file,
        // show those lines which have been read
        if (jsim.inJournalFile)
            System.out.println(inputStr);
        // When journalling is enabled,
        // write the commands into the file
        if (jsim.journal_on)
            jsim.journal_writer.write("%" + inputStr + "\n");
        return inputStr;
    }

    /**
     * Writes one byte as a character to the journal, and only while journalling is on.
     */
    public static void cjournal(byte value) {
        if (jsim.journal_on)
            jsim.journal_writer.write((char)value);
    }
    /* -------------------------
     * Input: long port
     * Output: byte RES(value)
     * Description:
     *  * return the value of the device
     *  * if the non-existent IO port is read
     *    -> breaks
     * ------------------------- */

    public static byte inb(long port) throws IOException, BreakException {
        int indx;
        byte res;
        /* Check device is in the map */
        if (!mapPort.containsKey((int) port))
            throw new BreakException("Non-existent IO", Machine.m.ip);
        /* Get device index */
        indx = mapPort.get((int) port);
        /* Return byte */
        res = (byte) (Devices[indx].getValue());
        return res;
    }
    /* -------------------------
     * Input: long port
     * Output: int RES(value)
     * Description:
     *  * return the value of the device
     *  * if the non-existent IO port is read
     *    -> breaks
     * ------------------------- */
    public static int inw(long port) throws IOException, BreakException {
        int indx;
        int res;
        /* Check device is in the map */
        if (!mapPort.containsKey((int) port))
            throw new BreakException("Non-existent IO", Machine.m.ip);
        /* Get device index */
        indx = mapPort.get((int) port);
        res = Devices[indx].getValue();
        return res;
    }
    /* -------------------------
     * Input: long port, byte val
     * Description: the family of write to the device
     *  * return no value
     *  * if writing to  non-existent port -> throw and cause break.
     * ------------------------- */
    public static void outb(long port, byte val) throws IOException, BreakException {
        int indx;
        /* Check device is in the map */
        if (!mapPort.containsKey((int) port))
            throw new BreakException("Non-existent IO", Machine.m.ip);
        /* Get device index */
        indx = mapPort.get((int) port);
        /* val & 0xff passes the byte on as an unsigned value */
        Devices[indx].setValue(val & 0xff);
    }
    /* -------------------------
     * Input: long port, int val
     * Description: the family of write to the device
     *  * return no value
     *  * if writing to  non-existent port -> throw and cause break.
     * ------------------------- */

    public static void outw(long port, int val) throws IOException, BreakException {
        int indx;
        /* Check device is in the map */
        if (!mapPort.containsKey((int) port))
            throw new BreakException("Non-existent IO", Machine.m.ip);
        /* Get device index */
        indx = mapPort.get((int) port);
        Devices[indx].setValue(val);
    }
}
