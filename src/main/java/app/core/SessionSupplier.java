/*
 * Defers opening a session until load runs, passing the key's value and the request's config id to
 * the owner's delegate.
 */
package app.core;

import kotlin.jvm.functions.Function0;

public final class SessionSupplier extends FunctionBase implements Function0 {
   public final SessionKey key;
   public final SessionOwner owner;
   public final SessionRequest request;

   public SessionSupplier(SessionOwner owner, SessionKey key, SessionRequest request) {
      super(0);
      this.owner = owner;
      this.key = key;
      this.request = request;
   }

   @Override
   public final Object load() {
      // The delegate is read when load runs, not at construction, so load uses whatever the owner
      // holds at that moment.
      Checks session = this.owner.delegate;
      MediaUtil.checkNotNull(session);
      return session.open(this.key.value(), this.request.config.id);
   }
}
