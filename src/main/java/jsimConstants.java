/**
 * Token kind numbers for the command parser; each value is the index of its text in tokenImage.
 */
public interface jsimConstants
{

  /**
   * End of File
   */
  int EOF = 0;
  /**
   * RegTok
   */
  int REGISTER = 4;
  /**
   * CurrentIP
   */
  int CURIP = 5;
  /**
   * display
   */
  int DISPLAY = 6;
  /**
   * FillByte
   */
  int FILLBYTE = 7;
  /**
   * FillWord
   */
  int FILLWORD = 8;
  /**
   * inspect
   */
  int INSPECTBYTE = 9;
  /**
   * InspectWord
   */
  int INSPECTWORD = 10;
  /**
   * load
   */
  int LOADFILE = 11;
  /**
   * read registers
   */
  int SHOWREGISTERS = 12;
  /**
   * list symbols
   */
  int SYMBOLS = 13;
  /**
   * breakpoints
   */
  int BREAKS = 14;
  /**
   * ExecuteBreakpoints
   */
  int XBREAKS = 15;
  /**
   * ReadBreakpoints
   */
  int RBREAKS = 16;
  /**
   * WriteBreakpoints
   */
  int WBREAKS = 17;
  /**
   * quit
   */
  int QUIT = 18;
  /**
   * singlestep, don't step into
   */
  int SINGLESTEP = 19;
  /**
   * singlestep in
   */
  int SINGLESTEPIN = 20;
  /**
   * singlestep out
   */
  int SINGLESTEPOUT = 21;
  /**
   * unassemble
   */
  int UNASSEMBLE = 22;
  /**
   * clock
   */
  int CLOCK = 23;
  /**
   * trace -- like SINGLESTEP but without breakpoints
   */
  int TRACE = 24;
  /**
   * go
   */
  int GO = 25;
  /**
   * journal
   */
  int JOURNAL = 26;
  /**
   * journal append
   */
  int JOURNALAPPEND = 27;
  /**
   * LoadCommands
   */
  int LOADCOMMANDS = 28;
  /**
   * LoadXCommands
   */
  int LOADXCOMMANDS = 29;
  /**
   * MODE
   */
  int MODE = 30;
  /**
   * SHOWSTATE
   */
  int SHOWSTATE = 31;
  /**
   * stop
   */
  int STOP = 32;
  /**
   * help
   */
  int HELP = 33;
  /**
   * BreakpointsHelp
   */
  int HELPB = 34;
  /**
   * CommandsHelp
   */
  int HELPC = 35;
  /**
   * DisplayHelp
   */
  int HELPD = 36;
  /**
   * FillHelp
   */
  int HELPF = 37;
  /**
   * GoHelp
   */
  int HELPG = 38;
  /**
   * InspectHelp
   */
  int HELPI = 39;
  /**
   * JournalHelp
   */
  int HELPJ = 40;
  /**
   * ClockHelp
   */
  int HELPK = 41;
  /**
   * LoadHelp
   */
  int HELPL = 42;
  /**
   * QuitHelp
   */
  int HELPQ = 43;
  /**
   * RegistersHelp
   */
  int HELPR = 44;
  /**
   * SingleStepHelp
   */
  int HELPS = 45;
  /**
   * TraceHelp
   */
  int HELPT = 46;
  /**
   * UnassembleHelp
   */
  int HELPU = 47;
  /**
   * NUMH (Hexadecimal NUMBER)
   */
  int NUMH = 48;
  /**
   * id
   */
  int ID = 49;
  /**
   * NUMD (decimal NUMBER)
   */
  int NUMD = 50;
  /**
   * STRING
   */
  int STR = 51;
  /**
   * filename
   */
  int FILENAME = 52;
  /**
   * Newline
   */
  int EOL = 53;
  /**
   * Soma (add)
   */
  int SOMA = 54;
  /**
   * Subtr (subtract)
   */
  int SUBTR = 55;
  /**
   * Multiply
   */
  int MULTIPL = 56;
  /**
   * Divide
   */
  int DIVIDE = 57;
  /**
   * Percent (modulo)
   */
  int MODULO = 58;
  /**
   * CATCH_ALL
   */
  int CATCH_ALL = 59;

  /**
   * Lexical state.
   */
  int DEFAULT = 0;

  /**
   * Literal token values.
   */
  String[] tokenImage = {
      "<EOF>",
      "\" \"",
      "\"\\t\"",
      "\"\\r\"",
      "<REGISTER>",
      "\"$\"",
      "\"D\"",
      "<FILLBYTE>",
      "\"FW\"",
      "<INSPECTBYTE>",
      "\"IW\"",
      "\"L\"",
      "\"R\"",
      "\"C\"",
      "\"B\"",
      "\"BX\"",
      "\"BR\"",
      "\"BW\"",
      "\"Q\"",
      "\"S\"",
      "\"SI\"",
      "\"SO\"",
      "\"U\"",
      "\"K\"",
      "\"T\"",
      "\"G\"",
      "\"J\"",
      "\"JA\"",
      "\"LC\"",
      "\"LX\"",
      "\"M\"",
      "\"X\"",
      "\"~\"",
      "<HELP>",
      "\"B?\"",
      "\"C?\"",
      "\"D?\"",
      "\"F?\"",
      "\"G?\"",
      "<HELPI>",
      "\"J?\"",
      "\"K?\"",
      "<HELPL>",
      "\"Q?\"",
      "\"R?\"",
      "\"S?\"",
      "\"T?\"",
      "\"U?\"",
      "<NUMH>",
      "<ID>",
      "<NUMD>",
      "<STR>",
      "<FILENAME>",
      "\"\\n\"",
      "\"+\"",
      "\"-\"",
      "\"*\"",
      "\"/\"",
      "\"%\"",
      "<CATCH_ALL>",
  };

}
