/**
 * Test device that keeps the last written value, returns its low byte once and then reads 0. Each
 * write queues its interrupt unless that interrupt is 0 or already queued, and logs the clock and
 * port with the outcome.
 */
public class myDummy {
    public int          state1;
    public int          state2;
    public int           port;
    public int           int_type;
  
    myDummy(int port_, int int_type_) {
	port     = port_;
	int_type = int_type_;
    }


    byte getValue() {
	byte tmp = (byte) state1;
	state1 = 0;
	return tmp;
    }

    void setValue(int tmp) {
	state1 = tmp;
	if (int_type == 0) return;
	// A duplicate is reported as ignored and is not queued.
	if (IO.interruptQueue.contains(int_type)) {
	    System.out.printf("clock=%d, interrupt=0x%x, port=0x%x, value=0x%x (ignored)\n", 
			      LEG.clock, int_type, port, tmp);
	    return;
	}
	System.out.printf("clock=%d, interrupt=0x%x, port=0x%x, value=0x%x (inserted)\n", 
			  LEG.clock, int_type, port, tmp);
	IO.interruptQueue.offer(int_type);	
    }

}
