/*
 * Abstract task adding a timeout in milliseconds and a cancelled flag.
 */
package app.core;

public abstract class BaseTimedTask extends BaseTask {
	public long timeoutMillis;
	public boolean cancelled;
	
	public abstract void run();

	public abstract void cancel();
}
