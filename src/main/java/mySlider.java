/*
 * Holds a slider's port, interrupt number, range and current value for reads.
 */
import javax.swing.JSlider;

public class mySlider {
    public String      name;
    public int         port;
    public int         int_type;
    public JSlider     jslider;
    public int         minval;
    public int         maxval;
    public int         val;
  
    mySlider(String name_, int port_, int int_type_, JSlider jslider_, 
	     int minval_, int maxval_, int val_) {
	name     = name_;
	port     = port_;
	int_type = int_type_;
	jslider  = jslider_;
	minval   = minval_;
	maxval   = maxval_;
	val      = val_;
    }

    byte getValue() {
	// Only the low byte is returned, so a value of 300 reads as 44.
	return (byte) val;
    }

}
