/*
 * Tests the legsim> commands end to end. Each test feeds text to Sim.run and checks the printed
 * output, or checks memory and registers afterwards. Sim.fresh runs before every test, so each
 * starts from the freshly loaded example program. The addresses relied on here include count at
 * 0x30, counter at 0x44, and a call site whose return address is 0x18.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commands of the legsim> prompt, on the example program (examples/count.leg).
 */
class CommandsTest {
    /**
     * JUnit makes a new temporary directory for each test, for the command, journal and load
     * files.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void load() {
        // Memory and the simulator state are static, so this reset keeps one test's writes and
        // breakpoints out of the next.
        Sim.fresh();
    }

    /** Writes a command file and returns the lc command that runs it. */
    String lc(String text) throws Exception {
        // The same name is overwritten on every call, so each lc runs only the text passed in
        // last.
        Path f = dir.resolve("cmds.txt");
        Files.writeString(f, text);
        return "lc " + f + "\n";
    }

    @Test
    void calculatorAndNumberSyntax() {
        // 100 + 0ff is 0x1ff, 255. - 1 is 254 or fe, count + 4 is 0x30 + 4 = 34, and $ - $ is 0.
        String out = Sim.run("100 + 0ff\n255. - 1\ncount + 4\n$ - $\n");
        assertTrue(out.contains("1ff\n") && out.contains("fe\n") && out.contains("34\n") && out.contains("> 0\n"), out);
        // a hex value starts with a digit: ff is a name, and not a defined one
        assertTrue(Sim.run("ff + 1\n").contains("???"));
    }

    @Test
    void displayAndEmptyLineContinues() {
        // The empty second line continues the display, so 16 bytes from 0x10 are followed by the
        // next line at 0x20.
        String out = Sim.run("d 10 10\n\n");
        assertTrue(out.contains("00000010  00 00 00 54 30 00 00 00"), out);
        assertTrue(out.contains("00000020  00 07 01 01 00 00 55 57"), out);
    }

    @Test
    void fillBytesAndWords() {
        // END is included: the byte at 0x3002 is filled, 0x3003 stays 0, and the word at 0x3008 is
        // written.
        Sim.run("f 3000 3002 0aa\nfw 3004 3008 12345678\n");
        assertEquals((byte) 0xaa, Memory.doreadbyte(0x3002));
        assertEquals(0, Memory.doreadbyte(0x3003));
        assertEquals(0x12345678L, Memory.doreadword(0x3008));
    }

    @Test
    void inspectAndEditFromCommandFile() throws Exception {
        // Trace of the '%' answers: 11 writes 0x3100 and moves on, '%' alone skips to 0x3102, '-'
        // goes back to 0x3101, 22 writes there, and '.' stops. The answer to r sp is '.', so sp is
        // left unchanged.
        Sim.run(lc("i 3100\n%11\n%\n%-\n%22\n%.\niw 3104\n%0abcdef01\n%.\nr r5\n%1234\nr sp\n%.\n"));
        assertEquals(0x11, Memory.doreadbyte(0x3100));
        assertEquals(0x22, Memory.doreadbyte(0x3101));
        assertEquals(0xabcdef01L, Memory.doreadword(0x3104));
        assertEquals(0x1234, Sim.reg(5));
    }

    @Test
    void loadReadsValuesWithBit31Set() throws Exception {
        Path f = dir.resolve("hi.leg");
        // fa fa, then a symbol record: hi = 0x80000010
        Files.write(f, new byte[] {(byte) 0xfa, (byte) 0xfa, 3, 2, 'h', 'i', 0x10, 0, 0, (byte) 0x80});
        // Only eight hex digits, 80000010, are accepted in the listing.
        String out = Sim.run("l " + f + "\nc hi\n");
        assertTrue(out.contains("hi:\t80000010"), out);
    }

    @Test
    void registersAndState() {
        String out = Sim.run("r\nx\n");
        assertTrue(out.contains("r13=") && out.contains("sp =") && out.contains("flags set:[S]  mode: supervisor"), out);
    }

    @Test
    void symbolsAddShowRemove() {
        // This order covers define, show, refused redefinition, removal, and a refused show of the
        // removed name.
        String out = Sim.run("c foo 1234\nc foo\nc foo 1\nc ~ foo\nc foo\n");
        assertTrue(out.contains("foo:\t00001234"), out);
        assertTrue(out.contains("symbol foo already defined"), out);
        assertTrue(out.contains("symbol foo not defined"), out);
        // counter at 0x44 comes from the example program loaded by Sim.fresh.
        assertTrue(Sim.run("c\n").contains("counter:\t00000044"));
        assertTrue(Sim.run("c ~\nc\n").contains("no symbols"));
    }

    @Test
    void breakpointsSetListRemove() {
        // Sets one breakpoint of each kind: execution at count (0x30), a read range 0x200 to
        // 0x201, and a write at counter (0x44).
        String out = Sim.run("bx count\nbr 200 201\nbw counter\nb\n");
        assertTrue(out.contains("00000200      00000201") && out.contains("00000044") && out.contains("00000030"), out);
        // After removing the read range and clearing every execution breakpoint, only the write
        // list stays non-empty.
        out = Sim.run("br ~ 200 201\nbx ~\nb\n");
        assertTrue(out.contains("no read access breakpoints") && out.contains("no execution breakpoints"), out);
        assertTrue(out.contains("write access breakpoints:"), out);
    }

    @Test
    void goStopsAtBreakpointsAndGoesOn() {
        String out = Sim.run("bx count\ng 0\ng\n");
        // Splitting on the message gives one more piece than there are matches, so 2 means both
        // runs stopped at count; the second g resumes past the first stop.
        assertEquals(2, out.split("EXECUTION BREAK at 0x30 \\(count\\)").length - 1, out);
        out = Sim.run("bx ~\nbw counter\ng\n");
        assertTrue(out.contains("*** WRITE ACCESS BREAK at 0x44 (counter)"), out);
        // The break is raised before the store executes, so ip still points at it, at 0x34.
        assertEquals(0x34, LEG.ip);
        // ld r0,counter after one instruction: the first one of g passes the breaks
        out = Sim.run("bw ~\nbr counter\nfw 3200 3200 0\nfw 3204 3204 03000000\nfw 3208 3208 44\nfw 320c 320c 74000000\ng 3200\n");
        // Four words are written at 0x3200, and the run starts there with only a read breakpoint
        // on counter set.
        assertTrue(out.contains("*** READ ACCESS BREAK at 0x44 (counter)"), out);
    }

    @Test
    void goUntilAndToExit() {
        // Runs from 0 until ip reaches 0x18, which is one call of count, so r0 is 1.
        Sim.run("g 0 18\n");
        assertEquals(0x18, LEG.ip);
        assertEquals(1, Sim.reg(0));
        String out = Sim.run("g\n");
        // Continuing to the end gives five calls, so the last value written to port 0x10 is 5
        // before the exit at 0x24.
        assertTrue(out.contains("port 0x10, value 0x00000005") && out.contains("*** EXIT  at 0x24"), out);
    }

    @Test
    void traceCountsRuns() {
        String out = Sim.run("t count\nt 18\ng 0\nt\n");
        // count is listed by its symbol name and 0x18 by address; each ran 5 times, once per call.
        assertTrue(out.matches("(?s).*count\\s+5\n.*") && out.matches("(?s).*00000018\\s+5\n.*"), out);
        assertTrue(Sim.run("t ~ 18\nt ~\nt\n").contains("no trace points"));
    }

    @Test
    void stepOverInAndOut() {
        // s 0, an empty line, and two more s commands make four steps; stepping over the call
        // still runs count, which writes port 0x10.
        String out = Sim.run("s 0\n\ns\ns\n");
        // the call of count is stepped over: the routine runs, the step stops after it
        assertTrue(out.contains("port 0x10, value 0x00000001"), out);
        assertEquals(0x18, LEG.ip);
        Sim.run("si 10\n");
        // si from the call at 0x10 enters the routine, so ip lands on count at 0x30.
        assertEquals(0x30, LEG.ip);
        // so runs to the return, reported at 0x18, after the routine's second run has made r0 2.
        out = Sim.run("so\n");
        assertTrue(out.contains("*** Step out at 0x18"), out);
        assertEquals(2, Sim.reg(0));
    }

    @Test
    void stepOutOfRoutineThatCallsAnother() {
        // main: call a; set r9,1; hlt   a: call b; set r8,1; ret   b: ret
        Sim.put(0x3300, Sim.w(0x54, 0, 0, 0), 0x3310, Sim.w(1, 1, 9, 0), Sim.w(0x74, 0, 0, 0));
        // a at 0x3310 calls b at 0x3320; the call takes two words, so its return address is 8
        // bytes on.
        Sim.put(0x3310, Sim.w(0x54, 0, 0, 0), 0x3320, Sim.w(1, 1, 8, 0), Sim.w(0x56, 0, 0, 0));
        Sim.put(0x3320, Sim.w(0x56, 0, 0, 0));
        // The stack pointer is set so the calls push their return addresses into free memory.
        LEG.Registers[LEG.SP].value = 0x4000;
        LEG.Registers[8].value = LEG.Registers[9].value = 0;
        // so must let the nested call to b and b's ret pass. It stops only after a returns to
        // 0x3308: r8 is set, but main's own set of r9 has not yet run.
        Sim.run("si 3300\nso\n");
        assertEquals(0x3308, LEG.ip);
        assertEquals(1, Sim.reg(8));
        assertEquals(0, Sim.reg(9));
        // on the ret itself, it stops right after it
        Sim.run("si 3310\nso\n");
        assertEquals(0x3318, LEG.ip);
    }

    @Test
    void unassembleAndEmptyLineContinues() {
        String out = Sim.run("u count 1\n");
        assertTrue(out.contains("00000030 [10 01 00 00] count:               add  r0,0x01"), out);
        assertFalse(out.contains("st   counter,r0"), out);
        out = Sim.run("\n");
        assertTrue(out.contains("00000034 [05 00 00 00]                      st   counter,r0"), out);
        assertTrue(out.contains("00000040 [56 00 00 00]                      ret"), out);
    }

    @Test
    void clockShowAndSet() {
        // k 100 reads hex, so the clock is 0x100, which is 256 decimal.
        assertTrue(Sim.run("k 100\nk\n").contains("256 cycles (decimal)"));
        Sim.run("g 0 18\n");
        // The run to 0x18 adds 8 cycles to the 256.
        assertTrue(Sim.run("k\n").contains("264 cycles"));
    }

    @Test
    void journalAndAppend() throws Exception {
        Path f = dir.resolve("log.txt"), first = dir.resolve("first.txt");
        // a new journal closes the one still open
        String out = Sim.run("j " + first + "\nk 7\nj " + f + "\nk 5\nj\nj ~\nj\n");
        assertTrue(out.contains("journalling to file " + f) && out.contains("not journalling"), out);
        // The first journal holds only the command given while it was open.
        assertEquals("k 7\n", Files.readString(first));
        Sim.run("ja " + f + "\nd 0 4\nja ~\n");
        Sim.run("ja " + f + "\nu 0 1\nja ~\n");
        // ja appends across two openings; the j and ja commands themselves are not recorded, only
        // the commands between them.
        assertEquals("k 5\nd 0 4\nu 0 1\n", Files.readString(f));
    }

    @Test
    void commandFileAndTimedPortWrites() throws Exception {
        Path x = dir.resolve("ports.txt");
        // At clock 3, 0x55 goes to port 0x10; at clock 12, the q line stops the run.
        Files.writeString(x, "# clock port value\n3 0x10 0x55\n12 q 0\n");
        // k 0 resets the clock, so the ticks in the port file count from the start of g.
        String out = Sim.run(lc("# comment\nk 0\nlx " + x + "\ng 0\n"));
        assertTrue(out.contains("clock 3:\nport 0x10, value 0x00000055"), out);
        assertTrue(out.contains("*** INTERRUPTED at 0x30"), out);
    }

    @Test
    void modeShowAndSet() {
        String out = Sim.run("m\nm user\nm\nr\nm supervisor\n");
        assertTrue(out.contains("mode: supervisor\n"), out);
        assertTrue(out.contains("mode: user\n"), out);
        // In user mode r shows no S flag; in supervisor mode it shows [S], as registersAndState
        // checks.
        assertTrue(out.contains("flags set:[]  mode: user"), out);
    }

    @Test
    void helpForEveryGroup() {
        for (String h : new String[] {"?", "h", "help"})
            assertTrue(Sim.run(h + "\n").contains("unassemble"), h);
        // Each help text must be longer than 40 characters and must not be the ??? refusal.
        for (String h : new String[] {"b?", "c?", "d?", "f?", "g?", "i?", "iw?", "j?", "k?", "l?", "lc?", "q?", "r?", "s?", "t?"}) {
            String out = Sim.run(h + "\n");
            assertTrue(out.length() > 40 && !out.contains("???"), h + out);
        }
    }

    @Test
    void wrongCommandIsRefused() {
        // A third operand to d, an unknown character and "u?" are each refused with ???.
        assertTrue(Sim.run("d 0 4 5\n").contains("???"));
        assertTrue(Sim.run("@\n").contains("???"));
        assertTrue(Sim.run("u? \n").contains("???"));
    }
}
