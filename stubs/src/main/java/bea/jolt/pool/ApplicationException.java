/* Stand-in for the Jolt session pool's error (see README: stubs/): a service call that the service's definition or data rejects. */
package bea.jolt.pool;

public class ApplicationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}
}
