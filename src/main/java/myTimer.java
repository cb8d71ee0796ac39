/*
 * Timer device whose interval, state, port and interrupt number are static, so every instance
 * shares one schedule and the last constructed one sets the port and interrupt. Writing a nonzero
 * value schedules a one-shot task on a daemon timer thread. Each firing queues the interrupt if it
 * is not already queued and then reschedules itself with the current interval, repeating until a
 * zero write clears timer_active.
 */
import java.util.Timer;
import java.util.TimerTask;

public class myTimer {
    public String       name;
    public static volatile boolean timer_active = false;
    public static int    timer_interval = 0;
    public static int           timer_value = 0;
    /**
     * Daemon, so pending tasks do not keep the JVM running.
     */
    public static Timer theTimer = new Timer(true);

    public static int port;
    public static int int_type;
  
    public myTimer(String name_, int port_, int int_type_) {
	name     = name_;
	port     = port_;
	int_type = int_type_;
    }

    static public void setValue(int tmp) {
	timer_value = tmp;
	timer_interval = tmp;
	if (tmp == 0) {
	    timer_active = false;
	} else {
	    timer_active = true;
	    theTimer.schedule(new TimerInterrupt(), tmp);
	}
    }

    static class TimerInterrupt extends TimerTask {
	public void run() {
	    // After a zero write, any pending task returns here without queuing or rescheduling.
	    if (!timer_active) return;
	    if (int_type != 0) {
		if (!IO.interruptQueue.contains(int_type)) {
		    IO.interruptQueue.offer(int_type);
		}
	    }
	    if ((timer_active) && (timer_interval != 0)) {
		theTimer.schedule(new TimerInterrupt(), timer_interval);
	    }
	}
    }

}
