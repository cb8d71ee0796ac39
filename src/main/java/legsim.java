/*
 * Entry point that constructs jsim and then passes the arguments to jsim.main.
 */
import java.io.IOException;

public class legsim {

    public static void main(String[] args) throws IOException, ParseException, TokenMgrError {
	new jsim();
	jsim.main(args);
    }

}
