/*
 * Computes a mod-10 check digit over srcVal, appends it, and stores the result in message body
 * field dstFld, or APP_ID when dstFld is blank. Positions are counted from the left.
 */
package com.brinofen.mod.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 该类主要用于计算校验位，追加到srcVal之后写入dstFld
 * 
 */
public class HiCalUtil {

	public int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String srcVal = HiArgUtils.getStringNotNull(argsMap, "srcVal");
		String dstFld = argsMap.get("dstFld");

		if (StringUtils.isBlank(dstFld)) {
			dstFld = "APP_ID";
		}
		char[] arr = srcVal.toCharArray();
		int n = 0;
		for (int i = 0; i < arr.length; i++) {
			String t = String.valueOf(arr[i]);
			// Non-digit characters count as 0, because NumberUtils.toInt falls back to zero.
			int m = NumberUtils.toInt(t);
			// Digits at even 1-based positions are doubled and the digits of the product summed;
			// for example, srcVal "12" gives 1 + 4 = 5.
			if ((i + 1) % 2 == 0) {
				String strM = Integer.toString(m * 2);
				char[] strArr = strM.toCharArray();
				for (int j = 0; j < strArr.length; j++) {
					String t0 = String.valueOf(strArr[j]);
					int k = NumberUtils.toInt(t0);
					n += k;
				}
			} else {
				n += m;
			}
		}

		String dst = "";
		if (n % 10 == 0) {
			dst = "0";
		} else {
			// The check digit is the distance to the next multiple of ten: n=5 gives 10-5=5, so
			// "12" becomes "125", and n=27 gives 3.
			int j1 = n / 10 + 1;
			int j2 = j1 * 10;
			dst = String.valueOf(j2 - n);
		}
		srcVal = srcVal + dst;
		if (log.isInfoEnabled()) {
			log.info("srcVal:" + srcVal);
		}
		ctx.getCurrentMsg().getETFBody().setChildValue(dstFld, srcVal);

		return 0;
	}
}
