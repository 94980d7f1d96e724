/* Stand-in for a Jolt service definition (see README: stubs/): the parameters the server declares. */
package bea.jolt;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class JoltDefinition {
	private final List<JoltParam> params;

	JoltDefinition(List<JoltParam> params) {
		this.params = params;
	}

	public Enumeration getParams() {
		return Collections.enumeration(params);
	}

	JoltParam getParam(String name) {
		for (JoltParam p : params)
			if (p.getName().equals(name))
				return p;
		return null;
	}
}
