/*
 * Tests the utility classes: SolrUtils.toSolrDocument naming fields with type suffixes,
 * SolrUtils.toString formatting dates in UTC from several threads at once, PasswordHelper hashing
 * and checking, and UUID32 text round trips. Doc and its parent Base provide one property of each
 * kind, exposed through getters. captureMain runs the main methods with System.out captured.
 */
package com.soltevio.ns.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevio.ns.commons.rs.type.DataType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

public class UtilsTest {

	/**
	 * Besides its private field, Base only has the getter isActive, so the inherited boolean
	 * getter produces df_active_b.
	 */
	public static class Base {
		public boolean isActive() {
			return true;
		}
		private boolean active;
	}

	/**
	 * The properties cover each suffix: int _i, long _l, double _d, float _f, String and enum _s,
	 * Date _dt, List _ss and int[] _is. The Map is flattened into address_city.
	 */
	public static class Doc extends Base {
		private int age = 3;
		private long size = 4L;
		private double score = 1.5;
		private float ratio = 0.5f;
		private String name = "n";
		private Date born = new Date(0);
		private DataType kind = DataType.TEXT;
		private List<String> tags = Arrays.asList("a", "b");
		private Map<String, Object> address = Collections.<String, Object>singletonMap("city", "c");
		/**
		 * Left null, and df_missing_s is not among the expected names, so null properties are not
		 * indexed.
		 */
		private String missing;
		private int[] counts = { 1, 2 };
		public int getAge() { return age; }
		public long getSize() { return size; }
		public double getScore() { return score; }
		public float getRatio() { return ratio; }
		public String getName() { return name; }
		public Date getBorn() { return born; }
		public DataType getKind() { return kind; }
		public List<String> getTags() { return tags; }
		public Map<String, Object> getAddress() { return address; }
		public String getMissing() { return missing; }
		public int[] getCounts() { return counts; }
	}

	/**
	 * Runs main with System.out redirected to a UTF-8 buffer and returns what was printed; finally
	 * restores the stream even if main throws.
	 */
	private static String captureMain(Runnable main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void solrDocumentFieldsCarryTypeSuffixes() throws Exception {
		SolrInputDocument doc = SolrUtils.toSolrDocument(new Doc(), "id1");
		// The names are sorted through a TreeSet, so the check does not depend on field order; id
		// and type sit beside the df_ fields.
		assertEquals("[df_active_b, df_address_city_s, df_age_i, df_born_dt, df_counts_is, df_kind_s, df_name_s, df_ratio_f,"
				+ " df_score_d, df_size_l, df_tags_ss, id, type]", new TreeSet<String>(doc.getFieldNames()).toString());
		assertEquals(Doc.class.getCanonicalName(), doc.getFieldValue("type"));
		assertEquals(2, doc.getFieldValues("df_tags_ss").size());
		assertEquals(Arrays.asList(1, 2), doc.getFieldValues("df_counts_is"));
		// The enum is stored by its name, TEXT.
		assertEquals("TEXT", doc.getFieldValue("df_kind_s"));
		// Epoch 0 formats as 1970-01-01T00:00:00.000Z, which shows UTC with milliseconds.
		assertEquals("1970-01-01T00:00:00.000Z", SolrUtils.toString(new Date(0)));
	}

	@Test
	public void solrDateStringsStayRightAcrossThreads() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
			for (int t = 0; t < 4; t++) {
				// Four distinct instants. Each thread formats its own date 20000 times and
				// compares every result with a private SimpleDateFormat, so any interference
				// between concurrent calls shows up as false.
				Date date = new Date(t * 40000000000L + t * 3723004L);
				results.add(pool.submit(() -> {
					// One formatter per task, because SimpleDateFormat is not thread-safe.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					String expected = format.format(date);
					for (int i = 0; i < 20000; i++)
						if (!expected.equals(SolrUtils.toString(date)))
							return false;
					return true;
				}));
			}
			for (Future<Boolean> result : results)
				assertTrue(result.get());
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void passwordHashAndCheck() throws Exception {
		PasswordHelper helper = new PasswordHelper();
		PasswordHelper.Encrypt enc = helper.encryptPassword("u1", "secret");
		// The check is case-sensitive, and the user name takes part: u2 fails against u1's
		// Encrypt. Two encryptions of the same input get different salts.
		assertTrue(helper.isCorrectPassword("u1", enc, "secret"));
		assertFalse(helper.isCorrectPassword("u1", enc, "Secret"));
		assertFalse(helper.isCorrectPassword("u2", enc, "secret"));
		assertNotEquals(enc.getSalt(), helper.encryptPassword("u1", "secret").getSalt());

		// The hash that main prints is fed back into an Encrypt and must verify, which ties main's
		// output to isCorrectPassword.
		String printed = captureMain(() -> PasswordHelper.main(new String[] { "admin", "admin", "123456", "MD5", "2" }));
		assertEquals("admin 加密后的密码:92a0e146f94c7ea32bd7e088c8eb1278", printed.trim());
		assertTrue(helper.isCorrectPassword("admin",
				new PasswordHelper.Encrypt("123456", "92a0e146f94c7ea32bd7e088c8eb1278"), "admin"));
	}

	@Test
	public void uuid32RoundTripAndBadLength() throws Exception {
		// Round trip: the text form is 32 characters long, and valueOf gives back an equal value.
		UUID32 id = UUID32.randomUUID32();
		assertEquals(32, id.toString().length());
		assertEquals(id, UUID32.valueOf(id.toString()));
		// Each long prints as 16 hex digits, with leading zeros kept, so -1 gives sixteen f and 1
		// gives fifteen 0 followed by 1.
		assertEquals("ffffffffffffffff0000000000000001", new UUID32(-1L, 1L).toString());
		assertEquals(new UUID32(-1L, 1L), UUID32.valueOf("ffffffffffffffff0000000000000001"));
		try {
			// Any length other than 32 is refused with IllegalArgumentException.
			UUID32.valueOf("abc");
			fail("a string that is not 32 digits long is refused");
		} catch (IllegalArgumentException expected) {
		}
		// main's output is split on whitespace, and its first two tokens must be equal.
		String[] lines = captureMain(() -> UUID32.main(new String[0])).trim().split("\\s+");
		assertEquals(lines[0], lines[1]);
	}
}
