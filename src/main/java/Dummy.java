import java.io.BufferedReader;

public class Dummy {
    /* --------------
     * Input format
     * <port> <int_type> ... %
     * --------------
     */
    public static int port;
    public static int int_type;

    public static myDummy l;

    /**
     * Each line overwrites port and int_type, so only the last data line in the section takes
     * effect.
     */
    public Dummy(String filename, BufferedReader filereader) {
        /*
        - Local variables for reading the file
        - Set up class members
            - Go through every line, except blank lines and lines starting with "#"; stop at a line starting with "%"
            - Set the port, int_type
        - Call constructor in myDummy to initialize a new instance
        - Call addDevice in IO.java.
        */
        String buf;
        try {
            while(filereader.ready()) {
                buf = filereader.readLine().trim().replaceAll("\\s+", " ");
                if (buf.equals("") || buf.substring(0, 1).equals("#"))
                    continue;
                if (buf.substring(0, 1).equals("%")) {
                    jsim.tmpline_devicefile = buf;
                    break;
                }
                String[] blocks = buf.split(" ");
                port = IO.read_integer(blocks[0]);
                int_type = IO.read_integer(blocks[1]);
            }
        } catch (Exception e) {
            System.out.println("problem reading file " + filename);
            System.out.println(e);
        }
        // The device is created even when reading failed, then with the static defaults, which may
        // be leftovers from an earlier Dummy.
        l = new myDummy(port, int_type);
        IO.addDevice(port, "Dummy", l);
    }
}
