/*
 * Runs one Lifecycle as a step. stop is a suspend function: it yields once, so that work already
 * queued on the coroutine's dispatcher runs first, and then stops the Lifecycle.
 */
package lifecycle;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.YieldKt;

public final class StepHandler {
    public final Lifecycle lifecycle;

    public StepHandler(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public Object stop(Continuation completion) {
        StopContinuation continuation;
        // A continuation with the sign bit set is this function being resumed.
        if (completion instanceof StopContinuation && (((StopContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (StopContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new StopContinuation(this, completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        StepHandler self;
        switch (continuation.label) {
            case 0:
                ResultKt.throwOnFailure(continuation.result);
                continuation.savedStepHandler = this;
                continuation.label = 1;
                if (YieldKt.yield(continuation) == suspended) {
                    return suspended;
                }
                self = this;
                break;
            case 1:
                self = continuation.savedStepHandler;
                ResultKt.throwOnFailure(continuation.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        self.lifecycle.stop();
        return Unit.INSTANCE;
    }
}
