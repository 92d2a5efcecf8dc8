/*
 * The peer's status after a sync transfer: whether it succeeded, and its message.
 */
package adb;

public final class SyncResult {
    public final boolean ok;
    public final String message;

    public SyncResult(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
    }
}
