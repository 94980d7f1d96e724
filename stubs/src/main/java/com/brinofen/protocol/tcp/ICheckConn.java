/* Stand-in for the host platform's connection check interface (see README: stubs/). */
package com.brinofen.protocol.tcp;

import com.brinofen.util.HiByteBuffer;

public interface ICheckConn {
	String getCheckData();

	HiByteBuffer getRspCheckData(HiByteBuffer buf);

	boolean isCheckData(HiByteBuffer buf);

	boolean isCheckData(byte[] data);
}
