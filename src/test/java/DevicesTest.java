/*
 * Builds each device from an in-memory section through Sim.lines, then drives it as a running
 * program would, through IO.outb, outw, inb and inw, and checks what reaches the screen, the port
 * or IO.interruptQueue. Device constructors read their section and register their ports, so IO's
 * interrupt queue and jsim's pending device-file line are static state that every test shares. The
 * last test starts two demo programs and looks for their windows among every open frame.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The devices of a device file, each read by its own section reader and driven through IO's
 * ports as the running program drives them. Needs a display (Xvfb).
 */
class DevicesTest {

    @BeforeEach
    void clear() {
        // Devices post interrupts into this static queue, so entries left by an earlier test would
        // make the contains checks pass or fail wrongly.
        IO.interruptQueue.clear();
        // A section reader leaves the line that ended its section here; the LED test checks that
        // line, so each test begins with it empty.
        jsim.tmpline_devicefile = "";
    }

    /** The colour of one pixel of the component as it paints itself. */
    static int[] pixel(JComponent c, int x, int y) {
        // Pixels the component never paints stay black, because a new TYPE_INT_RGB image starts at
        // zero.
        BufferedImage img = new BufferedImage(50, 80, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        c.paint(g);
        g.dispose();
        int rgb = img.getRGB(x, y);
        // Splits packed 0xRRGGBB into its channels, so pure red 0xFF0000 gives {255, 0, 0}.
        return new int[] {(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff};
    }

    static Container panel(Frame f) {
        return (Container) f.getComponent(0);
    }

    @Test
    void ledRowsLightTheBitsWritten() throws Exception {
        // The section skips the comment and blank line and ends at the next % header, which the
        // reader stores rather than consumes.
        Frame f = new MixedLedArray("lights", Sim.lines("# rows\n0x90 red green\n\n0x91 blue\n%7segs next\n"));
        assertEquals("%7segs next", jsim.tmpline_devicefile);
        Container row = (Container) panel(f).getComponent(0);
        JComponent left = (JComponent) row.getComponent(0), right = (JComponent) row.getComponent(1);
        // Writing 2, binary 10, lights the first-named LED (red) and darkens the second, so names
        // run from the high bit down; writing 1 reverses that.
        IO.outb(0x90, (byte) 2);
        assertTrue(pixel(left, 25, 20)[0] > 200);
        assertTrue(pixel(right, 25, 20)[1] < 100);
        IO.outb(0x90, (byte) 1);
        assertTrue(pixel(left, 25, 20)[0] < 100);
        assertTrue(pixel(right, 25, 20)[1] > 200);
        f.dispose();
    }

    @Test
    void digitsLightTheSegmentsWritten() throws Exception {
        Frame f = new SegmentDisplay("digits", Sim.lines("0x92\n0x93\n"));
        JComponent d0 = (JComponent) panel(f).getComponent(0), d1 = (JComponent) panel(f).getComponent(1);
        IO.outb(0x92, (byte) 0x01);
        IO.outw(0x93, 0x80);
        // segment a of the first digit, its segment g, and the point of the second
        assertEquals(255, pixel(d0, 23, 8)[0]);
        assertTrue(pixel(d0, 23, 38)[0] < 100);
        assertEquals(255, pixel(d1, 45, 69)[0]);
        assertTrue(pixel(d1, 23, 8)[0] < 100);
        f.dispose();
        // Port field zz does not parse, so construction prints a problem message naming the
        // device; capture collects both output streams.
        String out = Sim.capture(() -> new SegmentDisplay("bad", Sim.lines("zz\n")).dispose());
        assertTrue(out.contains("problem reading file bad"), out);
    }

    @Test
    void sliderIsReadAndMovingItInterrupts() throws Exception {
        // The fields give the port, interrupt 0x27, the range and the starting value 42, which a
        // read returns before any interrupt is raised.
        Frame f = new Sliders("knobs", Sim.lines("vol 0x94 0x27 0 100 42\n"));
        assertEquals(42, IO.inb(0x94));
        assertFalse(IO.interruptQueue.contains(0x27));
        ((JSlider) panel(f).getComponent(1)).setValue(60);
        // A word read sees the same value as a byte read, and moving the slider queues its
        // interrupt.
        assertEquals(60, IO.inw(0x94));
        assertTrue(IO.interruptQueue.contains(0x27));
        f.dispose();
    }

    @Test
    void pushAndToggleButtons() throws Exception {
        // A push button reads 1 once after a click and 0 after that; a toggle keeps its state
        // across reads until clicked again.
        Buttons f = new Buttons("panel", Sim.lines("push 0x95 0x29 P\ntoggle 0x96 0 T\n"));
        ((AbstractButton) panel(f).getComponent(0)).doClick();
        assertTrue(IO.interruptQueue.contains(0x29));
        assertEquals(1, IO.inb(0x95));
        assertEquals(0, IO.inb(0x95));
        AbstractButton toggle = (AbstractButton) panel(f).getComponent(1);
        toggle.doClick();
        assertEquals(1, IO.inb(0x96));
        assertEquals(1, IO.inb(0x96));
        toggle.doClick();
        assertEquals(0, IO.inb(0x96));
        f.dispose();
    }

    @Test
    void keypadReadyOverrunAndData() throws Exception {
        Keyboard f = new Keyboard("keypad", Sim.lines("0x97 0x98 0x2a\n"));
        AbstractButton five = (AbstractButton) panel(f).getComponent(4);
        five.doClick();
        assertTrue(IO.interruptQueue.contains(0x2a));
        // READY stays set while the data port is unread, and a second key arriving before that
        // read adds OVERRUN.
        assertEquals(Keyboard.READY, IO.inb(0x98));
        five.doClick();
        five.doClick();
        assertEquals(Keyboard.READY | Keyboard.OVERRUN, IO.inb(0x98));
        assertEquals(5, IO.inb(0x97));
        f.dispose();
    }

    @Test
    void timerInterruptsUntilStopped() throws Exception {
        new Timers("", Sim.lines("0x99 0x2b\n"));
        IO.outb(0x99, (byte) 10);
        Thread.sleep(200);
        assertTrue(IO.interruptQueue.contains(0x2b));
        // Writing 0 stops the ticks; the pause lets any already queued tick arrive before the
        // queue is cleared, so only ticks after the stop could fail the check.
        IO.outb(0x99, (byte) 0);
        Thread.sleep(50);
        IO.interruptQueue.clear();
        Thread.sleep(100);
        assertFalse(IO.interruptQueue.contains(0x2b));
    }

    @Test
    void loggerAndDummyPrintTheirWrites() throws Exception {
        String out = Sim.capture(() -> {
            new Logger("log", Sim.lines("0x9a 0x0f\n"));
            IO.outw(0x9a, 0x1234);
        });
        // The section masks writes with 0x0f, so 0x1234 & 0x0f prints as 0x00000004 after a clock
        // line.
        assertTrue(out.matches("clock \\d+:\nport 0x9a, value 0x00000004\n"), out);
        out = Sim.capture(() -> {
            new Dummy("dummy", Sim.lines("0x9b 0x2c\n"));
            IO.outb(0x9b, (byte) 9);
            IO.outb(0x9b, (byte) 8);
        });
        assertTrue(out.contains("port=0x9b, value=0x9 (inserted)") && out.contains("value=0x8 (ignored)"), out);
        assertTrue(IO.interruptQueue.contains(0x2c));
        assertEquals(8, IO.inb(0x9b));
        assertEquals(0, IO.inb(0x9b));
    }

    @Test
    void demosOpenTheirWindows() throws Exception {
        Leds.main(new String[0]);
        myTerm.main(new String[0]);
        // An empty task run through invokeAndWait returns only after the event thread has handled
        // the windows the demos queued before it.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible() && f instanceof JFrame
                && ((JFrame) f).getContentPane().getComponent(0) instanceof Leds));
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible() && "Console".equals(f.getTitle())));
        // Disposing every frame stops these windows from showing up in later frame searches.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }
}
