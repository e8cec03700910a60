/* Stand-in for the framework's RPC reply format: JSON {"result","message","entity"} or
   <response><result/><message/><entity>JSON text of the entity</entity></response>, with the readers for both. */
package com.norvevo.rpc.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.norvevo.api.vo.ResultEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JsonEntityParese {
	private static final JsonEntityParese INSTANCE = new JsonEntityParese();

	public static JsonEntityParese instance() {
		return INSTANCE;
	}

	public String beanToJson(ResultEntity entity) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", entity.getResult());
		m.put("message", entity.getMessage());
		m.put("entity", entity.getEntity());
		return JSON.toJSONString(m, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
	}

	/** Inverse of beanToJson; the entity comes back as JSON values (Map, List, String, number, boolean). */
	public ResultEntity jsonToBean(String json) {
		JSONObject o = JSON.parseObject(json);
		ResultEntity r = new ResultEntity();
		r.setResult(o.getString("result"));
		r.setMessage(o.getString("message"));
		r.setEntity(o.get("entity"));
		return r;
	}

	public String toXml(ResultEntity entity) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		if (entity.getResult() != null) {
			sb.append("<result>").append(XMLMapParse.escape(entity.getResult())).append("</result>");
		}
		if (entity.getMessage() != null) {
			sb.append("<message>").append(XMLMapParse.escape(entity.getMessage())).append("</message>");
		}
		if (entity.getEntity() != null) {
			String json = JSON.toJSONString(entity.getEntity(), SerializerFeature.WriteMapNullValue,
					SerializerFeature.DisableCircularReferenceDetect);
			sb.append("<entity>").append(XMLMapParse.escape(json)).append("</entity>");
		}
		return sb.append("</response>").toString();
	}

	/** Inverse of toXml; an element left out reads as null. */
	public ResultEntity xmlToBean(String xml) {
		ResultEntity r = new ResultEntity();
		for (Node n = XMLMapParse.parse(xml).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			String text = n.getTextContent();
			if ("result".equals(n.getNodeName())) {
				r.setResult(text);
			} else if ("message".equals(n.getNodeName())) {
				r.setMessage(text);
			} else if ("entity".equals(n.getNodeName())) {
				r.setEntity(JSON.parse(text));
			}
		}
		return r;
	}
}
