/*
 * Exercises the CAS logon path from end to end. A service ticket is fetched over real HTTP from
 * the CAS server at CAS_PREFIX and then handed to the /shiro-cas endpoint through MockMvc. The
 * results are checked in three places: the session repository, the role and permission answers of
 * CasRealm, and the redirects. When a test changes a shared bean, such as the default mode of the
 * user filter, it restores the bean in a finally block.
 */
package com.soltevio.ns.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.soltevio.ns.security.model.Role;
import com.soltevio.ns.security.model.Session;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.repository.RoleRepository;
import com.soltevio.ns.security.repository.SessionRepository;
import com.soltevio.ns.security.repository.UserRepository;
import com.soltevio.ns.security.shiro.CasRealm;
import com.soltevio.ns.security.shiro.FilterUtils;
import com.soltevio.ns.security.shiro.UserFilter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;

public class CasTest extends WebTestBase {

	@Autowired
	SessionRepository sessions;

	@Autowired
	UserRepository users;

	@Autowired
	@Qualifier("SecurityRoleRepository")
	RoleRepository roles;

	@Autowired
	SecurityManager securityManager;

	@Autowired
	CasRealm casRealm;

	/** Asks the CAS stand-in for a service ticket for the name, as a browser would. */
	private static String ticket(String username) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(CAS_PREFIX + "/login?service="
				+ URLEncoder.encode(CAS_SERVICE, "UTF-8") + "&username=" + username).openConnection();
		// Without this the connection would follow the 302 to CAS_SERVICE, and the Location header
		// that carries the ticket could not be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		assertTrue(location, location.startsWith(CAS_SERVICE + "?ticket=ST-"));
		// Takes everything after "ticket=". For example, a Location of CAS_SERVICE +
		// "?ticket=ST-7" gives "ST-7".
		return location.substring(location.indexOf("ticket=") + "ticket=".length());
	}

	/**
	 * Sends the ticket to the CAS filter URL with no session cookie, so each call is a fresh
	 * logon. The raw MvcResult is returned so callers can read the redirect and the session id.
	 */
	private MvcResult casLogon(String ticket) throws Exception {
		return mvc.perform(get("/shiro-cas?ticket=" + ticket)).andReturn();
	}

	@Test
	public void ticketLogsInTheLocalUser() throws Exception {
		MvcResult r = casLogon(ticket("admin"));
		assertEquals("/main/retrieve/logonResponse", r.getResponse().getRedirectedUrl());
		// The session record is On after ticket logon. After /logout with the same JSESSIONID
		// cookie it is Off. The logout redirect points at the CAS logout URL, with the service as
		// the return address.
		String sid = sid(r);
		assertEquals(Session.SessionStateType.On, sessions.findOne(sid).getState());
		mvc.perform(getAs(sid, "/main/retrieve/logonResponse")).andExpect(jsonPath("$.userId").value("admin"));
		mvc.perform(get("/logout").cookie(new Cookie("JSESSIONID", sid)))
				.andExpect(redirectedUrl(CAS_PREFIX + "/logout?service=" + CAS_SERVICE));
		assertEquals(Session.SessionStateType.Off, sessions.findOne(sid).getState());
	}

	@Test
	public void casUserHoldsHisOwnRoles() throws Exception {
		// The role and the user are saved straight to the repositories. The user has no password
		// or status, only a role id. The roles and permissions that CasRealm reports must come
		// from that local user's roleIds.
		Role role = new Role();
		role.setId("cas-r");
		role.setName("cas-editor");
		role.getPermissions().add("doc:edit");
		roles.save(role);
		User user = new User();
		user.setId("cas-u");
		user.getRoleIds().add("cas-r");
		users.save(user);
		String sid = sid(casLogon(ticket("cas-u")));
		// Rebuilds the Subject behind the new session id so that its principals can be checked
		// against CasRealm directly, outside any request.
		PrincipalCollection principals = new Subject.Builder(securityManager).sessionId(sid).buildSubject().getPrincipals();
		assertTrue(casRealm.hasRole(principals, "cas-editor"));
		assertTrue(casRealm.isPermitted(principals, "doc:edit"));
	}

	@Test
	public void badTicketsAreSentToTheFailureUrl() throws Exception {
		// Three failures share one redirect: a name with no local user, a disabled user, and a
		// ticket already spent by the casLogon just before the loop.
		User disabled = new User();
		disabled.setId("cas-off");
		disabled.setStatus(User.AccountStatus.Disable);
		users.save(disabled);
		String used = ticket("admin");
		casLogon(used);
		// The ticket is passed as the assertion message, so a failure shows which case broke.
		for (String ticket : new String[] { ticket("ghost"), ticket("cas-off"), used })
			assertEquals(ticket, "/logon?error=true", casLogon(ticket).getResponse().getRedirectedUrl());
	}

	@Test
	public void casDefaultModeSendsJsonCallersToCasLogin() throws Exception {
		// The "&" prefix fetches the ShiroFilterFactoryBean itself rather than the filter it
		// builds, which gives access to the named filter instances.
		ShiroFilterFactoryBean factory = wac.getBean("&shiroFilter", ShiroFilterFactoryBean.class);
		UserFilter user = (UserFilter) factory.getFilters().get("user");
		// With CAS as the default mode, a JSON caller without a session gets a 403 with a Location
		// header that names the CAS login. The other tests assume LOCAL mode.
		user.setDefaultAuthMode(FilterUtils.Auth_Mode.CAS);
		try {
			mvc.perform(get("/lo/users/find/all").accept(MediaType.APPLICATION_JSON)).andExpect(status().isForbidden())
					.andExpect(header().string("Location", CAS_PREFIX + "/login?service=" + CAS_SERVICE));
		} finally {
			// Puts LOCAL back even if the expectation fails, so that later tests are not sent to
			// CAS.
			user.setDefaultAuthMode(FilterUtils.Auth_Mode.LOCAL);
		}
	}
}
