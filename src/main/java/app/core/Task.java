/*
 * Base for units of work that hold an owner and a dispatcher, react to Tracks events and run.
 */
package app.core;

public abstract class Task {
    public TaskOwner owner;
    public TaskDispatcher dispatcher;

    public abstract void onEvent(Tracks tracks);
    public abstract void run();
}
