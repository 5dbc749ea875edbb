/*
 * Feeds DBImpl the lists the server answers with, as JSON decoded by JSONUtils or as maps built by
 * hand, then reads the results back for the demo user's lesson. A record whose rid is already on
 * the phone updates it, while records for words not yet there add them, with their detail, to the
 * review words. A progress row is added once per pid, and a repeat of that pid keeps the first
 * values.
 */
package us.obdatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import us.obdatia.core.DBImpl;
import us.obdatia.model.Word;
import us.obdatia.utils.JSONUtils;

/** How the server's answers are merged into the phone's records and progress. */
public class SyncMergeTest extends AppTestBase {
	private static final String ULID = "demo_user_lesson_id";
	private DBImpl db;

	@Before
	public void demoUser() throws Exception {
		db = app.getDBImpl();
		login("demo", "demo");
	}

	@Test
	public void serverRecordsUpdateThoseHereAndBringNewWordsWithThem() {
		// A word picked from the lesson supplies a rid and word already on the phone, so the first
		// server row updates an existing record rather than adding one.
		Word w = app.initStudying().pickNextWord2Learn();
		db.insertOrUpdateRemoteRecords(JSONUtils.decodeJSONArrayAsMapList(
				"[{\"rid\":\"" + w.getRid() + "\",\"word\":\"" + w.getWord() + "\",\"cmt\":5,\"nmt\":6,\"level\":5,\"tmc\":2,\"tmt\":9},"
						+ "{\"rid\":\"r-new\",\"word\":\"ticket\",\"cmt\":5,\"nmt\":6,\"level\":2,\"tmc\":1,\"tmt\":3},"
						+ "{\"rid\":\"r-phrase\",\"word\":\"ice cream\",\"cmt\":5,\"nmt\":6,\"level\":1,\"tmc\":1,\"tmt\":3}]"), ULID);
		assertEquals(5, record(ULID, w.getWord()).get("level"));
		assertEquals(2, record(ULID, "ticket").get("level"));
		List<Word> review = db.getWordsReview(ULID, Long.MAX_VALUE);
		// Words new to the phone, a single word and a two-word phrase alike, arrive with their
		// detail filled in.
		assertTrue(review.stream().anyMatch(r -> "r-new".equals(r.getRid()) && r.getDetail().contains("票")));
		assertTrue(review.stream().anyMatch(r -> "r-phrase".equals(r.getRid()) && r.getDetail().contains("冰淇淋")));
	}

	@Test
	public void serverProgressIsAddedOnceWithItsWordCounts() {
		Map<String, Object> p = new HashMap<>();
		p.put("pid", "p-1");
		p.put("spend", 60);
		p.put("new_word_amount", 7);
		p.put("review_amount", 4);
		p.put("login_time", 1000L);
		p.put("out_time", 2000L);
		db.insertRemoteProgresses(List.of(p), ULID);
		// The second insert repeats pid p-1 with another spend; it must not replace or duplicate
		// the row, so one row with spend 60 is expected.
		p.put("spend", 999);
		db.insertRemoteProgresses(List.of(p), ULID);
		List<Map<String, Object>> here = db.getLocalProgresses(ULID, 0);
		assertEquals(1, here.size());
		assertEquals(60, here.get(0).get("spend"));
		assertEquals(7, here.get(0).get("new_word_amount"));
		assertEquals(4, here.get(0).get("review_amount"));
	}
}
