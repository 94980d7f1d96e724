/* Stand-in for the Jolt pool's user settings (see README: stubs/): credentials and the receive timeout in milliseconds. */
package bea.jolt.pool;

public class UserInfo {
	String userName;
	String userRole;
	String userPassword;
	String appPassword;
	int recvTimeout;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public void setAppPassword(String appPassword) {
		this.appPassword = appPassword;
	}

	public void setRecvTimeout(int millis) {
		this.recvTimeout = millis;
	}
}
