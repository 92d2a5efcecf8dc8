/*
 * Carries resumable state for Handler2.start: the last result, the saved handler and state, and a
 * label. invokeSuspend stores the result, sets the sign bit of label and calls start again,
 * passing itself.
 */
package lifecycle;

import handler.Handler2;
import state.State;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StartContinuation extends ContinuationImpl {
    public Object result;
    public final Handler2 handler;
    public Handler2 savedHandler;
    public State savedState;
    public int label;

    public StartContinuation(Handler2 handler, Continuation completion) {
        super(completion);
        this.handler = handler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.handler.start(null, null, this);
    }
}
