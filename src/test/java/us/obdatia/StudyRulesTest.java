/*
 * Exercises the Studying object that initStudying returns after logging in as demo. The tests
 * cover which word pickNextWord2Learn hands out next and how updateWordAnswerState and finishWord
 * change a word's counts, level and next review time. They also cover when records reach the local
 * database and which words are offered as wrong options. Counts are read back through DBImpl under
 * demo_user_lesson_id. CommUtils.pickRandomIndexs is checked on its own.
 */
package us.obdatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import us.obdatia.core.DBImpl;
import us.obdatia.core.Studying;
import us.obdatia.model.Word;
import us.obdatia.utils.CommUtils;

/** Studying's queue, level and record rules, on the demo lesson. */
public class StudyRulesTest extends AppTestBase {
	/**
	 * Milliseconds in one day, used to build the expected review intervals.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private DBImpl db;
	private Studying studying;

	@Before
	public void studyTheDemoLesson() throws Exception {
		db = app.getDBImpl();
		login("demo", "demo");
		studying = app.initStudying();
	}

	/** Next review times fall at two o'clock on the day the level's interval reaches. */
	private static void assertReviewIn(long interval, long now, Word w) {
		// The one-second tolerance covers the time that passes between taking now in the test and
		// Studying taking its own clock.
		assertTrue(Math.abs(w.getNext_m_time() - CommUtils.get2ClockLongTime(now + interval)) < 1000);
	}

	private int records() {
		List<?> rows = db.getLocalRecords("demo_user_lesson_id", 0);
		// getLocalRecords can give null when nothing has been written, which counts as zero rows.
		return rows == null ? 0 : rows.size();
	}

	@Test
	public void aShowingIsCountedOnceAndAWrongWordComesBackAfterThreeOthers() {
		Word w = studying.pickNextWord2Learn();
		// A wrong answer and then a right one in the same showing count as one showing with no
		// right answer, so the first answer of a showing decides.
		studying.updateWordAnswerState(w, -1);
		studying.updateWordAnswerState(w, 1);
		assertEquals(1, w.getNumMemory());
		assertEquals(0, w.getNumRightMemory());
		// A word finished without mastering goes back into the queue, and three other words come
		// out before it appears again.
		studying.finishWord(w, false);
		for (int i = 0; i < 3; i++) {
			Word other = studying.pickNextWord2Learn();
			assertNotSame(w, other);
			studying.finishWord(other, false);
		}
		assertSame(w, studying.pickNextWord2Learn());
		// The second showing raises the count to 2, but a right answer after a wrong one leaves
		// the level at 0.
		studying.updateWordAnswerState(w, 1);
		assertEquals(2, w.getNumMemory());
		assertEquals(0, w.getLevel());
	}

	@Test
	public void aWordIsDoneOnMasterOnAFirstRightAnswerAndOnTheFourthRightAnswer() {
		long now = System.currentTimeMillis();
		Word first = studying.pickNextWord2Learn();
		// Right on its first showing, the word leaves at level 3 with a review one day away.
		studying.updateWordAnswerState(first, 1);
		studying.finishWord(first, false);
		assertEquals(3, first.getLevel());
		assertReviewIn(DAY, now, first);

		Word mastered = studying.pickNextWord2Learn();
		assertNotSame(first, mastered);
		// Finishing with true masters the word without any answer, giving level 6 and a review in
		// seven days.
		studying.finishWord(mastered, true);
		assertEquals(6, mastered.getLevel());
		assertReviewIn(7 * DAY, now, mastered);

		Word third = studying.pickNextWord2Learn();
		assertNotSame(mastered, third);
		// With 2 right answers before, this right answer makes only 3, so the word is not done and
		// its level stays 0.
		third.setNumMemory(4);
		third.setNumRightMemory(2);
		studying.updateWordAnswerState(third, 1);
		studying.finishWord(third, false);
		assertEquals(0, third.getLevel());
		Word fourth = studying.pickNextWord2Learn();
		assertNotSame(third, fourth);
		fourth.setNumMemory(4);
		fourth.setNumRightMemory(3);
		fourth.setLevel(4);
		// With 3 right answers before, this one is the fourth. The word is done, keeps the level 4
		// set above, is due again in a day and is not handed out next.
		studying.updateWordAnswerState(fourth, 1);
		studying.finishWord(fourth, false);
		assertEquals(4, fourth.getLevel());
		assertReviewIn(DAY, now, fourth);
		assertNotSame(fourth, studying.pickNextWord2Learn());
	}

	@Test
	public void reviewLevelsRiseByOneAndStopAtTen() {
		Word review = studying.pickNextWord2Learn();
		review.setLevel(3);
		// A word already at review level 3 answered right rises by one to 4 and is due in two
		// days.
		studying.updateWordAnswerState(review, 1);
		assertEquals(4, review.getLevel());
		assertReviewIn(2 * DAY, System.currentTimeMillis(), review);
		studying.finishWord(review, false);
		Word known = studying.pickNextWord2Learn();
		known.setLevel(10);
		// At level 10, mastering keeps the level at 10 and sets the next review time to 0.
		studying.finishWord(known, true);
		assertEquals(10, known.getLevel());
		assertEquals(0, known.getNext_m_time());
	}

	@Test
	public void recordsAreWrittenEveryEighthWordAndOnFinish() {
		// Seven finished words are held back; the eighth makes all eight reach the database at
		// once.
		for (int i = 0; i < 7; i++)
			studying.finishWord(studying.pickNextWord2Learn(), true);
		assertEquals(0, records());
		studying.finishWord(studying.pickNextWord2Learn(), true);
		assertEquals(8, records());
		studying.finishWord(studying.pickNextWord2Learn(), true);
		assertEquals(8, records());
		// The ninth word is held until finishStudying, which writes it along with a progress row
		// counting 9 new words.
		app.finishStudying();
		assertEquals(9, records());
		assertEquals(9, db.getLocalProgresses("demo_user_lesson_id", 0).get(0).get("new_word_amount"));
	}

	@Test
	public void theWordBeingLearnedIsNeverAmongItsWrongOptions() {
		// The first eleven are mastered, so the queue falls below fifteen and the options come from the reserved list.
		for (int i = 0; i < 200; i++) {
			Word w = studying.pickNextWord2Learn();
			for (Word option : studying.pickNextFluzzyWords())
				assertNotEquals(w.getWid(), option.getWid());
			// Only the first 11 words are mastered; the rest go back into the queue and keep
			// coming round for the 200 rounds.
			studying.finishWord(w, i < 11);
		}
	}

	@Test
	public void randomIndexesSkipWhatTheyAreToldAndNeedEnoughToPickFrom() {
		// Asks for 3 of the indexes 0 to 5 while skipping 0 and 1, so the answer must be 3
		// distinct values from 2 to 5.
		List<Integer> picked = CommUtils.pickRandomIndexs(6, 3, 0, 1);
		assertEquals(3, new HashSet<>(picked).size());
		for (int i : picked)
			assertTrue(i >= 2 && i < 6);
		// Asking for all 4 of 4 gives each index exactly once.
		assertEquals(new HashSet<>(List.of(0, 1, 2, 3)), new HashSet<>(CommUtils.pickRandomIndexs(4, 4)));
		// With 0, 1 and 2 skipped, only index 3 is left, fewer than the 2 asked for, so the answer
		// is null; asking for 0 also gives null.
		assertNull(CommUtils.pickRandomIndexs(4, 2, 0, 1, 2));
		assertNull(CommUtils.pickRandomIndexs(4, 0));
	}
}
