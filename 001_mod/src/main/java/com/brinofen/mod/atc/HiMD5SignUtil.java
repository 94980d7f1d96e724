/*
 * Produces a two-pass MD5 value through CryptUtilImpl and writes it to message body field dstFld.
 * srcVal is hashed with an empty key, and that result is hashed again with signKey. A blank
 * signKey raises HiException code 215110 before any hashing happens. main runs the same two passes
 * on sample data and also prints a hex digest made with the MD5 class.
 */
package com.brinofen.mod.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.common.util.HiByteUtil;
import com.brinofen.crypt.mac.CryptUtilImpl;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mrk.cmpp.MD5;

import org.apache.commons.lang.StringUtils;

/**
 * 该类主要用于生成需要进行MD5MAC签名后的字符串，
 * 
 */ 
public class HiMD5SignUtil {
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiLog.getLogger(ctx.getCurrentMsg());
		String srcVal = HiArgUtils.getStringNotNull(args, "srcVal");
		String dstFld = HiArgUtils.getStringNotNull(args, "dstFld");
		String signKey = args.get("signKey");
		HiMessage msg = ctx.getCurrentMsg();
		if (StringUtils.isBlank(signKey)) throw new HiException("215110", "signKey");
	    CryptUtilImpl impl = new CryptUtilImpl();
	    
		String value = impl.cryptMd5(srcVal, "");
		// The second pass takes the first pass's output string as input, so both passes must run
		// in this order.
		String value2 = impl.cryptMd5(value, signKey);
		msg.getETFBody().setChildValue(dstFld,value2);
		return 0;
	}
	public static void main(String[] args) {
		 String srcVal = "000000\ufffd\ufffd\ufffd\u05f3\u0279\ufffd20100303160858123456";
		 String signKey = "123456";
		 CryptUtilImpl impl = new CryptUtilImpl();
		 
		String value = impl.cryptMd5(srcVal, "");
		impl.cryptMd5(value, signKey);
		System.out.println("value:" + value);
		byte[]  digest = new byte[20];  
		 	MD5 md5 = new MD5();  
		 	// update receives the default-charset bytes and their byte count, so multibyte
		 	// characters are counted by byte, not by character.
		 	md5.update(srcVal.getBytes(), srcVal.getBytes().length);  
		 	md5.md5final(digest);  
		 	String res =  HiByteUtil.byteArrayToHex(digest);
		 	System.out.println("res:" + res);
	}
}
