/*
 * A one-argument function whose behaviour depends on variant. Variant 0 casts the argument to
 * BaseIterable, null-checks it and returns its iterator. Any other variant returns the argument
 * unchanged.
 */
package app.core;

import kotlin.jvm.functions.Function1;

public final class SequenceFactory extends LambdaBase implements Function1 {

    /** 인자의 iterator를 반환한다. */
    public static final SequenceFactory PASSTHROUGH = new SequenceFactory(1, 0);
    /** 인자를 그대로 반환한다. */
    public static final SequenceFactory SINGLE_ITEM = new SequenceFactory(1, 1);

    /**
     * @param arity 람다 매개변수 갯수.
     */
    public SequenceFactory(int arity, int variant) {
        super(arity);
        this.variant = variant;
    }

    public final int variant;

    @Override
    public Object apply(Object arg) {
        switch (variant) {
            case 0:
                BaseIterable it = (BaseIterable) arg;
                MediaUtil.checkParameterNotNull(it, "it");
                return it.iterator();
            default:
                return arg;
        }
    }
}
