/*
 * Concrete Android Observable with no members of its own.
 */
package app.core;

import android.database.Observable;

public final class ContentObservable extends Observable {
}
