/**
 * Holds two register bytes, a code byte, and 8- and 32-bit immediates.
 */
class Instruction {
    public byte reg1;
    public byte reg2;
    public byte imm8;
    public byte code;
    public long imm32;
}
