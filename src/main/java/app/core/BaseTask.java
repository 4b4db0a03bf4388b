package app.core;

import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Base of the function references: a named method of an owner class, optionally bound to a
 * receiver.
 */
public class BaseTask extends FunctionReferenceImpl {
    /**
     * The bound receiver, the same as receiver; NO_RECEIVER when the reference is unbound.
     */
    public final Object target;

    public BaseTask(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
        this.target = this.receiver;
    }

    public BaseTask(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
        this.target = receiver;
    }
}
