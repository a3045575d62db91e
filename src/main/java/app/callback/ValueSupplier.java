/*
 * Callback with one method that produces a value from no input, so a lambda can implement it.
 */
package app.callback;

@FunctionalInterface
public interface ValueSupplier<T> {
	
	public abstract T get();
	
}
