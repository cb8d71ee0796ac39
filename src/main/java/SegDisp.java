import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * One 7-segment digit: bits 0 to 6 light segments a to g (a top, b upper right, c lower right,
 * d bottom, e lower left, f upper left, g middle), bit 7 the decimal point.
 */
public class SegDisp extends JComponent {
    /**
     * Starts with every segment and the point unlit.
     */
    private int value = 0;
    private static final Color LIT = Color.red;
    private static final Color UNLIT = new Color(0x40, 0x10, 0x10);

    public SegDisp() {
        setOpaque(true);
        setPreferredSize(new Dimension(50, 80));
    }

    public void setValue(int val) {
        value = val;
        repaint();
    }

    public void paint(Graphics g) {
        super.paint(g);
        g.setColor(Color.black);
        // Segment positions are fixed pixels for the 50 by 80 size and don't scale. Any extra
        // space is only filled black.
        g.fillRect(0, 0, getWidth(), getHeight());
        // x, y, width, height of segments a to g
        int[][] seg = {{12, 6, 22, 5}, {34, 11, 5, 25}, {34, 42, 5, 25}, {12, 67, 22, 5},
                       {7, 42, 5, 25}, {7, 11, 5, 25}, {12, 36, 22, 5}};
        for (int i = 0; i < 7; i++) {
            // Unlit segments are drawn dark red, so the digit's outline shows even when it is off.
            g.setColor(((value >> i) & 1) != 0 ? LIT : UNLIT);
            g.fillRect(seg[i][0], seg[i][1], seg[i][2], seg[i][3]);
        }
        g.setColor(((value >> 7) & 1) != 0 ? LIT : UNLIT);
        // The decimal point sits at the lower right.
        g.fillOval(42, 66, 6, 6);
    }
}
