package app.core;

/**
 * A {@link LambdaBase} under the name some callers use.
 */
public abstract class FunctionBase extends LambdaBase {

    public FunctionBase(int arity) {
        super(arity);
    }
}
