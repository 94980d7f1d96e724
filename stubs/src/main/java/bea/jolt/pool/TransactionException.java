/* Stand-in for the Jolt session pool's error (see README: stubs/): a transaction the pool cannot run. */
package bea.jolt.pool;

public class TransactionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransactionException(String message) {
		super(message);
	}
}
