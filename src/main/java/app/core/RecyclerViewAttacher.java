/*
 * Abstract hook whose subclasses bind themselves to a given RecyclerView.
 */
package app.core;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewAttacher {
    public abstract void attachToRecyclerView(RecyclerView recyclerView);
}
