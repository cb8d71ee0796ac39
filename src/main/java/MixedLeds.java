import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * One row of up to 8 LEDs, each in its own colour; the first colour is the leftmost LED, the
 * highest bit. Each LED is a single-LED Leds, which loads and paints the images.
 */
public class MixedLeds extends JPanel {
    // led[i] shows bit i of the value
    private Leds[] led;

    public MixedLeds(String[] colors) {
        // Colours after the eighth are ignored.
        int num = Math.min(colors.length, 8);
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        led = new Leds[num];
        for (int i = 0; i < num; i++) {
            Leds l = new Leds(1, colors[i], 0, 0, 50, 50);
            l.setPreferredSize(new Dimension(50, 50));
            // LEDs are added left to right but stored reversed. With 3 colours, the first goes to
            // led[2], so bit 2 is leftmost.
            led[num - 1 - i] = l;
            add(l);
        }
    }

    /**
     * Bit i of val lights LED i and a 0 bit clears it.
     */
    public void setValue(int val) {
        // Bits at or above led.length are ignored.
        for (int i = 0; i < led.length; i++)
            led[i].setValue((val >> i) & 1);
        repaint();
    }
}
