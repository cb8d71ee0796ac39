/**
 * Holds one timer register and applies that register's read and write rules by type.
 * Control-register writes drop the count flag and keep the clock-source bit set. Reload writes are
 * cut to 24 bits, and any current-value write resets the count to zero and clears the flag.
 * Reading the control register returns the flag and then clears it. The masks and type codes match
 * the ones SysTick uses.
 */
class SysTickRegister {
   // bit masks
   public final static int COUNTFLAGBIT    = 0x00010000;
   public final static int CLOCKSOURCEBIT  = 0x00000004;
   public final static int TICKINTBIT      = 0x00000002;
   public final static int ENABLEBIT       = 0x00000001;

   // register types
   public final static int SYST_CSR   = 0; 
   public final static int SYST_RVR   = 1; 
   public final static int SYST_CVR   = 2; 
   public final static int SYST_CALIB = 3; 

   private String name;
   private int type;
   public int value = 0;

    SysTickRegister(String name_, int type_) {
        name     = name_;
        type     = type_;
        if (type == SYST_CSR) {
           value |= CLOCKSOURCEBIT; // processor clock
        }
    }

    public void setValue(int value_) {
        switch (type) {
        case SYST_CSR:
           // Writing 0x00010003 stores 0x00000007, with the flag bit dropped and the clock-source
           // bit forced on.
           value = (value_ & ~COUNTFLAGBIT);
           value |= CLOCKSOURCEBIT; // processor clock
           break;
        case SYST_RVR:
           // For example, 0x12345678 is stored as 0x00345678.
           value = value_ & 0x00ffffff;
           SysTick.syst_rvr.value = value;
           break;
        case SYST_CVR:
           // The written value is ignored, and calibration writes match no case, so they change
           // nothing.
           value = 0;
           SysTick.syst_csr.value &= ~COUNTFLAGBIT;
           break;
        }
   }

   /**
    * Read path; reading CSR returns COUNTFLAG as it stands, then clears it.
    */
   public int getValue() {
      // An unmatched type returns 0.
      int tmp = 0;
      switch (type) {
      case SYST_CSR:
         tmp = value;
         SysTick.syst_csr.value &= ~COUNTFLAGBIT;
         break;
      case SYST_RVR:
         tmp = value;
         break;
      case SYST_CVR:
         tmp = value;
         break;
      case SYST_CALIB:
         tmp = value;
         break;
      }
      return tmp;
   }

}
