/*
 * Passes each animation frame's value to a target chosen by kind. Kinds 0 and 3 set the same alpha
 * on up to three views of a FadeHolder, and kinds 1 and 2 hand the value to its setFraction. Any
 * other kind stores the value in a ProgressView and redraws part of it. The animator must produce
 * Float values, and target must be the type its kind expects, or the cast throws
 * ClassCastException.
 */
package app.core;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Applies the animator's current value to a {@link FadeHolder} (kinds 0 to 3) or to a
 * {@link ProgressView} (any other kind).
 */
public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Picks the branch taken on every update; it is fixed for the listener's life.
     */
    public final int kind;
    /**
     * Kept as Object because its type depends on kind; each branch casts it.
     */
    public final Object target;

    public AnimationUpdater(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator updatedAnimation) {
        switch (kind) {
            case 0: {
                FadeHolder holder = (FadeHolder) this.target;
                // getAnimatedValue returns Object, so this cast only works for an animator that
                // runs float values, for example from 0f to 1f.
                float updatedFraction = ((Float) updatedAnimation.getAnimatedValue()).floatValue();
                View first = holder.firstView;
                // Each view is checked for null on its own, so a holder with one or two views
                // still fades those.
                if (first != null) {
                    first.setAlpha(updatedFraction);
                }
                View second = holder.secondView;
                if (second != null) {
                    second.setAlpha(updatedFraction);
                }
                View third = holder.thirdView;
                if (third != null) {
                    third.setAlpha(updatedFraction);
                }
                return;
            }
            case 1: {
                FadeHolder holder = (FadeHolder) this.target;
                float updatedFraction = ((Float) updatedAnimation.getAnimatedValue()).floatValue();
                // Kinds 1 and 2 both leave the handling of the fraction to setFraction.
                holder.setFraction(updatedFraction);
                return;
            }
            case 2: {
                FadeHolder holder = (FadeHolder) this.target;
                float updatedFraction = ((Float) updatedAnimation.getAnimatedValue()).floatValue();
                holder.setFraction(updatedFraction);
                return;
            }
            case 3: {
                FadeHolder holder = (FadeHolder) this.target;
                float updatedFraction = ((Float) updatedAnimation.getAnimatedValue()).floatValue();
                View first = holder.firstView;
                if (first != null) {
                    first.setAlpha(updatedFraction);
                }
                View second = holder.secondView;
                if (second != null) {
                    second.setAlpha(updatedFraction);
                }
                View third = holder.thirdView;
                if (third != null) {
                    third.setAlpha(updatedFraction);
                }
                return;
            }
            default: {
                ProgressView progressView = (ProgressView) this.target;
                progressView.progressFraction = ((Float) updatedAnimation.getAnimatedValue()).floatValue();
                // Only the dirtyRegion rectangle is invalidated, so just that area is redrawn with
                // the new progressFraction.
                progressView.invalidate(progressView.dirtyRegion);
                return;
            }
        }
    }
}
