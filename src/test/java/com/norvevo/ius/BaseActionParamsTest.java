package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/** BaseAction.getParameterMap through SendPageAction, which puts the parameters into its model. */
public class BaseActionParamsTest extends IusTestSupport {

	private Map<String, Object> model(RequestBuilder req) throws Exception {
		return mvc.perform(req).andReturn().getModelAndView().getModel();
	}

	/** A form POST: the body is read first, the form parameters are still read after it. */
	@Test
	public void formPost() throws Exception {
		Map<String, Object> m = model(post("/sendPage/t3/echo").contentType(MediaType.APPLICATION_FORM_URLENCODED)
				.content("t3a=1&obj.name=x&obj.s_code=&ifBatch=F"));
		assertEquals("1", m.get("t3a"));
		assertEquals("x", m.get("obj.name"));
		assertEquals("is null", m.get("obj.s_code"));
		assertEquals("ius_pass", m.get("sysPass"));
		assertFalse(m.containsKey("ifBatch"));
		// batch: repeated values joined with -#-, an empty one written as _
		m = model(post("/sendPage/t3/echo").contentType(MediaType.APPLICATION_FORM_URLENCODED)
				.content("ifBatch=T&obj.splitAttr=name&obj.name=a&obj.name=&obj.name=c"));
		assertEquals("a-#-_-#-c", m.get("obj.name"));
	}

	/** A JSON body: nested object as obj.attr, a list of objects joined with -#-; query parameters ignored. */
	@Test
	public void jsonBody() throws Exception {
		String body = "{\"pageName\":\"p1\",\"s_x\":\"\",\"obj\":{\"name\":\"n\",\"age\":3},"
				+ "\"items\":[{\"code\":\"a\",\"qty\":1},{\"code\":\"b\",\"qty\":2}]}";
		Map<String, Object> m = model(post("/sendPage/t3/echo").contentType(MediaType.APPLICATION_JSON)
				.content(body).param("t3q", "ignored"));
		assertEquals("p1", m.get("pageName"));
		assertEquals("is null", m.get("s_x"));
		assertEquals("n", m.get("obj.name"));
		assertEquals("3", m.get("obj.age"));
		assertEquals("a-#-b", m.get("items.code"));
		assertEquals("1-#-2", m.get("items.qty"));
		assertEquals("ius_pass", m.get("sysPass"));
		assertFalse(m.containsKey("t3q"));
		// a list of plain values, and an array of objects (attributes joined as in a list of objects)
		m = model(post("/sendPage/t3/echo").contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[1,\"b\"]}"));
		assertEquals("1-#-b", m.get("ids"));
		m = model(post("/sendPage/t3/echo").contentType(MediaType.APPLICATION_JSON).content("[{\"code\":\"a\"},{\"code\":\"b\"}]"));
		assertEquals("a-#-b", m.get("code"));
		assertEquals("ius_pass", m.get("sysPass"));
	}

	/** A JSON answer keeps its Chinese text also without web.xml's encoding filter. */
	@Test
	public void jsonAnswerIsUtf8() throws Exception {
		String body = MockMvcBuilders.webAppContextSetup(wac).build().perform(get("/api/info/").param("userKeys", "bad"))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		assertTrue(body, body.contains("服务端userKeys身份验证失败"));
	}
}
