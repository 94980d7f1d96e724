/*
 * Initialises the SoftEnc library with KEY_PATH and then writes KEY_BLCK as its key file,
 * returning 0 on success. Exceptions from WriteKeyFile are wrapped in HiException, while Init runs
 * outside the try block.
 */
package com.brinofen.mod.atc;

import cebenc.softenc.SoftEnc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

public class HiCEBSecurity {
	public int WriteCEBKey(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		int ret = -1;
		String key_path = HiArgUtils.getStringNotNull(args, "KEY_PATH");
		String key_blck = HiArgUtils.getStringNotNull(args, "KEY_BLCK");
		SoftEnc.Init(key_path);
		try {
			SoftEnc.WriteKeyFile(key_blck);
			ret = 0;
		} catch (Exception e) {
			throw HiException.makeException(e);
		}
		return ret;
	}
}
