/*
 * Callback for the real-name verification result, with a numeric code, a message and a data
 * string.
 */
package unnamed;

public interface FcmListener {
    void onResult(int code, String msg, String data);
}
