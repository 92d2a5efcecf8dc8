/*
 * A start/stop pair with no arguments and no results.
 */
package lifecycle;

public interface Lifecycle {
    void start();

    void stop();
}
