/* Stand-in for the host platform's destroy listener (see README: stubs/). */
package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

public interface IServerDestroyListener {
	void serverDestroy(ServerEvent event) throws HiException;
}
