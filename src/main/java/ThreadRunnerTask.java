import java.util.TimerTask;

class ThreadRunnerTask extends TimerTask {
	private Thread thread;
	
	/**
	 * Runs the thread's body on the timer's own thread instead of starting it.
	 */
	public void run() {
		thread.run();
	}
}
