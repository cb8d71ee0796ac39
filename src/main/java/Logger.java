/*
 * Reads one device-file section of "port mask" lines and registers a single myLogger under the
 * name "Logger". Each line overwrites the static port and mask, so only the last line counts, and
 * after a read error the values parsed so far are used. A line starting with % is handed back
 * through jsim.tmpline_devicefile for the next section.
 */
import java.io.BufferedReader;

public class Logger {
    /* --------------------
     * Input format
     * <port> <mask> ... %
     * --------------------
     */
    public static int num;
    public static int port;
    public static int mask;
    public static myLogger l;

    public Logger(String filename, BufferedReader filereader) {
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
                mask = IO.read_integer(blocks[1]);
            }
        } catch (Exception e) {
            System.out.println("problem reading file " + filename);
            System.out.println(e);
        }
        l = new myLogger(port, mask);
        IO.addDevice(port, "Logger", l);
    }
}
