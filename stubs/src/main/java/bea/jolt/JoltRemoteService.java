/* Stand-in for a Jolt remote service (see README: stubs/): fetches the service definition, sends typed inputs, reads the outputs. */
package bea.jolt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JoltRemoteService {
	private final String name;
	private final JoltSession session;
	private final JoltDefinition definition;
	private JoltMessage inputs = new JoltMessage();
	private JoltMessage outputs = new JoltMessage();

	/** Asks the server for the definition; an unknown service fails here. */
	public JoltRemoteService(String name, JoltSession session) {
		this.name = name;
		this.session = session;
		try {
			session.begin("DEF").writeUTF(name);
			DataInputStream in = session.reply();
			int n = in.readInt();
			List<JoltParam> params = new ArrayList<JoltParam>();
			for (int i = 0; i < n; i++)
				params.add(new JoltParam(in.readUTF(), in.readInt()));
			definition = new JoltDefinition(params);
		} catch (IOException e) {
			throw session.fail("NwHdlr.recv(): " + e);
		}
	}

	public JoltDefinition getDefinition() {
		return definition;
	}

	public void setShort(String field, short value) {
		put(field, 0, Short.valueOf(value));
	}

	public void setInt(String field, int value) {
		put(field, 1, Integer.valueOf(value));
	}

	public void setFloat(String field, float value) {
		put(field, 3, Float.valueOf(value));
	}

	public void setString(String field, String value) {
		put(field, 5, value);
	}

	private void put(String field, int type, Object value) {
		JoltParam p = definition.getParam(field);
		if (p == null)
			throw new JoltException(name + ": no field " + field);
		if (p.getType() != type)
			throw new JoltException(name + ": field " + field + " has type " + p.getType() + ", not " + type);
		inputs.set(field, value);
	}

	public JoltMessage getInputs() {
		return inputs;
	}

	public JoltMessage getOutputs() {
		return outputs;
	}

	/** Transactions are not supported: every caller passes null. */
	public void call(Object trans) {
		try {
			DataOutputStream out = session.begin("CALL");
			out.writeUTF(name);
			inputs.write(out);
			outputs = JoltMessage.read(session.reply());
		} catch (IOException e) {
			throw session.fail("NwHdlr.recv(): " + e);
		}
	}
}
