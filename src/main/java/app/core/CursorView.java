/*
 * Holds the latest cursor state handed over from another thread and paints an arrow at its
 * position on each draw. The position is scaled by the view's size over the source size, which
 * defaults to 1920 by 1080 until the setters change it.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Draws the Windows sender's cursor, scaled from source pixels to the view. */
public final class CursorView extends View {
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path arrow = new Path();
    public int sourceWidth = 1920;
    public int sourceHeight = 1080;
    /**
     * volatile so that onDraw on the UI thread sees the state that update writes from the receiver
     * thread.
     */
    public volatile CursorState state;

    public CursorView(Context context) {
        super(context);
        this.fill.setColor(0xFFFFFFFF);
        this.outline.setColor(0xFF000000);
        this.outline.setStyle(Paint.Style.STROKE);
        this.outline.setStrokeWidth(2f);
    }

    public final void setSourceWidth(int width) {
        this.sourceWidth = width;
    }

    public final void setSourceHeight(int height) {
        this.sourceHeight = height;
    }

    /** Called from the cursor receiver thread. */
    public final void update(CursorState cursorState) {
        this.state = cursorState;
        // postInvalidate can be called off the UI thread; it schedules onDraw, which picks up the
        // new state.
        postInvalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once into a local so a concurrent update can't swap the state halfway through
        // drawing.
        CursorState current = this.state;
        // A zero or negative source size would make the scale below infinite or negative, so
        // nothing is drawn.
        if (current == null || !current.visible || this.sourceWidth <= 0 || this.sourceHeight <= 0) {
            return;
        }
        // Example: x 960 in a 1920-wide source on a 1280-wide view gives 960 × 1280 / 1920 = 640.
        float x = current.x * (float) getWidth() / this.sourceWidth;
        float y = current.y * (float) getHeight() / this.sourceHeight;
        // The arrow's offsets are fixed pixels, so its size stays the same at any scale.
        this.arrow.reset();
        this.arrow.moveTo(x, y);
        this.arrow.lineTo(x, y + 22f);
        this.arrow.lineTo(x + 6f, y + 17f);
        this.arrow.lineTo(x + 15f, y + 16f);
        this.arrow.close();
        canvas.drawPath(this.arrow, this.fill);
        canvas.drawPath(this.arrow, this.outline);
    }
}
