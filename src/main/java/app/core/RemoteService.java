/*
 * Marker interface for a Binder-based service, adding nothing beyond IInterface's asBinder.
 */
package app.core;

import android.os.IInterface;

public interface RemoteService extends IInterface {}
