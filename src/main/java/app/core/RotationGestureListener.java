/*
 * Turns touch drags into orbit rotation of an OrbitScene. Each scroll turns finger movement since
 * the previous event into deltas, rotates them by the current yawRadians supplied through apply,
 * and adds them to angles kept in dragPoint, with pitch clamped to ±45. The angles are then
 * written into the scene's pitch and yaw matrices under the scene's lock. A single tap becomes a
 * click on the scene's view.
 */
package app.core;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RotationGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, GainProcessor {
    public final OrbitScene target;
    public final GestureDetector detector;
    public final float sensitivity;
    public final PointF downPoint = new PointF();
    public final PointF dragPoint = new PointF();
    /**
     * apply writes this and each scroll reads it; volatile makes each write visible to the reading
     * thread. Starts at π.
     */
    public volatile float yawRadians = 3.1415927f;

    public RotationGestureListener(Context context, OrbitScene orbitScene) {
        this.target = orbitScene;
        // Pixels per degree: a 50-pixel drag changes an angle by 2.
        this.sensitivity = 25.0f;
        this.detector = new GestureDetector(context, this);
    }

    @Override // app.core.GainProcessor
    public final void apply(float[] matrix, float roll) {
        // Only the roll is kept, negated, for use by later scrolls.
        this.yawRadians = -roll;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onDown(MotionEvent motionEvent) {
        this.downPoint.set(motionEvent.getX(), motionEvent.getY());
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        // Deltas run from the previous scroll point, because downPoint is reset to the latest
        // position below.
        float deltaX = (motionEvent2.getX() - this.downPoint.x) / this.sensitivity;
        float deltaY = (motionEvent2.getY() - this.downPoint.y) / this.sensitivity;
        this.downPoint.set(motionEvent2.getX(), motionEvent2.getY());
        float yaw = this.yawRadians;
        float cos = (float) Math.cos(yaw);
        float sin = (float) Math.sin(yaw);
        // Example: at the initial yaw of π, cos is -1 and sin is about 0. A 50-pixel drag right
        // raises x by 2, and a 50-pixel drag down lowers pitch by 2.
        float pitchDelta = (cos * deltaY) + (sin * deltaX);
        PointF pointF = this.dragPoint;
        pointF.x -= (cos * deltaX) - (deltaY * sin);
        float pitch = pointF.y + pitchDelta;
        pointF.y = pitch;
        // Pitch stays in [-45, 45]; the x angle has no clamp.
        pointF.y = Math.max(-45.0f, Math.min(45.0f, pitch));
        OrbitScene orbitScene = this.target;
        PointF drag = this.dragPoint;
        // Holding the scene's lock writes the pitch and both matrices as one step, so code locking
        // the scene sees a matching set.
        synchronized (orbitScene) {
            orbitScene.pitchDegrees = drag.y;
            float angle = -drag.y;
            float cosRoll = (float) Math.cos(orbitScene.rollRadians);
            float sinRoll = (float) Math.sin(orbitScene.rollRadians);
            // The pitch axis is (cos roll, sin roll, 0), so the tilt follows the scene's roll.
            Matrix.setRotateM(orbitScene.pitchMatrix, 0, angle, cosRoll, sinRoll, 0.0f);
            Matrix.setRotateM(orbitScene.yawMatrix, 0, -drag.x, 0.0f, 1.0f, 0.0f);
        }
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        // A tap counts as handled only if the view's performClick reports that it was.
        return this.target.view.performClick();
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return this.detector.onTouchEvent(motionEvent);
    }
}
