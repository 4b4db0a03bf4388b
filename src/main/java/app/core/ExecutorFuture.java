/*
 * A Future that also accepts a Runnable together with the Executor it should run on.
 */
package app.core;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ExecutorFuture extends Future {
  public void execute(Runnable action, Executor executor);
}
