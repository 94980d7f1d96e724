/* Stand-in for the Jolt session pool's error (see README: stubs/): a failed service call (unknown service, timeout, broken session). */
package bea.jolt.pool;

public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
