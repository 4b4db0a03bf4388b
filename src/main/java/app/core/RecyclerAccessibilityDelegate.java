/*
 * Gives a RecyclerView accessibility support by handing event and node-info setup to its layout
 * manager and scrolling one page for actions 4096 and 8192. Each override adds its own work only
 * when recyclerView.H() is false and a layout manager is set.
 */
package app.core;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;

import app.core.c0;
import app.core.m0;

public final class RecyclerAccessibilityDelegate extends c0 {
    public final RecyclerView recyclerView;
    public final RecyclerItemDelegate itemDelegate;

    public RecyclerAccessibilityDelegate(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // No item delegate has been set yet at this point, so a new one is always created.
        this.itemDelegate = new RecyclerItemDelegate(this);
    }

    @Override
    public final void c(View view, AccessibilityEvent accessibilityEvent) {
        super.c(view, accessibilityEvent);
        // Events from views other than a RecyclerView keep only the base handling.
        if (!(view instanceof RecyclerView) || this.recyclerView.H()) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) view;
        if (recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onInitializeAccessibilityEvent(accessibilityEvent);
        }
    }

    @Override
    public final void d(View host, m0 info) {
        a.onInitializeAccessibilityNodeInfo(host, info.a);
        if (this.recyclerView.H() || this.recyclerView.getLayoutManager() == null) {
            return;
        }
        RecyclerLayoutManager layoutManager = this.recyclerView.getLayoutManager();
        RecyclerView attached = layoutManager.recyclerView;
        // Node info is filled in by the layout manager from the attached view's j and k0 fields.
        layoutManager.onInitializeAccessibilityNodeInfo(attached.j, attached.k0, info);
    }

    @Override
    public final boolean g(View host, int action, Bundle args) {
        int vScroll;
        if (super.g(host, action, args)) {
            return true;
        }
        if (this.recyclerView.H() || this.recyclerView.getLayoutManager() == null) {
            return false;
        }
        RecyclerLayoutManager layoutManager = this.recyclerView.getLayoutManager();
        final ViewRecycler viewRecycler = layoutManager.recyclerView.j;
        // Page size starts from the layout manager's dimensions. When the view has no transform
        // and is at least partly on screen, the visible rectangle is used instead.
        int height = layoutManager.height;
        int width = layoutManager.width;
        Rect rect = new Rect();
        if (layoutManager.recyclerView.getMatrix().isIdentity() && layoutManager.recyclerView.getGlobalVisibleRect(rect)) {
            height = rect.height();
            width = rect.width();
        }
        int hScroll = 0;
        // 4096 gives positive offsets and 8192 negative ones, each axis only if the view can
        // scroll that way. Example: a visible height of 1000 with 20 padding top and bottom gives
        // 960 or -960.
        if (action != 4096) {
            if (action != 8192) {
                vScroll = 0;
            } else {
                vScroll = layoutManager.recyclerView.canScrollVertically(-1) ? -(height - layoutManager.paddingTop() - layoutManager.paddingBottom()) : 0;
                if (layoutManager.recyclerView.canScrollHorizontally(-1)) {
                    hScroll = -((width - layoutManager.paddingLeft()) - layoutManager.paddingRight());
                }
            }
        } else {
            vScroll = layoutManager.recyclerView.canScrollVertically(1) ? (height - layoutManager.paddingTop()) - layoutManager.paddingBottom() : 0;
            if (layoutManager.recyclerView.canScrollHorizontally(1)) {
                hScroll = (width - layoutManager.paddingLeft()) - layoutManager.paddingRight();
            }
        }
        // If neither axis can move, the action is reported as not handled.
        if (vScroll == 0 && hScroll == 0) {
            return false;
        }
        layoutManager.recyclerView.X(hScroll, vScroll, true);
        return true;
    }
}
