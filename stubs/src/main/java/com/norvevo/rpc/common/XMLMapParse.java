/* Stand-in for the framework's RPC call format: <request><head><MethodCode/><BeanId/></head><body><key>value</key>…</body></request>.
   A key that is not a plain XML name is written <item key="…">; Map/List values travel as JSON text marked type="json". */
package com.norvevo.rpc.common;

import com.alibaba.fastjson.JSON;

import java.io.StringReader;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLMapParse {
	private static final XMLMapParse INSTANCE = new XMLMapParse();

	public static XMLMapParse instance() {
		return INSTANCE;
	}

	/** Reads a call: the children of head into head, the children of body into body. */
	public void xmlGetData(String xml, Map<String, Object> head, Map<String, Object> body) {
		Element root = parse(xml);
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "head".equals(n.getNodeName())) {
				readItems((Element) n, head);
			} else if (n instanceof Element && "body".equals(n.getNodeName())) {
				readItems((Element) n, body);
			}
		}
	}

	/** Writes a call; the inverse of xmlGetData. Null values are left out. */
	public String toXml(Map<String, Object> head, Map<String, Object> body) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><head>");
		writeItems(sb, head);
		sb.append("</head><body>");
		writeItems(sb, body);
		return sb.append("</body></request>").toString();
	}

	/** The root element of an XML text (the JDK's DOM parser, no DTDs). */
	static Element parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(new InputSource(new StringReader(xml.trim())));
			return doc.getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("XML不能解析：" + e.getMessage(), e);
		}
	}

	/** Escapes text for element content and attribute values; CR is kept as a character reference. */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void readItems(Element parent, Map<String, Object> into) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String key = e.hasAttribute("key") ? e.getAttribute("key") : e.getNodeName();
			String text = e.getTextContent();
			into.put(key, "json".equals(e.getAttribute("type")) ? JSON.parse(text) : text);
		}
	}

	private void writeItems(StringBuilder sb, Map<String, Object> items) {
		if (items == null) {
			return;
		}
		for (Map.Entry<String, Object> en : items.entrySet()) {
			Object v = en.getValue();
			if (v == null || en.getKey() == null) {
				continue;
			}
			String key = en.getKey();
			boolean plain = key.matches("[A-Za-z_][A-Za-z0-9_.\\-]*") && !key.toLowerCase().startsWith("xml");
			String tag = plain ? key : "item";
			sb.append('<').append(tag);
			if (!plain) {
				sb.append(" key=\"").append(escape(key)).append('"');
			}
			String text;
			if (v instanceof Map || v instanceof Collection || v.getClass().isArray()) {
				sb.append(" type=\"json\"");
				text = JSON.toJSONString(v);
			} else {
				text = String.valueOf(v);
			}
			sb.append('>').append(escape(text)).append("</").append(tag).append('>');
		}
	}
}
