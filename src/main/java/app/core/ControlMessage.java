/*
 * Value carrying a sender command and its generation, exposed through Generational.
 */
package app.core;

/** A control command from the sender ("stop", "retry"). */
public final class ControlMessage implements Generational {
    public final String command;
    /**
     * Boxed, so it may be null and is passed through as given.
     */
    public final Integer generation;

    public ControlMessage(String command, Integer generation) {
        this.command = command;
        this.generation = generation;
    }

    @Override
    public final Integer getGeneration() {
        return this.generation;
    }

    @Override
    public final String toString() {
        return "ControlMessage(command=" + this.command + ", generation=" + this.generation + ")";
    }
}
