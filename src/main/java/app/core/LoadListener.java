/*
 * Callback pair signalling when a load starts and when it ends.
 */
package app.core;

public interface LoadListener {
    void onLoadStart();
    void onLoadEnd();
}
