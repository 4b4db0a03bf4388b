package app.core;

import android.view.View;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.commerce.PurchaseActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Follow-ups on the purchase screen; kind 3, after a restored purchase, returns focus to the
 * restore button once the dialog is done.
 */
public final class ActivityCallback implements Function0 {
    public final int kind;
    public final Object target;

    public ActivityCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        PurchaseActivity activity = (PurchaseActivity) this.target;
        View restore = activity.findViewById(R.id.action_purchase_restore);
        activity.handler.post(new DispatchTask2(activity, restore, 11));
        return Unit.INSTANCE;
    }
}
