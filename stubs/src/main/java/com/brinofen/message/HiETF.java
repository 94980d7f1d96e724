/* Stand-in for the host platform's ETF node tree (see README: stubs/). */
package com.brinofen.message;

import java.util.List;

public interface HiETF {
	String getName();

	String getValue();

	void setValue(String value);

	List<HiETF> getChildNodes();

	HiETF getChildNodeBase(String name);

	String getChildValue(String name);

	void setChildValue(String name, String value);

	void setChildValueBase(String name, String value);

	HiETF addNodeBase(String name, String value);

	void setGrandChildNode(String path, String value);

	HiETF getFirstChild();

	void removeChildNode(HiETF child);

	void appendNode(HiETF etf);

	String getXmlString();
}
