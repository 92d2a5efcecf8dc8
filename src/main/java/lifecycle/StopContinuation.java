/*
 * Same pattern for StepHandler.stop: it keeps the last result, one saved StepHandler and a label.
 * invokeSuspend re-enters stop with itself after setting the sign bit of label.
 */
package lifecycle;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StopContinuation extends ContinuationImpl {
    public Object result;
    public final StepHandler stepHandler;
    public StepHandler savedStepHandler;
    public int label;

    public StopContinuation(StepHandler stepHandler, Continuation completion) {
        super(completion);
        this.stepHandler = stepHandler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.stepHandler.stop(this);
    }
}
