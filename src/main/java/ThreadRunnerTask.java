/*
 * A timer task that calls the thread's run() directly, on the Timer's thread.
 */
import java.util.TimerTask;

class ThreadRunnerTask extends TimerTask {
	private Thread thread;

	ThreadRunnerTask(Thread thread) {
		this.thread = thread;
	}
	
	public void run() {
		thread.run();
	}
}
