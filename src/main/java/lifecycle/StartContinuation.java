/*
 * Carries resumable state for Handler2.start: the last result, the saved values L$0 and L$1, and a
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
    public final Handler2 this$0;
    public Handler2 L$0;
    public State L$1;
    public int label;

    public StartContinuation(Handler2 handler2, Continuation completion) {
        super(completion);
        this.this$0 = handler2;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.start(null, null, this);
    }
}
