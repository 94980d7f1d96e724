/* Stand-in for the host platform's handler interface (see README: stubs/). */
package com.brinofen.pubinterface;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

public interface IHandler {
	void process(HiMessageContext ctx) throws HiException;
}
