/*
 * Emulates a small processor whose state lives in static fields: sixteen registers, the
 * instruction pointer, a flag word, a step clock and the scratch result res. The constructor must
 * run first, since it fills the register array and the set of opcodes followed by a second 4-byte
 * word. Each sim call is one step: scheduled I/O commands, at most one queued interrupt, a checked
 * fetch, execution, then an advance of ip by 4 or 8. Arithmetic and shift helpers leave their
 * value in res and set flags for sim to copy back, and halts, breakpoints and exits surface as
 * BreakException.
 */
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

//
// LEG emulates the instruction set execution
//
public class LEG {

   /**
    * fetchInstr accepts register numbers 0..MAXREGS-1 only; SP and FP are the last two slots,
    * which the constructor labels sp and fp while the rest become r0 to r13.
    */
   public static final int MAXREGS = 16;
   public static final int SP = 15;
   public static final int FP = 14;
   public static final int MAXFLAGS = 7; 
   /**
    * The constructor creates all sixteen entries; until then the slots are null, so fetching or
    * running before a LEG is built fails.
    */
   public static Register[] Registers = new Register[MAXREGS];
   /**
    * Address of the instruction sim runs next; fetchInstr, ufetchInstr and unasblr take their own
    * copy as a parameter, so within this class only sim and intr move it.
    */
   public static long ip = 0;
   public static long flags = 0;
   /**
    * Incremented once at the start of every sim step; IO.mapCmd is keyed by this count to schedule
    * commands for a given step.
    */
   public static long clock = 0;

   /**
    * Written by the arithmetic, logic and shift helpers and read by the flag helpers; sim then
    * copies it into the destination register, except for cmp and test, which keep only the flags.
    */
   public static long res = 0; 
   
   /**
    * Reads the word at sp and then raises sp by 4, undoing push; the stack grows toward lower
    * addresses and sp points at the most recently pushed word.
    */
   public static long pop () throws BreakException
      {
         long val = Memory.readword(Registers[SP].value);
         Registers[SP].value += 4;
         return val; 
      }
      
   /**
    * sp is lowered before the write, so it ends on the new word: with sp = 0x1000 the value lands
    * at 0xFFC and sp becomes 0xFFC.
    */
   public static void push (long val) throws BreakException
      {
         Registers[SP].value -= 4; 
         Memory.writeword (Registers[SP].value, val);
      }

   /**
    * Set by the wait instruction while sim keeps re-running it; an interrupt taken in that state
    * first steps ip past the wait so the handler returns to the next instruction.
    */
   public static boolean in_wait_instr = false;

   /**
    * printflags, the flag helpers and the conditional jumps all test these masks against
    * LEG.flags.
    */
   public static final Flag CF = new Flag ("C", 0x1);
   public static final Flag ZF = new Flag ("Z", 0x2);
   public static final Flag NF = new Flag ("N", 0x4);
   public static final Flag TF = new Flag ("T", 0x8);
   public static final Flag IF = new Flag ("I", 0x10);
   public static final Flag VF = new Flag ("V", 0x20);
   public static final Flag SF = new Flag ("S", 0x40);

   /**
    * Bit 31, used to read the sign of a 32-bit operand or result.
    */
   public static final long MASK_32_SIGNBIT = 0x80000000L;
   public static final long MASK_OVFBIT     = 0xC0000000;
   /**
    * Low 32 bits; Z depends only on these, so bits that a carry or shift pushes above bit 31 in
    * res never affect it.
    */
   public static final long MASK_32_BITS    = 0xFFFFFFFFL;


   /**
    * Opcodes, stored as Byte objects, whose instruction is followed by a 4-byte operand word: set,
    * ld, st, ldb and stb with a full address or value, jmp and call to a full address. Fetch and
    * disassembly read that word only for these, and every other instruction gets imm32 = -1.
    */
   public static Set TwoWordInstructions = new HashSet ();

   /**
    * File numbers compared with r0 by the read, write and putc services in intr.
    */
   public static final int STDIN      = 0;
   public static final int STDOUT     = 1;

   /**
    * Interrupt number whose services intr emulates while its vector slot is zero; the remaining
    * constants are service codes passed in r7.
    */
   public static final byte SYSCALL       = 0x55;
   public static final byte SYSEXIT       = 0x01;
   public static final byte SYSREAD       = 0x03;
   public static final byte SYSWRITE      = 0x04;
   public static final byte SYSPRINT      = 0x21;
   public static final byte SYSPUTC       = 0x22;


   public LEG () {
      int regCount = 0;
      // i stops at SP-2 = 13, so fourteen general registers r0..r13 fill slots 0..13 and regCount
      // ends at 14, where fp and sp follow in the slots FP and SP name.
      for (int i = 0; i < LEG.SP-1; ++i) 
         Registers[regCount++] = new Register ("r"+i);
      Registers[regCount++] = new Register ("fp");
      Registers[regCount++] = new Register ("sp");
      // The processor starts in supervisor mode, so cli, sti and iret are usable until drop or
      // setProcessorMode("user") clears S.
      LEG.flags |= LEG.SF.mask;
      // Being a set, a second construction adds nothing new here, while the register slots above
      // are replaced with fresh Register objects.
      TwoWordInstructions.add ((byte) 2);
      TwoWordInstructions.add ((byte) 3);
      TwoWordInstructions.add ((byte) 5);
      TwoWordInstructions.add ((byte) 7);
      TwoWordInstructions.add ((byte) 9);
      TwoWordInstructions.add ((byte) 32);
      TwoWordInstructions.add ((byte) 84);
   }

   /**
    * Prints the mode taken from the S flag, with no newline.
    */
   public static void printmode () {
      System.out.print ("  mode: " + (((LEG.flags & LEG.SF.mask) != 0) ? "supervisor" : "user"));
   }

   /**
    * Any string other than "user" or "supervisor" leaves the flags unchanged; a null mode throws
    * NullPointerException from equals.
    */
   public void setProcessorMode (String mode) {
      if (mode.equals ("user")) {
         LEG.flags &= ~LEG.SF.mask;
      } else if (mode.equals ("supervisor"))
         LEG.flags |= LEG.SF.mask;
   }

   /**
    * Decodes one instruction for the disassembler: the bytes at ip..ip+3 hold reg2, reg1, imm8 and
    * the opcode in that order, so a header at 0x100 has its opcode at 0x103, and the operand word
    * at ip+4 is read only for two-word opcodes. The parameter shadows the static ip, so the
    * processor's ip never moves. Unlike fetchInstr it goes through doreadbyte and doreadword,
    * touches no trace counters or breakpoints, and does not check register numbers.
    */
   public static Instruction ufetchInstr (long ip) throws BreakException {
         Instruction instruction = new Instruction ();
         instruction.reg2 = Memory.doreadbyte (ip++);
         instruction.reg1 = Memory.doreadbyte (ip++);
         instruction.imm8 = Memory.doreadbyte (ip++);
         instruction.code = Memory.doreadbyte (ip++);
         // A one-word instruction gets imm32 = -1, the marker sim uses to advance ip by 4 instead
         // of 8.
         if (LEG.TwoWordInstructions.contains (instruction.code)) {
            instruction.imm32 = Memory.doreadword (ip);
            ip += 4;
         } else instruction.imm32 = -1;
         return instruction;
      }

   /**
    * Same byte layout as ufetchInstr, read through Memory.readbyte and readword, with checks in a
    * fixed order: bump the trace counter for the instruction, stop on an execution breakpoint
    * there unless single-stepping, reject register numbers of 16 or more, then stop on a
    * breakpoint set on the operand word. After the four header reads ip-4 is the instruction's own
    * address.
    */
   public static Instruction fetchInstr (long ip) throws BreakException {
         Instruction instruction = new Instruction ();
         instruction.reg2 = Memory.readbyte (ip++);
         instruction.reg1 = Memory.readbyte (ip++);
         instruction.imm8 = Memory.readbyte (ip++);
         instruction.code = Memory.readbyte (ip++);
         // Only addresses already present in jsim.Traces are counted; others are never added.
         // Counting comes before the breakpoint check, so an instruction that stops on a
         // breakpoint is still counted.
         if (jsim.Traces.containsKey(ip-4)) {
            Long counter = jsim.Traces.get(ip-4);
            counter++;
            jsim.Traces.put(ip-4, counter);
         }
         // In single-step mode execution breakpoints are not checked at all.
         if (!jsim.SingleStep && jsim.XBreaks.contains(ip-4)) {
            throw new BreakException ("EXECUTION BREAK", ip-4);
         }
         // Masking with 0xFF reads the register bytes as unsigned, so a byte such as 0x90 (144) is
         // rejected rather than used as a negative index; after this check sim can index Registers
         // without bounds errors.
         if ((instruction.reg1 & 0xFF) >= MAXREGS || (instruction.reg2 & 0xFF) >= MAXREGS)
            throw new BreakException ("INVALID REGISTER", ip-4);
         if (LEG.TwoWordInstructions.contains (instruction.code)) {
             // A breakpoint on the operand word of a two-word instruction also stops execution,
             // reported at ip, which now holds the operand's address.
             if (!jsim.SingleStep && jsim.XBreaks.contains(ip)) {
                throw new BreakException ("EXECUTION BREAK", ip);
             }
            instruction.imm32 = Memory.readword (ip);
            ip += 4;
         } else instruction.imm32 = -1;
         return instruction;
      }

   /**
    * Prints count instructions from ip, one line each plus a second line for the operand word of
    * two-word instructions, and returns the address after the last one so a caller can continue
    * listing from there. Header bytes print opcode first, the reverse of their memory order. A
    * count of zero or less prints nothing and returns ip unchanged.
    */
   public static long unasblr (long ip, long count) throws BreakException
      {
         while (count > 0) {
            Instruction instruction = ufetchInstr(ip);
            // Addresses with a user symbol get "name:" in the label column and others an empty
            // padded column, so all mnemonics start at the same place.
            if (jsim.UserSymbolsInv.containsKey(ip)) {
               System.out.printf ("%08x [%02x %02x %02x %02x] %-20s ", ip, instruction.code, instruction.imm8, instruction.reg1, instruction.reg2, jsim.UserSymbolsInv.get(ip)+":");
            } else System.out.printf ("%08x [%02x %02x %02x %02x] %-20s ", ip, instruction.code, instruction.imm8, instruction.reg1, instruction.reg2, "");

            // ufetchInstr does not check register numbers, so indexing Registers can throw here;
            // the catch just ends the line and the listing goes on.
            try {

               switch (instruction.code) {
                  case 0:
                     System.out.printf ("mov  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 1:
                     System.out.printf ("set  %s,0x%02x\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 2:
                      // When the operand word equals a symbol's address the symbol name replaces
                      // the hex value; every two-word form below uses the same lookup.
                      if (jsim.UserSymbolsInv.containsKey(instruction.imm32)) {
                        System.out.printf ("set  %s,%s\n", LEG.Registers[instruction.reg1].name, jsim.UserSymbolsInv.get(instruction.imm32));
                     } else System.out.printf ("set  %s,0x%x\n", LEG.Registers[instruction.reg1].name, instruction.imm32);
                        break;
                  case 3:
                      if (jsim.UserSymbolsInv.containsKey(instruction.imm32)) {
                        System.out.printf ("ld   %s,%s\n", LEG.Registers[instruction.reg1].name, jsim.UserSymbolsInv.get(instruction.imm32));
                     } else System.out.printf ("ld   %s,0x%x\n", LEG.Registers[instruction.reg1].name, instruction.imm32);
                        break;
                  case 4: 
                     // imm8 is a signed byte, so a negative offset prints with its own minus sign
                     // as [r2-8], a positive one as [r2+8], and zero as plain [r2].
                     if (instruction.imm8 != 0)
                         if (instruction.imm8 > 0) System.out.printf ("ld   %s,[%s+%d]\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name, instruction.imm8);
                         else System.out.printf ("ld   %s,[%s%d]\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name, instruction.imm8);
                     else System.out.printf ("ld   %s,[%s]\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 5:
                      if (jsim.UserSymbolsInv.containsKey(instruction.imm32)) {
                        System.out.printf ("st   %s,%s\n", jsim.UserSymbolsInv.get(instruction.imm32), LEG.Registers[instruction.reg2].name);
                     } else System.out.printf ("st   0x%x,%s\n", instruction.imm32, LEG.Registers[instruction.reg2].name);
                        break;
                  case 6: 
                     if (instruction.imm8 != 0)
                         if (instruction.imm8 > 0) System.out.printf ("st   [%s+%d],%s\n", LEG.Registers[instruction.reg1].name, instruction.imm8, LEG.Registers[instruction.reg2].name);
                         else System.out.printf ("st   [%s%d],%s\n", LEG.Registers[instruction.reg1].name, instruction.imm8, LEG.Registers[instruction.reg2].name);
                     else System.out.printf ("st   [%s],%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 7:
                      if (jsim.UserSymbolsInv.containsKey(instruction.imm32)) {
                        System.out.printf ("ldb  %s,%s\n", LEG.Registers[instruction.reg1].name, jsim.UserSymbolsInv.get(instruction.imm32));
                     } else System.out.printf ("ldb  %s,0x%x\n", LEG.Registers[instruction.reg1].name, instruction.imm32);
                        break;
                  case 8: 
                     if (instruction.imm8 != 0)
                         if (instruction.imm8 > 0) System.out.printf ("ldb  %s,[%s+%d]\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name, instruction.imm8);
                         else System.out.printf ("ldb  %s,[%s%d]\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name, instruction.imm8);
                     else System.out.printf ("ldb  %s,[%s]\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 9:
                      if (jsim.UserSymbolsInv.containsKey(instruction.imm32)) {
                        System.out.printf ("stb  %s,%s\n", jsim.UserSymbolsInv.get(instruction.imm32), LEG.Registers[instruction.reg2].name);
                     } else System.out.printf ("stb  0x%x,%s\n", instruction.imm32, LEG.Registers[instruction.reg2].name);
                        break;
                  case 10: 
                     if (instruction.imm8 != 0)
                         if (instruction.imm8 > 0) System.out.printf ("stb  [%s+%d],%s\n", LEG.Registers[instruction.reg1].name, instruction.imm8, LEG.Registers[instruction.reg2].name);
                         else System.out.printf ("stb  [%s%d],%s\n", LEG.Registers[instruction.reg1].name, instruction.imm8, LEG.Registers[instruction.reg2].name);
                     else System.out.printf ("stb  [%s],%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 16: System.out.printf ("add  %s,0x%02x\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 17: System.out.printf ("add  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 18: System.out.printf  ("sub  %s,0x%02x\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 19: System.out.printf ("sub  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 20: System.out.printf ("cmp  %s,0x%02x\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 21: System.out.printf ("cmp  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 22: System.out.printf ("adc  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 23: System.out.printf ("sbb  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 31: 
                  case 34: 
                  case 35: 
                  case 36: 
                  case 37: 
                  case 38: 
                  case 39: 
                  case 40: 
                  case 41: 
                  case 42: 
                  case 43:
                  case 44: 
                  case 46:
                  case 47:
                     // Relative targets count from the address after this one-word instruction,
                     // matching sim, which adds imm8 and then the usual 4. A jz at 0x100 with imm8
                     // = 0x10 targets 0x114; with imm8 = -8 it targets 0xFC.
                     long target = ip+4+instruction.imm8;
                     String label;
                     if (jsim.UserSymbolsInv.containsKey(target)) {
                        label = jsim.UserSymbolsInv.get(target);
                     } else label = "0x"+Long.toHexString(target);  
                     switch (instruction.code) {
                        case 31: System.out.printf ("jna   %s\n", label);
                           break;
                        case 34: System.out.printf ("jc   %s\n", label);
                           break;
                        case 35: System.out.printf ("jnc  %s\n", label);
                           break;
                        case 36: System.out.printf ("jz   %s\n", label);
                           break;
                        case 37: System.out.printf ("jnz  %s\n", label);
                           break;
                        case 38: System.out.printf ("jo   %s\n", label);
                           break;
                        case 39: System.out.printf ("jno  %s\n", label);
                           break;
                        case 40: System.out.printf ("js   %s\n", label);
                           break;
                        case 41: System.out.printf ("jns  %s\n", label);
                           break;
                        case 42: System.out.printf ("jl   %s\n", label);
                           break;
                        case 43: System.out.printf ("jle  %s\n", label);
                           break;
                        case 44: System.out.printf ("jg   %s\n", label);
                           break;
                        case 46: System.out.printf ("jge  %s\n", label);
                           break;
                        case 47: System.out.printf ("ja   %s\n", label);
                           break;
                      }
                        break;
                  case 32: 
                      if (jsim.UserSymbolsInv.containsKey(instruction.imm32)) {
                        System.out.printf ("jmp  %s\n", jsim.UserSymbolsInv.get(instruction.imm32));
                     } else System.out.printf ("jmp  0x%x\n", instruction.imm32);
                        break;
                  // Register jumps show reg2, the field sim reads for the target.
                  case 33: System.out.printf ("jmp  %s\n", LEG.Registers[instruction.reg2].name);
                        break;
                  case 48: System.out.printf ("and  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 49: 
                           System.out.printf ("or   %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 50: 
                           System.out.printf ("xor  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 51: 
                           System.out.printf ("test %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 52: 
                           System.out.printf ("not  %s\n", LEG.Registers[instruction.reg1].name);
                        break;
                  case 64: 
                           System.out.printf ("shr  %s,%d\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 65: 
                           System.out.printf ("shr  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 66: 
                           System.out.printf ("shl  %s,%d\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 67: 
                           System.out.printf ("shl  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 68: 
                           System.out.printf ("sar  %s,%d\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 69: 
                           System.out.printf ("sar  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 70: 
                           System.out.printf ("rol  %s,%d\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 71: 
                           System.out.printf ("rol  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 72: 
                           System.out.printf ("ror  %s,%d\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 73: 
                           System.out.printf ("ror  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 74: 
                           System.out.printf ("rcl  %s,%d\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 75: 
                           System.out.printf ("rcl  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 76: 
                           System.out.printf ("rcr  %s,%d\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 77: 
                           System.out.printf ("rcr  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 80: 
                           // push shows reg2 and pop shows reg1, the same fields sim uses for
                           // each.
                           System.out.printf ("push %s\n", LEG.Registers[instruction.reg2].name);
                        break;
                  case 81: 
                           System.out.printf ("pop  %s\n", LEG.Registers[instruction.reg1].name);
                        break;
                  case 82: System.out.printf ("pushf\n");
                        break;
                  case 83: System.out.printf ("popf\n");
                        break;
                  case 84: 
                      if (jsim.UserSymbolsInv.containsKey(instruction.imm32)) {
                        System.out.printf ("call %s\n", jsim.UserSymbolsInv.get(instruction.imm32));
                     } else System.out.printf ("call 0x%x\n", instruction.imm32);
                        break;
                  case 85: 
                           System.out.printf ("call %s\n", LEG.Registers[instruction.reg2].name);
                        break;
                  case 86: 
                           System.out.printf ("ret\n");
                        break;
                  case 87: 
                           System.out.printf ("sys  0x%02x\n", instruction.imm8);
                        break;
                  case 88: System.out.printf ("iret\n");
                        break;
                  case 96: System.out.printf ("in   %s,0x%02x\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 97: System.out.printf ("in   %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 98: System.out.printf ("inb  %s,0x%02x\n", LEG.Registers[instruction.reg1].name, instruction.imm8);
                        break;
                  case 99: System.out.printf ("inb  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 100: System.out.printf ("out  0x%02x,%s\n", instruction.imm8, LEG.Registers[instruction.reg2].name);
                        break;
                  case 101: System.out.printf ("out  %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 102: System.out.printf ("outb 0x%02x,%s\n", instruction.imm8, LEG.Registers[instruction.reg2].name);
                        break;
                  case 103: System.out.printf ("outb %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 112: System.out.printf ("clc\n");
                        break;
                  case 113: System.out.printf ("stc\n");
                        break;
                  case 114: System.out.printf ("cli\n");
                        break;
                  case 115: System.out.printf ("sti\n");
                        break;
                  case 116: System.out.printf ("hlt\n");
                        break;
                  case 117: System.out.printf ("imul %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 118: System.out.printf ("idiv %s,%s\n", LEG.Registers[instruction.reg1].name, LEG.Registers[instruction.reg2].name);
                        break;
                  case 119: System.out.printf ("wait\n");
                        break;
                  case 120: System.out.printf ("drop\n");
                        break;
                  // Opcodes with no case still advance by one word, or by two if listed in
                  // TwoWordInstructions.
                  default: System.out.printf ("not a instruction\n");
               }
            } catch (Exception e) {System.out.println("");}
            // The second line shows the operand word's address and its bytes; ip moves over the
            // word here and over the header below, 8 bytes in all.
            if (TwoWordInstructions.contains(instruction.code)) {
               ip += 4;
               // b0..b3 take imm32's bytes from bit 24 down to bit 0, so 0x12345678 prints as [12
               // 34 56 78], most significant first.
               byte b3 = (byte)(instruction.imm32 & 0xFF);
               byte b2 = (byte)((instruction.imm32 >> 8) & 0xFF);
               byte b1 = (byte)((instruction.imm32 >> 16) & 0xFF);
               byte b0 = (byte)((instruction.imm32 >> 24) & 0xFF);
               System.out.printf ("%08x [%02x %02x %02x %02x]\n", ip, b0, b1, b2, b3);
            }
            ip += 4;
            --count;
         }
         return ip;
      }

   public static void printflags () {
         if (((LEG.flags & LEG.SF.mask) != 0)) System.out.print (LEG.SF.name);
         if (((LEG.flags & LEG.ZF.mask) != 0)) System.out.print (LEG.ZF.name);
         if (((LEG.flags & LEG.CF.mask) != 0)) System.out.print (LEG.CF.name);
         if (((LEG.flags & LEG.VF.mask) != 0)) System.out.print (LEG.VF.name);
         if (((LEG.flags & LEG.NF.mask) != 0)) System.out.print (LEG.NF.name);
         if (((LEG.flags & LEG.TF.mask) != 0)) System.out.print (LEG.TF.name);
         if (((LEG.flags & LEG.IF.mask) != 0)) System.out.print (LEG.IF.name);
   }


/*** WORD INSTRUCTIONS ***/

   public static void PSZflagsw ()
      {
         // N copies bit 31 of res, read as the sign of a 32-bit result; any bits of res above bit
         // 31 are ignored.
         if (((res & LEG.MASK_32_SIGNBIT) != 0)) LEG.flags |= LEG.NF.mask;
         else LEG.flags &= ~LEG.NF.mask;   
         // Z looks only at the low word: shl of 0x80000000 by 1 leaves res = 0xFFFFFFFF00000000,
         // whose low word is zero, so Z is set.
         if ((res & LEG.MASK_32_BITS) != 0) LEG.flags &= ~LEG.ZF.mask;
         else LEG.flags |= LEG.ZF.mask;
      }

   /**
    * Derives C and V for an addition from three sign bits, b1 of the destination, b2 of the source
    * and b3 of res, so res must already be set. Each bit is 0 or 1, and ~b3 & b1 equals b1 when b3
    * is 0 and 0 when b3 is 1, so the expressions work as one-bit logic.
    */
   public static void OCflagw (int d, int s)
      {
         int b1 = ((d & LEG.MASK_32_SIGNBIT) != 0) ?1:0;
         int b2 = ((s & LEG.MASK_32_SIGNBIT) != 0) ?1:0;
         int b3 = (((int)res & LEG.MASK_32_SIGNBIT) != 0) ?1:0;
         // Carry out of bit 31 happens when both operand signs are set, or either is set while the
         // result's is clear: 0xFFFFFFFF + 1 gives res 0 with b1 = 1 and b3 = 0, so C is set.
         if (((b2 & b1) | (~b3&b1) | (~b3&b2)) == 0) 
            LEG.flags &= ~LEG.CF.mask;
          else 
            LEG.flags |= LEG.CF.mask;
         // Overflow needs two operands of equal sign and a result of the other sign: 0x7FFFFFFF +
         // 1 has b1 = b2 = 0 and b3 = 1, so V is set while C stays clear.
         if (((b2 & b1 & ~b3)| (~b2 & ~b1 &b3)) == 0) 
            LEG.flags &= ~LEG.VF.mask;
          else 
            LEG.flags |= LEG.VF.mask;
      } 
      

   /**
    * Same sign-bit scheme for d - s, where C means a borrow.
    */
   public static void OCflagwsub (int d, int s)
      {
         int b1 = ((d & LEG.MASK_32_SIGNBIT) != 0) ?1:0;
         int b2 = ((s & LEG.MASK_32_SIGNBIT) != 0) ?1:0;
         int b3 = (((int)res & LEG.MASK_32_SIGNBIT) != 0) ?1:0;
         // A borrow occurs when the source sign is set and the destination's clear, or the
         // result's sign is set while the destination's is clear or the source's is set: 1 - 2
         // gives -1 with b1 = b2 = 0 and b3 = 1, so C is set.
         if (((b2 & ~b1) | (b3&~b1) | (b3&b2)) == 0) 
            LEG.flags &= ~LEG.CF.mask;
          else 
            LEG.flags |= LEG.CF.mask;
         // Overflow needs operands of opposite sign and a result whose sign differs from the
         // destination's: 0x80000000 - 1 leaves bit 31 of res clear with b1 = 1 and b2 = 0, so V
         // is set.
         if (((~b2 & b1 & ~b3)| (b2 & ~b1 &b3)) == 0) 
            LEG.flags &= ~LEG.VF.mask;
          else 
            LEG.flags |= LEG.VF.mask;
      } 

   public static void addw (long d, long s)
      {
         int dst = (int)d;
         int src = (int)s;
         // Operands are cut to signed 32-bit ints and added in 64 bits, so res can leave the int
         // range; both flag helpers then read res, so it must be set before them.
         res = (long)dst + src;
         PSZflagsw ();
         OCflagw (dst, src);
      }


   public static void adcw (long d, long s)
      {
         int dst = (int)d;
         int src = (int)s;
         res = (long)dst + src;
         // The carry-in is read before OCflagw overwrites C; swapping these steps would add the
         // new carry instead of the old one.
         if (((LEG.flags & LEG.CF.mask) != 0)) ++res;
         PSZflagsw ();
         OCflagw (dst, src);
      }

   public static void subw (long d, long s) 
      {
         int dst = (int)d;
         int src = (int)s;
         // cmp also goes through subw and keeps only the flags it sets.
         res = (long)dst - src;
         PSZflagsw ();
         OCflagwsub (dst, src);
      }

   public static void sbbw (long d, long s)
      {
         int dst = (int)d;
         int src = (int)s;
         res = (long)dst - src;
         // The old C serves as the borrow-in before OCflagwsub replaces it.
         if (((LEG.flags & LEG.CF.mask) != 0)) --res;
         PSZflagsw ();
         OCflagwsub (dst, src);
      }

   public static void idiv (long dl, long r, long dh)
      {
         // dh supplies the high word and dl the low word of a 64-bit dividend: dh = 1 and dl = 0
         // give 0x100000000, and dividing by r = 2 gives 0x80000000, which clears Z.
         long dst = (dh&LEG.MASK_32_BITS)<< 32 | dl;
         // The divisor is the low 32 bits of r taken as unsigned; if those bits are all zero the
         // division throws ArithmeticException.
         long rd = dst/(r & LEG.MASK_32_BITS);
         if (rd == 0) LEG.flags |= LEG.ZF.mask;
         else LEG.flags &= ~LEG.ZF.mask;
         dl = rd;
         dh = dst%r;
      }

   public static void imul (long dl, long r, long dh)
      {
         // The product is formed in 64 bits, and Z is set only when it is zero.
         res = dl*r;
         if (res == 0) LEG.flags |= LEG.ZF.mask;
         else LEG.flags &= ~LEG.ZF.mask;
         // C and V are set together whenever res >> 32 is nonzero: 0x10000 * 0x10000 = 0x100000000
         // sets both, while 3 * 4 = 12 clears both.
         if (res >> 32 == 0) {
            LEG.flags &= ~LEG.CF.mask; 
            LEG.flags &= ~LEG.VF.mask;
         } else {
            LEG.flags |= LEG.CF.mask; 
            LEG.flags |= LEG.VF.mask;
         }
         dl = res & LEG.MASK_32_BITS;
         dh = res >> 32;
      }

   public static void orw (int d, int s)
      {
         // Logic helpers take ints, so res is the int result sign-extended; N and Z come from its
         // low word, and C and V are cleared every time.
         res = d | s;
         PSZflagsw ();
         LEG.flags &= ~LEG.CF.mask;
         LEG.flags &= ~LEG.VF.mask;
      }


   public static void andw (int d, int s)
      {
         // Also serves test, which keeps only the flags.
         res = d & s;
         PSZflagsw ();
         LEG.flags &= ~LEG.CF.mask;
         LEG.flags &= ~LEG.VF.mask;
      }

   public static void notw (int s)
      {
         // notw(0) leaves res = -1, all ones, so N is set and Z cleared.
         res = ~s;
         PSZflagsw ();
         LEG.flags &= ~LEG.CF.mask;
         LEG.flags &= ~LEG.VF.mask;
      }

   public static void xorw (int d, int s)
      {
         // xor of a register with itself yields 0 and sets Z.
         res = d ^ s;
         PSZflagsw ();
         LEG.flags &= ~LEG.CF.mask;
         LEG.flags &= ~LEG.VF.mask;
      }

/*** BIT INSTRUCTIONS ***/

   public static void rcl (int val, byte count)
      {
         int next = 0; // bit rotated out of the top
         // Only counts 0..31 take effect: a count of 33 rotates by 1, and a count of 0 leaves the
         // value and C as they were while N and Z are still refreshed.
         count &= 0x1F; // number of shifts 
         res = val;
         while (count != 0)
         {
            // Bit 31 is captured before the shift and the old C is read before it is replaced, so
            // each step moves C into bit 0 and bit 31 into C: val = 0x80000001 with C clear and
            // count 1 gives low word 0x00000002 with C set.
            next = (int)(res & MASK_32_SIGNBIT);
            res = (res << 1);
            if (((LEG.flags & LEG.CF.mask) != 0)) res |= 1;
            if (next != 0) LEG.flags |= LEG.CF.mask;
            else LEG.flags &= ~LEG.CF.mask;
            --count;
         }
         PSZflagsw ();
         // Every rotate and shift here clears V.
         LEG.flags &= ~LEG.VF.mask;
      }


   public static void rcr (int val, byte count)
      {
         count &= 0x1F; // number of shifts 
         res = val;
         int last = val;
         while (count != 0)
         {
            // last carries the value being rotated while val keeps the previous step's value, so
            // the old C is copied into bit 31 before val's bit 0 becomes the new C. val = 1 with C
            // clear and count 1 gives 0, setting Z and C.
            last = (last >>> 1);
            // last is an int, so the compound OR with the long mask narrows back to int and just
            // sets bit 31.
            if (((LEG.flags & LEG.CF.mask) != 0)) last |= MASK_32_SIGNBIT;
            if ((val & 1) != 0) LEG.flags |= LEG.CF.mask;
            else LEG.flags &= ~LEG.CF.mask;
            val = last;
            --count;
         }
         res = last;
         PSZflagsw ();
         LEG.flags &= ~LEG.VF.mask;
      }

   public static void rol (int val, byte count)
      {
         int next = 0; // bit rotated out of the top
         count &= 0x1F; // number of shifts 
         res = val;
         while (count != 0)
         {
            // Bit 31 goes both into C and into bit 0: val = 0x80000000 rotated by 1 leaves low
            // word 0x00000001 with C set.
            next = (int)(res & MASK_32_SIGNBIT);
            res = (res << 1);
            if (next != 0) {
               LEG.flags |= LEG.CF.mask;
               res |= 1;
            } else LEG.flags &= ~LEG.CF.mask;
            --count;
         }
         PSZflagsw ();
         LEG.flags &= ~LEG.VF.mask;
      }


   public static void ror (int val, byte count)
      {
         count &= 0x1F; // number of shifts 
         int last = val;
         res = val;
         while (count != 0)
         {
            // Each step shifts val right without sign fill and moves its old bit 0 into bit 31 and
            // into C: val = 1 rotated by 1 gives 0x80000000, setting N and C.
            last = (val >>> 1);
            if ((val & 1) != 0) {
               last |= MASK_32_SIGNBIT;
               LEG.flags |= LEG.CF.mask;
            } else LEG.flags &= ~LEG.CF.mask;
            val = last;
            --count;
         }
         // With a count of zero last is still val, so the value is unchanged and C keeps its old
         // state.
         res = last;
         PSZflagsw ();
         LEG.flags &= ~LEG.VF.mask;
      }

   public static void sar (int val, byte count)
      {
         count &= 0x1F; // number of shifts 
         res = val;
         int last = val;
         while (count != 0)
         {
            // C takes bit 0 before each shift, so it ends holding the last bit shifted out, and
            // >>= copies the sign bit down: val = 5 by 1 gives 2 with C set, and val = -4 by 2
            // gives -1 with C clear.
            if ((last & 1) != 0) LEG.flags |= LEG.CF.mask;
            else LEG.flags &= ~LEG.CF.mask;
            last >>= 1;
            --count;
         }
         res = last;
         PSZflagsw ();
         LEG.flags &= ~LEG.VF.mask;
      }

   public static void shr (int val, byte count)
      {
         count &= 0x1F; // number of shifts 
         res = val;
         int last = val;
         while (count != 0)
         {
            if ((last & 1) != 0) LEG.flags |= LEG.CF.mask;
            else LEG.flags &= ~LEG.CF.mask;
            // >>> fills with zeros, so 0x80000000 shifted by 31 gives 1, where sar would give -1.
            last = (last >>> 1);
            --count;
         }
         res = last;
         PSZflagsw ();
         LEG.flags &= ~LEG.VF.mask;
      }

   public static void shl (int val, byte count)
      {
         long last = 0;
         count &= 0x1F; // number of shifts 
         res = val;
         while (count != 0)
         {
            // last records bit 31 before each shift, so after the loop it holds the bit pushed out
            // by the final step: val = 0x40000001 by 2 gives low word 0x00000004 with C set.
            last = (int)res & MASK_32_SIGNBIT;
            res <<= 1;
            --count;
         }
         // C is written here even for a count of zero; last then stays 0, so C is cleared.
         if (last != 0) LEG.flags |= LEG.CF.mask;
         else LEG.flags &= ~LEG.CF.mask;
         PSZflagsw ();
         LEG.flags &= ~LEG.VF.mask;
      }


   public static void intr (byte intrno) throws BreakException, IOException {
      // The vector table holds one word per interrupt starting at address 0, so interrupt 0x55
      // reads its entry from 0x154.
      int os_entry = (int)Memory.readword(intrno << 2);
      boolean syscall = false;
      // services are emulated only while no O.S. handler is installed
      if (intrno == SYSCALL && os_entry == 0) {
         switch ((int)Registers[7].value) {
            case LEG.SYSEXIT:
               // ip moves past the sys instruction before the stop, while the exception reports
               // the sys instruction's own address.
               ip += 4;
               throw new BreakException ("EXIT ", ip-4);
            case LEG.SYSREAD:
               // Reads one console line into the buffer at r1, keeping at most r2 chars and only
               // the low 8 bits of each, and puts the number stored in r0: a 5-char line with r2 =
               // 100 stores 5 bytes and sets r0 = 5.
               if ((int)Registers[0].value == LEG.STDIN) {
                  int count = (int) Registers[2].value;
                  int buffaddr = (int) Registers[1].value;
                  String input = jsim.Console.read_from_console();
                  if (count > input.length()) count = input.length();
                  for (int i = 0; i < count; i++) {
                     Memory.writebyte(buffaddr++, (byte)input.charAt(i));
                  }
                  Registers[0].value = count;
                  syscall = true;
               }
               break;
            case LEG.SYSWRITE:
               // Sends r2 bytes from the buffer at r1 to the console and returns r2 in r0; a count
               // of zero or below writes nothing.
               if ((int)Registers[0].value == LEG.STDOUT) {
                  int buffaddr = (int) Registers[1].value;
                  int count = (int) Registers[2].value;
                  for (int i = 0; i < count; i++) {
                     Memory.readbyte(buffaddr);
                     jsim.Console.write_to_console(Memory.readbyte(buffaddr++));
                  }
                  Registers[0].value = count;
                  syscall = true;
               }
               break;
            // Prints bytes from r1 up to but not including the first zero byte, with no
            // file-number check, then sets r0 = 0; a buffer starting with 0 prints nothing.
            case LEG.SYSPRINT: {
               int buffaddr = (int) Registers[1].value;
               byte ch = Memory.readbyte(buffaddr++);
               while (ch != 0) {
                  jsim.Console.write_to_console(ch);
                  ch = Memory.readbyte(buffaddr++);
               }
               Registers[0].value = 0;
               syscall = true;
               break;
            }
            case LEG.SYSPUTC:
               // Writes the low byte of r1 when r0 names STDOUT; r0 keeps its value.
               if ((int)Registers[0].value == LEG.STDOUT) {
                  int ch = (int) Registers[1].value;
                  jsim.Console.write_to_console((byte)ch);
                  syscall = true;
               }
               break;
            // Any other service code in r7 stops execution with ip on the sys instruction.
            default:
               throw new BreakException ("UNKNOWN O.S. SERVICE ", ip);
         }
      }
      // Flags are pushed before they are changed so iret can restore the interrupted state, and
      // the return address goes on top, matching iret's pop of ip first, then flags; TF.mask +
      // IF.mask is 0x18, both bits cleared at once.
      if (!syscall) { 
         push(flags);
         flags &= ~(TF.mask + IF.mask);
         flags |= SF.mask;
         ip += 4;
         // ip + 4 is the instruction after the one at ip; for a sys that is the next instruction,
         // and for queued interrupts sim has already stepped ip back by 4 so this lands on the
         // instruction that had not yet run.
         push(ip);
         // The handler address is read from the vector again; when that slot is zero, execution
         // continues at address 0.
         ip = Memory.readword(intrno << 2);
      }
   }

   public static void sim () throws BreakException, IOException
      {
         ++clock;
         // A command starting with 'q' requests a stop; any other is "port value" separated by a
         // space, and only the low byte of the value goes out through outb.
         if (IO.mapCmd.containsKey(clock)) {
            String cmd = IO.mapCmd.get(clock);
            if (cmd.charAt(0) == 'q') {
               jsim.stop = true;
            } else {
               String[] device_port_value = cmd.split(" ");
               int port = IO.read_integer (device_port_value[0]);
               byte value = (byte)IO.read_integer(device_port_value[1]);
               IO.outb(port, value);
            }
         } 
         if (IO.interruptQueue.peek() != null && (flags & IF.mask) != 0) {
            int intrno = IO.interruptQueue.remove();
            // A processor parked on wait has ip on the wait itself, so ip steps past it first:
            // with the wait at 0x200, ip goes to 0x204, back to 0x200 below, and intr pushes
            // 0x204.
            if (in_wait_instr) {
               in_wait_instr = false;
               ip += 4;
            } 
            // ip names the instruction that has not run yet, and intr saves ip + 4, so step back
            // one word: iret resumes at that instruction.
            ip -= 4;
            // sim does not return after entering the handler, so the handler's first instruction
            // runs in this same step.
            intr ((byte)intrno);
         }
         // Checked after any interrupt entry, so when one was just taken the stop is reported at
         // the handler's address.
         if (jsim.stop) {
            throw new BreakException ("INTERRUPTED", ip);
         }
         // Breakpoint and register checks happen here, before this instruction changes any
         // register or memory.
         Instruction instruction = fetchInstr(ip);
         // nf and vf hold N and V as 0 or 1 so jle and jg can compare them with ^.
         long nf;
         long vf;
         switch (instruction.code) {
            case 0: // mov
               Registers[instruction.reg1].value = Registers[instruction.reg2].value;
               break;
            case 1: // set byte
               // imm8 is a signed byte, so set with 0xF0 loads -16, not 240; the add, sub and cmp
               // immediates below likewise range over -128..127.
               Registers[instruction.reg1].value = instruction.imm8;
               break;
            case 2: // set long
               Registers[instruction.reg1].value = instruction.imm32;
               break;
            case 3: // ld long
               Registers[instruction.reg1].value = Memory.readword(instruction.imm32);
               break;
            case 4: // ld [reg+off]
               // The offset is a signed byte added to the base register, so an imm8 of 0xFC reads
               // from r2 - 4.
               long addr = Registers[instruction.reg2].value + instruction.imm8;
               Registers[instruction.reg1].value = Memory.readword(addr);
               break;
            case 5: // st long
               Memory.writeword(instruction.imm32, Registers[instruction.reg2].value);
               break;
            case 6: // st [reg+off]
               Memory.writeword(Registers[instruction.reg1].value+instruction.imm8, Registers[instruction.reg2].value);
               break;
            case 7: // ldb long
               Registers[instruction.reg1].value = Memory.readbyte(instruction.imm32);
               // Memory.readbyte yields a signed byte, so without the mask a byte 0xF0 would load
               // as -16; the mask gives 0xF0.
               Registers[instruction.reg1].value &= 0xFF; // unsigned
               break;
            case 8: // ldb [reg+off]
               Registers[instruction.reg1].value = Memory.readbyte(Registers[instruction.reg2].value+instruction.imm8);
               Registers[instruction.reg1].value &= 0xFF; // unsigned
               break;
            case 9: // stb long
               Memory.writebyte(instruction.imm32, (byte)Registers[instruction.reg2].value);
               break;
            case 10: // stb [reg+off]
               Memory.writebyte(Registers[instruction.reg1].value+instruction.imm8, (byte)Registers[instruction.reg2].value);
               break;
            case 16: // add byte
               // The helper leaves the sum in res; copying it back is the step that updates the
               // register.
               LEG.addw (LEG.Registers[instruction.reg1].value, instruction.imm8);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 17: // add reg
               LEG.addw (LEG.Registers[instruction.reg1].value, LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 18: // sub byte
               LEG.subw (LEG.Registers[instruction.reg1].value, instruction.imm8);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 19: // sub reg
               LEG.subw (LEG.Registers[instruction.reg1].value, LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 20: // cmp byte
               // cmp subtracts only for the flags, and the register keeps its value.
               LEG.subw (LEG.Registers[instruction.reg1].value, instruction.imm8);
               break;
            case 21: // cmp reg
               LEG.subw (LEG.Registers[instruction.reg1].value, LEG.Registers[instruction.reg2].value);
               break;
            case 22: // adc
               LEG.adcw (LEG.Registers[instruction.reg1].value, LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 23: // sbb
               LEG.sbbw (LEG.Registers[instruction.reg1].value, LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 31: // jna
               // Relative jumps add imm8 here and the common 4 at the end, so the target is
               // counted from the next instruction, -128 to +127 bytes away. CF.mask + ZF.mask is
               // 3, so jna branches when C or Z is set.
               if ((flags & CF.mask + ZF.mask) != 0) ip += instruction.imm8;
               break;
            case 32: // jmp long
               // Subtracting 8 cancels the 8-byte advance of this two-word instruction, so ip ends
               // exactly on imm32.
               ip = instruction.imm32 - 2*4;
               break;
            case 33: // jmp reg
               // Minus 4 cancels the one-word advance, so ip ends on the register's value.
               ip = LEG.Registers[instruction.reg2].value-4;
               break;
            case 34: // jc
               if ((flags & CF.mask) != 0) ip += instruction.imm8;
               break;
            case 35: // jnc
               if ((flags & CF.mask) == 0) ip += instruction.imm8;
               break;
            case 36: // jz
               if ((flags & ZF.mask) != 0) ip += instruction.imm8;
               break;
            case 37: // jnz
               if ((flags & ZF.mask) == 0) ip += instruction.imm8;
               break;
            case 38: // jo
               if ((flags & VF.mask) != 0) ip += instruction.imm8;
               break;
            case 39: // jno
               if ((flags & VF.mask) == 0) ip += instruction.imm8;
               break;
            case 40: // js
               if ((flags & NF.mask) != 0) ip += instruction.imm8;
               break;
            case 41: // jns
               if ((flags & NF.mask) == 0) ip += instruction.imm8;
               break;
            case 42: // jl
               // N differing from V means signed less-than after cmp; != binds tighter than ^, so
               // both sides are booleans.
               if (((flags & NF.mask) != 0)^((flags & VF.mask)) != 0) ip += instruction.imm8;
               break;
            case 43: // jle
               nf = ((flags&NF.mask) != 0) ?1:0;
               vf = ((flags&VF.mask) != 0) ?1:0;
               // Less or equal: Z set, or N and V differ.
               if ((flags&ZF.mask) != 0 || (nf^vf) != 0) ip+= instruction.imm8;
               break;
            case 44: // jg
               nf = ((flags&NF.mask) != 0) ?1:0;
               vf = ((flags&VF.mask) != 0) ?1:0;
               // Greater: Z clear and N equal to V.
               if ((flags&ZF.mask) == 0 && (nf^vf) == 0)
                  ip += instruction.imm8;
               break;
            case 46: // jge
               if (((flags & NF.mask) != 0) == ((flags & VF.mask) != 0)) ip += instruction.imm8;
               break;
            case 47: // ja
               // Both C and Z clear means unsigned greater-than after cmp.
               if ((flags & CF.mask + ZF.mask) == 0) ip += instruction.imm8;
               break;
            case 48: // and
               // Register values are cut to int before the logic helpers.
               andw ((int)LEG.Registers[instruction.reg1].value, (int)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 49: // or
               orw ((int)LEG.Registers[instruction.reg1].value, (int)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 50: // xor
               xorw ((int)LEG.Registers[instruction.reg1].value, (int)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 51: // test
               // test is and without the write-back.
               andw ((int)LEG.Registers[instruction.reg1].value, (int)LEG.Registers[instruction.reg2].value);
               break;
            case 52: // not
               notw ((int)LEG.Registers[instruction.reg1].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 64: // shr byte
               // The count is the signed imm8 and the helper keeps only its low 5 bits, so an imm8
               // of 0xFF shifts by 31.
               shr ((int)LEG.Registers[instruction.reg1].value, instruction.imm8);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 65: // shr reg
               // A register count is cast to byte before the same 5-bit mask: a register holding
               // 33 shifts by 1.
               shr ((int)LEG.Registers[instruction.reg1].value, (byte)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 66: // shl byte
               shl ((int)LEG.Registers[instruction.reg1].value, instruction.imm8);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 67: // shl reg
               shl ((int)LEG.Registers[instruction.reg1].value, (byte)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 68: // sar byte
               sar ((int)LEG.Registers[instruction.reg1].value, instruction.imm8);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 69: // sar reg
               sar ((int)LEG.Registers[instruction.reg1].value, (byte)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 70: // rol byte
               rol ((int)LEG.Registers[instruction.reg1].value, instruction.imm8);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 71: // rol reg
               rol ((int)LEG.Registers[instruction.reg1].value, (byte)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 72: // ror byte
               ror ((int)LEG.Registers[instruction.reg1].value, instruction.imm8);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 73: // ror reg
               ror ((int)LEG.Registers[instruction.reg1].value, (byte)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 74: // rcl byte
               rcl ((int)LEG.Registers[instruction.reg1].value, instruction.imm8);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 75: // rcl reg
               rcl ((int)LEG.Registers[instruction.reg1].value, (byte)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 76: // rcr byte
               rcr ((int)LEG.Registers[instruction.reg1].value, instruction.imm8);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 77: // rcr reg
               rcr ((int)LEG.Registers[instruction.reg1].value, (byte)LEG.Registers[instruction.reg2].value);
               LEG.Registers[instruction.reg1].value = LEG.res;
               break;
            case 80: // push
               // push reads reg2 while pop writes reg1.
               LEG.push (LEG.Registers[instruction.reg2].value);
               break;
            case 81: // pop
               LEG.Registers[instruction.reg1].value = LEG.pop ();
               break;
            case 82: // pushf
               // pushf stores the whole flag word, S included.
               LEG.push (LEG.flags);
               break;
            case 83: // popf
               // In user mode S stays clear: only an interrupt entry sets it again.
               if ((LEG.flags & LEG.SF.mask) == 0) LEG.flags = LEG.pop () & ~LEG.SF.mask;
               else LEG.flags = LEG.pop ();
               break;
            case 84: // call long
               // The return address skips both words of this call, and ip is set 8 short of imm32
               // so the common advance lands on it: a call at 0x100 to 0x400 pushes 0x108 and
               // continues at 0x400.
               LEG.push (LEG.ip+4+4);
               ip = instruction.imm32 - 4 - 4;
               break;
            case 85: // call reg
               // A one-word call pushes ip + 4 and continues at reg2's value.
               LEG.push (LEG.ip+4);
               ip = LEG.Registers[instruction.reg2].value - 4;
               break;
            case 86: // ret
               // ret is one word, so the popped address minus 4 plus the common advance resumes
               // exactly at the pushed address.
               LEG.ip = LEG.pop ()-4;
               break;
            case 87: // sys
               // at tells an emulated service, which leaves ip alone, from a handler entry, which
               // moves ip to the handler.
               long at = ip;
               intr (instruction.imm8);
               // An installed handler was entered: it runs from its first instruction, so the
               // common advance is skipped.
               if (ip != at) return;
               break;
            case 88: // iret
               // iret is reserved to supervisor mode. It pops in the reverse order of intr's
               // pushes and returns before the common advance, since the popped ip is already the
               // resume address.
               if ((LEG.flags & LEG.SF.mask) == 0) throw new BreakException ("INSTRUCTION RESERVED", ip);
               ip = LEG.pop ();
               LEG.flags = LEG.pop ();
               return;
            case 96: // in byte
               // The port number is imm8 taken as unsigned, 0..255.
               Registers[instruction.reg1].value = IO.inw (instruction.imm8&0xFF);
               break;
            case 97: // in reg
               // A register port is narrowed to a byte before the call.
               Registers[instruction.reg1].value = IO.inw ((byte)Registers[instruction.reg2].value);
               break;
            case 98: // inb byte
               // The byte read is zero-extended into the register.
               Registers[instruction.reg1].value = (IO.inb (instruction.imm8&0xFF))&0xFF;
               break;
            case 99: // inb reg
               Registers[instruction.reg1].value = (IO.inb ((byte)Registers[instruction.reg2].value))&0xFF;
               break;
            case 100: // out byte
               IO.outw (instruction.imm8&0xFF, (int)Registers[instruction.reg2].value);
               break;
            case 101: // out reg
               IO.outw ((byte)Registers[instruction.reg1].value, (int)Registers[instruction.reg2].value);
               break;
            case 102: // outb byte
               // Only the low byte of reg2 is sent.
               IO.outb (instruction.imm8&0xFF, (byte)Registers[instruction.reg2].value);
               break;
            case 103: // outb reg
               IO.outb ((byte)Registers[instruction.reg1].value, (byte)Registers[instruction.reg2].value);
               break;
            case 112: // clc
               LEG.flags &= ~LEG.CF.mask; 
               break;
            case 113: // stc
               LEG.flags |= LEG.CF.mask; 
               break;
            case 114: // cli
               // cli and sti are reserved to supervisor mode.
               if ((LEG.flags & LEG.SF.mask) == 0) throw new BreakException ("INSTRUCTION RESERVED", ip);
               LEG.flags &= ~LEG.IF.mask; 
               break;
            case 115: // sti
               if ((LEG.flags & LEG.SF.mask) == 0) throw new BreakException ("INSTRUCTION RESERVED", ip);
               // Everything queued while interrupts were off is discarded, so only interrupts
               // raised after sti are taken.
               IO.interruptQueue.clear();
               LEG.flags |= LEG.IF.mask; 
               break;
            case 116: // hlt
               // hlt stops with ip still on the hlt instruction.
               throw new BreakException ("HALT", ip);
            case 119: // wait
               // wait enables interrupts even in user mode and parks ip on itself: the -4 cancels
               // the common advance, so each later step runs wait again until sim takes an
               // interrupt.
               LEG.flags |= LEG.IF.mask; 
               in_wait_instr = true;
               ip -= 4;
               break;
            case 120: // drop
               // After drop, cli, sti and iret stop with INSTRUCTION RESERVED.
               LEG.flags &= ~LEG.SF.mask; 
               break;
            // Unassigned opcodes stop here with ip on the instruction.
            default: throw new BreakException ("NOT A INSTRUCTION", ip);
         }
         // The -1 marker from fetchInstr tells one-word instructions, advanced by 4, from two-word
         // ones, advanced by 8.
         if (instruction.imm32 == -1) ip += 4;
         else ip += 4+4;
      }
}
