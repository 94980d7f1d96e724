/* Stand-in for the host platform's init listener (see README: stubs/). */
package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

public interface IServerInitListener {
	void serverInit(ServerEvent event) throws HiException;
}
