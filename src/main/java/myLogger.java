/**
 * Write-only device that masks each written value and prints it with the current clock and its
 * port.
 */
public class myLogger {
    public String filename;
    public int    port;
    public int    mask;
  
    myLogger(int port_, int mask_) {
	port     = port_;
	mask     = mask_;
    }

    void setValue(int tmp) {
	// With mask 0xff, writing 0x1234 prints 0x00000034.
	tmp = tmp & mask;
	try {
	    System.out.printf("clock %d:\n",LEG.clock);
	    System.out.printf("port 0x%02x, value 0x%08x\n",port,tmp);
	} catch (Exception e) {
	    System.out.println(e);
	    System.out.println("file " + filename);
	}
    }

}
