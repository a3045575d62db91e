/*
 * Callback with one method that turns one input value into a result, so a lambda can implement it.
 */
package app.callback;

@FunctionalInterface
public interface ValueMapper<T, R> {

	public abstract R apply(final T value);
	
}
