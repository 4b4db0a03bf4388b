/*
 * Moves a FadeHolder through its states as an animator runs. Start sets state 3; end sets state 1
 * for mode 0 and state 2 for any other mode. If the holder has flagged a pending end action, the
 * end callback posts that action to the FadeView's queue and clears the flag, so each flag yields
 * one post.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimatorStateListener extends AnimatorListenerAdapter {
    /**
     * Selects the end state: 0 yields state 1, every other value yields state 2.
     */
    public final int mode;
    public final FadeHolder owner;
    public final FadeView handler;

    public AnimatorStateListener(FadeHolder fadeHolder, FadeView handler, int mode) {
        this.mode = mode;
        this.owner = fadeHolder;
        this.handler = handler;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        switch (this.mode) {
            case 0:
                this.owner.setState(1);
                // Posting defers endAction to a later pass of the view's queue. Clearing the flag
                // stops a later animation end from posting it again.
                if (this.owner.pendingEnd) {
                    this.handler.post(this.owner.endAction);
                    this.owner.pendingEnd = false;
                    break;
                }
                break;
            case 1:
                this.owner.setState(2);
                if (this.owner.pendingEnd) {
                    this.handler.post(this.owner.endAction);
                    this.owner.pendingEnd = false;
                    break;
                }
                break;
            default:
                this.owner.setState(2);
                if (this.owner.pendingEnd) {
                    this.handler.post(this.owner.endAction);
                    this.owner.pendingEnd = false;
                    return;
                }
                return;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationStart(Animator animator) {
        // All three branches set state 3, so mode makes no difference when an animation starts.
        switch (this.mode) {
            case 0:
                this.owner.setState(3);
                break;
            case 1:
                this.owner.setState(3);
                break;
            default:
                this.owner.setState(3);
                break;
        }
    }
}
