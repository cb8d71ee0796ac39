/*
 * Draws a white panel with a row of LED images in one of four colours and sets them from the low
 * bits of a written value. setValue maps bit i to led[i] and repaints; paint draws the highest LED
 * leftmost, so bit 0 appears on the right. main shows eight red LEDs in a frame on its own.
 */
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class Leds extends JComponent {
    /**
     * Fixed at eight entries, so num must be at most 8.
     */
    private boolean[] led = {false, false, false, false, false, false, false, false};
    private int x, y, dx, dy, width, height, num;
    // link to the color
    private String color;
    // link to the img
    private ImageIcon img_on, img_off;

    public Leds(int num_, String color_, int x_, int y_, int xx, int yy) {
        setOpaque(true);
        x=x_; y=y_;
        // Spacing is an eighth of the width whatever num is: x 0 to xx 400 gives 50 pixels per
        // LED.
        dx=(xx-x)/8;
        width=xx-x; height=yy-y;
        num=num_;
        color=color_;
        try {
            if (color.equals("green")) {
                img_on = new ImageIcon(getClass().getResource("images/led_aceso_verde.png"));
                img_off = new ImageIcon(getClass().getResource("images/led_apagado_verde.png"));
            } else if (color.equals("yellow")) {
                img_on = new ImageIcon(getClass().getResource("images/led_aceso_amarelo.png"));
                img_off = new ImageIcon(getClass().getResource("images/led_apagado_amarelo.png"));
            } else if (color.equals("blue")) {
                img_on = new ImageIcon(getClass().getResource("images/led_aceso_azul.png"));
                img_off = new ImageIcon(getClass().getResource("images/led_apagado_azul.png"));
            } else {
                img_on = new ImageIcon(getClass().getResource("images/led_aceso_verm.png"));
                img_off = new ImageIcon(getClass().getResource("images/led_apagado_verm.png"));
            }
        } catch(Exception e) {
            System.out.println(e);
        }
    }

    public void setValue(int val) {
        int i;
        // With num 4 and val 0b1010, led[1] and led[3] turn on, led[0] and led[2] off; bits above
        // num are ignored.
        for(i=0; i < num;i++) {
            if ((val & 0x1) == 1){
                led[i]=true;
            } else {
                led[i]=false;
            }
            val >>= 1;
        }
        repaint();
    }

    public void paint (Graphics g) {
        int i;
        super.paint(g);
        g.setColor(Color.white);
        g.fillRect(x,y,width,height);
        for(i=0; i<num;i++) {
            // Index num-i-1 reverses the order: with num 4, slot 0 shows led[3] and slot 3 shows
            // led[0].
            if(led[num-i-1]) {
                img_on.paintIcon(this, g, 10+x+dx*i, height/2-20);
            } else {
                img_off.paintIcon(this, g, 10+x+dx*i, height/2-20);
            }
        }
    }

    public static void main(String[] args) {
        int numled = 8;
        Leds l = new Leds(numled, "red", 0, 0, 400, 80);
        JFrame f = new JFrame();
        // Frame width allows 38 pixels per LED.
        f.setSize(38*numled,100);
        f.add(l);
        f.setVisible(true);
    }
}
