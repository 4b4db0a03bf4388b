/*
 * Adapts an Invoker to Action by binding one fixed argument, which dispatch passes ahead of the
 * request and timeline it receives.
 */
package app.core;

public final class ArgBoundCallback implements Action {
    public final Invoker invoker;
    public final Object argument;

    public ArgBoundCallback(Invoker invoker, Object argument) {
        this.invoker = invoker;
        this.argument = argument;
    }

    @Override
    public final void dispatch(MediaRequest mediaRequest, Timeline2 timeline) {
        invoker.invoke(this.argument, mediaRequest, timeline);
    }
}
