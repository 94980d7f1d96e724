/*
 * Serializable holder of seven public String fields, with no methods and a fixed serialVersionUID.
 */
package com.brinofen.mod.atc;

import java.io.Serializable;

public class HiHsmInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String MkVer;
	public String MkIndex; 
	public String MkDvsNum;
	public String MkDvsData;
    public String GCKEY_Flag;
    public String GCDATA;
    public String MacIvData;
}
