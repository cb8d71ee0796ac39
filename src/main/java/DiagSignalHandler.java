/* This class is simply used to detect user interruption of the JSim processor
 * by "Ctrl-C".
 */

class DiagSignalHandler implements sun.misc.SignalHandler {
    private static sun.misc.SignalHandler oldHandler;

    /**
     * Keeps the previous handler so uninstall can restore it.
     */
    public static DiagSignalHandler install(String signalName) {
        sun.misc.Signal diagSignal = new sun.misc.Signal(signalName);
        DiagSignalHandler diagHandler = new DiagSignalHandler();
        oldHandler = sun.misc.Signal.handle(diagSignal, diagHandler);
        return diagHandler;
    }

    public static void uninstall(String signalName) {
        sun.misc.Signal diagSignal = new sun.misc.Signal(signalName);
        // Puts the saved handler back; the returned one, ours, is stored in oldHandler, so a
        // second uninstall swaps them again.
        oldHandler = sun.misc.Signal.handle(diagSignal, oldHandler);
    }

    /**
     * Only sets the stop flag; the processor loop is expected to check it and halt.
     */
    public void handle(sun.misc.Signal sig) {
        /* User intentionally pressed "Ctrl-C", so stop the processor */
        jsim.stop = true;
    }
}
