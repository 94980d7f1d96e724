/* Stand-in for the Jolt session pool manager (see README: stubs/): named pools of sessions. */
package bea.jolt.pool;

import java.util.HashMap;
import java.util.Map;

public class SessionPoolManager {
	private final Map<String, SessionPool> pools = new HashMap<String, SessionPool>();

	/** Sessions connect on first use: addrs first, then the failover sAddrs (may be null). */
	public synchronized void createSessionPool(String[] addrs, String[] sAddrs, int minCons, int maxCons,
			UserInfo usr, String name) {
		if (pools.containsKey(name))
			throw new SessionPoolException("pool " + name + " exists");
		StringBuilder all = new StringBuilder();
		for (String[] list : new String[][] { addrs, sAddrs })
			for (int i = 0; list != null && i < list.length; i++)
				all.append(all.length() == 0 ? "" : ",").append(list[i]);
		pools.put(name, new SessionPool(all.toString(), maxCons, usr));
	}

	public synchronized SessionPool getSessionPool(String name) {
		return pools.get(name);
	}

	/** Ends the pool's sessions; later calls through it fail. */
	public synchronized void removeSessionPool(String name) {
		SessionPool p = pools.remove(name);
		if (p != null)
			p.close();
	}
}
