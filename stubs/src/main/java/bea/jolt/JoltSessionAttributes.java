/* Stand-in for the Jolt session settings (see README: stubs/): APPADDRESS and the timeouts in seconds. */
package bea.jolt;

import java.util.HashMap;
import java.util.Map;

public class JoltSessionAttributes {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void setString(String name, String value) {
		values.put(name, value);
	}

	public void setInt(String name, int value) {
		values.put(name, Integer.valueOf(value));
	}

	String getString(String name) {
		Object v = values.get(name);
		return v == null ? null : v.toString();
	}

	int getInt(String name, int def) {
		Object v = values.get(name);
		return v instanceof Integer ? ((Integer) v).intValue() : def;
	}
}
