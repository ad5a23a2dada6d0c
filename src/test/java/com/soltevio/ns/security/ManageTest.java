/*
 * Exercises the admin management API under /lo and /main through MockMvc. Users, departments,
 * roles, groups and sessions are created, updated, queried and deleted, and the effects are
 * checked through both the HTTP answers and the repositories. A fresh admin session is made before
 * each test, and the helpers send requests as that admin with JSON bodies built as strings. Later
 * tests work below the web layer, on the DataChange updates and paging of the user repository and
 * on how DynamicEhCacheHelper registers caches. A shared setting changed for one check, the
 * unified error code flag, is restored in a finally block.
 */
package com.soltevio.ns.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.soltevio.ns.commons.cache.DynamicEhCacheHelper;
import com.soltevio.ns.commons.rs.controller.ErrorHandler;
import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.repository.UserRepository;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.test.util.ReflectionTestUtils;

public class ManageTest extends WebTestBase {

	@Autowired
	UserRepository users;

	@Autowired
	SecurityManager securityManager;

	@Autowired
	CacheManager ehCacheManager;

	/**
	 * Session id of the admin logon made before each test. The create helper and most direct calls
	 * act as this user.
	 */
	private String admin;

	@Before
	public void logonAdmin() throws Exception {
		admin = logon("admin", "admin");
	}

	/**
	 * Posts a create body for the entity kind named by what (such as "users" or "departs") and
	 * returns the JSON answer.
	 */
	private JsonNode create(String what, String body) throws Exception {
		return call(admin, post("/lo/" + what + "/create").content(body));
	}

	/**
	 * Builds an update body in which items maps one field to an operation type and a raw JSON
	 * value. String values must arrive already quoted: a value of "\"p2\"" gives "value":"p2".
	 */
	private String update(String what, String id, String field, String type, String value) {
		return "{\"id\":\"" + id + "\",\"items\":{\"" + field + "\":{\"type\":\"" + type + "\",\"value\":" + value + "}}}";
	}

	/**
	 * Builds one multipart part named file, with boundary XyZ, by hand. ISO-8859-1 turns each
	 * character of data into one byte, so the bytes sent match the text.
	 */
	private void upload(String sid, String userId, String type, String data) throws Exception {
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"s.png\"\r\nContent-Type: " + type
				+ "\r\n\r\n" + data + "\r\n--XyZ--\r\n";
		mvc.perform(as(sid, post("/upload/sign?userId=" + userId)).contentType("multipart/form-data; boundary=XyZ")
				.content(body.getBytes(StandardCharsets.ISO_8859_1))).andExpect(status().isOk());
	}

	@Test
	public void usersCreateUpdatePasswordsAndQueries() throws Exception {
		create("departs", "{\"id\":\"mu-d\",\"name\":\"D\"}");
		JsonNode u = create("users", "{\"id\":\"mu-1\",\"name\":\"U1\",\"password\":\"p1\",\"parentId\":\"mu-d\"}");
		// The stored password must differ from the plain text, and each new user gets a
		// 32-character salt.
		assertNotEquals("p1", u.get("password").asText());
		assertEquals(32, u.get("salt").asText().length());
		logon("mu-1", "p1");

		// An admin "set" on password replaces it with no old password needed. After that,
		// change/password needs the correct old password, and a wrong one answers 500.
		mvc.perform(as(admin, post("/lo/users/update")).content(update("users", "mu-1", "password", "set", "\"p2\"")))
				.andExpect(status().isOk());
		String sid = logon("mu-1", "p2");
		mvc.perform(as(sid, post("/lo/users/change/password?oldPwd=wrong&newPwd=p3"))).andExpect(status().isInternalServerError());
		mvc.perform(as(sid, post("/lo/users/change/password?oldPwd=p2&newPwd=p3"))).andExpect(status().isOk());
		mvc.perform(as(sid, post("/lo/users/change/password?oldPwd=p3&newPwd=p4"))).andExpect(status().isOk());
		logon("mu-1", "p4");

		mvc.perform(getAs(admin, "/lo/users/exists?id=mu-1")).andExpect(content().string("true"));
		// fields=name limits the projection, so parentId is left out even though the user has one.
		mvc.perform(getAs(admin, "/lo/users/find/get?userId=mu-1&fields=name")).andExpect(jsonPath("$.name").value("U1"))
				.andExpect(jsonPath("$.parentId").doesNotExist());
		mvc.perform(getAs(admin, "/lo/users/find/byParentId?parentId=mu-d")).andExpect(jsonPath("$[0].id").value("mu-1"));
		mvc.perform(getAs(admin, "/lo/users/find/all")).andExpect(jsonPath("$[?(@.id=='mu-1')].name").value("U1"));
		// A page of one item sorted by id descending must hold the largest id in the whole
		// collection, compared as strings. The count still covers every user.
		JsonNode page = call(admin, get("/lo/users/query/all?start=0&limit=1&sort=id,desc&fields=name"));
		assertEquals(1, page.get("items").size());
		assertTrue(page.get("count").asLong() >= 2);
		String lastId = users.findAll().stream().map(User::getId).max(String::compareTo).get();
		assertEquals(lastId, page.get("items").get(0).get("id").asText());

		// Deleting the admin who is logged on is refused with code 500 and a message. Deleting
		// another user succeeds, and the repository confirms it is gone.
		mvc.perform(as(admin, delete("/lo/users/delete?id=admin"))).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.message").value("不能删除自己"));
		mvc.perform(as(admin, delete("/lo/users/delete?id=mu-1"))).andExpect(status().isOk());
		assertFalse(users.exists("mu-1"));
	}

	@Test
	public void signatureUploadReplacesAndIsServed() throws Exception {
		create("users", "{\"id\":\"ms-1\",\"name\":\"S\",\"password\":\"p\"}");
		// The second upload replaces the first, content type included, so "second" is served as
		// image/gif. A user with no signature gets 404.
		upload(admin, "ms-1", "image/png", "first");
		upload(admin, "ms-1", "image/gif", "second");
		mvc.perform(getAs(admin, "/lo/users/find/sign?userId=ms-1")).andExpect(content().contentType("image/gif"))
				.andExpect(content().string("second"));
		mvc.perform(getAs(admin, "/lo/users/find/sign?userId=ms-none")).andExpect(status().isNotFound());
	}

	@Test
	public void departmentsCrudAndDeleteClearsChildren() throws Exception {
		create("departs", "{\"id\":\"md-p\",\"name\":\"P\"}");
		create("departs", "{\"id\":\"md-c\",\"name\":\"C\",\"parentId\":\"md-p\"}");
		create("users", "{\"id\":\"md-u\",\"name\":\"U\",\"password\":\"p\",\"parentId\":\"md-p\"}");
		call(admin, post("/lo/departs/update").content(update("departs", "md-c", "name", "set", "\"C2\"")));
		mvc.perform(getAs(admin, "/lo/departs/get?id=md-c")).andExpect(jsonPath("$.name").value("C2"));
		mvc.perform(getAs(admin, "/lo/departs/find/byParentId?parentId=md-p")).andExpect(jsonPath("$[0].id").value("md-c"));
		mvc.perform(getAs(admin, "/lo/departs/query/all?start=0&limit=10")).andExpect(jsonPath("$.count").isNumber());
		mvc.perform(getAs(admin, "/lo/departs/find/all")).andExpect(jsonPath("$[?(@.id=='md-p')].name").value("P"));
		// Deleting the parent department does not remove its child department or its user. Both
		// lose their parentId instead.
		mvc.perform(as(admin, delete("/lo/departs/delete?id=md-p"))).andExpect(status().isOk());
		mvc.perform(getAs(admin, "/lo/departs/exists?id=md-p")).andExpect(content().string("false"));
		mvc.perform(getAs(admin, "/lo/departs/get?id=md-c")).andExpect(jsonPath("$.parentId").doesNotExist());
		assertNull(users.findOne("md-u").getParentId());
	}

	@Test
	public void groupsMembersRolesAndAuthorization() throws Exception {
		// mg-r carries doc:edit. When asked with fields=name, the role comes back with an empty
		// permissions list.
		create("roles", "{\"id\":\"mg-r\",\"name\":\"editor\",\"permissions\":[\"doc:edit\"]}");
		create("roles", "{\"id\":\"mg-r2\",\"name\":\"viewer\"}");
		call(admin, post("/lo/roles/update").content(update("roles", "mg-r2", "name", "set", "\"reader\"")));
		mvc.perform(getAs(admin, "/lo/roles/get?id=mg-r2")).andExpect(jsonPath("$.name").value("reader"));
		mvc.perform(getAs(admin, "/lo/roles/get?id=mg-r&fields=name")).andExpect(jsonPath("$.name").value("editor"))
				.andExpect(jsonPath("$.permissions").isEmpty());
		mvc.perform(getAs(admin, "/lo/roles/query/all?start=0&limit=50")).andExpect(jsonPath("$.count").isNumber());
		mvc.perform(getAs(admin, "/main/find/roles")).andExpect(jsonPath("$[?(@.id=='mg-r')].name").value("editor"));
		create("groups", "{\"id\":\"mg-g\",\"name\":\"G\"}");
		call(admin, post("/lo/groups/update").content(update("groups", "mg-g", "name", "set", "\"G2\"")));
		mvc.perform(getAs(admin, "/lo/groups/get?id=mg-g")).andExpect(jsonPath("$.name").value("G2"));
		mvc.perform(getAs(admin, "/lo/groups/find/all")).andExpect(jsonPath("$[?(@.id=='mg-g')].name").value("G2"));
		mvc.perform(getAs(admin, "/main/find/groups/byGroupIds?groupIds=mg-g")).andExpect(jsonPath("$[0].name").value("G2"));
		create("users", "{\"id\":\"mg-1\",\"name\":\"M1\",\"password\":\"p\"}");
		create("users", "{\"id\":\"mg-2\",\"name\":\"M2\",\"password\":\"p\",\"roleIds\":[\"mg-r\"]}");

		// Adding mg-1 twice leaves a single entry in joinedGroups. Both group-member endpoints
		// then count two members.
		call(admin, post("/lo/groups/add/members?groupId=mg-g&userIds=mg-1,mg-2"));
		call(admin, post("/lo/groups/add/members?groupId=mg-g&userIds=mg-1"));
		assertEquals(1, users.findOne("mg-1").getJoinedGroups().size());
		mvc.perform(getAs(admin, "/lo/users/find/byGroupId?groupId=mg-g")).andExpect(jsonPath("$.length()").value(2));
		mvc.perform(getAs(admin, "/main/find/users/byGroupId?groupId=mg-g")).andExpect(jsonPath("$.length()").value(2));
		// Removing mg-2 empties its joinedGroups, but mg-2 keeps mg-r through its own roleIds.
		call(admin, post("/lo/groups/remove/members?groupId=mg-g&userIds=mg-2"));
		assertTrue(users.findOne("mg-2").getJoinedGroups().isEmpty());

		// set/userInGroup gives mg-1 the role mg-r through its group membership. The byRoleIds
		// query then counts mg-1 and mg-2, and sorting by id puts mg-1 first.
		call(admin, post("/main/set/userInGroup?userId=mg-1").content("{\"groupId\":\"mg-g\",\"roleIds\":[\"mg-r\"]}"));
		JsonNode byRole = call(admin, get("/main/query/users/byRoleIds?roleIds=mg-r&start=0&limit=10&sort=id,asc"));
		assertEquals(2, byRole.get("count").asInt());
		assertEquals("mg-1", byRole.get("items").get(0).get("id").asText());

		String sid = logon("mg-1", "p");
		// The logon response maps roles and groups by id, so JSON paths such as roles.mg-r reach
		// them.
		mvc.perform(getAs(sid, "/main/retrieve/logonResponse")).andExpect(jsonPath("$.roles.mg-r.name").value("editor"))
				.andExpect(jsonPath("$.groups.mg-g.name").value("G2"));
		// Shiro grants the role both ways: mg-1 through the group role and mg-2 through its own
		// roleIds. Permissions follow the role, so doc:edit is allowed and doc:delete is not.
		Subject subject = new Subject.Builder(securityManager).sessionId(sid).buildSubject();
		assertTrue(subject.hasRole("editor"));
		assertTrue(subject.isPermitted("doc:edit"));
		assertFalse(subject.isPermitted("doc:delete"));
		Subject direct = new Subject.Builder(securityManager).sessionId(logon("mg-2", "p")).buildSubject();
		assertTrue(direct.hasRole("editor"));

		mvc.perform(as(admin, delete("/lo/groups/delete?id=mg-g"))).andExpect(status().isOk());
		mvc.perform(as(admin, delete("/lo/roles/delete?id=mg-r2"))).andExpect(status().isOk());
		mvc.perform(getAs(admin, "/lo/groups/exists?id=mg-g")).andExpect(content().string("false"));
		mvc.perform(getAs(admin, "/lo/roles/exists?id=mg-r2")).andExpect(content().string("false"));
	}

	@Test
	public void sessionQueries() throws Exception {
		// The admin session made before this test must show up in every session query, marked On
		// with userId admin.
		mvc.perform(getAs(admin, "/lo/sessions/query/all?start=0&limit=1000"))
				.andExpect(jsonPath("$.items[?(@.id=='" + admin + "')].userId").value("admin"));
		mvc.perform(getAs(admin, "/lo/sessions/query/byUserId?userId=admin&start=0&limit=100"))
				.andExpect(jsonPath("$.items[?(@.id=='" + admin + "')].state").value("On"));
		mvc.perform(getAs(admin, "/lo/sessions/find/byUserId?userId=admin"))
				.andExpect(jsonPath("$[?(@.id=='" + admin + "')].userId").value("admin"));
		// The noop endpoint only needs to answer 200 for a caller with a valid session.
		mvc.perform(getAs(admin, "/main/noop/session")).andExpect(status().isOk());
	}

	@Test
	public void errorsJsonpAndSortBinding() throws Exception {
		// A missing start is a 400 with code 400, a non-numeric start is also a 400, and a PUT is
		// a 405.
		mvc.perform(getAs(admin, "/lo/roles/query/all?limit=1")).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.code").value(400));
		mvc.perform(getAs(admin, "/lo/roles/query/all?start=x&limit=1")).andExpect(status().isBadRequest());
		mvc.perform(as(admin, put("/lo/roles/query/all?start=0&limit=1"))).andExpect(status().isMethodNotAllowed());
		ErrorHandler handler = wac.getBean(ErrorHandler.class);
		// With isUnifiedErrorCode500 set, the same bad request answers 500 with code 500.
		ReflectionTestUtils.setField(handler, "isUnifiedErrorCode500", true);
		try {
			mvc.perform(getAs(admin, "/lo/roles/query/all?limit=1")).andExpect(status().isInternalServerError())
					.andExpect(jsonPath("$.code").value(500));
		} finally {
			ReflectionTestUtils.setField(handler, "isUnifiedErrorCode500", false);
		}
		mvc.perform(getAs(admin, "/lo/users/exists?id=admin&callback=cb")).andExpect(content().string("/**/cb(true);"));

		// Sort keys apply in the order given. The parentId values all tie on "me", name descending
		// puts B before A, and id ascending orders the two A entries, which gives me-c, me-a,
		// me-b.
		create("departs", "{\"id\":\"me-a\",\"name\":\"A\",\"parentId\":\"me\"}");
		create("departs", "{\"id\":\"me-b\",\"name\":\"A\",\"parentId\":\"me\"}");
		create("departs", "{\"id\":\"me-c\",\"name\":\"B\",\"parentId\":\"me\"}");
		JsonNode sorted = call(admin, get("/lo/departs/query/all?start=0&limit=3&sort=parentId,desc&sort=name,desc&sort=id,asc"));
		assertEquals("[me-c, me-a, me-b]", Arrays.toString(new String[] { sorted.get("items").get(0).get("id").asText(),
				sorted.get("items").get(1).get("id").asText(), sorted.get("items").get(2).get("id").asText() }));
	}

	@Test
	public void repositoryPagesProjectsAndAppliesDataChanges() {
		User u = new User();
		u.setId("mr-1");
		u.setNick("nk");
		u.setEmail("e");
		u.setParentId("mr");
		u.getRoleIds().add("x");
		u.getOther().put("n", 1);
		users.insert(u);
		User v = new User();
		v.setId("mr-2");
		v.setName("V");
		v.setParentId("mr");
		users.insert(v);

		// One DataChange applies several operators to mr-1. push appends a and b after x, and
		// addToSet drops the repeated t1. inc adds 2 to 1, giving 3. rename moves nick's value to
		// ldap, and unset removes email. update returns 1 changed document.
		assertEquals(1, users.update(DataChange.newChanages("mr-1").push("roleIds", "a", "b")
				.addToSet("other.tags", "t1", "t2", "t1").inc("other.n", 2).rename("nick", "ldap").unset("email")));
		User r = users.findOne("mr-1");
		assertEquals(Arrays.asList("x", "a", "b"), r.getRoleIds());
		assertEquals(Arrays.asList("t1", "t2"), r.getOther().get("tags"));
		assertEquals(3, ((Number) r.getOther().get("n")).intValue());
		assertEquals("nk", r.getLdap());
		assertNull(r.getNick());
		assertNull(r.getEmail());

		// pop First removes x from the front and pullAll removes t1. A separate pull then removes
		// b, which leaves [a] and [t2].
		users.update(DataChange.newChanages("mr-1").pop("roleIds", DataChange.PositionType.First)
				.pullAll("other.tags", "t1"));
		users.update(DataChange.newChanages("mr-1").pull("roleIds", "b"));
		r = users.findOne("mr-1");
		assertEquals(Arrays.asList("a"), r.getRoleIds());
		assertEquals(Arrays.asList("t2"), r.getOther().get("tags"));
		try {
			// A rename with a null target name must throw IllegalArgumentException.
			users.update(DataChange.newChanages("mr-1").rename("ldap", null));
			fail("rename needs a new name");
		} catch (IllegalArgumentException expected) {
		}

		Query byParent = Query.query(Criteria.where("parentId").is("mr"));
		// updateMulti returns the number of documents changed, here both mr users.
		assertEquals(2, users.updateMulti(byParent, Update.update("phone", "1")));
		// With start 1, limit 1, id ascending and only name projected, the page holds mr-2. Its
		// name is V, its phone is null, and the count stays 2.
		QueryResult<User> page = users.find(Query.query(Criteria.where("parentId").is("mr")), 1, 1,
				new String[] { "name" }, new Sort(Sort.Direction.ASC, "id"));
		assertEquals(Long.valueOf(2), page.getCount());
		assertEquals("V", page.getItems().get(0).getName());
		assertNull(page.getItems().get(0).getPhone());
		// findOne with a field list reads back only phone, which shows that updateMulti did write
		// it.
		assertEquals("1", users.findOne("mr-1", new String[] { "phone" }).getPhone());
	}

	@Test
	public void ehCacheHelperAddsOnlyMissingCaches() throws Exception {
		// shiro-passwordRetryCache from the application's cache manager is configured with a
		// 30-second time to idle.
		Cache retry = ehCacheManager.getCache("shiro-passwordRetryCache");
		assertEquals(30, retry.getCacheConfiguration().getTimeToIdleSeconds());

		// A private manager already holds "configured" with 7 heap entries. The helper is given a
		// "configured" cache of 99 and an "added" cache of 5. It must keep the existing 7 and
		// register only "added".
		CacheManager manager = new CacheManager(new Configuration().name("mt").defaultCache(new CacheConfiguration())
				.cache(new CacheConfiguration("configured", 7)));
		try {
			DynamicEhCacheHelper helper = new DynamicEhCacheHelper();
			helper.setCacheManager(manager);
			helper.setCache(new Cache("configured", 99, false, false, 0, 0));
			helper.setCacheList(Arrays.asList(new Cache("added", 5, false, false, 0, 0)));
			helper.afterPropertiesSet();
			assertEquals(7, manager.getCache("configured").getCacheConfiguration().getMaxEntriesLocalHeap());
			assertEquals(5, manager.getCache("added").getCacheConfiguration().getMaxEntriesLocalHeap());
		} finally {
			// Shuts down the extra manager even if an assertion fails, so it does not outlive the
			// test.
			manager.shutdown();
		}
	}
}
