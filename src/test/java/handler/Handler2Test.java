/*
 * Drives Handler2.start twice inside runBlocking with Lifecycles that log their calls, checks that
 * the first is stopped before the second starts, and checks that State ends up holding the second.
 */
package handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import lifecycle.Lifecycle;
import org.junit.Test;
import state.State;

public class Handler2Test {
    private static Lifecycle recording(String name, List<String> calls) {
        return new Lifecycle() {
            @Override
            public void start() {
                calls.add(name + ".start");
            }

            @Override
            public void stop() {
                calls.add(name + ".stop");
            }
        };
    }

    @Test
    public void handsOverFromOneLifecycleToTheNext() throws Exception {
        List<String> calls = new ArrayList<>();
        Lifecycle first = recording("first", calls);
        Lifecycle second = recording("second", calls);
        Handler2 handler = new Handler2();
        State state = new State();
        // Only the second call's result goes back to runBlocking; the first never suspends because
        // no earlier step exists to stop.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            handler.start(state, first, continuation);
            return handler.start(state, second, continuation);
        });
        // The first start never calls stop, since nothing had started before it.
        assertEquals(List.of("first.start", "first.stop", "second.start"), calls);
        assertSame(second, state.started);
    }
}
