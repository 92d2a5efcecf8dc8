/*
 * What a Handler2 reports: the Lifecycle that it started last, null before the first start.
 */
package state;

import lifecycle.Lifecycle;

public final class State {
    public Lifecycle started;
}
