/**
 * Help texts of the command prompt: helpall lists every command, the others show the usage of
 * one group as the parser accepts it.
 */
public class Socorro {

	/**
	 * Printed after the groups whose commands take numeric operands; for example, "100 + 0ff"
	 * gives 1ff and "255. - 1" gives fe.
	 */
	private static final String VALUES =
		"  values: hex starting with a digit (0ff, 100), decimal ending in '.' (255.),\n" +
		"          $ for the current ip, or a symbol name";

	/**
	 * Answers ?, h and help; each line pairs a command form with a short use, and the last lines
	 * name the groups that have their own text.
	 */
	public void helpall() {
		System.out.println("commands:");
		System.out.println("  V + V, V - V            calculator, result in hex");
		System.out.println("  d ADDR [LEN]            display memory");
		System.out.println("  f ADDR END VAL          fill memory with a byte (fw: with a word)");
		System.out.println("  i ADDR, iw ADDR         inspect and edit memory, byte or word");
		System.out.println("  l FILE                  load an executable");
		System.out.println("  lc FILE, lx FILE        run a command file, load timed port writes");
		System.out.println("  r [REG]                 show the registers, or edit one");
		System.out.println("  x                       show the processor state");
		System.out.println("  c [~] [NAME [HEX]]      symbols");
		System.out.println("  b, bx, br, bw           breakpoints");
		System.out.println("  t [~] [ADDR [END]]      trace points");
		System.out.println("  s, si, so [ADDR]        step over, step in, step out");
		System.out.println("  g [ADDR [UNTIL]]        go");
		System.out.println("  u ADDR [COUNT]          unassemble");
		System.out.println("  k [VAL]                 show or set the clock");
		System.out.println("  j, ja [FILE | ~]        journal");
		System.out.println("  m [user | supervisor]   show or set the processor mode");
		System.out.println("  ?, h, help              this list; b? c? d? f? g? i? j? k? l? q? r? s? t? for one group");
		System.out.println("  q                       quit");
		System.out.println(VALUES);
	}

	/**
	 * Answers b?; bx, br and bw share one syntax, so the removal form is written out once for bx.
	 */
	public void helpb() {
		System.out.println("  b                       list all breakpoints");
		System.out.println("  bx [ADDR [END]]         execution breakpoints: list, or set at ADDR (to END)");
		System.out.println("  br [ADDR [END]]         read access breakpoints: list, or set");
		System.out.println("  bw [ADDR [END]]         write access breakpoints: list, or set");
		System.out.println("  bx ~ ADDR [END]         remove (likewise br, bw); bx ~ alone clears them all");
		System.out.println(VALUES);
	}

	/**
	 * Answers c?; no VALUES line follows, because the operands are a name and a HEX value.
	 */
	public void helpc() {
		System.out.println("  c                       list the symbols");
		System.out.println("  c NAME                  show one symbol");
		System.out.println("  c NAME HEX              define a symbol");
		System.out.println("  c ~ NAME                remove a symbol; c ~ alone removes them all");
	}

	/**
	 * Answers d?; the continuation note matters because an empty line at the prompt repeats the
	 * display from the next address.
	 */
	public void helpd() {
		System.out.println("  d ADDR [LEN]            display LEN bytes from ADDR (128 by default);");
		System.out.println("                          an empty line goes on from where it stopped");
		System.out.println(VALUES);
	}

	/**
	 * Answers f?; f and fb are the same byte fill, while fw writes four-byte words.
	 */
	public void helpf() {
		System.out.println("  f ADDR END VAL          fill bytes from ADDR to END with VAL (also fb)");
		System.out.println("  fw ADDR END VAL         fill words from ADDR to END with VAL");
		System.out.println(VALUES);
	}

	/**
	 * Answers g?; it lists every way a run can end, so a change to the stop conditions should be
	 * reflected here.
	 */
	public void helpg() {
		System.out.println("  g [ADDR [UNTIL]]        run from ADDR (or ip) until UNTIL, a breakpoint,");
		System.out.println("                          hlt, exit, an error or Ctrl-C");
		System.out.println(VALUES);
	}

	/**
	 * Answers i?; the answer keys are the same ones a command file gives on '%' lines.
	 */
	public void helpi() {
		System.out.println("  i ADDR                  inspect bytes from ADDR (also ib); iw ADDR for words");
		System.out.println("                          answer: Enter next, '-' back, '.' stop, hex value writes");
		System.out.println(VALUES);
	}

	/**
	 * Answers j?; like c? it takes no numeric operand, so VALUES is left out.
	 */
	public void helpj() {
		System.out.println("  j FILE                  start journalling the commands to FILE");
		System.out.println("  ja FILE                 journal, appending to FILE");
		System.out.println("  j ~                     stop journalling; j alone tells the state");
	}

	/**
	 * Answers k?; the clock is shown in cycles, while k VAL reads VAL in the value syntax.
	 */
	public void helpk() {
		System.out.println("  k                       show the clock in cycles");
		System.out.println("  k VAL                   set the clock");
		System.out.println(VALUES);
	}

	/**
	 * Answers l?; it documents the command-file and timed-write formats that lc and lx read.
	 */
	public void helpl() {
		System.out.println("  l FILE                  load an executable");
		System.out.println("  lc FILE                 run the commands of FILE; '#' lines are skipped,");
		System.out.println("                          '%' lines are the answers that i, iw and r read");
		System.out.println("  lx FILE                 load lines CLOCK PORT VALUE: write VALUE to PORT at");
		System.out.println("                          that clock tick; CLOCK q X stops a run");
	}

	/**
	 * Answers q?.
	 */
	public void helpq() {
		System.out.println("  q                       quit legsim");
	}

	/**
	 * Answers r?; it gives the register names accepted by r REG, and x is listed here as well.
	 */
	public void helpr() {
		System.out.println("  r                       show the registers, flags and mode");
		System.out.println("  r REG                   edit one register (r0..r13, fp, sp, ip): Enter keeps,");
		System.out.println("                          '.' stops, hex value writes");
		System.out.println("  x                       show the processor state");
	}

	/**
	 * Answers s?; it contrasts the three step forms by how each one treats calls.
	 */
	public void helps() {
		System.out.println("  s [ADDR]                step one instruction, a call runs to its return;");
		System.out.println("                          an empty line steps again");
		System.out.println("  si [ADDR]               step one instruction, into calls");
		System.out.println("  so [ADDR]               run until the current routine returns");
		System.out.println(VALUES);
	}

	/**
	 * Answers t?; the counts shown by t are the runs of each traced address.
	 */
	public void helpt() {
		System.out.println("  t                       list the trace points with their counts");
		System.out.println("  t ADDR [END]            count the runs of each address from ADDR to END");
		System.out.println("  t ~ ADDR [END]          remove trace points; t ~ alone removes them all");
		System.out.println(VALUES);
	}
}
