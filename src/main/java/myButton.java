/*
 * Wraps a push or toggle button as an I/O device that holds a state byte and can raise an
 * interrupt when its state is set.
 */
import javax.swing.JButton;
import javax.swing.JToggleButton;

public class myButton {
    public String       name;
    public int          port;
    public int          int_type;
    public JButton      jbutton;
    public JToggleButton tbutton;
    public int          state = 0;
    public int          type;
  
    myButton(String name_, int port_, int int_type_, JToggleButton tbutton_, JButton jbutton_, int type_) {
	name     = name_;
	port     = port_;
	int_type = int_type_;
	jbutton  = jbutton_;
	tbutton  = tbutton_;
	type     = type_;
    }

    byte getValue() {
	byte tmp = (byte) state;
	// Type 0 clears its state on read, so each press is seen once. Other types keep their state.
	if (type == 0) state = 0;
	return tmp;
    }

    void setValue(int tmp) {
	state = (byte) tmp;
	// Interrupt number 0 means none, and an interrupt already queued is not added twice.
	if (int_type == 0) return;
	if (IO.interruptQueue.contains(int_type)) return;
	IO.interruptQueue.offer(int_type);
    }

}
