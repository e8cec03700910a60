/* Stand-in for the SMS gateway: records the message it is given (a log line) and answers code "OK" with a
   requestId and a bizId, or an error code when a key the gateway needs is missing. */
package com.norvevo.client.common;

import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsUtil {
	private static final Logger log = LoggerFactory.getLogger(SmsUtil.class);
	private static final String[] NEEDED = {"sms_aliyun_accessKeyId", "sms_aliyun_accessKeySecret",
			"sms_aliyun_signName", "sms_aliyun_templateCode", "mobile", "codeNo"};

	public static Map<String, String> sendSms(Map<String, String> p) {
		Map<String, String> result = new HashMap<String, String>();
		for (String key : NEEDED) {
			if (StrUtil.isNull(p.get(key))) {
				result.put("code", "isv.MISSING_PARAMETER");
				result.put("message", "缺少参数：" + key);
				return result;
			}
		}
		log.info("SMS sent: mobile=" + p.get("mobile") + ", signName=" + p.get("sms_aliyun_signName")
				+ ", templateCode=" + p.get("sms_aliyun_templateCode") + ", code=" + p.get("codeNo"));
		result.put("requestId", UUIDUtil.generateId());
		result.put("bizId", UUIDUtil.generateId());
		result.put("code", "OK");
		result.put("message", "OK");
		return result;
	}
}
