/* Stand-in for the Jolt session pool's error (see README: stubs/): a pool that has no session to give. */
package bea.jolt.pool;

public class SessionPoolException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SessionPoolException(String message) {
		super(message);
	}
}
