/*
 * Receives each response string from ApiRequestTask together with its request code.
 */
package app.core;

public interface ResultCallback {
    public Void onResult(String result, int requestCode);
}
