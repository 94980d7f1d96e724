/* Stand-in for the Jolt pool's call result (see README: stubs/): the reply fields; a repeated field's value is the list of its occurrences. */
package bea.jolt.pool;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class Result {
	final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public Enumeration keys() {
		return Collections.enumeration(values.keySet());
	}

	public Object get(String name) {
		return values.get(name);
	}

	public String toString() {
		return values.toString();
	}
}
