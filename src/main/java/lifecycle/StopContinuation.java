/*
 * Same pattern for StepHandler.stop: it keeps the last result, one saved StepHandler and a label.
 * invokeSuspend re-enters stop with itself after setting the sign bit of label.
 */
package lifecycle;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StopContinuation extends ContinuationImpl {
    public Object result;
    public final StepHandler this$0;
    public StepHandler L$0;
    public int label;

    public StopContinuation(StepHandler stepHandler, Continuation completion) {
        super(completion);
        this.this$0 = stepHandler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.stop(this);
    }
}
