/*
 * Hands over from the step it runs to the next one. start is a suspend function: it keeps next as
 * its current step, stops the step it had before (suspending while that step stops), then starts
 * next and records it in state.
 */
package handler;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import lifecycle.Lifecycle;
import lifecycle.StartContinuation;
import lifecycle.StepHandler;
import state.State;

public final class Handler2 {
    // The step that start handed over to last; null before the first start.
    public StepHandler current;

    public Object start(State state, Lifecycle next, Continuation completion) {
        StartContinuation continuation;
        // A continuation with the sign bit set is this function being resumed, with state and next
        // passed as null: both come back from the continuation and current.
        if (completion instanceof StartContinuation && (((StartContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (StartContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new StartContinuation(this, completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        Handler2 self;
        switch (continuation.label) {
            case 0:
                ResultKt.throwOnFailure(continuation.result);
                StepHandler previous = this.current;
                this.current = new StepHandler(next);
                self = this;
                if (previous != null) {
                    continuation.savedHandler = this;
                    continuation.savedState = state;
                    continuation.label = 1;
                    if (previous.stop(continuation) == suspended) {
                        return suspended;
                    }
                }
                break;
            case 1:
                self = continuation.savedHandler;
                state = continuation.savedState;
                ResultKt.throwOnFailure(continuation.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        self.current.lifecycle.start();
        state.started = self.current.lifecycle;
        return Unit.INSTANCE;
    }
}
