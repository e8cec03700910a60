/* Stand-in for the SMS gateway (Aliyun SMS): records the message (log line and an in-memory list) and
   answers code "OK" with requestId and bizId, or an error code and message when a needed key is missing. */
package com.norvevo.client.common;

import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsUtil {
	private static final Logger log = LoggerFactory.getLogger(SmsUtil.class);
	private static final String[] NEEDED = {"sms_aliyun_accessKeyId", "sms_aliyun_accessKeySecret",
			"sms_aliyun_signName", "sms_aliyun_templateCode", "mobile", "codeNo"};
	private static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static Map<String, String> sendSms(Map<String, String> p) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("requestId", UUID.randomUUID().toString().toUpperCase());
		for (String key : NEEDED) {
			if (StrUtil.isNull(p.get(key))) {
				result.put("bizId", "");
				result.put("code", "isv.MISSING_PARAMETER");
				result.put("message", "缺少参数：" + key);
				log.warn("SMS not sent to " + p.get("mobile") + ": missing " + key);
				return result;
			}
		}
		String bizId = System.currentTimeMillis() + "^" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000000L);
		Map<String, String> msg = new HashMap<String, String>();
		msg.put("mobile", p.get("mobile"));
		msg.put("signName", p.get("sms_aliyun_signName"));
		msg.put("templateCode", p.get("sms_aliyun_templateCode"));
		msg.put("code", p.get("codeNo"));
		msg.put("bizId", bizId);
		SENT.add(msg);
		log.info("SMS sent: " + msg);
		result.put("bizId", bizId);
		result.put("code", "OK");
		result.put("message", "OK");
		return result;
	}
}
