/*
 * Hashes argReq with MD5 after encoding it in the given charset, or UTF-8 when none is given, and
 * writes the hex form of the digest to message body field dstFld. An unknown charset name or a
 * failed body write is logged and rethrown as HiException.
 */
package com.brinofen.mod.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.common.util.HiByteUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.security.MessageDigest;

import org.apache.commons.lang.StringUtils;

/**
 * 该类主要用于生成MD5签名后的字符串。
 * 
 */ 
public class HiMD5Util {
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String argReq = HiArgUtils.getStringNotNull(args, "argReq");
		String dstFld = HiArgUtils.getStringNotNull(args, "dstFld");
		String encoding = args.get("encoding");
		// The charset changes the digest of non-ASCII text, so both sides that compare digests
		// must use the same one.
		if (StringUtils.isBlank(encoding)) encoding = "UTF-8";
		HiMessage msg = ctx.getCurrentMsg();
		try{
		   MessageDigest md = MessageDigest.getInstance("MD5");
		   md.reset();
		   md.update(argReq.getBytes(encoding));
		   byte[] md5=md.digest();
		   String sigVal =  HiByteUtil.byteArrayToHex(md5);
		   msg.getETFBody().setChildValue(dstFld,sigVal);
		   return 0;
		} catch (Exception e) {
			log.error("", e);
			throw new HiException(e);
		}
	}
}
