/* Stand-in for the Jolt client's error (see README: stubs/): any failure of a session or service call. */
package bea.jolt;

public class JoltException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JoltException(String message) {
		super(message);
	}
}
