/*
 * Tests the simulated memory and processor directly through Memory, LEG and Sim. The step helper
 * runs one instruction at 0x6000 and checks only the carry, zero, negative and overflow flags. The
 * later tests place whole programs in memory and run them through the g command to check console
 * sys calls, interrupts and installed sys handlers. Sim.fresh runs before every test, and the
 * static memory and registers carry state only within a test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The simulated memory and processor: byte order, breakpoints, flags, sys calls and interrupts.
 */
class CpuTest {

    @BeforeEach
    void load() {
        Sim.fresh();
    }

    @Test
    void memoryIsLittleEndianSparseAnd32Bit() {
        // An address never written reads 0.
        assertEquals(0, Memory.doreadword(0x7000000));
        // Only the low 32 bits are stored, so bytes 0x5000 to 0x5003 hold 44 33 22 11.
        Memory.dowriteword(0x5000, 0xfffffffe11223344L);
        assertEquals(0x44, Memory.doreadbyte(0x5000));
        assertEquals(0x11, Memory.doreadbyte(0x5003));
        Memory.dowriteword(0x5000, 0xfffffffeL);
        assertEquals(0xfffffffeL, Memory.doreadword(0x5000));
        // The address is masked to 32 bits, so 0x100005004 is the same byte as 0x5004.
        Memory.dowritebyte(0x100005004L, (byte) 7);
        assertEquals(7, Memory.doreadbyte(0x5004));
        // A word at 0xfffffffe wraps around: dd and cc go to the top two bytes, bb to 0, and aa to
        // 1.
        Memory.dowriteword(0xfffffffeL, 0xaabbccddL);
        assertEquals((byte) 0xbb, Memory.doreadbyte(0));
    }

    @Test
    void readAndWriteBreakpointsStopTheProgramOnly() throws Exception {
        jsim.RBreaks.add(0x5003L);
        jsim.WBreaks.add(0x5005L);
        // readword at 0x5000 checks 0x5000 to 0x5003 and reports 0x5003, the byte that is watched.
        BreakException e = assertThrows(BreakException.class, () -> Memory.readword(0x5000));
        assertEquals("*** READ ACCESS BREAK at 0x5003", e.toString());
        // A single byte at 0x5002 does not touch 0x5003, so this read passes.
        Memory.readbyte(0x5002);
        assertThrows(BreakException.class, () -> Memory.writeword(0x5002, 0x12345678));
        // The write is refused whole, since the check comes before any byte is stored.
        assertEquals(0, Memory.doreadword(0x5002));
        Memory.dowriteword(0x5002, 0x12345678);
        // SingleStep skips every check, so the watched byte 0x5005 is written and 0x5003 is read.
        jsim.SingleStep = true;
        try {
            Memory.writebyte(0x5005, (byte) 1);
            // 0x12345678 at 0x5002 puts 12 at 0x5005; writing 1 there gives 0x01345678.
            assertEquals(0x01345678L, Memory.readword(0x5002));
        } finally {
            jsim.SingleStep = false;
        }
    }

    /** Runs one instruction at 0x6000 with r0 and r1 set and returns the flags after it. */
    long step(long instruction, long r0, long r1) throws Exception {
        Sim.put(0x6000, instruction);
        LEG.Registers[0].value = r0;
        LEG.Registers[1].value = r1;
        LEG.ip = 0x6000;
        LEG.sim();
        return LEG.flags & (LEG.CF.mask | LEG.ZF.mask | LEG.NF.mask | LEG.VF.mask);
    }

    @Test
    void arithmeticSetsTheFlags() throws Exception {
        // 0x7fffffff + 1 = 0x80000000 sets negative and overflow, but not carry.
        assertEquals(LEG.NF.mask | LEG.VF.mask, step(Sim.w(0x10, 1, 0, 0), 0x7fffffff, 0));
        assertEquals(0x80000000L, Sim.reg(0));
        // 0xffffffff with 1 gives a zero result with carry.
        assertEquals(LEG.CF.mask | LEG.ZF.mask, step(Sim.w(0x11, 0, 0, 1), 0xffffffffL, 1));
        assertEquals(LEG.CF.mask | LEG.NF.mask, step(Sim.w(0x13, 0, 0, 1), 0, 1));
        assertEquals(LEG.ZF.mask, step(Sim.w(0x15, 0, 0, 1), 5, 5));
        assertEquals(5, Sim.reg(0));
        assertEquals(LEG.CF.mask, step(Sim.w(0x40, 1, 0, 0), 3, 0));
        assertEquals(1, Sim.reg(0));
        // 32-bit results of zero: N and Z follow bits 0 to 31 alone
        assertEquals(LEG.CF.mask | LEG.ZF.mask | LEG.VF.mask, step(Sim.w(0x11, 0, 0, 1), 0x80000000L, 0x80000000L));
        assertEquals(LEG.CF.mask | LEG.ZF.mask, step(Sim.w(0x42, 1, 0, 0), 0x80000000L, 0));
    }

    @Test
    void userModePopfAndBadRegisterFields() throws Exception {
        LEG.Registers[LEG.SP].value = 0x8000;
        Memory.dowriteword(0x8000, LEG.SF.mask | LEG.CF.mask);
        // With flags 0 the processor is in user mode, so the popped S bit is dropped and only
        // carry stays.
        LEG.flags = 0;
        step(Sim.w(0x53, 0, 0, 0), 0, 0);
        assertEquals(LEG.CF.mask, LEG.flags);
        // A register field of 0x80 stops at the instruction's own address with INVALID REGISTER.
        BreakException e = assertThrows(BreakException.class, () -> step(Sim.w(0, 0, 0x80, 0), 0, 0));
        assertEquals("*** INVALID REGISTER at 0x6000", e.toString());
    }

    @Test
    void branchesStackAndTwoWordInstructions() throws Exception {
        step(Sim.w(0x15, 0, 0, 1), 5, 5);
        // With offset -8 the target is 0x6004 - 8 = 0x5ffc, so the offset counts from the next
        // instruction.
        step(Sim.w(0x24, -8, 0, 0), 0, 0);
        assertEquals(0x5ffc, LEG.ip);
        step(Sim.w(0x25, -8, 0, 0), 0, 0);
        assertEquals(0x6004, LEG.ip);
        Sim.put(0x6004, 0x12345678L);
        // The second word, at 0x6004, is the operand loaded into r3, so ip moves on to 0x6008.
        step(Sim.w(2, 0, 3, 0), 0, 0);
        assertEquals(0x12345678L, Sim.reg(3));
        assertEquals(0x6008, LEG.ip);
        LEG.Registers[LEG.SP].value = 0x8000;
        // Pushing r1 and popping into r2 moves 0xabc and leaves sp back at 0x8000.
        step(Sim.w(0x50, 0, 0, 1), 0, 0xabc);
        step(Sim.w(0x51, 0, 2, 0), 0, 0);
        assertEquals(0xabc, Sim.reg(2));
        assertEquals(0x8000, Sim.reg(LEG.SP));
    }

    @Test
    void sysCallsUseTheConsole() {
        myTerm console = new myTerm();
        jsim.Console = console;
        JTextField input = (JTextField) console.getComponent(0);
        JTextArea output = (JTextArea) ((JScrollPane) console.getComponent(1)).getViewport().getView();
        input.setText("abc");
        // Queues "abc" on the console input before the program runs.
        input.postActionEvent();
        Memory.dowriteword(0x70, 0x6948);
        // The 18 words end at 0x2444, where the last sys reports the exit.
        Sim.put(0x2400, Sim.w(1, 0, 0, 0), Sim.w(1, 0x60, 1, 0), Sim.w(1, 10, 2, 0), Sim.w(1, 3, 7, 0),
                Sim.w(0x57, 0x55, 0, 0), Sim.w(0, 0, 2, 0), Sim.w(1, 1, 0, 0), Sim.w(1, 4, 7, 0),
                Sim.w(0x57, 0x55, 0, 0), Sim.w(1, 0x70, 1, 0), Sim.w(1, 0x21, 7, 0), Sim.w(0x57, 0x55, 0, 0),
                Sim.w(1, 0x21, 1, 0), Sim.w(1, 1, 0, 0), Sim.w(1, 0x22, 7, 0), Sim.w(0x57, 0x55, 0, 0),
                Sim.w(1, 1, 7, 0), Sim.w(0x57, 0x55, 0, 0));
        String out = Sim.run("g 2400\n");
        assertTrue(out.contains("*** EXIT  at 0x2444"), out);
        assertEquals(3, Sim.reg(2));
        assertEquals("abcHi!", output.getText());
    }

    @Test
    void interruptsReturnToTheInstructionTheyCameBefore() {
        // The dummy on port 0x81 raises interrupt 0x26.
        new Dummy("dummy", Sim.lines("0x81 0x26\n"));
        // handler: add r5,1; iret
        Sim.put(0x2100, Sim.w(0x10, 1, 5, 0), Sim.w(0x58, 0, 0, 0));
        // The vector for 0x26 is the word at 0x26 * 4, which holds the handler address 0x2100.
        Memory.dowriteword(0x26 * 4, 0x2100);
        // set sp,0x3000; sti; set r1,7; outb 0x81,r1; set r2,1; wait; set r3,1; hlt
        Sim.put(0x2000, Sim.w(2, 0, 15, 0), 0x3000, Sim.w(0x73, 0, 0, 0), Sim.w(1, 7, 1, 0),
                Sim.w(0x66, 0x81, 0, 1), Sim.w(1, 1, 2, 0), Sim.w(0x77, 0, 0, 0), Sim.w(1, 1, 3, 0),
                Sim.w(0x74, 0, 0, 0));
        LEG.Registers[2].value = LEG.Registers[3].value = LEG.Registers[5].value = 0;
        // the dummy is written again at tick 12, while the program waits
        Sim.run("k 0\n");
        IO.mapCmd.put(12L, "0x81 5");
        String out = Sim.run("g 2000\n");
        assertTrue(out.contains("interrupt=0x26, port=0x81, value=0x7 (inserted)"), out);
        // The halt is at 0x2020, the ninth word, after r2 and r3 have been set on either side of
        // wait.
        assertTrue(out.contains("*** HALT at 0x2020"), out);
        // r5 is 2 because the handler ran twice: once after the outb, and once for the write at
        // tick 12.
        assertEquals(2, Sim.reg(5));
        assertEquals(1, Sim.reg(2));
        assertEquals(1, Sim.reg(3));
    }

    @Test
    void sysEntersAnInstalledHandler() {
        // handler: set r6,9; iret    main: sys 0x55; set r4,1; hlt
        Sim.put(0x2200, Sim.w(1, 9, 6, 0), Sim.w(0x58, 0, 0, 0));
        Sim.put(0x2300, Sim.w(0x57, 0x55, 0, 0), Sim.w(1, 1, 4, 0), Sim.w(0x74, 0, 0, 0));
        LEG.Registers[LEG.SP].value = 0x3000;
        LEG.Registers[4].value = LEG.Registers[6].value = 0;
        // The vector for 0x55 is the word at 0x154.
        Memory.dowriteword(0x55 * 4, 0x2200);
        try {
            assertTrue(Sim.run("g 2300\n").contains("*** HALT at 0x2308"));
        } finally {
            // Put back to 0 even when the assertion fails, so this handler address does not stay
            // in memory.
            Memory.dowriteword(0x55 * 4, 0);
        }
        // r6 shows the handler ran; r4 shows the iret came back to the instruction after sys.
        assertEquals(9, Sim.reg(6));
        assertEquals(1, Sim.reg(4));
    }
}
