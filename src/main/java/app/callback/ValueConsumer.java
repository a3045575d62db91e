/*
 * Callback with one method that takes a single value and returns nothing, so a lambda can
 * implement it.
 */
package app.callback;

@FunctionalInterface
public interface ValueConsumer<T> {
	
	public abstract void accept(final T value);
	
}
