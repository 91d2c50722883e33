/*
 * Generic interface over V that declares no methods at all.
 */
package common;

public interface SetProvider<V> {
}
