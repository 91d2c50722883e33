/*
 * Joins GetProvider and SetProvider for one type V and declares a no-argument get.
 */
package app.provider;

import common.SetProvider;

public interface ValueProvider<V> extends GetProvider<V>, SetProvider<V> {
    V get();
}
