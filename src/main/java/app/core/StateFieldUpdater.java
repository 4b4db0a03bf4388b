/*
 * Implements the AtomicUpdaterBase operations as plain field accesses inside blocks synchronized
 * on the AtomicState. Each swap or compare-and-set is therefore atomic only with respect to other
 * code that locks the same object. setThread and setNext write Waiter fields without any lock.
 */
package app.core;

/**
 * Field updates guarded by the monitor of the updated object.
 */
public final class StateFieldUpdater extends AtomicUpdaterBase {
  @Override
  public Waiter getAndClearWaiter(AtomicState obj) {
    // Installs Waiter.SENTINEL and returns the previous waiter, skipping the write when the
    // sentinel is already in place.
    Waiter nwaiter = Waiter.SENTINEL;

    synchronized (obj) {
      Waiter owaiter = obj.waiter;
      if (owaiter != nwaiter) {
        obj.waiter = nwaiter;
      }

      return owaiter;
    }
  }

  @Override
  public boolean compareAndSetWaiter(
      AtomicState obj, Waiter expect, Waiter update) {
    synchronized (obj) {
      // Compares references, not equals, so only the exact expected object allows the update.
      if (obj.waiter != expect) {
        return false;
      }

      obj.waiter = update;
      return true;
    }
  }

  @Override
  public void setThread(Waiter obj, Thread newval) {
    // Unlike the AtomicState operations, this write takes no lock.
    obj.thread = newval;
  }

  @Override
  public void setNext(Waiter obj, Waiter newval) {
    obj.next = newval;
  }

  @Override
  public Status getAndClearState(AtomicState obj) {
    // Resets the state to Status.EMPTY and returns the old state, in the same way
    // getAndClearWaiter handles waiters.
    Status nstate = Status.EMPTY;

    synchronized (obj) {
      Status ostate = obj.state;
      if (ostate != nstate) {
        obj.state = nstate;
      }

      return ostate;
    }
  }

  @Override
  public boolean compareAndSetState(
      AtomicState obj, Status expect, Status update) {
    synchronized (obj) {
      if (obj.state != expect) {
        return false;
      }

      obj.state = update;
      return true;
    }
  }

  @Override
  public boolean compareAndSetValue(
      AtomicState obj, Object expect, Object update) {
    synchronized (obj) {
      // The value is also compared by reference, so an equal but distinct object fails.
      if (obj.value != expect) {
        return false;
      }

      obj.value = update;
      return true;
    }
  }
}
