/*
 * Each test logs in through AppTestBase and reaches the course page or a drill by tapping as a
 * user does. It waits on background sync and downloads, then checks screens, toasts, the local
 * database through app and the stub server through NetImpl. Lists are read by their shown row
 * text, so lessons are named by what the user sees, and switching and tapping rely on row order.
 * The last test calls hasLessonDown directly with hand-set counts.
 */
package us.obdatia;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import us.obdatia.core.NetImpl;
import us.obdatia.frm.CourseActivity;
import us.obdatia.frm.CourseAddedActivity;
import us.obdatia.frm.CourseNotAddedActivity;
import us.obdatia.frm.QSelectionActivity;
import us.obdatia.frm.R;
import us.obdatia.model.Lesson;
import us.obdatia.utils.JSONUtils;

/** Home page study start, the course page, downloading, adding and leaving a lesson's drill. */
public class CoursesTest extends AppTestBase {

	/**
	 * A list with no adapter yet yields an empty list rather than failing, which courses() waits
	 * on as not yet synced.
	 */
	private static List<String> names(Activity courses, int list) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = ((ListView) courses.findViewById(list)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add((String) adapter.getItem(i));
		return names;
	}

	/** Opens the course page from the home page and waits for its sync. */
	private static CourseActivity courses(Activity home) throws Exception {
		home.findViewById(R.id.imgbtn_lesson).performClick();
		CourseActivity courses = (CourseActivity) next(home);
		// The own-lessons list fills after the page's sync, so any entry ends the wait.
		waitFor(() -> !names(courses, R.id.course_listview_mylesson).isEmpty());
		return courses;
	}

	private static Activity tap(Activity courses, int list, String name) throws Exception {
		ListView view = (ListView) courses.findViewById(list);
		// The row is found by its shown name. A fresh view of it and the position, passed as both
		// position and id, go to the click.
		int pos = names(courses, list).indexOf(name);
		view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
		return next(courses);
	}

	private static void switchLesson(CourseActivity courses, String name) {
		courses.findViewById(R.id.learning_lesson_switch).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's items are ticked by their index in the own-lessons list, so both must list
		// lessons in the same order.
		shadowOf(choose).clickOnItem(names(courses, R.id.course_listview_mylesson).indexOf(name));
		choose.getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Lily switches to her server lesson; Study asks to download it, installs it, then asks to
	 * take the progress she made on the computer, and opens the drill.
	 */
	private QSelectionActivity lilyStudiesHerServerLesson() throws Exception {
		Activity home = login("lily@obdatia.example", "lily123");
		switchLesson(courses(home), "四级核心词汇");
		home.findViewById(R.id.imgbtn_start).performClick();
		// The two prompts arrive one after the other from background work, so each is awaited
		// before its confirm.
		dialogSaying("是否现在下载").getButton(BUTTON_POSITIVE).performClick();
		dialogSaying("在电脑上学习的单词").getButton(BUTTON_POSITIVE).performClick();
		// The drill starts only after download and progress finish, hence the wait before next().
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		return (QSelectionActivity) next(home);
	}

	@Test
	public void studyDownloadsTheLessonAndTheServerProgressFirst() throws Exception {
		QSelectionActivity drill = lilyStudiesHerServerLesson();
		// All 10 words of the lesson are down, and 3 records are now stored locally for the user
		// lesson.
		assertEquals(10, app.getLessonLearning().getDown());
		assertEquals(3, app.getDBImpl().getLocalRecords("ul-lily-cet4", 0).size());
		// The stored progress time must be no earlier than this epoch-millisecond bound.
		assertTrue(app.getDBImpl().getLastTimeOfProgress("ul-lily-cet4") >= 1765000620000L);
		assertFalse(((TextView) drill.findViewById(R.id.select_prac_word_label)).getText().toString().isEmpty());
	}

	@Test
	public void studyOpensTheDrillOfTheStudyMode() throws Exception {
		Activity home = login("demo", "demo");
		home.findViewById(R.id.imgbtn_start).performClick();
		// The default mode opens the choice drill. After SelfExamMode the same button opens the
		// card drill, checked by its simple name.
		assertEquals(QSelectionActivity.class, next(home).getClass());
		app.changeStudyModel("SelfExamMode");
		home.findViewById(R.id.imgbtn_start).performClick();
		assertEquals("QCardActivity", next(home).getClass().getSimpleName());
	}

	@Test
	public void studyOnTheWordBookSyncsItFirst() throws Exception {
		Activity home = login("lily@obdatia.example", "lily123");
		switchLesson(courses(home), "个人生词本");
		home.findViewById(R.id.imgbtn_start).performClick();
		// The word book needs the download prompt only, with no progress prompt; afterwards 2 user
		// words are stored.
		dialogSaying("是否现在下载").getButton(BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(QSelectionActivity.class, next(home).getClass());
		assertEquals(2, app.getDBImpl().getLocalUserWordsNum());
	}

	@Test
	public void coursePageListsAndSwitchesLessons() throws Exception {
		Activity home = login("lily@obdatia.example", "lily123");
		CourseActivity courses = courses(home);
		// Own lessons appear in this order, and the one lesson not yet added is in the second
		// list.
		assertEquals(List.of("Demo示范课程", "个人生词本", "四级核心词汇"), names(courses, R.id.course_listview_mylesson));
		assertEquals(List.of("旅游英语"), names(courses, R.id.course_listview_lesson2add));
		switchLesson(courses, "个人生词本");
		assertEquals("个人生词本", ((TextView) courses.findViewById(R.id.tv_lesson_learning)).getText().toString());
		assertEquals("ul-lily-book", app.getLessonLearning().getUlid());

		// confirming without a tap keeps the lesson; switching away and back again switches back
		CourseActivity again = courses(home);
		again.findViewById(R.id.learning_lesson_switch).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("ul-lily-book", app.getLessonLearning().getUlid());
		switchLesson(again, "Demo示范课程");
		switchLesson(again, "个人生词本");
		assertEquals("ul-lily-book", app.getLessonLearning().getUlid());
	}

	@Test
	public void addedLessonShowsItsDescriptionAndInstallsItsWords() throws Exception {
		CourseActivity courses = courses(login("lily@obdatia.example", "lily123"));
		Activity detail = tap(courses, R.id.course_listview_mylesson, "四级核心词汇");
		assertEquals(CourseAddedActivity.class, detail.getClass());
		assertEquals("大学英语四级考试的核心词汇。", ((TextView) detail.findViewById(R.id.lesson_detail_textview)).getText().toString());
		detail.findViewById(R.id.btn_install).performClick();
		waitFor(detail::isFinishing);
		// getLessonDetail finds the lesson by its shown name, while updateDownNum below takes its
		// lesson id.
		assertEquals(10, app.getDBImpl().getLessonDetail("四级核心词汇").getDown());

		// an install stopped after four words goes on from the fifth
		app.getDBImpl().updateDownNum("lesson-cet4", 4);
		Activity resumed = tap(courses, R.id.course_listview_mylesson, "四级核心词汇");
		resumed.findViewById(R.id.btn_install).performClick();
		waitFor(resumed::isFinishing);
		assertEquals(10, app.getDBImpl().getLessonDetail("四级核心词汇").getDown());
	}

	@Test
	public void aLessonPackageTheHostLacksIsReportedAndNotInstalled() throws Exception {
		login("lily@obdatia.example", "lily123");
		// A 5-word lesson is written straight into the local database and added for the user; the
		// stub host has no package for it.
		app.getDBImpl().insertOrUpdateLesson(JSONUtils.decodeJSONArrayAsMapList("[{\"lid\":\"lesson-gone\",\"lname\":\"停用课程\",\"ltotal\":5,\"ldes\":\"\"}]"));
		app.addUserLesson("lesson-gone");
		// Its detail page is opened directly with the lesson_name extra.
		Activity detail = Robolectric.buildActivity(CourseAddedActivity.class,
				new Intent(app, CourseAddedActivity.class).putExtra("lesson_name", "停用课程")).setup().get();
		detail.findViewById(R.id.btn_install).performClick();
		// The failure shows a toast, leaves no dialog open and keeps the down count at 0.
		waitFor(() -> ShadowToast.showedToast("无法从网络上获取课程包！"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, app.getDBImpl().getLessonDetail("停用课程").getDown());
	}

	@Test
	public void addingALessonStoresItHereAndOnTheServer() throws Exception {
		CourseActivity courses = courses(login("tom@obdatia.example", "tom123"));
		Activity add = tap(courses, R.id.course_listview_lesson2add, "旅游英语");
		assertEquals("出门旅行时最常用的单词。", ((TextView) add.findViewById(R.id.no_added_lesson_detail_textview)).getText().toString());
		add.findViewById(R.id.no_added_add_button).performClick();
		assertEquals("成功添加课程", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Robolectric does not deliver activity results by itself, so the add screen's RESULT_OK
		// is fed to the course page by hand. The page must then list the lesson as its own.
		shadowOf(courses).receiveResult(shadowOf(courses).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		idle();
		assertTrue(names(courses, R.id.course_listview_mylesson).contains("旅游英语"));
		// The stub server's reply for this user's lessons must now hold the new lesson id.
		assertTrue(NetImpl.postLocalUserLesson("u-tom", "true", null).contains("lesson-travel"));
		// Adding the same lesson again returns a refusal message instead of storing it twice.
		assertEquals("课程已经存在", app.addUserLesson("lesson-travel"));
	}

	@Test
	public void addingIsRefusedToTheDemoUserAndOffline() throws Exception {
		CourseActivity courses = courses(login("demo", "demo"));
		Activity add = tap(courses, R.id.course_listview_lesson2add, "旅游英语");
		add.findViewById(R.id.no_added_add_button).performClick();
		assertEquals("demo用户不能添加课程", ShadowToast.getTextOfLatestToast());
		goOffline();
		// This is still the demo user, yet the offline message is expected, so the offline check
		// runs before the demo check.
		add = tap(courses, R.id.course_listview_lesson2add, "旅游英语");
		add.findViewById(R.id.no_added_add_button).performClick();
		assertEquals("未连网不能添加课程", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
	}

	@Test
	public void leavingAServerLessonDrillSendsProgressAndRecords() throws Exception {
		QSelectionActivity drill = lilyStudiesHerServerLesson();
		String word = ((TextView) drill.findViewById(R.id.select_prac_word_label)).getText().toString();
		// Mastering the first word starts the drill on the next one, which is then left.
		drill.findViewById(R.id.select_prac_master_button).performClick();
		QSelectionActivity nextWord = (QSelectionActivity) next(drill);
		nextWord.findViewById(R.id.select_prac_back).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		// Leaving asks to confirm and then asks to sync; both are accepted before the drill
		// finishes.
		dialogSaying("同步到服务器").getButton(BUTTON_POSITIVE).performClick();
		waitFor(nextWord::isFinishing);
		// The server gives its time as text, so it is parsed to compare with the local value.
		assertEquals(app.getDBImpl().getLastTimeOfProgress("ul-lily-cet4"), Long.parseLong(NetImpl.getLastTimeOfProgress("ul-lily-cet4")));
		// The reply to posting an empty record array must contain the mastered word.
		assertTrue(NetImpl.postLocalRecords("[]", "ul-lily-cet4", "true").contains("\"word\":\"" + word + "\""));
	}

	@Test
	public void lessonIsDownWhenAllItsWordsAreOrItIsNotAServerLesson() {
		Lesson lesson = new Lesson();
		lesson.setLtype((short) 2);
		lesson.setTotal(10);
		// For type 2, down must reach total: 9 of 10 fails and 10 of 10 passes.
		lesson.setDown(9);
		assertFalse(app.hasLessonDown(lesson));
		lesson.setDown(10);
		assertTrue(app.hasLessonDown(lesson));
		lesson.setTotal(0);
		lesson.setDown(0);
		// 0 of 0 still fails, so a lesson with a zero total never counts as down.
		assertFalse(app.hasLessonDown(lesson));
		lesson.setLtype((short) 1);
		// Types 1 and 0 count as down whatever the numbers.
		assertTrue(app.hasLessonDown(lesson));
		lesson.setLtype((short) 0);
		assertTrue(app.hasLessonDown(lesson));
	}
}
