/*
 * Holds the VSPP header size that HiVSPPPackage.headerLength() adds to the body size in its length
 * field.
 */
package com.brinofen.mod;

public class HiVSPPConstants {

	public static final int HEADER_LENGTH = 92;
	public static final int HEADER_LENGTH2 = 94;

}
