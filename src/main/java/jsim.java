/*
 * Runs an interactive debugger console for a simulated machine. main reads the options, sizes the
 * single-step view from the terminal height, and builds device windows from a device file. It then
 * installs a handler for the INT signal, loads a binary image, an address-to-command map and a
 * command script, and finally loops reading commands from standard input. Reader, Linha and
 * comando form a JavaCC-style recursive-descent parser over tokens from jsimTokenManager, and each
 * command calls a cmd_ method that works on the static Machine.m, Memory, the symbol maps and the
 * breakpoint sets. Most commands also write their own text to the open journal, so the journal
 * holds lines in command syntax.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.JFrame;

import org.apache.sshd.common.util.SttySupport;

/**
 * The class holds all console state in static fields, so the parser built on standard input in
 * main and the one built for each -lc script see the same symbols, breakpoints and journal.
 */
public class jsim implements jsimConstants {
	
	// strings versao
	
	public static final String VERSION = "1.1g";

	// simbolos de usuario
	public static HashMap<String, Long> UserSymbols = new HashMap<String, Long>();
	/**
	 * Reverse of UserSymbols, from value to name, kept in step by cmd_load, cmd_add_symbol and
	 * cmd_remove_symbol; when two names share a value, the name put last owns the entry.
	 */
	public static HashMap<Long, String> UserSymbolsInv = new HashMap<Long, String>();
	
	// pontos de trace, por endereco de instrucao
	public static HashMap<Long, Long> Traces = new HashMap<Long, Long>();
	/**
	 * Sets of Long addresses for execution breakpoints; a range command adds every address in it
	 * one by one, and removal autoboxes a long so it matches the stored Long.
	 */
	public static Set XBreaks = new HashSet();
	/**
	 * Write-access breakpoint addresses, filled and emptied the same way as XBreaks.
	 */
	public static Set WBreaks = new HashSet();
	/**
	 * Read-access breakpoint addresses, filled and emptied the same way as XBreaks.
	 */
	public static Set RBreaks = new HashSet();

	/**
	 * Next address for a repeated d or u on an empty line; the step commands store the new ip
	 * here, and cmd_go stores its start address.
	 */
	public static long last_disp = 0;
	/**
	 * Only "d", "u" and "s" are repeated by an empty line; "i" and "iw" are stored but not
	 * repeated, and most other commands reset it to "".
	 */
	public static String last_cmd = "";

	/**
	 * Set by the q command or by end of input on standard input; main keeps restarting the parser
	 * until it is true.
	 */
	public static boolean quit = false;
	public static int linha = 1;
	
	public static RandomAccessFile arqsaida;


	/**
	 * Text of the last number or symbol token consumed by Constant or ConstantHex.
	 */
	public static String Ident;
	/**
	 * Addresses wrap within 32 bits, e.g. 0xFFFFFFFF + 1 masked gives 0.
	 */
	public static final long MASK_32_BITS = 0x0FFFFFFFFL;

	// numero de instrucoes mostradas em single step
	public static int SHOW_STEP_LINES = 12;
	/**
	 * Cleared before every step or go command starts running the machine.
	 */
	public static boolean stop;
	/**
	 * True only during the first sim() call of a step or go command; any later calls in the same
	 * command run with it false.
	 */
	public static boolean SingleStep = false;
	public static byte zinterrupt_type = -1;
	public static byte yinterrupt_type = -1;
	public static boolean interrupt_pending = false;

	// journalling
	public static boolean journal_on = false;
	/**
	 * Printed by j or ja with no argument and cleared when journalling stops.
	 */
	public static String journal_filename = "";
	public static File fjournal;
	/**
	 * Open only while journal_on is true; everything is written with write(), so lines sit in the
	 * buffer until the writer is flushed or closed.
	 */
	public static PrintWriter journal_writer;
	/**
	 * cmd_load_commands points this at the '%' data lines of a script; it is not read in this
	 * class.
	 */
	public static BufferedReader journal_datareader;
	/**
	 * Reader over the command lines of a -lc script, handed to a separate parser instance.
	 */
	public static Reader myreader;
	/**
	 * True while a -lc script is being parsed: many commands then echo their own text to standard
	 * output, and end of input ends only the script instead of setting quit.
	 */
	public static boolean inJournalFile = false;

	/**
	 * Set by cmd_show_breaks so the three per-kind listings skip their own journal and echo lines
	 * and only "b" is recorded.
	 */
	public static boolean from_show_breaks = false;
	public static Socorro Help = new Socorro();
	/**
	 * Searched and popped by the step-out command; nothing in this class pushes onto it.
	 */
	public static Stack ExecStack = new Stack();
	/**
	 * When non-empty, the device loop in main processes this line instead of reading a new one,
	 * then clears it.
	 */
	public static String tmpline_devicefile = "";
	
	public static SysTick systick;
	/**
	 * Created only by the -c option.
	 */
	public static myTerm Console;
	/**
	 * When set, the step commands print plain text and skip the ANSI full-screen redraw.
	 */
	public static boolean nwflag = false;
	/**
	 * Next free position for tiling windows: windowX moves right by each frame's width, and
	 * windowYmax keeps the lowest bottom edge seen so far, which becomes the top of the next row.
	 */
	public static int windowX = 0;
	public static int windowY = 20;
	public static int windowYmax = 0;

	public jsim() {
	}
	
	/**
	 * Hex text that always starts with a digit: 255 gives "ff" and so "0ff", while 16 gives "10"
	 * unchanged; a negative int such as -1 gives "ffffffff", which becomes "0ffffffff".
	 */
	public String myToHexString(int n) {
		String s = Integer.toHexString(n);
		if (Character.isDigit(s.charAt(0)))
			return s;
		else
			return '0' + s;
	}
	
	/**
	 * Same rule for a full long, so -1 gives sixteen f digits with a leading 0; used where a value
	 * is not cut to 32 bits first.
	 */
	public String myLongToHexString(long n) {
		String s = Long.toHexString(n);
		if (Character.isDigit(s.charAt(0)))
			return s;
		else
			return '0' + s;
	}

	/**
	 * Tiles frames left to right and starts a new row when the next one would pass the right edge
	 * of the screen. Example with a 1920-pixel screen and 800-pixel frames: the first frame goes
	 * to x=0, the second to x=800, and the third would end at 2400, so it goes to x=0 at
	 * y=windowYmax.
	 */
	public static void setLocation(JFrame frame) {
		int w = frame.getWidth();
		int h = frame.getHeight();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		// The check uses the current frame's width, so a frame wider than the screen still gets
		// placed at x=0 on a new row.
		if (windowX + w > screenSize.width) {
			windowX = 0;
			windowY = windowYmax;
		}
		frame.setLocation(windowX,windowY);
		windowX += w;
		// Tracks the tallest bottom edge in the current row so the next row cannot overlap any
		// frame in it.
		if (windowY+h > windowYmax)
			windowYmax = windowY + h;
	}
	
	/**
	 * Same tiling for plain AWT frames; it shares the window fields, so Swing and AWT windows tile
	 * together.
	 */
	public static void setLocation(Frame frame) {
		int w = frame.getWidth();
		int h = frame.getHeight();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		if (windowX + w > screenSize.width) {
			windowX = 0;
			windowY = windowYmax;
		}
		frame.setLocation(windowX,windowY);
		windowX += w;
		if (windowY+h > windowYmax)
			windowYmax = windowY + h;
	}

	/* 
	 * Emite Aviso
	 */
	public static void Aviso(String m) {
		// Warnings go to standard error and execution continues.
		System.err.println(m);
	}
	
	/*
	 * Emite Mensagem de Erro Fatal
	 */
	public static void ErroFatal(String x) {
		// Closes the journal before exiting so the lines still in its buffer reach the file.
		System.err.println("erro fatal:"+x);
		if( journal_on )
			journal_writer.close();	
		System.exit(-1);
	}
	
	/**
	 * Gives "" for an address that has no symbol, so callers can print the result directly.
	 */
	public static String UserAddrLookup(long addr) {
		if (!(UserSymbolsInv.containsKey(addr)))
			return "";
		else
			return UserSymbolsInv.get(addr);
	}
	
	/**
	 * Always ends the process with status -1; an empty texto prints only the banner and usage
	 * line.
	 */
	public static void Usage(String texto) {
		System.err.println("\nlegsim - LEG simulator (v"+VERSION+")");
		if (!texto.equals(""))
			System.err.println("  "+texto);
		System.err.println("\nusage:  legsim [-c] [-l executable_file] [-lc command_file] [-d device_file]");
		System.exit(-1);
	}

	/**
	 * Reads n bytes little-endian: bytes 0xfa 0xfa give 0xfafa, and bytes 01 02 03 04 give
	 * 0x04030201. At end of stream readByte throws EOFException.
	 */
	public static long rdword(DataInputStream s,int n) throws IOException {
		long c;
		int shift;
		c = 0;
		for (shift=0;shift<n;shift++) 
			c = c + ((s.readByte() & 0x0ffL) << (shift*8));
		return c;
	}

	/**
	 * Splits a script into command lines and '%' data lines in two temporary files, then parses
	 * the command file with a new parser while inJournalFile is set. A missing file prints a
	 * message and returns without an exception.
	 */
	public static void cmd_load_commands(String filename) throws IOException,BreakException {

		System.out.printf("loading -lc file %s ...\n",filename);

		Path f = Paths.get(filename);
		String absolutePath = f.toAbsolutePath().toString();

		File a = new File(absolutePath);
		if (a.exists() == false) {
			System.out.printf("\ncannot find file %s, flag -lc\n",absolutePath);
			return;
		}
		BufferedReader r = new BufferedReader(new FileReader(absolutePath));

		// journal files
		File data1 = File.createTempFile("journal","dat");
		File comm1 = File.createTempFile("journal","cmd");

		// set file to be deleted at exit
		data1.deleteOnExit();
		comm1.deleteOnExit();

		// writers for both files
		PrintWriter data = new PrintWriter(new FileWriter(data1));
		PrintWriter comm = new PrintWriter(new FileWriter(comm1));

		String s = r.readLine();
		while (s != null) {
			// readLine strips the newline, so it is put back here; this also gives an empty line
			// one character, which keeps substring(0,1) in range.
			s += '\n';
			// skip comments (# at start of line)
			if (s.substring(0,1).equals("#")) {
				s = r.readLine();
				continue;
			}
			// The '%' marker is dropped and the rest goes to the data file with its newline, e.g.
			// "%41" becomes "41\n".
			if (s.substring(0,1).equals("%"))
				data.write(s.substring(1,s.length()));
			else
				comm.write(s);
			s = r.readLine();
		}
		r.close();
		// Both writers are closed before the files are reopened for reading, so all buffered text
		// is on disk.
		data.close();
		comm.close();
		
		FileInputStream fstream1 = new FileInputStream(data1.getCanonicalPath());
		DataInputStream in1 = new DataInputStream(fstream1);
		journal_datareader = new BufferedReader(new InputStreamReader(in1));
		myreader = new InputStreamReader(new FileInputStream(comm1.getCanonicalPath()),"UTF-8");
		// A separate parser instance reads the script, so the parser on standard input keeps its
		// own token state.
		jsim parser = new jsim(myreader);
		inJournalFile = true;
		try {
			// Reader catches its own exceptions outside its loop, so a command that fails prints
			// "???" and ends the rest of the script.
			parser.Reader();
		}
		catch (Exception e) { }
		// Cleared so that end of input on standard input sets quit again.
		inJournalFile = false;
		System.out.println(" done");
	}

	/**
	 * Each non-comment line must have at least three space-separated fields: the first is parsed
	 * as an address by IO.read_integer, and the second and third, joined by one space, are stored
	 * for it in IO.mapCmd; any field after the third is ignored.
	 */
	public static void cmd_load_xcommands(String filename) throws IOException, BreakException {
		System.out.printf("loading -lx file %s ...",filename);
		Path f = Paths.get(filename);
		String absolutePath = f.toAbsolutePath().toString();

		File a = new File(absolutePath);
		if (a.exists() == false) {
			System.out.printf("\ncannot find file %s, flag -lx\n",absolutePath);
			return;
		}
		BufferedReader b = new BufferedReader(new FileReader(absolutePath));
		String s = b.readLine();
		while (s != null) {
			// Trimming and collapsing whitespace first lets split(" ") return clean fields, e.g. "
			// 100\t a  b" becomes "100 a b".
			s = s.trim().replaceAll("\\s+"," "); 
			// skip comments (# at start of line) or blank lines
			if (s.equals("") || s.substring(0,1).equals("#"))
				s = b.readLine();
			else {
				String[] part = s.split(" ");
				long addr = IO.read_integer(part[0]);
				IO.mapCmd.put(addr,part[1] + " " + part[2]);
				s = b.readLine();
			}
		}
		b.close();
		System.out.println(" done");
	}
	

	/**
	 * Loads a binary image. The file starts with the two bytes fa fa (0xfafa little-endian),
	 * followed by records that each begin with a type byte. Types 1 and 2 are segments with a
	 * 4-byte length, a 4-byte address and that many bytes. Type 3 starts the symbol table, which
	 * runs to the end of the file.
	 */
	public static void cmd_load(String filename) throws IOException, BreakException {
		int BufLen = 200;
		byte[] buf = new byte[BufLen];

		// The l command is journalled before the file check, so a failed load is recorded too.
		if (journal_on)
			journal_writer.write("l " + filename + "\n");
		
		System.out.printf("loading -l file %s ...",filename);
		Path f = Paths.get(filename);

		String absolutePath = f.toAbsolutePath().toString();

		File a = new File(absolutePath);
		if (a.exists() == false) {
			System.out.println("\ncannot find file, flag -l\n");
			return;
		}
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		long c = rdword(in,2);
		// A wrong magic value stops the load before any memory is written.
		if (c != 0xfafa) {
			System.out.printf("wrong file type: %x\n",c);
			in.close();
			return;
		}
		while (in.available() > 0) {
			switch (in.readByte()) {
			case 0x02:
			case 0x01: // segment: length, address, bytes
				long len = rdword(in,4);
				long addr = rdword(in,4);
				for (;len > 0; len--) {
					Memory.dowritebyte(addr,in.readByte());
					// The target address wraps, so a 2-byte segment at 0xFFFFFFFF writes there and
					// then at 0.
					addr = (addr+1) & MASK_32_BITS;
				}
				break;
			case 0x03: // symbols
				// Symbol entries are read until the stream is empty: a length byte, that many name
				// bytes, then a 4-byte value.
				while (in.available() > 0) {
					int slen = in.readByte() & 0x0ff;			
					// The buffer is cleared for each entry so bytes from a longer earlier name
					// cannot follow a shorter one; names must be shorter than the 200-byte buffer.
					for (int i=0;i < BufLen; i++)
						buf[i] = 0;
					// Writing 0 at the count actually read ends the name; trim() then strips the
					// NUL characters padding the 200-char string, since it removes every character
					// at or below a space.
					buf[in.read(buf,0,slen)] = 0;
					String temp = new String(buf);
					temp = temp.trim();
					long value = rdword(in,4);
					UserSymbols.put(temp,value);
					UserSymbolsInv.put(value,temp);
				}
				break;
			// An unknown type byte prints a message, and the loop goes on with the next byte as a
			// new type byte.
			default:  System.out.println("unexpected file content");
			}
		}
		in.close();
		System.out.println(" done");
	}

	public static void cmd_load_elf(String filename) throws IOException, BreakException {
	}

	/**
	 * Options are read only while arguments start with "-"; any argument left after that makes
	 * Usage exit. Files are loaded in a fixed order: image, ELF, command map, then the command
	 * script.
	 */
	public static void main(String args[]) throws IOException, ParseException, TokenMgrError {
		String ArgLoad = "";
		String ArgLoadCommands = "";
		String ArgLoadElf = "";
		String ArgDevice = "";
		String ArgLoadXCommands = "";

		int iat = 0;
		while ((iat < args.length) && args[iat].startsWith("-")) { 
			String opt = args[iat++];
			// Each option that takes a file name consumes the next argument; if there is none,
			// Usage exits.
			if (opt.equals("-l")) {   
				if(iat < args.length) 
					ArgLoad = args[iat++];
				else
					Usage("\nErro: -l requer um nome de arquivo");
			} else if (opt.equals("-lc")) {   
				if(iat < args.length) 
					ArgLoadCommands = args[iat++];
				else
					Usage("\nErro: -lc requer um nome de arquivo");
			} else if (opt.equals("-lx")) {   
				if(iat < args.length) 
					ArgLoadXCommands = args[iat++];
				else
					Usage("\nErro: -lx requer um nome de arquivo");
			} else if (opt.equals("-h")) {   
				Usage("");
			} else if (opt.equals("-nw")) {   
				nwflag = true;
			} else if (opt.equals("-c")) {   
				Console = new myTerm();
				Console.createAndShowGUI();
			} else if (opt.equals("-d")) {   
				if(iat < args.length) 
					ArgDevice = args[iat++];
				else
					Usage("\nErro: - requer um nome de arquivo");
			}			
			else if (opt.equals("-h")) 
				Usage("\n"); 
			else if (opt.equals("--help")) 
				Usage("\n"); 
			else
				Usage("\nErro: - argumento incorreto"); 
		}

		// A non-option argument stops option parsing, and this check rejects it.
		if (iat != args.length)
			Usage("");

		System.out.println("\nlegsim - LEG simulator (v" + VERSION + ")"); 
		System.out.println( "N. Nobody/Example Lab\n");

		// SHOW_STEP_LINES = (h-8)/2 leaves room for registers and prompt: h=40 gives 16, h=24
		// gives 8, which is accepted, and h=23 gives 7, which falls back to plain output.
		if (nwflag == false) {
			// vamos tentar descobrir o tamanho da tela 
			// para mostrar as instrucoes
			SttySupport stty = new SttySupport();
			int h = stty.getTerminalHeight();
			SHOW_STEP_LINES = (h-8)/2;
			if (SHOW_STEP_LINES < 8) {
				System.out.println("number of lines in terminal too low, reverting to -nw");
				nwflag = true;
			}
		}

		// leitura dos dispositivos
		if (!ArgDevice.equals("")) {
			Path f = Paths.get(ArgDevice);

			File a = new File(f.toAbsolutePath().toString());
			if (!a.exists() == true) {
				ErroFatal("file not found: "+ArgDevice);			
			}
			BufferedReader r = new BufferedReader(new FileReader(ArgDevice));
			String s = "";
			// ready() ends the loop once the reader has no more buffered or immediately readable
			// input.
			while (r.ready()) {
				String d,device_name;
				if (tmpline_devicefile.equals(""))
					s = r.readLine();
				else {
					s = tmpline_devicefile;
					tmpline_devicefile = "";
				}
				s = s.trim().replaceAll("\\s+"," "); 
				// skip comments (# at start of line) or blank lines
				if (s.equals("") || s.substring(0,1).equals("#"))
					continue;
				else if (s.substring(0,1).equals("%"))
				{
					// "%leds panel1" splits into d="leds" and device_name="panel1"; "%timer" alone
					// has no second part, so part[1] throws and the catch takes the whole text
					// after '%' with an empty name.
					try {
						String[] part = s.split(" ");
						d = part[0].substring(1,part[0].length());
						device_name = part[1];						
					}
					catch(Exception e1) {
						d = s.substring(1,s.length());
						device_name = "";
					}
					// Each device constructor gets the same reader r, so any lines it reads are
					// not seen by this loop.
					if (d.equals("buttons"))
						new Buttons(device_name,r).setVisible(true);					
					else if (d.equals("leds"))
						new MixedLedArray(device_name,r);				
					else if (d.equals("7segs"))
							new SegmentDisplay(device_name,r);				
					else if (d.equals("keyboard"))
							new Keyboard(device_name,r);				
					else if (d.equals("slider"))
						new Sliders(device_name,r);				
					else if (d.equals("timer"))
						new Timers(device_name,r);				
					else if (d.equals("logger"))
						new Logger(device_name,r);				
					else if (d.equals("dummy"))
							new Dummy(device_name,r);				
					else
						System.out.println("wrong device type");
				}
			}
		}

		try {
			// Installs the handler for the INT signal before any program runs; if that fails, the
			// process exits with -1.
			DiagSignalHandler.install("INT");
		} catch (Exception e) {
			System.out.print(e);
			System.exit(-1);
		}

		// This one parser serves the whole session; main reinitialises it on standard input each
		// time Reader returns.
		jsim parser = new jsim(System.in);

		// se houver opcao -l no comando, fazer o load
		if (!ArgLoad.equals(""))
			try {
				cmd_load(ArgLoad);
			} catch (BreakException e) {
				System.out.println(e);
			}

		if (!ArgLoadElf.equals(""))
			try {
				cmd_load_elf(ArgLoadElf);
			} catch (BreakException e) {
				System.out.println(e);
			}

		if (!ArgLoadXCommands.equals(""))
			try {
				cmd_load_xcommands(ArgLoadXCommands);
			} catch (BreakException e) {
				System.out.println(e);
			}

		if (!ArgLoadCommands.equals(""))
			try {
				cmd_load_commands(ArgLoadCommands);
			} catch (BreakException e) {
				System.out.println(e);
			}

		// o loop de leitura de comandos
		while (!quit) {
			parser.ReInit(System.in);
			try {
				parser.Reader();
			}
			catch (Exception e) {
			}
		}

		// close journal file
		if (journal_on)
			journal_writer.close();

		System.out.println();
	}

	/**
	 * Prints the prompt and parses one line at a time: Linha reads a command or nothing, then the
	 * EOL token must follow. An empty line repeats the last d, u or s command.
	 */
	final public void Reader() throws ParseException, IOException {
		int tipo;
		System.out.print("legsim> ");
		try {
			while (true) {
				// jj_ntk caches the kind of the next token; -1 means it has not been fetched yet.
				switch (jj_ntk==-1?jj_ntk():jj_ntk) {
				case CURIP:
				case DISPLAY:
				case FILLBYTE:
				case FILLWORD:
				case INSPECTBYTE:
				case INSPECTWORD:
				case LOADFILE:
				case SHOWREGISTERS:
				case SYMBOLS:
				case BREAKS:
				case XBREAKS:
				case RBREAKS:
				case WBREAKS:
				case QUIT:
				case SINGLESTEP:
				case SINGLESTEPIN:
				case SINGLESTEPOUT:
				case UNASSEMBLE:
				case CLOCK:
				case TRACE:
				case GO:
				case JOURNAL:
				case JOURNALAPPEND:
				case LOADCOMMANDS:
				case LOADXCOMMANDS:
				case MODE:
				case SHOWSTATE:
				case HELP:
				case HELPB:
				case HELPC:
				case HELPD:
				case HELPF:
				case HELPG:
				case HELPI:
				case HELPJ:
				case HELPK:
				case HELPL:
				case HELPQ:
				case HELPR:
				case HELPS:
				case HELPT:
				case NUMH:
				case ID:
				case NUMD:
				case EOL:{
					tipo = Linha();
					jj_consume_token(EOL);
					// q ends the process right here, after closing the journal.
					if (quit) {
						if( journal_on )
							journal_writer.close();	
						System.out.println();
						System.exit(0);
					}
					// linha vazia repete o ultimo comando
					if (tipo == 0)
					{
						if (last_cmd.equals("d"))
							last_disp = cmd_display(last_disp,128);
						else if (last_cmd.equals("u"))
							last_disp = cmd_unassemble(last_disp,16);
						else if (last_cmd.equals("s"))
							last_disp = cmd_single_step(Machine.m.ip);
					}
					System.out.print("legsim> ");
					break;
					}
				default:
					// Records that this choice point failed at the current token position, for use
					// in the error message.
					jj_la1[0] = jj_gen;
					// Any token here other than end of input makes jj_consume_token throw, and the
					// catch below prints "???".
					jj_consume_token(EOF);
					// End of a script file returns to the caller without ending the session.
					if (inJournalFile == false)
						quit = true;
					return;
				}
			}
		} catch (Exception e) {
			System.err.println("???");
			last_cmd = "";
		}
	}

	/**
	 * Returns 1 when a command was parsed and 0 for a blank line, which is how Reader recognises
	 * the repeat case.
	 */
	final public int Linha() throws ParseException, IOException, 
BreakException {
		int tipo = 0;
		switch (jj_ntk==-1?jj_ntk():jj_ntk) {
		case CURIP:
		case DISPLAY:
		case FILLBYTE:
		case FILLWORD:
		case INSPECTBYTE:
		case INSPECTWORD:
		case LOADFILE:
		case SHOWREGISTERS:
		case SYMBOLS:
		case BREAKS:
		case XBREAKS:
		case RBREAKS:
		case WBREAKS:
		case QUIT:
		case SINGLESTEP:
		case SINGLESTEPIN:
		case SINGLESTEPOUT:
		case UNASSEMBLE:
		case CLOCK:
		case TRACE:
		case GO:
		case JOURNAL:
		case JOURNALAPPEND:
		case LOADCOMMANDS:
		case LOADXCOMMANDS:
		case MODE:
		case SHOWSTATE:
		case HELP:
		case HELPB:
		case HELPC:
		case HELPD:
		case HELPF:
		case HELPG:
		case HELPI:
		case HELPJ:
		case HELPK:
		case HELPL:
		case HELPQ:
		case HELPR:
		case HELPS:
		case HELPT:
		case NUMH:
		case ID:
		case NUMD:
			comando();
			tipo = 1;
			break;
		default:
			jj_la1[1] = jj_gen;
			;
		}
		{if (true) return tipo;}
		throw new Error("Missing return statement in function");
	}

	/**
	 * Parses one command and its arguments and calls its handler. A missing numeric argument stays
	 * -1 and a missing token keeps a null image, and each handler chooses its form from these
	 * markers.
	 */
	final public void comando() throws ParseException, IOException, BreakException {
		long valor_ini = -1;
		long valor_fin = -1;
		long valor_adr = -1;
		Token token_op;
		// Placeholder tokens have a null image until a real token is assigned, which marks "not
		// given".
		Token token_sym = new Token();
		Token token_filename = new Token();
		Token token_minus = new Token();
		Token token_filename1 = new Token();
		switch (jj_ntk==-1?jj_ntk():jj_ntk) {
		case CURIP:
		case NUMH:
		case ID:
		// A line starting with a value is arithmetic: "100 + 20" prints 120 and "100 - 10" prints
		// f0, both in hex.
		case NUMD:{
			valor_adr = Constant();
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case SOMA:
				token_op = jj_consume_token(SOMA);
				break;
			case SUBTR:
				token_op = jj_consume_token(SUBTR);
				break;
			default:
				jj_la1[2] = jj_gen;
				jj_consume_token(-1);
				throw new ParseException();
			}
			valor_ini = Constant();
			if( token_op.image.toString().equals("+") )
				System.out.printf("%x\n",valor_adr+valor_ini);
			else
				System.out.printf("%x\n",valor_adr-valor_ini);
			last_cmd = "";
			break;
			}
		// d start [count]: with no count, 128 bytes are dumped.
		case DISPLAY:{
			jj_consume_token(DISPLAY);
			valor_ini = Constant();
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_fin = Constant();
				break;
				}
			default:
				jj_la1[12] = jj_gen;
				;
			}
			if (valor_fin == -1)
				valor_fin = 128;
			last_disp = cmd_display(valor_ini,valor_fin);
			last_cmd = "d";
			break;
			}
		// f start end value fills bytes; fw fills 32-bit words; both ranges include the end
		// address.
		case FILLBYTE:{
			jj_consume_token(FILLBYTE);
			valor_ini = Constant();
			valor_fin = Constant();
			valor_adr = Constant();
			cmd_fill(true,valor_ini,valor_fin,valor_adr);
			last_cmd = "";
			break;
			}
		case FILLWORD:{
			jj_consume_token(FILLWORD);
			valor_ini = Constant();
			valor_fin = Constant();
			valor_adr = Constant();
			cmd_fill(false,valor_ini,valor_fin,valor_adr);
			last_cmd = "";
			break;
			}
		case INSPECTBYTE:{
			jj_consume_token(INSPECTBYTE);
			valor_ini = Constant();
			last_disp = cmd_inspect(true,valor_ini);
			last_cmd = "i";
			break;
			}
		case INSPECTWORD:{
			jj_consume_token(INSPECTWORD);
			valor_ini = Constant();
			last_disp = cmd_inspect(false,valor_ini);
			last_cmd = "iw";
			break;
			}
		// The file name can be an ID or a FILENAME token; inside a script it is echoed as "l
		// name".
		case LOADFILE:{
			jj_consume_token(LOADFILE);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case ID:{
				token_filename = jj_consume_token(ID);
				break;
				}
			case FILENAME:{
				token_filename = jj_consume_token(FILENAME);
				break;
				}
			default:
				jj_la1[14] = jj_gen;
				jj_consume_token(-1);
				throw new ParseException();
			}
			if (inJournalFile)
				System.out.print("l "+token_filename.image.toString()+"\n");
			cmd_load(token_filename.image.toString());
			last_cmd = "";
			break;
			}
		// r alone shows all registers; r ip, r sp and r fp edit those, and any other name has its
		// first character dropped and the rest read as a decimal index, e.g. "r3" selects register
		// 3.
		case SHOWREGISTERS:{
			jj_consume_token(SHOWREGISTERS);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case REGISTER:{
				token_filename = jj_consume_token(REGISTER);
				break;
				}
			default:
				jj_la1[18] = jj_gen;
				;
			}
			String register_name;
			// Without a register name this shows everything and returns early, so last_cmd keeps
			// its old value.
			if( token_filename.image == null) 
			{
				cmd_show_registers(true);
				return;
			}
			else
			register_name = token_filename.image.toString();                   
			if (journal_on)
				journal_writer.write("r "+register_name+"\n");
			if (inJournalFile)
				System.out.print("r "+register_name+"\n");
			if (register_name.equals("ip"))
				cmd_inspect_register_ip();
			else if (register_name.equals("sp"))
				cmd_inspect_register(LEG.SP);
			else if (register_name.equals("fp"))
				cmd_inspect_register(LEG.FP);
			else
				cmd_inspect_register(Integer.valueOf(register_name.substring(1)));
			last_cmd = "";
			break;
			}
		// c alone lists symbols, c name shows one, c name hexvalue adds one, c with "-" and a name
		// removes that name, and "-" alone clears all; any other mix prints "???". The value must
		// be a hex token.
		case SYMBOLS:{
			jj_consume_token(SYMBOLS);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case STOP:{
				token_minus = jj_consume_token(STOP);
				break;
				}
			default:
				jj_la1[19] = jj_gen;
				;
			}
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case ID:{
				token_sym = jj_consume_token(ID);
				break;
				}
			default:
				jj_la1[20] = jj_gen;
				;
			}
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case NUMH:{
				valor_ini = ConstantHex();
				break;
				}
			default:
				jj_la1[21] = jj_gen;
				;
			}
			// The branch is chosen only by which parts were present, not by their order on the
			// line.
			if (token_sym.image == null && valor_ini == -1 && token_minus.image == null)
				cmd_show_symbols();
			else if (token_sym.image != null && valor_ini == -1 && token_minus.image == null)
				cmd_show_symbol(token_sym.image.toString());
			else if (token_sym.image != null && valor_ini != -1 && token_minus.image == null)
				cmd_add_symbol(token_sym.image.toString(),valor_ini);
			else if (token_sym.image != null && valor_ini == -1 && token_minus.image != null)
				cmd_remove_symbol(token_sym.image.toString());
			else if (token_sym.image == null && valor_ini == -1 && token_minus.image != null)
				cmd_remove_symbols();
			else
				System.out.println("???");
			last_cmd = "";
			break;
			}
		// Lists read, write and execution breakpoints together.
		case BREAKS:{
			jj_consume_token(BREAKS);
			cmd_show_breaks();
			last_cmd = "";
			break;
			}
		// bx alone lists, bx a [b] sets a or the inclusive range a..b, bx - a [b] removes, and bx
		// - clears all.
		case XBREAKS:{
			jj_consume_token(XBREAKS);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case STOP:{
				token_minus = jj_consume_token(STOP);
				break;
				}
			default:
				jj_la1[9] = jj_gen;
				;
			}
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_ini = Constant();
				switch (jj_ntk==-1?jj_ntk():jj_ntk) {
				case CURIP:
				case NUMH:
				case ID:
				case NUMD:{
					valor_fin = Constant();
					break;
					}
				default:
					jj_la1[10] = jj_gen;
					;
				}
				break;
				}
			default:
				jj_la1[11] = jj_gen;
				;
			}
			// valor_fin can only be set when valor_ini is, so these four tests cover every
			// combination that can be parsed.
			if (valor_ini == -1 && valor_fin == -1 && token_minus.image == null)
				cmd_show_xbreaks();
			else if (valor_ini != -1 && token_minus.image == null)
				cmd_set_xbreak(valor_ini,valor_fin);
			else if (valor_ini != -1 && token_minus.image != null) 
				cmd_remove_xbreak(valor_ini,valor_fin);
			else if (valor_ini == -1 && token_minus.image != null) 
				cmd_remove_xbreaks();
			else
				System.out.println("???");
			last_cmd = "";
			break;
			}
		// br uses the same forms as bx, on read-access breakpoints.
		case RBREAKS:{
			jj_consume_token(RBREAKS);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case STOP:{
				token_minus = jj_consume_token(STOP);
				break;
				}
			default:
				jj_la1[3] = jj_gen;
				;
			}
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_ini = Constant();
				switch (jj_ntk==-1?jj_ntk():jj_ntk) {
				case CURIP:
				case NUMH:
				case ID:
				case NUMD:{
					valor_fin = Constant();
					break;
					}
				default:
					jj_la1[4] = jj_gen;
					;
				}
				break;
				}
			default:
				jj_la1[5] = jj_gen;
				;
			}
			if (valor_ini == -1 && valor_fin == -1 && token_minus.image == null)
				cmd_show_rbreaks();
			else if (valor_ini != -1 && token_minus.image == null)
				cmd_set_rbreak(valor_ini,valor_fin);
			else if (valor_ini != -1 && token_minus.image != null)
				cmd_remove_rbreak(valor_ini,valor_fin);
			else if (valor_ini == -1 && token_minus.image != null) 
				cmd_remove_rbreaks();
			else
				System.out.println("???");
			last_cmd = "";
			break;
			}
		// bw uses the same forms as bx, on write-access breakpoints.
		case WBREAKS:{
			jj_consume_token(WBREAKS);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case STOP:{
				token_minus = jj_consume_token(STOP);
				break;
				}
			default:
				jj_la1[6] = jj_gen;
				;
			}
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_ini = Constant();
				switch (jj_ntk==-1?jj_ntk():jj_ntk) {
				case CURIP:
				case NUMH:
				case ID:
				case NUMD:{
					valor_fin = Constant();
					break;
					}
				default:
					jj_la1[7] = jj_gen;
					;
				}
				break;
				}
			default:
				jj_la1[8] = jj_gen;
				;
			}
			if (valor_ini == -1 && valor_fin == -1 && token_minus.image == null)
				cmd_show_wbreaks();
			else if (valor_ini != -1 && token_minus.image == null)
				cmd_set_wbreak(valor_ini,valor_fin);
			else if (valor_ini != -1 && token_minus.image != null)
				cmd_remove_wbreak(valor_ini,valor_fin);
			else if (valor_ini == -1 && token_minus.image != null) 
				cmd_remove_wbreaks();
			else
				System.out.println("???");
			last_cmd = "";
			break;
			}
		// Only sets the flag; Reader sees it after the EOL and exits.
		case QUIT:{
			jj_consume_token(QUIT);
			quit = true;
			break;
			}
		// s [address]: an address sets ip first; the handler steps over call instructions.
		case SINGLESTEP:{
			jj_consume_token(SINGLESTEP);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_ini = Constant();
				break;
				}
			default:
				jj_la1[27] = jj_gen;
				;
			}
			last_disp = cmd_single_step(valor_ini);
			last_cmd = "s";
			break;
			}
		// si [address] executes exactly one instruction, so a call is entered.
		case SINGLESTEPIN:{
			jj_consume_token(SINGLESTEPIN);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_ini = Constant();
				break;
				}
			default:
				jj_la1[28] = jj_gen;
				;
			}
			last_disp = cmd_single_step_in(valor_ini);
			last_cmd = "s";
			break;
			}
		// so [address] runs until the current routine returns.
		case SINGLESTEPOUT:{
			jj_consume_token(SINGLESTEPOUT);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_ini = Constant();
				break;
				}
			default:
				jj_la1[29] = jj_gen;
				;
			}
			last_disp = cmd_single_step_out(valor_ini);
			last_cmd = "s";
			break;
			}
		// u start [count]: with no count, 16 instructions are listed.
		case UNASSEMBLE:{
			jj_consume_token(UNASSEMBLE);
			valor_ini = Constant();
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_fin = Constant();
				break;
				}
			default:
				jj_la1[26] = jj_gen;
				;
			}
			if (valor_fin == -1)
				valor_fin = 16;
			last_disp = cmd_unassemble(valor_ini,valor_fin);
			last_cmd = "u";
			break;
			}
		// k alone prints the cycle count; k value sets it.
		case CLOCK:{
			jj_consume_token(CLOCK);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_ini = Constant();
				break;
				}
			default:
				jj_la1[13] = jj_gen;
				;
			}
			cmd_clock(valor_ini);
			last_cmd = "";
			break;
			}
		// t uses the same four forms as bx, on trace counters.
		case TRACE:{
			jj_consume_token(TRACE);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case STOP:{
				token_minus = jj_consume_token(STOP);
				break;
				}
			default:
				jj_la1[32] = jj_gen;
				;
			}
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_ini = Constant();
				switch (jj_ntk==-1?jj_ntk():jj_ntk) {
				case CURIP:
				case NUMH:
				case ID:
				case NUMD:{
					valor_fin = Constant();
					break;
					}
				default:
					jj_la1[33] = jj_gen;
					;
				}
				break;
				}
			default:
				jj_la1[34] = jj_gen;
				;
			}
			if (valor_ini == -1 && valor_fin == -1 && token_minus.image == null)
				cmd_show_traces();
			else if (valor_ini != -1 && token_minus.image == null) 
				cmd_set_trace(valor_ini,valor_fin);
			else if (valor_ini != -1 && token_minus.image != null) 
				cmd_remove_trace(valor_ini,valor_fin);
			else if (valor_ini == -1 && token_minus.image != null) 
				cmd_remove_traces();
			else
				System.out.println("???");
			last_cmd = "";
			break;
			}
		// g [start [until]] runs from start, or from ip, until ip equals until or a BreakException
		// stops it.
		case GO:{
			jj_consume_token(GO);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case CURIP:
			case NUMH:
			case ID:
			case NUMD:{
				valor_ini = Constant();
				switch (jj_ntk==-1?jj_ntk():jj_ntk) {
				case CURIP:
				case NUMH:
				case ID:
				case NUMD:{
					valor_fin = Constant();
					break;
					}
				default:
					jj_la1[30] = jj_gen;
					;
				}
				break;
				}
			default:
				jj_la1[31] = jj_gen;
				;
			}
			last_disp = cmd_go(valor_ini,valor_fin);
			last_cmd = "";
			break;
			}
		// j file starts a new journal, j - stops it, and j alone reports the state.
		case JOURNAL:{
			jj_consume_token(JOURNAL);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case STOP:
			case FILENAME:{
				switch (jj_ntk==-1?jj_ntk():jj_ntk) {
				case STOP:{
					token_minus = jj_consume_token(STOP);
					break;
					}
				case FILENAME:{
					token_filename1 = jj_consume_token(FILENAME);
					break;
					}
				default:
					jj_la1[22] = jj_gen;
					jj_consume_token(-1);
					throw new ParseException();
				}
				break;
				}
			default:
				jj_la1[23] = jj_gen;
				;
			}
			if (token_filename1.image != null)  // teve nome de arquivo
				cmd_journal_install(token_filename1.image.toString());
			else if( token_minus.image != null ) // teve -
				cmd_journal_uninstall();
			else if( journal_on ) 
				System.out.println("journalling to file "+journal_filename);
			else
				System.out.println("not journalling");
			last_cmd = "";
			break;
			}
		// ja opens its file for appending instead of truncating it.
		case JOURNALAPPEND:{
			jj_consume_token(JOURNALAPPEND);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case STOP:
			case FILENAME:{
				switch (jj_ntk==-1?jj_ntk():jj_ntk) {
				case STOP:{
					token_minus = jj_consume_token(STOP);
					break;
					}
				case FILENAME:{
					token_filename1 = jj_consume_token(FILENAME);
					break;
					}
				default:
					jj_la1[24] = jj_gen;
					jj_consume_token(-1);
					throw new ParseException();
				}
				break;
				}
			default:
				jj_la1[25] = jj_gen;
				;
			}
			if (token_filename1.image != null)  // teve nome de arquivo
				cmd_journal_append_install(token_filename1.image.toString());
			else if (token_minus.image != null) // teve -
				cmd_journal_uninstall();
			else if (journal_on) 
				System.out.println("journalling to file "+journal_filename);
			else
				System.out.println("not journalling");
			last_cmd = "";
			break;
			}
		case LOADCOMMANDS:{
			jj_consume_token(LOADCOMMANDS);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case ID:{
				token_filename = jj_consume_token(ID);
				break;
				}
			case FILENAME:{
				token_filename = jj_consume_token(FILENAME);
				break;
				}
			default:
				jj_la1[15] = jj_gen;
				jj_consume_token(-1);
				throw new ParseException();
			}
			// The lc line is journalled before the script runs, and the script's own commands are
			// journalled again as they run, because journal_on stays set.
			if (journal_on)
				journal_writer.write("lc "+token_filename.image.toString()+"\n");
			cmd_load_commands(token_filename.image.toString());
			last_cmd = "";
			break;
			}
		case LOADXCOMMANDS:{
			jj_consume_token(LOADXCOMMANDS);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case ID:{
				token_filename = jj_consume_token(ID);
				break;
				}
			case FILENAME:{
				token_filename = jj_consume_token(FILENAME);
				break;
				}
			default:
				jj_la1[16] = jj_gen;
				jj_consume_token(-1);
				throw new ParseException();
			}
			if (journal_on)
				journal_writer.write("lx "+token_filename.image.toString()+"\n");
			cmd_load_xcommands(token_filename.image.toString());
			last_cmd = "";
			break;
			}
		case MODE:{
			jj_consume_token(MODE);
			switch (jj_ntk==-1?jj_ntk():jj_ntk) {
			case ID:{
				token_filename = jj_consume_token(ID);
				break;
				}
			default:
				jj_la1[17] = jj_gen;
				;
			}
			String mode_arg = (token_filename.image == null) ? "" : " "+token_filename.image.toString();
			if (journal_on)
				journal_writer.write("m"+mode_arg+"\n");
			if (inJournalFile)
				System.out.print("m"+mode_arg+"\n");
			if (token_filename.image == null)
				cmd_show_mode();
			else
				cmd_set_mode(token_filename.image.toString());
			last_cmd = "";
			break;
			}
		// x does not reset last_cmd, so an empty line after it repeats the d, u or s before it.
		case SHOWSTATE:{
			jj_consume_token(SHOWSTATE);
			if (journal_on)
				journal_writer.write("x\n");
			if (inJournalFile)
				System.out.print("x\n");
			cmd_show_registers(true);
			break;
			}
		case HELP:{
			jj_consume_token(HELP);
			Help.helpall();
			last_cmd = "";
			break;
			}
		case HELPB:{
			jj_consume_token(HELPB);
			Help.helpb();
			last_cmd = "";
			break;
			}
		case HELPC:{
			jj_consume_token(HELPC);
			Help.helpc();
			last_cmd = "";
			break;
			}
		case HELPD:{
			jj_consume_token(HELPD);
			Help.helpd();
			last_cmd = "";
			break;
			}
		case HELPF:{
			jj_consume_token(HELPF);
			Help.helpf();
			last_cmd = "";
			break;
			}
		case HELPG:{
			jj_consume_token(HELPG);
			Help.helpg();
			last_cmd = "";
			break;
			}
		case HELPI:{
			jj_consume_token(HELPI);
			Help.helpi();
			last_cmd = "";
			break;
			}
		case HELPJ:{
			jj_consume_token(HELPJ);
			Help.helpj();
			last_cmd = "";
			break;
			}
		case HELPK:{
			jj_consume_token(HELPK);
			Help.helpk();
			last_cmd = "";
			break;
			}
		case HELPL:{
			jj_consume_token(HELPL);
			Help.helpl();
			last_cmd = "";
			break;
			}
		case HELPQ:{
			jj_consume_token(HELPQ);
			Help.helpq();
			last_cmd = "";
			break;
			}
		case HELPR:{
			jj_consume_token(HELPR);
			Help.helpr();
			last_cmd = "";
			break;
			}
		case HELPS:{
			jj_consume_token(HELPS);
			Help.helps();
			last_cmd = "";
			break;
			}
		case HELPT:{
			jj_consume_token(HELPT);
			Help.helpt();
			last_cmd = "";
			break;
			}
		default:
			jj_la1[35] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
	}

	/**
	 * The whole token image is read as hex, so it can never be negative.
	 */
	final public long ConstantHex() throws ParseException {
		Ident = jj_consume_token(NUMH).image.toString();
		{if (true) return Long.parseLong(Ident.substring(0,Ident.length()),16);}
		throw new Error("Missing return statement in function");
	}

	/**
	 * A value is one of four tokens: CURIP gives the current ip, NUMH a hex number, ID a symbol's
	 * value, and NUMD a decimal number whose last character is a suffix that is dropped before
	 * parsing.
	 */
	final public long Constant() throws ParseException {
		switch (jj_ntk==-1?jj_ntk():jj_ntk) {
		case CURIP:{
			Ident = jj_consume_token(CURIP).image.toString();
			{if (true) return Machine.m.ip;}
			break;
			}
		case NUMH:{
			Ident = jj_consume_token(NUMH).image.toString();
			{if (true) return Long.parseLong(Ident.substring(0,Ident.length()),16);}
			break;
			}
		case ID:{
			Ident = jj_consume_token(ID).image.toString();
			// An undefined symbol prints a warning before the map lookup.
			if (!UserSymbols.containsKey(Ident))
				Aviso("rotulo "+Ident+" nao definido");
			{if (true) return UserSymbols.get(Ident).longValue();}
			break;
			}
		case NUMD:{
			// decimal: ultimo caractere e o sufixo
			Ident = jj_consume_token(NUMD).image.toString();
			{if (true) return Long.parseLong(Ident.substring(0,Ident.length()-1),10);}
			break;
			}
		default:
			jj_la1[36] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		throw new Error("Missing return statement in function");
	}

	/**
	 * Hex dump of valor_fin bytes from valor_ini, 16 per row with rows aligned to 16-byte
	 * boundaries and an ASCII column; returns the address after the last byte. Example: start
	 * 0x103 with count 5 prints row 00000100 with 3 blank cells, bytes 103 to 107, then 8 padding
	 * cells, and returns 0x108.
	 */
	private long cmd_display(long valor_ini, long valor_fin) throws ParseException,BreakException,IOException {
		long c,x; 
		if (journal_on) {
			// The (int) cast keeps only the low 32 bits for the journal text.
			journal_writer.write("d "+myToHexString((int)valor_ini));
			if (valor_fin != -1)
				journal_writer.write(" "+myToHexString((int)valor_fin));
			journal_writer.write("\n");
		}		
		if (inJournalFile) {
			System.out.print("d");
			if (valor_ini != -1)
				System.out.print(" "+myToHexString((int)valor_ini));
			if (valor_fin != -1)
				System.out.print(" "+myToHexString((int)valor_fin));
			System.out.println();
		}
		System.out.printf("          00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f ");
		System.out.printf(" 0123456789abcdef\n");
		System.out.printf("          _______________________________________________ ");
		System.out.printf(" ________________\n");
		x = (valor_ini & 0x0f);
		int pos = 0;
		String line = new String();
		if (x != 0) {
			// The literal 0xfffffff0 is a negative int that sign-extends, so this clears only the
			// low four bits, e.g. 0x103 becomes 0x100.
			System.out.printf("%08x  ", (valor_ini & 0xfffffff0));
			while (pos < x) {
				System.out.printf("   ");
				line += ' ';
				pos++;
			}
		}
		else
			System.out.printf("%08x  ",valor_ini);
		while (valor_fin > 0) {
			c = Memory.doreadbyte(valor_ini);
			// The byte cast prints exactly two hex digits even for values at or above 0x80.
			System.out.printf("%02x ",(byte)c);
			valor_fin--;
			valor_ini = (valor_ini+1) & MASK_32_BITS;
			// Only printable ASCII from 32 to 126 appears as is; everything else shows as '.'.
			if (c >= 32 && c < 127)
				line += (char)c;
			else
				line += '.';
			pos++;
			if (pos >= 16) {
				System.out.print(" ");
				System.out.println(line);
				line = "";
				// The next row's address is printed only when more bytes follow, so no empty row
				// appears.
				if (valor_fin > 0)
					System.out.printf("%08x  ", valor_ini);
				pos = 0;
			}
		}
		// A partial last row is padded to 16 cells so the ASCII column still lines up.
		if (pos > 0) {
			while (pos < 16) {
				System.out.printf("   ");
				line += '.';
				pos++;
			}
			System.out.printf(" ");
			System.out.println(line);  	    	
			line = "";
		}
		return valor_ini;
	}

	/**
	 * Interactive memory editor: an empty input moves to the next unit, "." moves on and stops,
	 * "-" moves back, and a hex value is written and then moves on. Units are 1 byte or 4 bytes.
	 * Input that is not hex prints "???" and stops at the current address, which is returned.
	 */
	private long cmd_inspect(boolean bytemode, long address) throws ParseException,IOException,BreakException {
		int step;
		long c;
		if (bytemode) {
			step = 1;
			if (journal_on)
				journal_writer.write("i "+myToHexString((int)address)+"\n");
			if (inJournalFile)
				System.out.print("i "+myToHexString((int)address)+"\n");
		}
		else  {
			if (journal_on)
				journal_writer.write("iw "+myToHexString((int)address)+"\n");
			if (inJournalFile)
				System.out.print("iw "+myToHexString((int)address)+"\n");
			step = 4;
		}

		while( true ) {
			System.out.printf("[%08x]  ",address);
			if (UserSymbolsInv.containsKey(address))
				System.out.printf("%-20s", UserSymbolsInv.get(address));
			else
				System.out.printf("%-20s", "");
			if (bytemode)
				System.out.printf("      %02x ", Memory.doreadbyte(address));
			else
				System.out.printf("%08x ",Memory.doreadword(address));
			System.out.printf("-> ");
			String t = IO.getInputString();
			if (t.equals(""))
			{
				// Each move is masked, so stepping back from 0 goes to 0xFFFFFFFF for bytes or
				// 0xFFFFFFFC for words.
				address += step;
				address &= MASK_32_BITS;
				continue;
			}
			else if (t.equals("."))
			{
				address += step;
				address &= MASK_32_BITS;
				break;
			}
			else if (t.equals("-"))
			{
				address -= step;
				address &= MASK_32_BITS;
			}
			else {
				try {
					c = Long.parseLong(t.substring(0,t.length()),16);
				} catch(Exception e1) {
					System.out.println("???");
					last_cmd = "";
					break;
				}
				if (bytemode)
					Memory.dowritebyte(address,(byte)c);
				else
					Memory.dowriteword(address,c);
				address += step;
				address &= MASK_32_BITS;
			}
		}
		return address;
	}

	/**
	 * Fills from x to y inclusive, one byte or one word at a time; e.g. a word fill from 100 to
	 * 10b writes at 100, 104 and 108.
	 */
	private void cmd_fill(boolean bytemode,long x,long y,long value) throws ParseException,BreakException,IOException {
		int step;
		if (bytemode)
		{
			step = 1;
			if (journal_on)
				journal_writer.write("f ");
		}
		else  {
			step = 4;
			if (journal_on)
				journal_writer.write("fw ");
		}
		if (journal_on) {
			journal_writer.write(myToHexString((int)x));
			journal_writer.write(" "+myToHexString((int)y));
			journal_writer.write(" "+myToHexString((int)value));
			journal_writer.write("\n");
		}
		if (inJournalFile) {
			System.out.print(myToHexString((int)x));
			System.out.print(" "+myToHexString((int)y));
			System.out.print(" "+myToHexString((int)value));
			System.out.print("\n");
		}
		while (x <= y) {
			if (bytemode)
				Memory.dowritebyte(x,(byte)value);
			else
				Memory.dowriteword(x,value);
			x += step;
			x &= MASK_32_BITS;
		}
	}

	/**
	 * Prints four registers per line, then ip, the set flags and the mode; values are masked to 32
	 * bits for display.
	 */
	private void cmd_show_registers(boolean ia) throws ParseException {
		int i;
		int indent = 0;
		if (journal_on)
			journal_writer.write("r\n");
		if (indent != 0)
			System.out.printf("%60s"," ");
		for (i=0;i < LEG.MAXREGS;i++) {
			try {
				System.out.printf("  %-3s=%08x",Machine.m.Registers[i].name, Machine.m.Registers[i].value & MASK_32_BITS);
				if ((i+1) % 4 == 0) 
				{
					System.out.println();
					if (indent != 0)
						System.out.printf("%60s"," ");
				}
			} catch(Exception e) { 
				System.out.println(e); 
			}
		}
		System.out.printf("  %-3s=%08x","ip",Machine.m.ip & MASK_32_BITS);
		System.out.printf("  flags set:[");
		Machine.m.printflags();
		System.out.print("]");
		Machine.m.printmode();
		System.out.println();
	}

	private void cmd_show_mode() throws ParseException,ParseException,IOException,BreakException {
		Machine.m.printmode();
		System.out.println();
	}

	private void cmd_set_mode(String mode) throws ParseException,ParseException,IOException,BreakException {
		Machine.m.setProcessorMode(mode);
		
	}

	/**
	 * Shows one register and takes a hex value; "." or an empty input leaves it unchanged. The
	 * value is cut to an int, so "1ffffffff" stores 0xffffffff.
	 */
	private void cmd_inspect_register(int reg) throws ParseException,ParseException,IOException,BreakException {
		String t;
		if (reg >= LEG.MAXREGS)
			throw new ParseException("bad register");
		System.out.printf("  %-3s= %08x -> ",Machine.m.Registers[reg].name, Machine.m.Registers[reg].value & MASK_32_BITS);
		t = IO.getInputString();
		if (t.equals(".")) 
			return;
		else if (!(t.equals("")))
			try {
				Machine.m.Registers[reg].value = (int)Long.parseLong(t.substring(0,t.length()),16);
			} catch(Exception e1) {
				System.out.println("???");
			} 
	}

	/**
	 * Unlike the other registers, ip takes the full parsed long without being cut to 32 bits.
	 */
	private void cmd_inspect_register_ip() throws ParseException,IOException {
		String t;
		System.out.printf("  %-3s= %08x -> ","ip",Machine.m.ip & MASK_32_BITS);
		t = IO.getInputString();
		if (t.equals(".")) 
			return;
		else if (!(t.equals("")))
			try {
				Machine.m.ip = Long.parseLong(t.substring(0,t.length()),16);
			} catch(Exception e1) {
				System.out.println("???");
			}
	}

	private void cmd_show_symbols() throws ParseException {
		if( journal_on )
			journal_writer.write("c\n");
		if( inJournalFile )
			System.out.print("c\n");
		if( UserSymbols.isEmpty() ) {
			System.out.println("no symbols"); 
		}
		// Copying into a TreeMap lists the symbols sorted by name.
		for (Map.Entry s : new TreeMap<String,Long>(UserSymbols).entrySet())
			System.out.printf("%20s:\t%08x\n",s.getKey(),s.getValue());
	}

	private void cmd_remove_symbols() throws ParseException {
		if( journal_on )
			journal_writer.write("c -\n");
		if( inJournalFile )
			System.out.print("c -\n");
		UserSymbols.clear();
		UserSymbolsInv.clear();
	}

	private void cmd_show_symbol(String ident) throws ParseException {
		if( journal_on )
			journal_writer.write("c "+ident+"\n");
		if( inJournalFile )
			System.out.print("c "+ident+"\n");
		if (!UserSymbols.containsKey(ident)) {
			System.out.println("symbol "+ident+" not defined"); 
			return; 
		}
		System.out.printf("%20s:\t%08x\n",ident,UserSymbols.get(ident));
	}

	/**
	 * An existing name is not replaced, but the journal line has already been written before the
	 * check.
	 */
	private void cmd_add_symbol(String ident,long valor) throws ParseException {
		if (journal_on)
			journal_writer.write("c "+ident+" "+myLongToHexString(valor)+"\n");
		if (inJournalFile)
			System.out.println("c "+ident+" "+myLongToHexString(valor));
		if (UserSymbols.containsKey(ident)) {
			System.out.println("symbol "+ident+" already defined\n???"); 
			return;  
		}
		UserSymbols.put(ident,valor);
		UserSymbolsInv.put(valor,ident);
	}

	private void cmd_remove_symbol(String ident) throws ParseException {
		if( journal_on )
			journal_writer.write("c "+ident+" -\n");
		if( inJournalFile )
			System.out.println("c "+ident+" -");
		if( UserSymbols.containsKey(ident)) 
		{
			// The inverse entry is removed by value, so it is dropped even if another name with
			// the same value owned it.
			UserSymbolsInv.remove(UserSymbols.get(ident));
			UserSymbols.remove(ident);
		}
		else 
			System.out.println("symbol "+ident+" not defined\n???"); 
	} 

	private void cmd_show_breaks() throws ParseException
	{
		if (journal_on) 
			journal_writer.write("b\n");
		if (inJournalFile) 
			System.out.println("b");
		// The flag stops the three listings from journalling or echoing their own commands.
		from_show_breaks = true;
		cmd_show_rbreaks();
		cmd_show_wbreaks();
		cmd_show_xbreaks();
		from_show_breaks = false;
	}

	/**
	 * Adds addr_ini, then every address up to addr_fin inclusive; with addr_fin = -1 only addr_ini
	 * is added. "br 100 103" adds 100 through 103, and adding 100 twice is harmless in a set.
	 */
	private void cmd_set_rbreak(long addr_ini, long addr_fin) throws ParseException {
		if (journal_on) {
			journal_writer.write("br "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				journal_writer.write(" "+(myToHexString((int)addr_fin)));
			journal_writer.write("\n");
		}
		if (inJournalFile) {
			System.out.print("br "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				System.out.print(" "+(myToHexString((int)addr_fin)));
			System.out.print("\n");
		}
		RBreaks.add(addr_ini);
		while (addr_ini <= addr_fin) 
			RBreaks.add(addr_ini++);
	}

	private void cmd_show_rbreaks() throws ParseException {
		if((!from_show_breaks) && (journal_on))
			journal_writer.write("br\n");
		if((!from_show_breaks) && (inJournalFile))
			System.out.print("br\n");
		// Prints five addresses per line in the set's iteration order, which is not sorted.
		if( RBreaks.isEmpty() ) { System.out.println("no read access breakpoints"); return; }
		System.out.println("read access breakpoints:");
		int count = 0;
		Iterator itRB = RBreaks.iterator();
		while(itRB.hasNext())
		{
			count++;
			Long v = (Long)itRB.next();
			System.out.printf("  %08x    ",v);
			if (count == 5) {
				count = 0;
				System.out.println();
			}
		}
		if (count != 0)
			System.out.println();
	}

	/**
	 * Removes addr_ini and the inclusive range after it; addresses not in the set are ignored.
	 */
	private void cmd_remove_rbreak(long addr_ini, long addr_fin) throws ParseException {
		if( journal_on ) {
			journal_writer.write("br "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				journal_writer.write(" "+(myToHexString((int)addr_fin)));
			journal_writer.write(" -\n");
		}
		if( inJournalFile ) {
			System.out.print("br "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				System.out.print(" "+(myToHexString((int)addr_fin)));
			System.out.print(" -\n");
		}
		RBreaks.remove(addr_ini);
		while (addr_ini <= addr_fin) 
			RBreaks.remove(addr_ini++);
	}

	private void cmd_remove_rbreaks() throws ParseException {
		if( journal_on )
			journal_writer.write("br -\n");
		if( inJournalFile )
			System.out.print("br -\n");
		RBreaks.clear();
	}

	/**
	 * Same range rule as cmd_set_rbreak, on WBreaks.
	 */
	private void cmd_set_wbreak(long addr_ini, long addr_fin) throws ParseException {
		if (journal_on) {
			journal_writer.write("bw "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				journal_writer.write(" "+(myToHexString((int)addr_fin)));
			journal_writer.write("\n");
		}
		if (inJournalFile) {
			System.out.print("bw "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				System.out.print(" "+(myToHexString((int)addr_fin)));
			System.out.print("\n");
		}
		WBreaks.add(addr_ini);
		while (addr_ini <= addr_fin) 
			WBreaks.add(addr_ini++);
	}

	private void cmd_show_wbreaks() throws ParseException {
		if((!from_show_breaks) && (journal_on))
			journal_writer.write("bw\n");
		if((!from_show_breaks) && (inJournalFile))
			System.out.print("bw\n");
		if( WBreaks.isEmpty() ) { System.out.println("no write access breakpoints"); return; }
		System.out.println("write access breakpoints:");
		int count = 0;
		Iterator itWB = WBreaks.iterator();
		while(itWB.hasNext())
		{
			count++;
			Long v = (Long)itWB.next();
			System.out.printf("  %08x    ",v);
			if (count == 5) {
				count = 0;
				System.out.println();
			}
		}
		if (count != 0)
			System.out.println();
	}

	private void cmd_remove_wbreak(long addr_ini, long addr_fin) throws ParseException {
		if (journal_on) {
			journal_writer.write("bw "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				journal_writer.write(" "+(myToHexString((int)addr_fin)));
			journal_writer.write(" -\n");
		}
		if( inJournalFile ) {
			System.out.print("bw "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				System.out.print(" "+(myToHexString((int)addr_fin)));
			System.out.print(" -\n");
		}
		WBreaks.remove(addr_ini);
		while (addr_ini <= addr_fin)
			WBreaks.remove(addr_ini++);
	}

	private void cmd_remove_wbreaks() throws ParseException {
		if( journal_on )
			journal_writer.write("bw -\n");
		if( inJournalFile )
			System.out.print("bw -\n");
		WBreaks.clear();
	}

	/**
	 * Same range rule as cmd_set_rbreak, on XBreaks.
	 */
	private void cmd_set_xbreak(long addr_ini, long addr_fin) throws ParseException {
		if( journal_on ) {
			journal_writer.write("bx "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				journal_writer.write(" "+(myToHexString((int)addr_fin)));							
			journal_writer.write("\n");
		}
		if( inJournalFile ) {
			System.out.print("bx "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				System.out.print(" "+(myToHexString((int)addr_fin)));							
			System.out.print("\n");
		}
		XBreaks.add(addr_ini);
		while (addr_ini <= addr_fin) 
			XBreaks.add(addr_ini++);
	}

	private void cmd_show_xbreaks() throws ParseException {
		if((!from_show_breaks) && (journal_on))
			journal_writer.write("bx\n");
		if((!from_show_breaks) && (inJournalFile))
			System.out.print("bx\n");
		if( XBreaks.isEmpty() ) { 
			System.out.println("no execution breakpoints"); 
			return; 
		}
		System.out.println("execution breakpoints:");
		int count = 0;
		Iterator itXB = XBreaks.iterator();
		while(itXB.hasNext())
		{
			count++;
			Long v = (Long)itXB.next();
			System.out.printf("  %08x    ",v);
			if (count == 5) {
				count = 0;
				System.out.println();
			}
		}
		if (count != 0)
			System.out.println();
	}

	private void cmd_remove_xbreak(long addr_ini, long addr_fin) throws ParseException {
		if( journal_on ) {
			journal_writer.write("bx "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				journal_writer.write(" "+(myToHexString((int)addr_fin)));
			journal_writer.write(" -\n");
		}
		if( inJournalFile ) {
			System.out.print("bx "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				System.out.print(" "+(myToHexString((int)addr_fin)));
			System.out.print(" -\n");
		}
		XBreaks.remove(addr_ini);
		while (addr_ini <= addr_fin) 
			XBreaks.remove(addr_ini++);
	}

	private void cmd_remove_xbreaks() throws ParseException {
		if( journal_on )
			journal_writer.write("bx -\n");
		if( inJournalFile )
			System.out.print("bx -\n");
		XBreaks.clear();
	}

	/**
	 * unasblr returns the address after the last instruction listed, which becomes last_disp;
	 * after a BreakException the start address is returned instead.
	 */
	private long cmd_unassemble(long valor_ini,long valor_fin) throws ParseException,IOException {
		if( journal_on ) {
			journal_writer.write("u "+myToHexString((int)valor_ini));
			if (valor_fin != -1)
				journal_writer.write(" "+myToHexString((int)valor_fin));
			journal_writer.write("\n");
		}
		try {
			valor_ini = Machine.m.unasblr(valor_ini,valor_fin);
		}catch(BreakException e)
		{
			System.out.println(e);
		}
		return valor_ini;
	}

	/**
	 * Executes one instruction at ip, or at the given address. When the byte at ip+3 is 0x54 or
	 * 0x55, it keeps running until ip reaches i+8 or i+4, which steps over the call. It then
	 * redraws the listing and the registers and returns ip.
	 */
	private long cmd_single_step(long at) throws ParseException,IOException {
		long a = -1,i;
		if( journal_on ) {
			journal_writer.write("s");
			if (at != -1 )
				journal_writer.write(" "+myToHexString((int)at));
			journal_writer.write("\n");
		}
		if( at != -1 ) Machine.m.ip = at;
		i = Machine.m.ip;
		// Cleared before running so nothing left from an earlier run carries over.
		stop = false;
		try 
		{
			SingleStep = true;
			// instrucoes de chamada: executar ate o retorno
			switch (Memory.doreadbyte(i+3)) {
			case 0x54: a = i+8; break;
			case 0x55: a = i+4; break;
			}
			Machine.m.sim();
			SingleStep = false;
			// The loop ends when ip reaches the return address, or earlier if sim() throws a
			// BreakException, for example at a breakpoint.
			if (a != -1) while (Machine.m.ip != a) 
				Machine.m.sim();
		} catch(BreakException e) 
		{
			System.out.println(e);
			try {
				Machine.m.unasblr(Machine.m.ip,1);
			}
			catch(BreakException e1)
			{System.out.println(e1);}
			cmd_show_registers(true);
			return Machine.m.ip;
		}
		// Clears the screen and homes the cursor, then goes back SHOW_STEP_LINES instructions of 4
		// bytes each. Example: ip=0x10 with 12 lines subtracts 4 times to reach 0 and prints 8
		// blank lines, then lists 0, 4, 8 and c before the highlighted current instruction and 12
		// after it.
		if (nwflag == false) {
			String escCode = (char)0x1b + "[";
			System.out.print(escCode + "2J");
			System.out.print(escCode + "1;1H");
			long lines = Machine.m.ip;
			for (i = 0; i < SHOW_STEP_LINES; i++) {
				if (lines >= 4)
					lines -= 4;
				else
					System.out.println();
			}
			// Lists one instruction at a time until the listing lands on ip; a BreakException
			// prints a marker line and returns.
			while (lines != Machine.m.ip) {
				try {
					lines = Machine.m.unasblr(lines,1);
				} catch(BreakException e) {
					lines += 4;
					System.out.println();
					System.out.println(">>>>>>EXCEPTION1<<<<<<");
					return Machine.m.ip;
				}
			}
			// ESC[7m turns on reverse video for the current instruction and ESC[27m turns it off.
			System.out.print(escCode + "7m");
			try {
				a = Machine.m.ip;
				lines = Machine.m.unasblr(a,1);
			} catch(BreakException e) 
			{
				System.out.println(e);
			}
			System.out.print(escCode + "27m");
			try {
				Machine.m.unasblr(lines,SHOW_STEP_LINES);
			}catch(BreakException e1)
			{System.out.println(e1);}
		}
		else {
			System.out.print("next instruction:\n");
			try 
			{
				Machine.m.unasblr(Machine.m.ip,1);
			}
			catch(BreakException e)
			{System.out.println(e);}
		}
		cmd_show_registers(true);
		return Machine.m.ip;
	}

	private void cmd_show_condition() throws ParseException,IOException {
	}

	/**
	 * Same display as cmd_single_step, but only one sim() call is made, so a call instruction is
	 * entered instead of stepped over.
	 */
	private long cmd_single_step_in(long at) throws ParseException,IOException {
		long a = -1;
		long i;
		if( journal_on ) {
			journal_writer.write("si");
			if (at != -1 )
				journal_writer.write(" "+myToHexString((int)at));
			journal_writer.write("\n");
		}
		if( at != -1 ) Machine.m.ip = at;
		i = Machine.m.ip;
		stop = false;
		try 
		{
			SingleStep = true;
			switch ((int)Memory.doreadword(i)) {
			case 0x0054: a = i+8; break;
			case 0x0055: a = i+4; break;
			}
			Machine.m.sim();
			SingleStep = false;
		} catch(BreakException e) 
		{
			System.out.println(e);
			try {
				Machine.m.unasblr(Machine.m.ip,1);
			}
			catch(BreakException e1)
			{System.out.println(e1);}
			cmd_show_registers(true);
			return Machine.m.ip;
		}
		if (nwflag == false) {
			String escCode = (char)0x1b + "[";
			System.out.print(escCode + "2J");
			System.out.print(escCode + "1;1H");
			long lines = Machine.m.ip;
			for (i = 0; i < SHOW_STEP_LINES; i++) {
				if (lines >= 4)
					lines -= 4;
				else
					System.out.println();
			}
			while (lines != Machine.m.ip) {
				try {
					lines = Machine.m.unasblr(lines,1);
				} catch(BreakException e) {
					lines += 4;
					System.out.println();
					System.out.println(">>>>>>EXCEPTION1<<<<<<");
					return Machine.m.ip;
				}
			}
			System.out.print(escCode + "7m");
			try {
				a = Machine.m.ip;
				lines = Machine.m.unasblr(a,1);
			} catch(BreakException e) 
			{
				System.out.println(e);
			}
			System.out.print(escCode + "27m");
			try {
				Machine.m.unasblr(lines,SHOW_STEP_LINES);
			}catch(BreakException e1)
			{System.out.println(e1);}
		}
		else {
			System.out.print("next instruction:\n");
			try 
			{
				Machine.m.unasblr(Machine.m.ip,1);
			}
			catch(BreakException e)
			{System.out.println(e);} 
		}
		cmd_show_registers(true);
		return Machine.m.ip;
	}

	/**
	 * Runs until the current routine's return has executed. sp0 is the stack pointer when stepping
	 * starts, and t and sp are taken before each sim(), so the loop ends just after an instruction
	 * whose byte at ip+3 is 0x56 ran with SP at or above sp0. A return taken deeper in the stack
	 * does not stop it. If the first instruction is such a return, the loop does not run.
	 */
	private long cmd_single_step_out(long at) throws ParseException,IOException {
		long a = -1,t;
		long i;
		if( journal_on ) {
			journal_writer.write("so");
			if (at != -1 )
				journal_writer.write(" "+myToHexString((int)at));
			journal_writer.write("\n");
		}
		if( at != -1 ) Machine.m.ip = at;
		i = Machine.m.ip;
		stop = false;
		try 
		{
			SingleStep = true;
			// sp as the routine stands; a ret taken below it returns from a routine it called
			long sp0 = Machine.m.Registers[LEG.SP].value, sp = sp0;
			t = Memory.doreadbyte(i+3);
			Machine.m.sim();
			SingleStep = false;
			// Stack.search gives the 1-based distance from the top, or -1 when the address is
			// absent; a hit pops that many entries and stops right away.
			long search = ExecStack.search((int)Machine.m.ip);
			if (search > 0) {
				System.out.println("found"+search);
				for (int k = 0; k < search; k++) {
					ExecStack.pop();
					System.out.printf("%08x\n",search);
				}
				// Both endings throw BreakException so they share the display code in the catch
				// block.
				throw new BreakException("Step out",Machine.m.ip);
			}
			// run until this routine's ret has executed
			while (t != 0x56 || sp < sp0) {
				t = Memory.doreadbyte(Machine.m.ip+3);
				sp = Machine.m.Registers[LEG.SP].value;
				Machine.m.sim();
			}
			throw new BreakException("Step out",Machine.m.ip);
		} catch(BreakException e) 
		{
			System.out.println(e);
			if (nwflag == false) {
				String escCode = (char)0x1b + "[";
				System.out.print(escCode + "2J");
				System.out.print(escCode + "1;1H");
				long lines = Machine.m.ip;
				for (i = 0; i < SHOW_STEP_LINES; i++) {
					if (lines >= 4)
						lines -= 4;
					else
						System.out.println();
				}
				while (lines != Machine.m.ip) {
					try {
						lines = Machine.m.unasblr(lines,1);
					} catch(BreakException e1) {
						// Here an instruction that cannot be listed is skipped 4 bytes at a time
						// instead of ending the display.
						lines += 4;
						System.out.println();
					}
				}
				System.out.print(escCode + "7m");
				try {
					a = Machine.m.ip;
					lines = Machine.m.unasblr(a,1);
				} catch(BreakException e1) 
				{
					System.out.println(e1);
				}
				System.out.print(escCode + "27m");
				try {
					Machine.m.unasblr(lines,SHOW_STEP_LINES);
				}catch(BreakException e1)
				{System.out.println(e1);}
			}
			else 
			{
				System.out.println("next instruction:");
				try 
				{
					// In plain mode SHOW_STEP_LINES instructions are listed from the new ip.
					Machine.m.unasblr(Machine.m.ip,SHOW_STEP_LINES);
				}
				catch(BreakException e1)
				{System.out.println(e1);} 
			}
			cmd_show_registers(true);
			return Machine.m.ip;
		}
	}

	/**
	 * Runs from at, or from ip, until ip equals until; with no until it runs until sim() throws a
	 * BreakException. It returns the start address, not the stopping ip, and that becomes
	 * last_disp.
	 */
	private long cmd_go(long at,long until) throws ParseException,IOException 
	{
		if( journal_on ) {
			journal_writer.write("g");
			if (at != -1 )
				journal_writer.write(" "+myToHexString((int)at));
			if (until != -1 )
				journal_writer.write(" "+myToHexString((int)until));
			journal_writer.write("\n");
		}
		if( inJournalFile ) {
			System.out.print("g");
			if (at != -1 )
				System.out.print(" "+myToHexString((int)at));
			if (until != -1 )
				System.out.print(" "+myToHexString((int)until));
			System.out.println();
		}
		if( at != -1 ) Machine.m.ip = at;
		long i = Machine.m.ip;
		stop = false;
		try 
		{
			SingleStep = true;
			Machine.m.sim();
			SingleStep = false;
			if (until != -1) while (Machine.m.ip != until)
				Machine.m.sim();
			else while (true)
				Machine.m.sim();
		} catch(BreakException e) 
		{System.out.println(e);}
		cmd_show_registers(true);
		System.out.println("next instruction:");
		try 
		{
			Machine.m.unasblr(Machine.m.ip,1);
		}
		catch(BreakException e)
		{System.out.println(e);}
		return i;
	}

	private void cmd_journal_uninstall() throws ParseException,IOException 
	{
		journal_on = false;
		journal_filename = "";
		journal_writer.close();
		System.out.printf("journalling stopped\n");
	}

	/**
	 * Any open journal is closed first, and FileWriter(s) empties an existing file of that name.
	 */
	private void cmd_journal_install(String s) throws ParseException,IOException 
	{
		// a journal already open is closed first, so its lines reach its file
		if (journal_on)
			journal_writer.close();
		journal_on = true;
		journal_filename = s;
		journal_writer = new PrintWriter(new FileWriter(s));
		System.out.printf("journalling started\n",s);
	}

	private void cmd_journal_append_install(String s) throws ParseException,IOException 
	{
		if (journal_on)
			journal_writer.close();
		journal_on = true;
		journal_filename = s;
		// FileWriter(s,true) appends; the auto-flush flag acts only on println, printf and format,
		// and the journal uses write(), so lines still wait for close.
		journal_writer = new PrintWriter(new FileWriter(s,true),true);
		System.out.printf("journalling started\n",s);
	}

	/**
	 * k alone prints Machine.m.clock in decimal; k with a value sets it, and the set value is
	 * journalled in hex.
	 */
	private void cmd_clock(long val) throws ParseException 
	{
		if(val != -1) {
			Machine.m.clock = val; 
			if( journal_on ) 
				journal_writer.write("k "+myLongToHexString(val)+"\n");
		}
		else {
			System.out.printf("%d cycles (decimal)\n",Machine.m.clock);
			if( journal_on ) 
				journal_writer.write("k\n");
		}
	}

	/**
	 * Every address in the inclusive range gets a counter of 0; this also resets counters that
	 * already exist.
	 */
	private void cmd_set_trace(long addr_ini, long addr_fin) throws ParseException 
	{
		if( journal_on ) {
			journal_writer.write("t "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				journal_writer.write(" "+(myToHexString((int)addr_fin)));
			journal_writer.write("\n");
		}
		Traces.put(addr_ini,0L);
		while (addr_ini <= addr_fin) 
			Traces.put(addr_ini++,0L);
	}

	private void cmd_show_traces() throws ParseException {
		if( journal_on )
			journal_writer.write("t\n");
		if( Traces.isEmpty() ) {
			System.out.println("no trace points"); 
			return; 
		}
		System.out.println("trace points: ");
		Set<Long> kks = Traces.keySet();
		long i;
		for (Long it : kks)
		{
			i =  Traces.get(it);
			// A symbol name padded to 12 characters and an 8-digit address plus 4 spaces take the
			// same width, so the counts line up.
			if (UserSymbolsInv.containsKey(it))
				System.out.printf("%-12s",UserSymbolsInv.get(it));
			else
				System.out.printf("%08x    ",it);
			System.out.printf("%8d\n",i);
		}
	}

	/**
	 * Removes counters over the same inclusive range rule as cmd_set_trace.
	 */
	private void cmd_remove_trace(long addr_ini, long addr_fin) throws ParseException 
	{
		if (journal_on) {
			journal_writer.write("t "+(myToHexString((int)addr_ini)));
			if (addr_fin != -1)
				journal_writer.write(" "+(myToHexString((int)addr_fin)));
			journal_writer.write(" -\n");
		}
		Traces.remove(addr_ini);
		while (addr_ini <= addr_fin) 
			Traces.remove(addr_ini++);
	}

	private void cmd_remove_traces() throws ParseException 
	{
		if (journal_on)
			journal_writer.write("t -\n");
		Traces.clear();
	}

	/** Generated Token Manager. */
	public jsimTokenManager token_source;
	/**
	 * Character stream that feeds token_source; ReInit points it at a new input.
	 */
	SimpleCharStream jj_input_stream;
	/** Current token. */
	public Token token;
	/** Next token. */
	public Token jj_nt;
	/**
	 * Kind of the next token, or -1 when it still has to be fetched; it is reset after every
	 * consume.
	 */
	private int jj_ntk;
	/**
	 * Counts consumed tokens; a choice point stores it in jj_la1 when it fails, so only failures
	 * at the current position are reported.
	 */
	private int jj_gen;
	/**
	 * One entry per choice point, 37 in all, each holding the jj_gen at which it last failed.
	 */
	final private int[] jj_la1 = new int[37];
	/**
	 * Per choice point, bit j of jj_la1_0 marks token kind j and bit j of jj_la1_1 marks kind 32+j
	 * as expected there.
	 */
	static private int[] jj_la1_0;
	static private int[] jj_la1_1;
	static {
		jj_la1_init_0();
		jj_la1_init_1();
	}
	private static void jj_la1_init_0() {
		jj_la1_0 = new int[] {0xffffffe0,0xffffffe0,0x0,0x0,0x20,0x20,0x0,0x20,0x20,0x0,0x20,0x20,0x20,0x20,0x0,0x0,0x0,0x0,0x10,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x20,0x20,0x20,0x20,0x20,0x20,0x0,0x20,0x20,0xffffffe0,0x20,};
	}
	private static void jj_la1_init_1() {
		jj_la1_1 = new int[] {0x277ffe,0x77ffe,0xc00000,0x1,0x70000,0x70000,0x1,0x70000,0x70000,0x1,0x70000,0x70000,0x70000,0x70000,0x120000,0x120000,0x120000,0x20000,0x0,0x1,0x20000,0x10000,0x100001,0x100001,0x100001,0x100001,0x70000,0x70000,0x70000,0x70000,0x70000,0x70000,0x1,0x70000,0x70000,0x77ffe,0x70000,};
	}

 	/** Constructor with InputStream. */
	public jsim(InputStream str) {
		// With no encoding, SimpleCharStream uses its default.
		this(str, null);
	}
 	/** Constructor with InputStream and supplied encoding */
	public jsim(InputStream str, String encoding) {
		// UnsupportedEncodingException is wrapped as unchecked so the constructor declares
		// nothing.
		try { jj_input_stream = new SimpleCharStream(str, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
		token_source = new jsimTokenManager(jj_input_stream);
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		// Starting at -1 means no choice point matches the initial jj_gen of 0.
		for (int i = 0; i < 37; i++) jj_la1[i] = -1;
	}

 	/** Reinitialise. */
	public void ReInit(InputStream stream) {
		ReInit(stream, null);
	}
 	/** Reinitialise. */
	public void ReInit(InputStream stream, String encoding) {
		// main calls this after every Reader return, so each restart begins with an empty token
		// list and fresh error records.
		try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
		token_source.ReInit(jj_input_stream);
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 37; i++) jj_la1[i] = -1;
	}

 	/** Constructor. */
	public jsim(Reader stream) {
		jj_input_stream = new SimpleCharStream(stream, 1, 1);
		token_source = new jsimTokenManager(jj_input_stream);
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 37; i++) jj_la1[i] = -1;
	}

 	/** Reinitialise. */
	public void ReInit(Reader stream) {
		jj_input_stream.ReInit(stream, 1, 1);
		token_source.ReInit(jj_input_stream);
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 37; i++) jj_la1[i] = -1;
	}

 	/** Constructor with generated Token Manager. */
	public jsim(jsimTokenManager tm) {
		token_source = tm;
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 37; i++) jj_la1[i] = -1;
	}

 	/** Reinitialise. */
	public void ReInit(jsimTokenManager tm) {
		token_source = tm;
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 37; i++) jj_la1[i] = -1;
	}

	/**
	 * Moves to the next token, using one already fetched by lookahead, and checks its kind. On a
	 * mismatch it restores the old token and throws with the wanted kind; kind -1 never matches
	 * and is used to force a ParseException.
	 */
	private Token jj_consume_token(int kind) throws ParseException {
		Token oldToken;
		if ((oldToken = token).next != null) token = token.next;
		else token = token.next = token_source.getNextToken();
		jj_ntk = -1;
		if (token.kind == kind) {
			jj_gen++;
			return token;
		}
		token = oldToken;
		jj_kind = kind;
		throw generateParseException();
	}

	/** Get the next Token. */
	final public Token getNextToken() {
		if (token.next != null) token = token.next;
		else token = token.next = token_source.getNextToken();
		jj_ntk = -1;
		jj_gen++;
		return token;
	}

	/** Get the specific Token. */
	final public Token getToken(int index) {
		Token t = token;
		for (int i = 0; i < index; i++) {
			if (t.next != null) t = t.next;
			else t = t.next = token_source.getNextToken();
		}
		return t;
	}

	/**
	 * Looks at the next token without consuming it, fetching and linking it if needed, and caches
	 * its kind.
	 */
	private int jj_ntk() {
		if ((jj_nt=token.next) == null)
			return (jj_ntk = (token.next=token_source.getNextToken()).kind);
		else
			return (jj_ntk = jj_nt.kind);
	}

	private List<int[]> jj_expentries = new ArrayList<int[]>();
	private int[] jj_expentry;
	private int jj_kind = -1;

	/** Generate ParseException. */
	public ParseException generateParseException() {
		jj_expentries.clear();
		boolean[] la1tokens = new boolean[60];
		if (jj_kind >= 0) {
			la1tokens[jj_kind] = true;
			jj_kind = -1;
		}
		// Only choice points that failed at this token position count, because their jj_la1 entry
		// equals jj_gen.
		for (int i = 0; i < 37; i++) {
			if (jj_la1[i] == jj_gen) {
				for (int j = 0; j < 32; j++) {
					if ((jj_la1_0[i] & (1<<j)) != 0) {
						la1tokens[j] = true;
					}
					if ((jj_la1_1[i] & (1<<j)) != 0) {
						la1tokens[32+j] = true;
					}
				}
			}
		}
		for (int i = 0; i < 60; i++) {
			if (la1tokens[i]) {
				jj_expentry = new int[1];
				jj_expentry[0] = i;
				jj_expentries.add(jj_expentry);
			}
		}
		int[][] exptokseq = new int[jj_expentries.size()][];
		for (int i = 0; i < jj_expentries.size(); i++) {
			exptokseq[i] = jj_expentries.get(i);
		}
		// tokenImage from jsimConstants gives the printable names for the expected kinds.
		return new ParseException(token, exptokseq, tokenImage);
	}

	/** Enable tracing. */
	final public void enable_tracing() {
	}

	/** Disable tracing. */
	final public void disable_tracing() {
	}

}
