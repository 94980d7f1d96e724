/* Stand-in for a Jolt message buffer (see README: stubs/): named fields, each with one or more typed occurrences. */
package bea.jolt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JoltMessage {
	private final Map<String, List<Object>> fields = new LinkedHashMap<String, List<Object>>();

	void set(String name, Object value) {
		List<Object> l = new ArrayList<Object>();
		l.add(value);
		fields.put(name, l);
	}

	public short getShortDef(String name, short def) {
		Object v = first(name);
		return v instanceof Number ? ((Number) v).shortValue() : def;
	}

	public int getIntDef(String name, int def) {
		Object v = first(name);
		return v instanceof Number ? ((Number) v).intValue() : def;
	}

	public float getFloatDef(String name, float def) {
		Object v = first(name);
		return v instanceof Number ? ((Number) v).floatValue() : def;
	}

	public String getStringDef(String name, String def) {
		Object v = first(name);
		return v == null ? def : v.toString();
	}

	private Object first(String name) {
		List<Object> l = fields.get(name);
		return l == null || l.isEmpty() ? null : l.get(0);
	}

	/** Field names in order, each with its occurrences. */
	public Map<String, List<Object>> fields() {
		return fields;
	}

	/** Type code of a value: 0 short, 1 int, 3 float, 5 string. */
	public static int type(Object v) {
		return v instanceof Short ? 0 : v instanceof Integer ? 1 : v instanceof Float ? 3 : 5;
	}

	/** Every occurrence as NAME[i]="value": with nothing between them. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<Object>> e : fields.entrySet())
			for (int i = 0; i < e.getValue().size(); i++)
				sb.append(e.getKey()).append('[').append(i).append("]=\"").append(e.getValue().get(i)).append("\":");
		return sb.toString();
	}

	/** Wire form: count, then per occurrence name, type code and the value in that type. */
	public void write(DataOutputStream out) throws IOException {
		int n = 0;
		for (List<Object> l : fields.values())
			n += l.size();
		out.writeInt(n);
		for (Map.Entry<String, List<Object>> e : fields.entrySet()) {
			for (Object v : e.getValue()) {
				int t = type(v);
				out.writeUTF(e.getKey());
				out.writeInt(t);
				if (t == 0)
					out.writeShort(((Short) v).shortValue());
				else if (t == 1)
					out.writeInt(((Integer) v).intValue());
				else if (t == 3)
					out.writeFloat(((Float) v).floatValue());
				else
					out.writeUTF(String.valueOf(v));
			}
		}
	}

	public static JoltMessage read(DataInputStream in) throws IOException {
		JoltMessage m = new JoltMessage();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String name = in.readUTF();
			int type = in.readInt();
			Object v;
			switch (type) {
			case 0:
				v = Short.valueOf(in.readShort());
				break;
			case 1:
				v = Integer.valueOf(in.readInt());
				break;
			case 3:
				v = Float.valueOf(in.readFloat());
				break;
			case 5:
				v = in.readUTF();
				break;
			default:
				throw new IOException("bad type code " + type + " for " + name);
			}
			List<Object> l = m.fields.get(name);
			if (l == null)
				m.fields.put(name, l = new ArrayList<Object>());
			l.add(v);
		}
		return m;
	}
}
