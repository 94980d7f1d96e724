/* Stand-in for a Jolt service parameter (see README: stubs/): a field name and its type code. */
package bea.jolt;

public class JoltParam {
	private final String name;
	private final int type;

	JoltParam(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/** 0 short, 1 int, 3 float, 5 string. */
	public int getType() {
		return type;
	}
}
