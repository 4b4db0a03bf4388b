/*
 * Serializable base class that carries a kind code. For kind 0, toString prints the first generic
 * interface the concrete class declares, with the kotlin.jvm.functions. prefix (21 characters)
 * removed, and other kinds fall back to Object.toString. Example: an interface shown as
 * kotlin.jvm.functions.Function1<A, B> prints as Function1<A, B>.
 */
package app.core;

import java.io.Serializable;
import java.lang.reflect.Type;

public abstract class LambdaBase implements Serializable {

    public final int kind;


    public LambdaBase(int i) {

        this.kind = i;
    }


    /**
     * Returns the cause held in a Failure value, and null for any other object, including null.
     */
    public static final Throwable asThrowable(Object obj) {

        return obj instanceof Failure ? ((Failure) obj).cause : null;
    }


    public static final Throwable exceptionOrNull(Object obj) {

        return asThrowable(obj);
    }


    @Override
    public String toString() {

        switch (this.kind) {

            case 0:

                // The concrete class must directly declare at least one interface, otherwise
                // indexing the empty array throws.
                Type genericInterface = getClass().getGenericInterfaces()[0];

                String repr = genericInterface.toString();

                if (repr.startsWith("kotlin.jvm.functions.")) {

                    repr = repr.substring(21);
                }

                MediaUtil.checkNotNullNamed(repr, "renderLambdaToString(...)");

                return repr;

            default:

                return super.toString();
        }
    }
}
