import java.util.HashMap;
import java.util.Set;

/**
 * The simulated memory: 32-bit byte addresses, stored sparsely, so bytes never written read 0.
 * Words are little-endian: the lowest address holds the low byte.
 * readbyte/readword/writebyte/writeword serve the running program and stop it on the read and
 * write breakpoints; the do* forms serve the debugger commands and never break.
 */
public class Memory {
    /**
     * Keys are masked to 32 bits, so an address and that address plus 2^32 share one byte; an
     * absent key reads 0.
     */
    private static HashMap<Long, Byte> bytes = new HashMap<Long, Byte>();

    public static byte doreadbyte(long addr) {
        Byte b = bytes.get(addr & jsim.MASK_32_BITS);
        return (b == null) ? 0 : b;
    }

    public static void dowritebyte(long addr, byte val) {
        bytes.put(addr & jsim.MASK_32_BITS, val);
    }

    public static long doreadword(long addr) {
        long val = 0;
        // Builds from the highest address down, shifting each lower byte in below. For example,
        // bytes 44 33 22 11 at addr..addr+3 give 0x11223344.
        for (int i = 3; i >= 0; i--)
            val = (val << 8) | (doreadbyte(addr + i) & 0xff);
        return val;
    }

    public static void dowriteword(long addr, long val) {
        for (int i = 0; i < 4; i++)
            dowritebyte(addr + i, (byte) (val >> (8 * i)));
    }

    /**
     * Breaks before the access when one of its n bytes is watched; a single step goes past.
     */
    private static void check(Set breaks, String reason, long addr, int n) throws BreakException {
        if (jsim.SingleStep)
            return;
        for (int i = 0; i < n; i++)
            if (breaks.contains((addr + i) & jsim.MASK_32_BITS))
                throw new BreakException(reason, (addr + i) & jsim.MASK_32_BITS);
    }

    public static byte readbyte(long addr) throws BreakException {
        check(jsim.RBreaks, "READ ACCESS BREAK", addr, 1);
        return doreadbyte(addr);
    }

    public static long readword(long addr) throws BreakException {
        check(jsim.RBreaks, "READ ACCESS BREAK", addr, 4);
        return doreadword(addr);
    }

    public static void writebyte(long addr, byte val) throws BreakException {
        check(jsim.WBreaks, "WRITE ACCESS BREAK", addr, 1);
        dowritebyte(addr, val);
    }

    public static void writeword(long addr, long val) throws BreakException {
        // The check comes first, so a write that breaks leaves all four bytes unchanged.
        check(jsim.WBreaks, "WRITE ACCESS BREAK", addr, 4);
        dowriteword(addr, val);
    }
}
