/*
 * Generic supplier whose single get method yields a value of type V.
 */
package app.provider;

public interface GetProvider<V> {
    V get();
}
