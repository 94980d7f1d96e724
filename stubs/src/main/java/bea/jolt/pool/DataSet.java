/* Stand-in for the Jolt pool's input set (see README: stubs/): field names with their values, in order. */
package bea.jolt.pool;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataSet {
	final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void setValue(String name, Object value) {
		values.put(name, value);
	}
}
