/*
 * Runs legsim in a child JVM started with the same java executable and class path as the tests,
 * writes the commands to its standard input and reads all it prints. talk closes the input so
 * legsim sees its end, reads the output to the end, then waits up to thirty seconds and keeps the
 * exit code in the field exit for the assertions after it. The Ctrl-C test instead reads the
 * output live, sends SIGINT with kill and always kills the process at the end.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * legsim started as a user starts it, with its options, commands on its standard input.
 */
class LegsimTest {
    @TempDir
    Path dir;

    int exit;

    Process start(String... args) throws Exception {
        // The Optional from command() is unwrapped with get, so a platform that cannot report the
        // running executable fails here.
        List<String> cmd = new ArrayList<String>(List.of(ProcessHandle.current().info().command().get(),
                "-cp", System.getProperty("java.class.path"), "legsim"));
        cmd.addAll(List.of(args));
        // Error output is merged so that usage text and problem messages land in the same string
        // as normal output.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** Runs legsim on the input and returns all it printed; exit holds its exit code. */
    String talk(String input, String... args) throws Exception {
        Process p = start(args);
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        // Reading everything before waitFor keeps the child from blocking on a full output pipe
        // while the test waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        exit = p.exitValue();
        return out;
    }

    @Test
    void runsTheExampleAndQuits() throws Exception {
        String out = talk("u count 4\ng\nq\n", "-nw", "-l", "examples/count.leg", "-d", "examples/count.dev");
        assertTrue(out.contains("00000030 [10 01 00 00] count:               add  r0,0x01"), out);
        assertTrue(out.contains("port 0x10, value 0x00000005\n*** EXIT  at 0x24"), out);
        assertEquals(0, exit);
        assertTrue(talk("k\n", "-nw").contains("0 cycles"));
        assertEquals(0, exit);
    }

    @Test
    void usageOnHelpAndWrongOptions() throws Exception {
        // The two help flags, an unknown option, -l with no file after it and a stray argument
        // each print usage and give a nonzero exit.
        for (String[] args : new String[][] {{"-h"}, {"--help"}, {"-x"}, {"-l"}, {"-nw", "extra"}}) {
            assertTrue(talk("", args).contains("usage:  legsim"), args[0]);
            assertNotEquals(0, exit);
        }
    }

    @Test
    void deviceFileWithEverySectionAndCommandFiles() throws Exception {
        Path cmds = dir.resolve("c.txt"), ports = dir.resolve("p.txt");
        // inb r0,0x60 (the slider); hlt
        Files.writeString(cmds, "# read the slider\nfw 200 200 62600000\nfw 204 204 74000000\ng 200\n");
        Files.writeString(ports, "1 0x10 0x7f\n");
        String out = talk("q\n", "-nw", "-d", "examples/devices.dev", "-lx", ports.toString(), "-lc", cmds.toString());
        assertFalse(out.contains("problem") || out.contains("wrong device") || out.contains("not installed"), out);
        // The ports file sets 0x7f on port 0x10, which the logger prints, and r0 must hold 0x2a,
        // read from port 0x60, after the program halts.
        assertTrue(out.contains("port 0x10, value 0x0000007f") && out.contains("r0 =0000002a"), out);
        assertEquals(0, exit);
    }

    @Test
    void ctrlCInterruptsGo() throws Exception {
        // SIGINT left ignored by whoever started the tests reaches no handler
        Assumptions.assumeFalse(Files.readString(Path.of("/proc/self/status")).matches("(?s).*SigIgn:\\s*\\p{XDigit}*[2367abefABEF]\n.*"));
        Path cmds = dir.resolve("loop.txt");
        // jmp 0x200
        Files.writeString(cmds, "fw 200 200 20000000\nfw 204 204 200\ng 200\n");
        Process p = start("-nw", "-lc", cmds.toString());
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // the handler is in place once the command file loads
            while (!out.readLine().contains("loading -lc"))
                ;
            // The pause lets the jump loop start running before the signal arrives.
            Thread.sleep(1000);
            new ProcessBuilder("kill", "-INT", String.valueOf(p.pid())).start().waitFor();
            // With its input closed, legsim ends after the interrupt returns it to reading
            // commands, so lines() reaches the end of the output.
            p.getOutputStream().close();
            String rest = out.lines().collect(Collectors.joining("\n"));
            assertTrue(rest.contains("*** INTERRUPTED at 0x200"), rest);
        } finally {
            p.destroyForcibly();
        }
    }
}
