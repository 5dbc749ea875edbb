/*
 * Each test logs in as demo, picks a study mode and opens its drill. It then taps cells or buttons
 * and checks backgrounds, result codes and the Word state that initStudying() exposes. A drill
 * opens an answer screen for a result; answer() hands that result back and follows the drill to
 * its next word. Records are read back after leaving, and sound and picture files are checked on
 * external storage by their header bytes.
 */
package us.obdatia;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import us.obdatia.core.AsyncAudioLoader;
import us.obdatia.frm.ACard2Activity;
import us.obdatia.frm.ACardActivity;
import us.obdatia.frm.ASelectionActivity;
import us.obdatia.frm.QCardActivity;
import us.obdatia.frm.QSelectionActivity;
import us.obdatia.frm.R;
import us.obdatia.model.Word;

/** The demo lesson's drills, their answer screens, the word's sound and picture. */
public class DrillTest extends AppTestBase {
	/**
	 * The four arrays share one cell order, so index i names a cell, its text, and its right and
	 * wrong backgrounds.
	 */
	private static final int[] CELLS = { R.id.select_prac_left_top, R.id.select_prac_right_top, R.id.select_prac_left_bottom, R.id.select_prac_right_bottom };
	private static final int[] TEXTS = { R.id.select_prac_left_top_text, R.id.select_prac_right_top_text, R.id.select_prac_left_bottom_text, R.id.select_prac_right_bottom_text };
	private static final int[] OK = { R.drawable.select_left_top_ok, R.drawable.select_right_top_ok, R.drawable.select_left_bottom_ok, R.drawable.select_right_bottom_ok };
	private static final int[] ERR = { R.drawable.select_left_top_err, R.drawable.select_right_top_err, R.drawable.select_left_bottom_err, R.drawable.select_right_bottom_err };

	private Activity drill(String mode) throws Exception {
		Activity home = login("demo", "demo");
		// The mode is set before start is tapped, so the start button opens that mode's drill.
		app.changeStudyModel(mode);
		home.findViewById(R.id.imgbtn_start).performClick();
		return next(home);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Returns the answer screen's result to the drill and opens the drill's next word. */
	private static Activity answer(Activity drill, Activity answerScreen) throws Exception {
		assertTrue(answerScreen.isFinishing());
		// The answer screen's result code is fed to the drill by hand, since Robolectric does not
		// deliver results itself.
		shadowOf(drill).receiveResult(shadowOf(drill).getNextStartedActivityForResult().intent, shadowOf(answerScreen).getResultCode(), null);
		return next(drill);
	}

	/** Back on an answer card asks before leaving; Cancel stays. */
	private static void assertBackAsksFirst(Activity card) {
		// Down then up makes a full back press; the card answers with a dialog instead of
		// finishing.
		card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(card.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(card.isFinishing());
	}

	/** Leaves the demo drill; its records are written. */
	private Map<String, Object> recordAfterLeaving(Activity drill, int back, String word) {
		drill.findViewById(back).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(drill.isFinishing());
		// The demo records live under this user lesson id.
		return record("demo_user_lesson_id", word);
	}

	@Test
	public void choiceDrillMarksTheCellsAndRecordsAMasteredWord() throws Exception {
		Activity q = drill("MultiChoiceMode");
		// The test takes the word from initStudying() as the one shown on screen and as the
		// expected answer.
		Word word = app.initStudying().getWordLearning();
		assertEquals(word.getWord(), text(q, R.id.select_prac_word_label));
		assertEquals("[" + word.getPron() + "]", text(q, R.id.select_prac_phonetic));
		Set<String> meanings = new HashSet<>();
		int right = -1;
		for (int i = 0; i < 4; i++) {
			meanings.add(text(q, TEXTS[i]));
			// Wrong cells are tapped inside the loop and each must show its error background; the
			// right cell is only remembered.
			if (text(q, TEXTS[i]).equals(word.getEc())) {
				right = i;
				continue;
			}
			q.findViewById(CELLS[i]).performClick();
			assertEquals(ERR[i], shadowOf(q.findViewById(CELLS[i]).getBackground()).getCreatedFromResId());
		}
		// The four meanings are distinct, so exactly one cell holds the right one.
		assertEquals(4, meanings.size());
		assertEquals(-1, word.getAnswerState());
		// Three wrong taps leave answer state -1 and numMemory 1, so the word is counted once, not
		// once per wrong tap.
		assertEquals(1, word.getNumMemory());
		q.findViewById(CELLS[right]).performClick();
		// The right tap shows the OK background and then starts the answer screen.
		assertEquals(OK[right], shadowOf(q.findViewById(CELLS[right]).getBackground()).getCreatedFromResId());

		Activity a = next(q);
		assertEquals(ASelectionActivity.class, a.getClass());
		Gallery gallery = (Gallery) a.findViewById(R.id.select_prac_wt_cg);
		// The answer gallery has three pages: explanation, examples and picture.
		assertEquals(3, gallery.getAdapter().getCount());
		View explain = gallery.getAdapter().getView(0, null, gallery);
		assertEquals(word.getExp(), ((TextView) explain.findViewById(R.id.explain_english)).getText().toString());
		View example = gallery.getAdapter().getView(1, null, gallery);
		assertTrue(((TextView) example.findViewById(R.id.example_1)).getText().toString().length() > 0);
		a.findViewById(R.id.select_prac_wt_master_button).performClick();
		Activity q2 = answer(q, a);
		// Mastering moved the studying state on to a different word.
		assertNotEquals(word, app.initStudying().getWordLearning());

		Map<String, Object> record = recordAfterLeaving(q2, R.id.select_prac_back, word.getWord());
		assertEquals(6, record.get("level"));
		// A mastered word is stored at level 6, with its next time more than 6 days (518400000 ms)
		// ahead.
		assertTrue((Long) record.get("nmt") > System.currentTimeMillis() + 6L * 24 * 3600 * 1000);
	}

	@Test
	public void cardDrillKeepsAKnownWordAndRequeuesAnUnknownOne() throws Exception {
		Activity q = drill("SelfExamMode");
		assertEquals(QCardActivity.class, q.getClass());
		Word known = app.initStudying().getWordLearning();
		assertEquals(known.getWord(), text(q, R.id.learn_card_word_label));
		q.findViewById(R.id.learn_card_know_button).performClick();
		Activity card = next(q);
		assertEquals(ACardActivity.class, card.getClass());
		assertBackAsksFirst(card);
		card.findViewById(R.id.learn_card_wt_right_button).performClick();
		// Knowing a word and confirming it right returns result code 5.
		assertEquals(5, shadowOf(card).getResultCode());
		Activity q2 = answer(q, card);

		Word unknown = app.initStudying().getWordLearning();
		assertNotEquals(known, unknown);
		q2.findViewById(R.id.learn_card_unknow_button).performClick();
		Activity card2 = next(q2);
		assertEquals(ACard2Activity.class, card2.getClass());
		assertBackAsksFirst(card2);
		card2.findViewById(R.id.unknow_learn_card_wt_next_button).performClick();
		// Not knowing a word and going on returns result code 2.
		assertEquals(2, shadowOf(card2).getResultCode());
		Activity q3 = answer(q2, card2);
		assertNotEquals(unknown, app.initStudying().getWordLearning());
		// The requeued word gains no right answer.
		assertEquals(0, unknown.getNumRightMemory());

		// The known word is stored at level 3, while the requeued one has no record; both lookups
		// leave the same drill.
		assertEquals(3, recordAfterLeaving(q3, R.id.learning_card_back, known.getWord()).get("level"));
		assertNull(recordAfterLeaving(q3, R.id.learning_card_back, unknown.getWord()));
	}

	@Test
	public void soundIsFetchedOnceToTheCardAndPlayed() throws Exception {
		Activity q = drill("MultiChoiceMode");
		String word = text(q, R.id.select_prac_word_label);
		// The audio file is named by the word alone, under estudy/audio on external storage.
		File audio = new File(Environment.getExternalStorageDirectory(), "estudy/audio/" + word);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from here on is captured, so its state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		q.findViewById(R.id.select_prac_sound_button).performClick();
		waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// A second of looper time lets playback run to completion; END shows the player was
		// released afterwards.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// The saved file starts with RIFF, the WAV container header.
		assertEquals("RIFF", new String(Files.readAllBytes(audio.toPath()), 0, 4, "ISO-8859-1"));
		// getAudioFile now returns the stored path, so the sound is fetched only once.
		assertEquals(audio.getPath(), new AsyncAudioLoader().getAudioFile(word, null));
	}

	@Test
	public void pictureIsFetchedOnceToTheCardAndShown() throws Exception {
		Activity q = drill("MultiChoiceMode");
		Word word = app.initStudying().getWordLearning();
		// Not knowing the word also opens the answer screen, whose third page shows the picture.
		q.findViewById(R.id.select_prac_unknow_button).performClick();
		Activity a = next(q);
		Gallery gallery = (Gallery) a.findViewById(R.id.select_prac_wt_cg);
		View pic = gallery.getAdapter().getView(2, null, gallery);
		assertNotNull(((ImageView) pic.findViewById(R.id.pic_image)).getDrawable());
		assertEquals(word.getWord(), ((TextView) pic.findViewById(R.id.pic_label)).getText().toString());
		File img = new File(Environment.getExternalStorageDirectory(), "estudy/img/" + word.getWord());
		// PNG files start with the byte 0x89 followed by the letters PNG, so bytes 1 to 3 are
		// read.
		assertEquals("PNG", new String(Files.readAllBytes(img.toPath()), 1, 3, "ISO-8859-1"));
	}
}
