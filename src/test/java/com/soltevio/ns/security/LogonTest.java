/*
 * Drives local logon through MockMvc against the Shiro filter chain and checks the stored Session
 * records. It covers JSON, form and REST logon, the failure messages and retry limit, logout and
 * logoff, the lastSession reported at logon, and refusal of callers with no session. It also
 * checks how the session manager and SessionChecker expire and clean up records. Helpers from
 * WebTestBase log users on and return session ids, and later requests carry those ids to act as
 * that user. Shared filter settings changed in a test are put back in a finally block.
 */
package com.soltevio.ns.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.soltevio.ns.security.model.Session;
import com.soltevio.ns.security.repository.SessionRepository;
import com.soltevio.ns.security.shiro.FusionAuthenticationFilter;
import com.soltevio.ns.security.shiro.SessionChecker;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.util.StreamUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

public class LogonTest extends WebTestBase {

	@Autowired
	SessionRepository sessions;

	@Autowired
	SecurityManager securityManager;

	@Autowired
	DefaultWebSessionManager sessionManager;

	@Autowired
	SessionChecker checker;

	/**
	 * Creates a user through the admin API, logging admin on again for each call. The body is
	 * built by string concatenation, so ids and passwords must not contain quotes. The status must
	 * be an account status name such as "Enable" or "Disable".
	 */
	private void createUser(String id, String password, String status) throws Exception {
		String admin = logon("admin", "admin");
		mvc.perform(as(admin, post("/lo/users/create")).content(
				"{\"id\":\"" + id + "\",\"name\":\"N" + id + "\",\"password\":\"" + password + "\",\"status\":\"" + status + "\"}"))
				.andExpect(status().isOk());
	}

	@Test
	public void startSeedsAdminAndStartsSessionChecker() throws Exception {
		logonJson("admin", "admin").andExpect(status().isOk()).andExpect(jsonPath("$.userId").value("admin"));
		// Reads the private _thread field to confirm that the background thread of SessionChecker
		// is running.
		assertTrue(((Thread) ReflectionTestUtils.getField(checker, "_thread")).isAlive());
	}

	@Test
	public void jsonLogonAnswersLogonResponseAndRecordsTheSession() throws Exception {
		MvcResult r = logonJson("admin", "admin").andExpect(status().isOk())
				.andExpect(jsonPath("$.userName").value("admin")).andReturn();
		// The sessionId in the JSON body must equal the session id taken from the response. The
		// appName and deviceId are not set in this test, so "test" and "d-1" come from the request
		// that logonJson builds.
		String sid = json(r).get("sessionId").asText();
		assertEquals(sid, sid(r));
		Session record = sessions.findOne(sid);
		assertEquals(Session.SessionStateType.On, record.getState());
		assertEquals("admin", record.getUserId());
		assertEquals("test", record.getAppName());
		assertEquals("d-1", record.getDeviceId());
	}

	@Test
	public void formLogonRedirectsAndKeepsOtherParamsAsExtraData() throws Exception {
		// Form logon answers with a redirect instead of JSON. The extra "foo" parameter is kept in
		// the extraData of the session record.
		MvcResult r = mvc.perform(post("/logon").param("principal", "admin").param("password", "admin")
				.param("principalType", "ID").param("foo", "bar"))
				.andExpect(redirectedUrl("/main/retrieve/logonResponse")).andReturn();
		assertEquals("bar", sessions.findOne(sid(r)).getExtraData().get("foo"));
		// An unknown principal fails with the same redirect whether principalType is ID, absent or
		// Name.
		mvc.perform(post("/logon").param("principal", "nobody").param("password", "x").param("principalType", "ID"))
				.andExpect(redirectedUrl("/logon?error=true"));
		mvc.perform(post("/logon").param("principal", "nobody").param("password", "x"))
				.andExpect(redirectedUrl("/logon?error=true"));
		mvc.perform(post("/logon").param("principal", "nobody").param("password", "x").param("principalType", "Name"))
				.andExpect(redirectedUrl("/logon?error=true"));

		FusionAuthenticationFilter authc = (FusionAuthenticationFilter) wac.getBean("&shiroFilter", ShiroFilterFactoryBean.class)
				.getFilters().get("authc");
		// Login REST URLs are given as one newline-separated string. The trailing newline adds no
		// empty entry, so "/login\n/api/login\n" becomes exactly two URLs.
		authc.setLoginRestUrls("/login\n/api/login\n");
		try {
			assertEquals(Arrays.asList("/login", "/api/login"), authc.getLoginRestUrls());
		} finally {
			// Resets to null so that the changed URLs do not leak into other tests that share this
			// filter.
			authc.setLoginRestUrls(null);
		}
	}

	@Test
	public void logonFailuresGiveTheirMessages() throws Exception {
		// Each kind of failure answers 500 with its own message. After five wrong passwords for
		// lt-tries, the sixth try gets the retry-limit message even with the right password. At
		// that point the answer depends on the count of failures, not on the password.
		createUser("lt-disabled", "pw", "Disable");
		createUser("lt-tries", "pw", "Enable");
		logonJson("nobody", "x").andExpect(status().isInternalServerError()).andExpect(jsonPath("$.message").value("没有此用户"));
		logonJson("lt-disabled", "pw").andExpect(jsonPath("$.message").value("账户被锁定"));
		for (int i = 0; i < 5; i++)
			logonJson("lt-tries", "bad").andExpect(status().isInternalServerError())
					.andExpect(jsonPath("$.message").value("密码输入错误"));
		logonJson("lt-tries", "pw").andExpect(jsonPath("$.message").value("重试次数过多，请30秒后再试"));
	}

	@Test
	public void restLoginSessionsAndLogoff() throws Exception {
		// REST logon at /login takes a JSON body and answers JSON. The appName "demo" in the body
		// ends up on the session record.
		MvcResult r = mvc.perform(post("/login").accept(MediaType.APPLICATION_JSON).contentType(MediaType.APPLICATION_JSON)
				.content("{\"principal\":\"admin\",\"password\":\"admin\",\"principalType\":\"ID\",\"appName\":\"demo\"}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.userId").value("admin")).andReturn();
		String sid = sid(r);
		assertEquals(sid, json(r).get("sessionId").asText());
		assertEquals("demo", sessions.findOne(sid).getAppName());
		mvc.perform(getAs(sid, "/lo/sessions/current_session")).andExpect(jsonPath("$.sessionId").value(sid))
				.andExpect(jsonPath("$.userId").value("admin"));
		mvc.perform(getAs(sid, "/main/retrieve/logonResponse")).andExpect(jsonPath("$.userId").value("admin"));
		// Session history is filtered by this session's id, and the matching entry must name
		// admin.
		mvc.perform(getAs(sid, "/main/query/sessionHistory?start=0&limit=100"))
				.andExpect(jsonPath("$.items[?(@.id=='" + sid + "')].userId").value("admin"));
		// /logoff takes the session id as a query parameter, with no cookie. Afterwards the same
		// id is refused with 403 and its record is Off.
		mvc.perform(get("/logoff?sessionId=" + sid)).andExpect(status().isOk());
		mvc.perform(getAs(sid, "/lo/sessions/current_session")).andExpect(status().isForbidden());
		assertEquals(Session.SessionStateType.Off, sessions.findOne(sid).getState());
	}

	@Test
	public void logonPageIsTheForm() throws Exception {
		// The logon page is reached by forward to /logon.html even when error=true. The page must
		// keep every field name that the form and REST logons read.
		mvc.perform(get("/logon?error=true")).andExpect(status().isOk()).andExpect(forwardedUrl("/logon.html"));
		String page = StreamUtils.copyToString(wac.getServletContext().getResourceAsStream("/logon.html"), StandardCharsets.UTF_8);
		for (String field : new String[] { "principal", "principalType", "password", "appName" })
			assertTrue(field, page.contains("name=\"" + field + "\""));
	}

	@Test
	public void lastSessionIsTheUsersOwn() throws Exception {
		createUser("lt-a", "pa", "Enable");
		createUser("lt-b", "pb", "Enable");
		// The sleeps give each logon a distinct time. The lastSession reported for lt-a must be
		// lt-a's first session, not lt-b's, even though lt-b's session is newer.
		String first = logon("lt-a", "pa");
		Thread.sleep(5);
		logon("lt-b", "pb");
		Thread.sleep(5);
		logonJson("lt-a", "pa").andExpect(jsonPath("$.lastSession.id").value(first));
	}

	@Test
	public void notLoggedInIsRefusedOrSentToLogon() throws Exception {
		// With no session, a caller whose Accept header lists JSON gets 403, even when JSON is
		// ranked below HTML. A request with no Accept header is redirected to /logon.
		mvc.perform(get("/lo/users/find/all").accept(MediaType.APPLICATION_JSON)).andExpect(status().isForbidden());
		mvc.perform(get("/lo/users/find/all").header("Accept", "text/html, application/json;q=0.9"))
				.andExpect(status().isForbidden());
		mvc.perform(get("/lo/users/find/all")).andExpect(redirectedUrl("/logon"));
	}

	@Test
	public void logoutClosesTheSessionRecord() throws Exception {
		String sid = logon("admin", "admin");
		// Logout through getAs answers 200 and marks the record Off with a logoff time. The same
		// call carrying only the JSESSIONID cookie is redirected to /logon.
		mvc.perform(getAs(sid, "/logout")).andExpect(status().isOk());
		Session record = sessions.findOne(sid);
		assertEquals(Session.SessionStateType.Off, record.getState());
		assertNotNull(record.getLogoffTime());
		String other = logon("admin", "admin");
		mvc.perform(get("/logout").cookie(new javax.servlet.http.Cookie("JSESSIONID", other)))
				.andExpect(redirectedUrl("/logon"));
	}

	@Test
	public void expiredAndOrphanSessionRecords() throws Exception {
		String sid = logon("admin", "admin");
		// A 1 ms timeout followed by a 20 ms sleep makes the session stale. Calling
		// validateSessions directly then must mark its record Expired.
		securityManager.getSession(new DefaultSessionKey(sid)).setTimeout(1);
		Thread.sleep(20);
		sessionManager.validateSessions();
		assertEquals(Session.SessionStateType.Expired, sessions.findOne(sid).getState());

		// This record is saved straight to the repository without a logon, so no Shiro session was
		// made for it. One direct run of the checker must mark it Cleaned.
		Session orphan = new Session();
		orphan.setId("0123456789abcdef0123456789abcdef");
		orphan.setUserId("admin");
		orphan.setLogonTime(new Date());
		orphan.setState(Session.SessionStateType.On);
		orphan.setSessionGroup("default");
		sessions.save(orphan);
		checker.setDelaySeconds(1);
		checker.run();
		assertEquals(Session.SessionStateType.Cleaned, sessions.findOne(orphan.getId()).getState());
	}

	@Test
	public void securityHelperReadsTheCurrentSession() throws Exception {
		String sid = logon("admin", "admin");
		// Code runs inside execute so that SecurityHelper sees this subject as the current one. An
		// attribute stored under PERFIX_SESSION_KEY_APP plus "theme" is read back by
		// getLogoExtraData with the bare key.
		Subject subject = new Subject.Builder(securityManager).sessionId(sid).buildSubject();
		subject.getSession().setAttribute(SecurityHelper.PERFIX_SESSION_KEY_APP + "theme", "dark");
		subject.execute(() -> {
			assertEquals("admin", SecurityHelper.getCurrentUserId());
			assertEquals(sid, SecurityHelper.getCurrentSession().getId());
			assertEquals("dark", SecurityHelper.getLogoExtraData("theme"));
		});
		// A subject built with no session id makes getCurrentSession return null.
		new Subject.Builder(securityManager).buildSubject().execute(() -> assertNull(SecurityHelper.getCurrentSession()));
	}
}
