/*
 * Callback taking a viewport list, the current viewport and two floats.
 */
package app.core;

import java.util.List;

public interface ViewportListener {
    void onViewportChanged(List viewports, Viewport currentViewport, float zoomLevel, float alpha);
}
