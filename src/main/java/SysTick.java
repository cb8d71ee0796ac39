/**
 * Models a down-counting tick timer whose four registers are mapped at fixed I/O addresses. The
 * constructor creates the four register objects into the static fields and registers them with IO,
 * so it must run before clock or any register read or write, since those reach the other registers
 * through these fields. clock(n) subtracts n cycles only while the enable bit is set. When the
 * count reaches zero or below, it sets the count flag and reloads from the reload register,
 * dropping any overshoot: with a reload of 1000 and a current value of 3, clock(5) gives -2, which
 * sets the flag and leaves 1000.
 */
public class SysTick {
   private static int SYST_CSR_PORT   = 0xe000e010;
   private static int SYST_RVR_PORT   = 0xe000e014;
   private static int SYST_CVR_PORT   = 0xe000e018;
   private static int SYST_CALIB_PORT = 0xe000e01c;

   public static SysTickRegister syst_csr   = null;
   public static SysTickRegister syst_rvr   = null;
   public static SysTickRegister syst_cvr   = null;
   public static SysTickRegister syst_calib = null;

   // register types
   public static int SYST_CSR   = 0;
   public static int SYST_RVR   = 1;
   public static int SYST_CVR   = 2;
   public static int SYST_CALIB = 3;

   public SysTick() {
      syst_csr   = new SysTickRegister("syst_csr", SYST_CSR);
      syst_rvr   = new SysTickRegister("syst_rvr", SYST_RVR);
      syst_cvr   = new SysTickRegister("syst_cvr", SYST_CVR);
      syst_calib = new SysTickRegister("syst_calib", SYST_CALIB);
      IO.addDevice(SYST_CSR_PORT, "SYST_CSR",  syst_csr);
      IO.addDevice(SYST_RVR_PORT, "SYST_RVR",  syst_rvr);
      IO.addDevice(SYST_CVR_PORT, "SYST_CVR",  syst_cvr);
      IO.addDevice(SYST_CALIB_PORT, "SYST_CALIB",  syst_calib);
   }

   public static void clock(int n) {
      // read the raw field so the internal check does not clear COUNTFLAG
      if ((syst_csr.value & SysTickRegister.ENABLEBIT) != 0) {
         syst_cvr.value -= n;
         // Check for interrupt logic in here
         if (syst_cvr.value <= 0) {
            // Written straight to the field because setValue on the control register would strip
            // the count flag.
            syst_csr.value |= SysTickRegister.COUNTFLAGBIT;
            syst_cvr.value = syst_rvr.value;
            // SysTick interrupt
            if ((syst_csr.value & SysTickRegister.TICKINTBIT) != 0) {
            }
         }
      }
   }

}
