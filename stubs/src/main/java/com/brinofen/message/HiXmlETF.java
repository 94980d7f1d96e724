/* Stand-in for the host platform's ETF over a dom4j element (see README: stubs/). */
package com.brinofen.message;

import com.brinofen.exception.HiException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class HiXmlETF implements HiETF {
	private final Element node;

	public HiXmlETF(Element node) {
		this.node = node;
	}

	public HiXmlETF(String xmlText) throws HiException {
		try {
			node = DocumentHelper.parseText(xmlText).getRootElement();
		} catch (DocumentException e) {
			throw new HiException("XML", e.getMessage(), e);
		}
	}

	public Element getNode() {
		return node;
	}

	public String getName() {
		return node.getName();
	}

	public String getValue() {
		return node.getText();
	}

	public void setValue(String value) {
		node.setText(value);
	}

	public List<HiETF> getChildNodes() {
		List<HiETF> list = new ArrayList<HiETF>();
		for (Object o : node.elements())
			list.add(new HiXmlETF((Element) o));
		return list;
	}

	public HiETF getChildNodeBase(String name) {
		Element e = node.element(name);
		return e == null ? null : new HiXmlETF(e);
	}

	public String getChildValue(String name) {
		Element e = node.element(name);
		return e == null ? null : e.getText();
	}

	public void setChildValue(String name, String value) {
		setChildValueBase(name, value);
	}

	public void setChildValueBase(String name, String value) {
		Element e = node.element(name);
		(e == null ? node.addElement(name) : e).setText(value);
	}

	public HiETF addNodeBase(String name, String value) {
		return new HiXmlETF(node.addElement(name).addText(value));
	}

	public void setGrandChildNode(String path, String value) {
		Element e = node;
		for (String name : path.split("\\.")) {
			Element c = e.element(name);
			e = c == null ? e.addElement(name) : c;
		}
		e.setText(value);
	}

	public HiETF getFirstChild() {
		List<?> l = node.elements();
		return l.isEmpty() ? null : new HiXmlETF((Element) l.get(0));
	}

	public void removeChildNode(HiETF child) {
		node.remove(((HiXmlETF) child).node);
	}

	public void appendNode(HiETF etf) {
		node.add((Element) ((HiXmlETF) etf).node.clone());
	}

	public String getXmlString() {
		return node.asXML();
	}

	public String toString() {
		return getXmlString();
	}
}
