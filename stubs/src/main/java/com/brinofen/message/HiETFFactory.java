/* Stand-in for the host platform's ETF factory (see README: stubs/). */
package com.brinofen.message;

import com.brinofen.exception.HiException;

import org.dom4j.DocumentHelper;

public class HiETFFactory {
	public static HiETF createETF() {
		return new HiXmlETF(DocumentHelper.createDocument().addElement("ROOT"));
	}

	public static HiETF createETF(String xmlText) throws HiException {
		return new HiXmlETF(xmlText);
	}
}
