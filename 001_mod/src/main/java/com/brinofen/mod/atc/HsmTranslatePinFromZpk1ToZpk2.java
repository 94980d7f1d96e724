/*
 * Asks the EMClient singleton to translate pinBlock from key zpk1 to key zpk2 and writes the
 * returned block into message body field DstFld. The keys and the PIN block are passed as
 * default-charset bytes, with the key lengths given alongside. A nonzero result code is returned
 * to the caller unchanged and leaves the field unset. Exceptions from the translation call or from
 * the field write become HiException.
 */
package com.brinofen.mod.atc;

import com.em.EMClient;
import com.em.EMResult;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

public class HsmTranslatePinFromZpk1ToZpk2 {
	public int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiLog.getLogger(ctx.getCurrentMsg());

		 String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");
		 
		 String zpk1Str = HiArgUtils.getStringNotNull(argsMap, "zpk1");

		 String zpk2Str = HiArgUtils.getStringNotNull(argsMap, "zpk2");
		 
		 String pinBlock = HiArgUtils.getStringNotNull(argsMap, "pinBlock");
		 
	     EMClient hsm = EMClient.getInstance();
	     
		 HiMessage  msg = ctx.getCurrentMsg();
		 byte[] zpk1 = zpk1Str.getBytes();
		 byte[] zpk2 =zpk2Str.getBytes();

			EMResult result;
			try {
				result = hsm.getHsmTranslatePinFromZpk1ToZpk2(
						zpk1.length, zpk1,
						zpk2.length, zpk2, 
						"01","01", pinBlock.getBytes(), "0000000000000000");
				if (result.getRecode() == 0) {
					byte[] bs = result.getPinBlockByZPK2();
					// The translated block is decoded with the platform default charset before it
					// is stored.
					ctx.getCurrentMsg().getETFBody().setChildValue(dstFld, new String(bs,0,bs.length));
					return 0;
				}else{
					return result.getRecode();
				}
			} catch (Exception e) {
				throw new HiException(e);
			}
		
	}

}
