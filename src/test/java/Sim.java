import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;

/**
 * Runs commands through jsim's own parser, as typed at the prompt, and returns what they print.
 */
class Sim {
    /**
     * Set once per JVM, so only one logger is ever built on port 0x10.
     */
    static boolean logger = false;

    interface Action {
        void run() throws Exception;
    }

    /** What the action prints, on System.out and System.err. */
    static String capture(Action a) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println land in the buffer at once.
        PrintStream p = new PrintStream(buf, true);
        System.setOut(p);
        System.setErr(p);
        try {
            a.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Restored in finally, so a failing action leaves the test's own streams in place.
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    static String run(String commands) {
        // Runs without windows.
        jsim.nwflag = true;
        // the end of these commands is no end of the session
        String out = capture(() -> new jsim(new StringReader(commands)).Reader());
        jsim.quit = false;
        return out;
    }

    /** A device file section, read as from a file: not ready at its end. */
    static BufferedReader lines(String s) {
        // A StringReader would report ready even at its end; a reader over an exhausted byte
        // stream does not.
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(s.getBytes())));
    }

    /** Loads the example program with its logger on port 0x10, no breaks, supervisor mode. */
    static void fresh() {
        if (!logger)
            new Logger("logger", lines("0x10 0xff\n"));
        logger = true;
        jsim.XBreaks.clear();
        jsim.RBreaks.clear();
        jsim.WBreaks.clear();
        jsim.Traces.clear();
        jsim.UserSymbols.clear();
        jsim.UserSymbolsInv.clear();
        IO.interruptQueue.clear();
        IO.mapCmd.clear();
        Machine.m.flags = LEG.SF.mask;
        // Cleared so a wait left by an earlier test does not hold the new run.
        LEG.in_wait_instr = false;
        run("l examples/count.leg\n");
    }

    /** One instruction word: code, imm8, reg1, reg2 from the highest byte down. */
    static long w(int code, int imm8, int reg1, int reg2) {
        // imm8 is masked so a negative value cannot spill into the higher bytes; w(0x10, 1, 0, 0)
        // is 0x10010000, add r0,0x01.
        return ((long) code << 24) | ((imm8 & 0xff) << 16) | (reg1 << 8) | reg2;
    }

    static void put(long addr, long... words) {
        for (long word : words) {
            Memory.dowriteword(addr, word);
            // Each instruction word takes 4 bytes.
            addr += 4;
        }
    }

    static long reg(int i) {
        return LEG.Registers[i].value;
    }
}
