/*
 * Hashes argReq as UTF-8 with MD5 and stores the Base64 text of the digest in message body field
 * dstFld. execute calls createDigest, which calls cryptMD5, and any failure along that path is
 * logged and rethrown as HiException. main hashes a fixed string the same way and prints the hex
 * form of the digest.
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

import java.util.Base64;

/**
 * 该类主要用于生成需要进行MD5Base签名后的字符串。
 * 
 */ 
public class HiMD5Sign4TW {
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String argReq = HiArgUtils.getStringNotNull(args, "argReq");
		String dstFld = HiArgUtils.getStringNotNull(args, "dstFld");
		
		HiMessage msg = ctx.getCurrentMsg();
		try{
		  String sigVal = createDigest(argReq);	
		  msg.getETFBody().setChildValue(dstFld,sigVal);
		  return 0;
		} catch (Exception e) {
			log.error("", e);
			throw new HiException(e);
		}
	}
	
	private String createDigest(String argReq) throws Exception{
		byte[] md5=cryptMD5(argReq.getBytes("UTF-8"));  
		Base64.Encoder encoder= Base64.getEncoder();
	    // A 16-byte MD5 digest encodes to 24 Base64 characters, ending in two padding signs.
	    return encoder.encodeToString(md5);
	}

	private   byte[]  cryptMD5(byte[] input) throws Exception {  
		 MessageDigest md = MessageDigest.getInstance("MD5");
		 md.reset();
		 md.update(input);
		 return md.digest();
	}  

	public static void main(String[] args) throws Exception {
		String srcval = "1342135600120100303150410123456";
		byte[] input = srcval.getBytes("UTF-8");   
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.reset();
		md.update(input);
		byte[] md5=md.digest();
		HiMD5Sign4TW test = new HiMD5Sign4TW();
		// The Base64 string returned here is not used; only the hex form of the digest is printed,
		// so it cannot be compared directly with what execute stores.
		test.createDigest(srcval);
		String res =  HiByteUtil.byteArrayToHex(md5);
		System.out.println("res:" + res);
	}
}
