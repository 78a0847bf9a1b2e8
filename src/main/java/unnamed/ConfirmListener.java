/*
 * Callback contract that hands a single handler an action string and an extra string.
 */
package unnamed;

public interface ConfirmListener {
    void onResult(String action, String extra);
}
