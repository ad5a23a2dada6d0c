package com.soltevio.ns.security;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.soltevio.ns.stubs.CasServerStub;
import com.soltevio.ns.stubs.StubServers;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The real XML configuration (root and MVC contexts) with the shiroFilter in front, against the
 * in-memory MongoDB replacement and the CAS stand-in, both started in this JVM on free ports.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("classpath:spring-mvc.xml") })
public abstract class WebTestBase {

	protected static final ObjectMapper JSON = new ObjectMapper();
	protected static final String CAS_SERVICE = "http://localhost:8080/shiro-cas";
	protected static final String CAS_PREFIX;

	static {
		try {
			int mongoPort = freePort();
			int casPort = freePort();
			StubServers.startMongo(mongoPort);
			CasServerStub.start(casPort);
			CAS_PREFIX = "http://localhost:" + casPort + "/cas";
			System.setProperty("mongo.port", String.valueOf(mongoPort));
			System.setProperty("cas.serverUrlPrefix", CAS_PREFIX);
			System.setProperty("cas.service", CAS_SERVICE);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(wac.getBean("shiroFilter", Filter.class)).build();
	}

	/** The Shiro session id the response sets in its cookie, or null. */
	protected static String sid(MvcResult result) {
		for (String h : result.getResponse().getHeaders("Set-Cookie")) {
			if (h.startsWith("JSESSIONID=") && !h.startsWith("JSESSIONID=deleteMe"))
				return h.substring("JSESSIONID=".length(), h.indexOf(';'));
		}
		return null;
	}

	protected static JsonNode json(MvcResult result) throws Exception {
		return JSON.readTree(result.getResponse().getContentAsString());
	}

	protected ResultActions logonJson(String principal, String password) throws Exception {
		return mvc.perform(post("/logon").accept(MediaType.APPLICATION_JSON).contentType(MediaType.APPLICATION_JSON)
				.content("{\"principal\":\"" + principal + "\",\"password\":\"" + password
						+ "\",\"principalType\":\"ID\",\"appName\":\"test\",\"deviceId\":\"d-1\"}"));
	}

	/** Logs in at /logon and gives the session id. */
	protected String logon(String principal, String password) throws Exception {
		return json(logonJson(principal, password).andReturn()).get("sessionId").asText();
	}

	/** A JSON GET in the given session. */
	protected MockHttpServletRequestBuilder getAs(String sid, String url) {
		return as(sid, get(url));
	}

	protected MockHttpServletRequestBuilder as(String sid, MockHttpServletRequestBuilder request) {
		return request.cookie(new Cookie("JSESSIONID", sid)).accept(MediaType.APPLICATION_JSON)
				.contentType(MediaType.APPLICATION_JSON);
	}

	protected JsonNode call(String sid, MockHttpServletRequestBuilder request) throws Exception {
		String body = mvc.perform(as(sid, request)).andReturn().getResponse().getContentAsString();
		return body.isEmpty() ? null : JSON.readTree(body);
	}
}
