/* Stand-in for the host platform's connection pre-processing interface (see README: stubs/). */
package com.brinofen.protocol.tcp;

import java.io.IOException;
import java.net.Socket;

public interface IPreProcHandler {
	boolean process(Socket socket) throws IOException;
}
