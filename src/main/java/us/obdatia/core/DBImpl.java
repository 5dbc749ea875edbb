/*
 * Keeps a vocabulary-study app's local SQLite data behind one object: checking a login against
 * stored credentials, tracking which lessons a user has added and is learning, handing out new and
 * due words, and merging rows with a server. Nearly every public method works the same way: it
 * opens a database from dbHelper into the shared db field, runs a query or statement with bound
 * arguments, copies rows into a model object or a list of maps, closes the database, and on any
 * exception logs and returns its default. Most user-scoped queries bind the session uid, which
 * only loginLocal and updateUser set, so one of them must run first. Sync data travels as lists of
 * maps keyed by column name: the getLocal* methods build them for upload, and the insertOrUpdate*
 * and insertRemote* methods read the same keys back. installWords differs by keeping the
 * connection open between calls until dbClose closes it.
 */
package us.obdatia.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.obdatia.model.Lesson;
import us.obdatia.model.Progress;
import us.obdatia.model.Word;
import us.obdatia.utils.CommUtils;
import us.obdatia.utils.JSONUtils;

public class DBImpl {
	private final String LOG_TAG = "Log_DBImpl";
	private DBHelper dbHelper = null;
	/**
	 * Session user; stays null until loginLocal finds a match or updateUser runs, and user-scoped
	 * queries bind whatever it holds.
	 */
	private String uid; // 用户id
	/**
	 * Holds the most recently opened connection for every method, so a later call replaces it;
	 * dbClose and installWords act on whatever it holds.
	 */
	SQLiteDatabase db = null;

	public DBImpl(DBHelper appDBHelper) {
		dbHelper = appDBHelper;
	}

	/**
	 * Returns null rather than throwing when no helper is set, for example after destory; only
	 * updateUser and the lesson-list queries go through this wrapper, the rest call dbHelper
	 * directly.
	 */
	private SQLiteDatabase getReadableDB() {
		return (dbHelper == null ? null : dbHelper.getReadableDatabase());
	}

	private SQLiteDatabase getWriteableDB() {
		return (dbHelper == null ? null : dbHelper.getWritableDatabase());
	}

	/**
	 * 本地登录
	 * 
	 * @param sUser
	 *            : eMail
	 * @param sPwd
	 *            : password
	 * @return 登录成功:返回用户ID; 登录异常或失败:null
	 */
	public String loginLocal(String sUser, String sPwd) {
		// Stays null unless a row matches, so a wrong password and a database error give the
		// caller the same result.
		String userid = null;
		try {
			db = dbHelper.getReadableDatabase();
			// Both email and pwd must equal the stored values exactly; the values are bound as
			// arguments, not pasted into the SQL.
			Cursor cur = db
					.rawQuery(
							"select uid from ev_user where email = ? and pwd = ?",
							new String[] { sUser, sPwd });
			// Only the first matching row is read; when nothing matches, uid keeps whatever value
			// it had before this call.
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				// Sets the session uid as well as the return value, which is what lets the later
				// uid-bound queries find this user's rows.
				uid = userid = cur.getString(0);
				Log.e(LOG_TAG, "-->本地登录成功<user>" + sUser);
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "-->loginLocal错误: " + e.getMessage());
		}
		return userid;
	}

	/**
	 * 关闭数据库
	 */
	public void destory() {
		// Closes the helper's connections and drops it; afterwards methods that call dbHelper
		// directly fail inside their try and return their default, and a second call to this
		// method throws because dbHelper is already null.
		dbHelper.close();
		dbHelper = null;
	}

	/**
	 * 从Map和跳过不需要的key&value中生成ContentValues
	 * 
	 * @param map
	 * @param skipKeys
	 *            : 需要跳过的key
	 */
	@Deprecated
	private ContentValues generateContentValues(Map<String, String> map,
			String... skipKeys) {
		// Copies each map entry into ContentValues unless its key is listed; for example {uid=7,
		// email=a} with skipKeys "uid" yields only email=a.
		ContentValues values = new ContentValues();
		List<String> list = null;
		// A null or empty skipKeys leaves list null, so every entry is copied.
		if (null != skipKeys && skipKeys.length > 0) {
			list = Arrays.asList(skipKeys);
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			if (null != list && list.contains(key))
				continue;
			values.put(key, entry.getValue());
		}
		return values;
	}

	/**
	 * 更新用户信息
	 * 
	 * @param user
	 */
	public void updateUser(Map<String, String> user) {
		// The session uid is replaced from the map before the check, so even a map whose uid fails
		// the check changes it.
		uid = user.get("uid");
		if (CommUtils.isNULL(uid))
			return;
		try {
			db = getWriteableDB();

			// Decides whether the user is being stored locally for the first time; only then are
			// the default lesson and settings seeded.
			Cursor cursor = db.rawQuery(
					"SELECT 1 FROM ev_user where uid = ?",
					new String[] { uid });
			// A new user gets an ev_user_lesson row for demo_lesson_id plus two config rows:
			// lesson_learning pointing at that fresh ulid, and StudyMode set to MultiChoiceMode.
			// These rows must exist up front because updateUserConfig only updates existing rows
			// and never inserts.
			if (null == cursor || cursor.getCount() <= 0) {
				String ulid = CommUtils.createGUID();
				db.execSQL(
						"insert into ev_user_lesson(ulid, uid, lid) values(?,?,?)",
						new String[] { ulid, uid, "demo_lesson_id" });
				db.execSQL("insert into ev_user_config(uid, prop, prop_value) values (?,?,?)", new String[] { uid, "lesson_learning", ulid });// 默认学习demo课程
				db.execSQL("insert into ev_user_config(uid, prop, prop_value) values (?,?,?)", new String[] { uid, "StudyMode", "MultiChoiceMode" });
			}
			// Runs for new and existing users alike, after any seeding; replace into overwrites
			// the whole row, so email, pwd and nickname always take the map's latest values,
			// including nulls for missing keys.
			db.execSQL("replace into ev_user(uid, email, pwd, nickname) values(?,?,?,?)",
					new String[] { uid, user.get("email"), user.get("pwd"), user.get("nickname") });

			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "updateUser错误: " + e.getMessage());
		}
	}

	/**
	 * 返回正在学习的课程
	 */
	public Lesson getLessonLearning() {
		// Stays null when the user has no lesson_learning setting or it points at nothing.
		Lesson lesson = null;
		try {
			db = getReadableDB();
			// Follows a chain of joins: the config value for lesson_learning is a ulid, that ulid
			// selects an ev_user_lesson row, and its lid selects the ev_lesson row whose fields
			// fill the Lesson.
			Cursor cur = db
					.rawQuery(
							"select b.ulid, a.lname, a.lid, a.ltype, a.ltotal, a.ldown from ev_lesson a, ev_user_lesson b, ev_user_config c where c.uid = ? and c.prop = ? and b.ulid = c.prop_value and a.lid = b.lid",
							new String[] { uid, "lesson_learning" });
			if (null != cur && cur.getCount() > 0 && cur.moveToFirst()) {
				lesson = new Lesson();
				lesson.setUlid(cur.getString(0)); // ulid
				lesson.setLname(cur.getString(1)); // lname
				lesson.setLid(cur.getString(2)); // lid
				// Column indexes follow the select list, so reordering the SQL columns means
				// changing every getter index here.
				lesson.setLtype(cur.getShort(3)); // ltype
				lesson.setTotal(cur.getInt(4)); // total
				lesson.setDown(cur.getInt(5)); // down
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLnameLearning错误: " + e.getMessage());
		}

		return lesson;
	}

	/**
	 * 获得已添加的课程
	 * 
	 * @return 错误或未获得记录：null;否则返回装有课程名称、类型和ulid的List
	 */
	public List<Lesson> getLessonsAdded() {
		// Returns null rather than an empty list when the user has no lessons or on error.
		List<Lesson> result = null;
		try {
			db = getReadableDB();
			// Joins user lessons to lesson names for the current uid, sorted by lesson name; in
			// SQLite == compares the same way as =.
			final String sql = "select a.lname, a.ltype, b.ulid from ev_lesson a, ev_user_lesson b where a.lid == b.lid and b.uid == ? order by lname";
			Cursor cur = db.rawQuery(sql, new String[] { uid });
			if (null != cur && cur.getCount() > 0) {
				result = new ArrayList<Lesson>(cur.getCount());
				int i = 0;
				if (cur.moveToFirst())
					do {
						Lesson l = new Lesson();
						l.setLname(cur.getString(0));
						l.setLtype(cur.getShort(1));
						l.setUlid(cur.getString(2));
						// Inserting at index i always appends, because i always equals the list's
						// current size.
						result.add(i++, l);
					} while (cur.moveToNext());
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLessonsAdded错误: " + e.getMessage());
		}

		return result;
	}

	/**
	 * 返回未添加的课程名
	 */
	public String[] getLessonsNameNotAdded() {
		// Null when the user already has every lesson, otherwise an array sized exactly to the row
		// count.
		String[] lnamesNotAdded = null;
		try {
			db = getReadableDB();
			// Lists the names of lessons the current uid has no ev_user_lesson row for, in
			// ascending name order.
			Cursor cur = db
					.rawQuery(
							"select lname from ev_lesson where lid not in (select lid from ev_user_lesson where uid == ?) order by lname asc",
							new String[] { uid });
			if (null != cur && cur.getCount() > 0) {
				lnamesNotAdded = new String[cur.getCount()];
				int i = 0;
				if (cur.moveToFirst())
					do {
						lnamesNotAdded[i++] = cur.getString(0);
					} while (cur.moveToNext());
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLessonsNameNotAdded错误: " + e.getMessage());
		}
		return lnamesNotAdded;
	}

	/**
	 * 获得所有的需要和服务器同步的课程Map
	 */
	public List<Map<String, Object>> getLocalLessons() {
		// Covers every lesson in ev_lesson, not just the current user's; returns null only when
		// the table is empty or on error.
		List<Map<String, Object>> listL = null;
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("select lid, ltotal from ev_lesson", null);
			if (null != cur && cur.getCount() > 0) {
				listL = new ArrayList<Map<String, Object>>(cur.getCount());
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					// The demo lesson is never sent for sync; the cursor must advance before
					// continue or the loop would read the same row forever. If demo is the only
					// lesson the result is an empty, non-null list.
					if ("demo_lesson_id".equals(cur.getString(0))) {
						cur.moveToNext();
						continue;
					}
					Map<String, Object> map = new HashMap<String, Object>(2);
					map.put("lid", cur.getString(0));
					// ltotal goes in as an Integer and lid as a String, the keys
					// insertOrUpdateLesson reads when the server returns lessons.
					map.put("ltotal", cur.getInt(1));
					listL.add(map);
					cur.moveToNext();
				}// while
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLocalLessons错误: " + e.getMessage());
		}
		return listL;
	}

	/**
	 * 返回需要同步到服务器上的userLesson对象的List：ltype大于0的课程
	 */
	@Deprecated
	public List<Map<String, Object>> getLocalUserLessons() {
		// Collects the current user's lessons whose ev_lesson ltype is above 0, which excludes
		// lessons with ltype 0.
		List<Map<String, Object>> listL = null;
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery(
					"select ul.ulid, ul.lid, ul.ctime from ev_user_lesson ul, ev_lesson l where uid = ? and ul.lid = l.lid and l.ltype > 0",
					new String[] { uid });
			if (null != cur && cur.getCount() > 0) {
				listL = new ArrayList<Map<String, Object>>(cur.getCount());
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Map<String, Object> map = new HashMap<String, Object>(3);
					map.put("ulid", cur.getString(0));
					map.put("lid", cur.getString(1));
					// ctime is read as a long, matching the millisecond value addUserLesson
					// stores.
					map.put("ctime", cur.getLong(2));
					listL.add(map);
					cur.moveToNext();
				}// while
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLocalUserLessons错误: " + e.getMessage());
		}
		return listL;
	}

	/**
	 * True as soon as the current uid has at least one ev_user_word row; any error yields false.
	 */
	public boolean isUserHasWords() {
		boolean result = false;
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("select 1 from ev_user_word uw where uid = ?", new String[] { uid });
			if (null != cur && cur.getCount() > 0)
				result = true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "isUserHasWords错误: " + e.getMessage());
		}
		return result;
	}

	/**
	 * 返回本地用户个人词库
	 */
	public List<Map<String, Object>> getLocalUserWords() {
		List<Map<String, Object>> listW = null;
		try{
			db = dbHelper.getReadableDatabase();
			// Resolves each personal word's wid to its text through ev_word, so the maps hold only
			// the word string under "word".
			Cursor cur = db.rawQuery(
					"select w.word from ev_user_word uw, ev_word w where uw.uid = ? and uw.wid = w.wid", new String[] { uid });
			if (null != cur && cur.getCount() > 0) {
				listW = new ArrayList<Map<String, Object>>(cur.getCount());
				cur.moveToFirst();
				while(!cur.isAfterLast()){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("word", cur.getString(0));
					listW.add(map);
					cur.moveToNext();
				}//while
			}// if
			db.close();
		}catch(Exception e){
			Log.e(LOG_TAG, "getLocalUserWords错误: " + e.getMessage());
		}//try

		return listW;
	}

	/**
	 * 返回上次同步后的progress记录
	 * 
	 * @param ulid
	 * @param afterTime
	 */
	public List<Map<String, Object>> getLocalProgresses(String ulid,
			long afterTime) {
		// Returns null when nothing qualifies; the bounds are inclusive, so a session whose
		// login_time equals afterTime is included.
		List<Map<String, Object>> progress = null;
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("select pid, spend, study_times, learn_word, new_word_amount, review_amount, login_time, out_time from ev_progress where ulid = ? and login_time >= ?",
					new String[] { ulid, String.valueOf(afterTime) });
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				progress = new ArrayList<Map<String, Object>>(cur.getCount());
				while (!cur.isAfterLast()) {
					// The eight keys match those insertRemoteProgresses reads, so the same map
					// shape serves both directions of sync.
					Map<String, Object> p = new HashMap<String, Object>(8);
					p.put("pid", cur.getString(0));
					p.put("spend", cur.getInt(1));
					p.put("study_times", cur.getInt(2));
					p.put("learn_word", cur.getInt(3));
					p.put("new_word_amount", cur.getInt(4));
					p.put("review_amount", cur.getInt(5));
					p.put("login_time", cur.getLong(6));
					p.put("out_time", cur.getLong(7));
					progress.add(p);
					cur.moveToNext();
				}// while
				Log.e(LOG_TAG, "-->getLocalProgresses提示: 本地要同步到服务器的progress是->"	+ progress);
			}// if
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLocalProgress错误" + e.getMessage());
		}
		return progress;
	}

	/**
	 * 返回上次同步后的record记录
	 * 
	 * @param ulid
	 * @param afterTime
	 */
	public List<Map<String, Object>> getLocalRecords(String ulid,
			long afterTime) {
		// Only records with level above 0 and cmt strictly later than afterTime are collected, and
		// the word text replaces wid so the receiver can resolve it the way
		// insertOrUpdateRemoteRecords does through ensureWord.
		List<Map<String, Object>> listRecords = null;
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("select a.rid, b.word, a.cmt, nmt, level, tmc, tmt from ev_record a, ev_word b where a.ulid = ? and level > 0 and a.cmt > ? and a.wid = b.wid",	
					new String[] { ulid, String.valueOf(afterTime) });
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				listRecords = new ArrayList<Map<String, Object>>(cur.getCount());
				while (!cur.isAfterLast()) {
					// The seven keys match what insertOrUpdateRemoteRecords reads back from server
					// records.
					Map<String, Object> r = new HashMap<String, Object>(7);
					r.put("rid", cur.getString(0));
					r.put("word", cur.getString(1));
					r.put("cmt", cur.getLong(2));
					r.put("nmt", cur.getLong(3));
					r.put("level", cur.getInt(4));
					r.put("tmc", cur.getInt(5));
					r.put("tmt", cur.getInt(6));
					listRecords.add(r);
					cur.moveToNext();
				}//while
				Log.e(LOG_TAG, "-->getLocalRecord提示: 本地要同步到服务器的record是->"
						+ listRecords);
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLocalRecord错误" + e.getMessage());
		}
		return listRecords;
	}

	/**
	 * Returns the current uid's nickname, or null when there is no row or an error occurs.
	 */
	public String getUserName() {
		String nickName = null;
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("select nickname from ev_user where uid = ?", new String[] { uid });
			if(null != cur && cur.getCount() > 0 && cur.moveToFirst())
				nickName = cur.getString(0);
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getUserInfo错误" + e.getMessage());
		}
		return nickName;
	}

	/**
	 * 修改用户"单词学习模式"
	 * 
	 * @param modelValue
	 *            : 学习模式
	 */
	public void updateStudyModel(String modelValue) {
		// Only changes an existing StudyMode row; updateUser seeds one for each new user.
		updateUserConfig("StudyMode", modelValue);
	}

	/**
	 * 得到用户"单词学习模式",若没配置，默认为"MultiChoiceMode"
	 * 
	 * @return 学习模式
	 */
	public String getStudyModel() {
		// The default survives when no StudyMode row exists or the query fails.
		String result = "MultiChoiceMode";
		try{
			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("select prop_value from ev_user_config where uid = ? and prop = ?",
							new String[] { uid, "StudyMode" });
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				result = cur.getString(0);
			}
			db.close();
		}catch(Exception e){
			Log.e(LOG_TAG, "getStudyModel错误" + e.getMessage());
		}
		return result;
	}

	/**
	 * 返回要复习的词
	 * 
	 * @param ulid
	 * @param beforeTime
	 */
	public List<Word> getWordsReview(String ulid, long beforeTime) {
		// Picks records for this ulid whose nmt is before beforeTime and whose level is below 10,
		// lowest level first and then earliest nmt.
		List<Word> words = null;
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cur = db
					.rawQuery(
							"select rid, a.wid, level, tmc, tmt, detail from ev_record a , ev_word b where ulid = ? and nmt < ? and level < 10 and a.wid = b.wid order by level, nmt asc",	// 加上nmt小于当前时间的限制
							new String[] { ulid, String.valueOf(beforeTime) });
			// Unlike most queries here, this returns an empty list rather than null when nothing
			// is due.
			if (null != cur) {
				words = new ArrayList<Word>(cur.getCount());
				Log.e(LOG_TAG, "-->ev_record要复习的单词数：" + cur.getCount());
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					// The Word is built from the wid in column 1, while column 0 holds the
					// record's rid.
					Word w = new Word(cur.getString(1));
					w.setRid(cur.getString(0));
					w.setLevel(cur.getInt(2));
					w.setTotal_m_count(cur.getInt(3));
					w.setTotal_memory_seconds(cur.getInt(4));
					w.setDetail(cur.getString(5));
					// A level of 0 or below leaves the review flag unset, so records created by
					// getWordsNew and not yet studied come back as new words.
					if (cur.getInt(2) > 0)
						w.setReviewWord(true);
					words.add(w);
					cur.moveToNext();
				}// while
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getWordsReview错误" + e.getMessage());
		}

		return words;
	}

	/**
	 * Draws num random words from the whole ev_word table, keeping for each only the value decoded
	 * for "ec" from its detail text.
	 */
	public List<Word> getWordsErrorOptions(int num) {
		List<Word> words = null;
		try {
			db = dbHelper.getReadableDatabase();
			// The limit is bound as text; asking for 4 returns at most 4 words, fewer if the table
			// is smaller.
			Cursor cur = db.rawQuery("select wid, detail from ev_word ORDER BY RANDOM() limit ?", new String[] { String.valueOf(num) });
			if(null != cur && cur.getCount() >= 0){
				cur.moveToFirst();
				words = new ArrayList<Word>(num);
				while(!cur.isAfterLast()){
					Word w = new Word(cur.getString(0));
					w.setEc(JSONUtils.decodeOneJSONProperty(cur.getString(1), "ec").toString());
					words.add(w);
					cur.moveToNext();
				}
			}
			db.close();
		}catch(Exception e){
			Log.e(LOG_TAG, "getWordsErrorOptions错误：" + e.getMessage());
		}
		return words;
	}

	/**
	 * 取出新词并为其生成记忆记录
	 * 
	 * @param ulid
	 * @param ltype
	 *            课程类型, 1为个人词库
	 * @param need
	 *            需要的单词数目
	 */
	public List<Word> getWordsNew(String ulid, short ltype, int need) {
		// A non-positive need returns null at once, without opening the database.
		if (need <= 0)
			return null;

		List<Word> words = null;
		try {
			db = dbHelper.getReadableDatabase();

			// By default new words come from ev_lesson_word, which links each lid to its wids.
			String targetTableName = "ev_lesson_word";
			String[] args = new String[] { ulid, String.valueOf(need) };
			// For ltype 1 the source becomes the current uid's ev_user_word rows, each tagged with
			// the fixed lid literal, so the join matches only when the user lesson's lid is that
			// same literal. uid goes first in args because its placeholder comes first in the SQL
			// text.
			if(1 == ltype){
				targetTableName = "(select '68BBB9E6-FDA4-4399-BFFE-38A3115DD308' as lid, wid from ev_user_word where uid = ?)";
				args = new String[] { String.valueOf(uid), ulid, String.valueOf(need) };
			}
			// Skips words that already have an ev_record row for this ulid and returns up to need
			// of the rest at random; for example, need 5 with only 3 unrecorded words yields 3.
			final String sql = "select b.wid, c.detail from ev_user_lesson a, " + targetTableName + " b, ev_word c where a.ulid = ? and b.lid = a.lid and b.wid not in (select wid from ev_record where ulid = a.ulid) and c.wid = b.wid order by RANDOM() limit ?";
			Cursor cur = db.rawQuery(sql, args);
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				words = new ArrayList<Word>(need);
				while (!cur.isAfterLast()) {
					String rid = CommUtils.createGUID();
					String wid= cur.getString(0);
					// Each word handed out gets a record row with a fresh rid at once, which is
					// what keeps the next call from returning the same word.
					db.execSQL("insert into ev_record (rid, ulid, wid) values(?,?,?)", new String[]{rid, ulid, wid});
					
					Word w = new Word(cur.getString(0));
					// The rid is kept on the Word so updateLocalRecord can later update that exact
					// row.
					w.setRid(rid);
					w.setDetail(cur.getString(1));
					words.add(w);
					cur.moveToNext();
				}
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getWordsNew错误:" + e.getMessage());
		}

		return words;
	}

	/**
	 * 执行sql语句
	 * @param sql
	 */
	public void execSql(String sql){
		try {
			db = dbHelper.getWritableDatabase();
			// Runs the given statement text as is, with no bound arguments; failures are only
			// logged.
			db.execSQL(sql);
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "clearRecordAndProgress错误: " + e.getMessage());
		}
	}

	/**
	 * 新增一条进度信息
	 * 
	 * @param p
	 */
	public void insertProgress(Progress p) {
		try {
			db = dbHelper.getWritableDatabase();
			// Field mapping: getSpendTime goes to spend, getStartTime to login_time and getEndTime
			// to out_time, the columns getLocalProgresses and getLastTimeOfProgress read.
			db.execSQL("insert into ev_progress " +
					"(pid, ulid, spend, study_times, learn_word, new_word_amount, review_amount, login_time, out_time) values " +
					"(?,?,?,?,?,?,?,?,?)",
					new Object[] { p.getPid(), p.getUlid(), p.getSpendTime(), p.getStudy_times(), p.getLearn_word(), p.getNew_word_amount(),
							p.getReview_amount(), p.getStartTime(), p.getEndTime() });
			
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "insertProgress错误: " + e.getMessage());
		}
	}

	/**
	 * 更新本地的记忆记录表
	 */
	public void updateLocalRecord(List<Word> learnedWords) {
		// A null list is ignored; an empty list still opens and closes the database.
		if (null == learnedWords)
			return;
		try {
			db = dbHelper.getWritableDatabase();
			// Each Word updates the record matching its rid, and a rid with no row changes
			// nothing. There is no transaction, so an exception part way keeps earlier updates and
			// skips the rest.
			for (Word w : learnedWords) {
				db.execSQL("update ev_record set cmt = ?, nmt = ?, level = ?, tmc = ?, tmt = ? where rid = ?",
						new Object[] { w.getCurr_m_time(), w.getNext_m_time(), w.getLevel(), w.getTotal_m_count(),
								w.getTotal_memory_seconds(), w.getRid() });
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "insertOrUpdateRecord错误: " + e.getMessage());
		}

	}

	/**
	 * 遍历remoteLessons，将不存在的课程新增到本地数据库，已存在的更新总课词数
	 * 
	 * @param remoteLessons
	 */
	public void insertOrUpdateLesson(List<Map<String, Object>> remoteLessons) {
		// A null or empty list returns without touching the database.
		if (null == remoteLessons || remoteLessons.size() == 0)
			return;
		try {
			db = dbHelper.getWritableDatabase();
			for (Map<String, Object> l : remoteLessons) {
				// 每次都去查一下数据库，看是否存在
				Cursor cur = db.rawQuery("select ltotal from ev_lesson where lid = ?", new String[] { l.get("lid").toString() });
				if (null != cur && cur.getCount() > 0) {
					cur.moveToFirst();
					// An existing lesson only has its ltotal refreshed; its name, description and
					// type stay as stored.
					if (!cur.getString(0).equals(l.get("ltotal")))
						db.execSQL("update ev_lesson set ltotal = ? where lid = ?",new Object[] { l.get("ltotal"), l.get("lid") });
					continue;
				}

				String lid = l.get("lid").toString();
				// New lessons get ltype 2, except the one fixed lid, which gets 1; ltype 1 is the
				// value getWordsNew uses to switch to the personal word table tagged with that
				// same lid.
				short ltype = 2;
				if ("68BBB9E6-FDA4-4399-BFFE-38A3115DD308".equals(lid)) {
					ltype = 1;
				}

				db.execSQL("insert into ev_lesson (lid, lname, ltotal, ldes, ltype) values (?,?,?,?,?)",
						new Object[] { lid, l.get("lname"), l.get("ltotal"), l.get("ldes"), ltype });
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "insertOrUpdateLesson错误: " + e.getMessage());
		}
	}

	/**
	 * 插入或更新远程的课程记录到本地数据库
	 * 
	 * @param remoteUserLessons
	 */
	public void insertOrUpdateRemoteUserLessons(List<Map<String, Object>> remoteUserLessons) {
		try {
			db = dbHelper.getWritableDatabase();
			// A null or empty list leaves ev_user_lesson untouched, so local lessons are not wiped
			// by an empty server reply.
			if (null != remoteUserLessons && remoteUserLessons.size() > 0) {
				// 先删除用户ltype不为0的课程，再全部插入
				db.execSQL(
						"delete from ev_user_lesson where uid = ? and lid in (select lid from ev_lesson where ltype <> 0)",// 删除用户的所有考试课程
						new String[] { uid });
				for (Map<String, Object> l : remoteUserLessons) {
					db.execSQL("insert into ev_user_lesson (ulid, uid, lid, ctime) values (?,?,?,?)",
						new Object[] { l.get("ulid"), uid, l.get("lid"), l.get("ctime") });
					Log.e(LOG_TAG, "成功插入用户课程：" + l.get("ulid"));
				}
			} // 如果为空,不进行任何操作.
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "insertOrUpdateRemoteUserLessons错误: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 处理服务器上的远程记忆表
	 * 
	 * @param remoteRecords
	 * @param ulid
	 */
	public void insertOrUpdateRemoteRecords(List<Map<String, Object>> remoteRecords, String ulid) {
		try {
			if (null == remoteRecords || remoteRecords.size() <= 0)
				return;

			db = dbHelper.getWritableDatabase();
			for (Map<String, Object> r : remoteRecords) {
				// Records are matched by rid. An existing one gets level, tmt, cmt and nmt from
				// the server but keeps its tmc and wid; a new one is inserted with all fields
				// under the ulid argument.
				Cursor exameCursor = db.rawQuery("select 1 from ev_record where rid = ?", new String[] { r.get("rid").toString() });
				if (null != exameCursor && exameCursor.getCount() > 0) { // 记忆记录已经存在，则更新
					db.execSQL("update ev_record set level = ?, tmt = ?, cmt = ?, nmt = ? where rid = ?", // 不需要修改word,detail等
							new Object[] { r.get("level"), r.get("tmt"), r.get("cmt"), r.get("nmt"), r.get("rid") });
				} else {// 未存在该记忆记录，则先检查单词是否存在，然后插入

					// A record whose word is not stored yet first goes through ensureWord, and a
					// null wid skips that record without stopping the loop.
					String wid = ensureWord(db, r.get("word").toString());
					if (null == wid)
						continue;

					db.execSQL("insert into ev_record(rid, ulid, wid, level, tmc, tmt, cmt, nmt) values(?,?,?,?,?,?,?,?)",
							new Object[] { r.get("rid"), ulid, wid, r.get("level"), r.get("tmc"), r.get("tmt"), r.get("cmt"), r.get("nmt")});
				}// else
			} // for
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "insertOrUpdateRecords错误" + e.getMessage());
		}
	}

	/**
	 * 将远程的个人单词库插入到本地
	 * 
	 * @param remoteLessonWords
	 */
	public void insertOrUpdateUserWord(List<Map<String, Object>> remoteLessonWords) {
		try {
			if (null == remoteLessonWords || remoteLessonWords.size() <= 0) // 远程的个人词库单词为空
				return;

			db = dbHelper.getWritableDatabase();
			for (Map<String, Object> w : remoteLessonWords) {
				// An existing uwid means the entry is already stored, so repeated syncs never add
				// duplicates.
				Cursor cur = db.rawQuery("select 1 from ev_user_word where uwid = ?", new String[] { w.get("uwid").toString() });
				if (null != cur && cur.getCount() > 0) {
					Log.e(LOG_TAG, "ev_user_word已经存在这个单词, <uwid>" + w.get("uwid").toString());
					continue;
				}
				// The word text is resolved or added through ensureWord; the entry is skipped when
				// no wid can be obtained.
				String wid = ensureWord(db, w.get("word").toString()); // 先检查单词是否存在
				if (null == wid) // 未能得到该单词的wid
					continue;
				db.execSQL("insert into ev_user_word (uwid, uid, wid) values(?,?,?)", new Object[] { w.get("uwid"), uid, wid });

				// Reads the new row back only for the log message; the result does not affect what
				// is stored.
				cur = db.rawQuery("select uwid, wid from ev_user_word where uwid = ?", new String[] { w.get("uwid").toString() });
				if (null != cur && cur.getCount() > 0) {
					cur.moveToFirst();
					Log.e(LOG_TAG, "成功插入个人词库记录到ev_user_word：<uwid>" + cur.getString(0) + "<wid>" + cur.getString(1));
				}
			}// for
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "insertOrUpdateUserWord错误" + e.getMessage());
		}
	}

	public String getUid() {
		return uid;
	}

	/**
	 * 根据课程名返回课程详情
	 * 
	 * @param lname
	 */
	public Lesson getLessonDetail(String lname) {
		// Looks the lesson up by name; if several lessons share a name, the first row returned is
		// used. lname and ulid are not set on the result.
		Lesson lesson = null;
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery(
					"select lid, ldes, ltotal, ldown, ltype from ev_lesson where lname = ?", new String[] { lname });
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				lesson = new Lesson();
				lesson.setLid(cur.getString(0));
				lesson.setlDesc(cur.getString(1));
				lesson.setTotal(cur.getInt(2));
				lesson.setDown(cur.getInt(3));
				lesson.setLtype(cur.getShort(4));
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLessonDesc错误: " + e.getMessage());
		}

		return lesson;
	}

	/**
	 * 删除一条课程(已废弃)
	 * 
	 * @param lesson_name
	 */
	@Deprecated
	public void deleteUserLesson(String lesson_name) {
		try {
			db = dbHelper.getWritableDatabase();
			// Removes the current uid's user lessons for every lesson with that name; its records
			// and progress rows are not touched here.
			db.execSQL("delete from ev_user_lesson where uid = ? and lid in (select lid from ev_lesson where lname = ?)",
					new String[] { uid, lesson_name });
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "deleteUserLesson错误: " + e.getMessage());
		}
	}

	/**
	 * 更新用户配置，学习课程
	 * 
	 * @param ulid
	 */
	public void updateLessonLearning(String ulid) {
		// Like updateStudyModel, this only changes an existing lesson_learning row, which
		// updateUser seeds for each new user.
		updateUserConfig("lesson_learning", ulid);
	}

	/**
	 * 更新用户配置
	 * 
	 * @param prop
	 * @param propValue
	 */
	private void updateUserConfig(String prop, String propValue) {
		try {
			db = dbHelper.getWritableDatabase();
			// An update on a (uid, prop) pair with no row changes nothing and raises no error, so
			// this cannot create a setting.
			db.execSQL("update ev_user_config set prop_value = ? where uid = ? and prop = ?",
					new String[] { propValue, uid, prop });
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "updateUserConfig错误" + e.getMessage());
		}
	}

	/**
	 * 将每一条远程的进度列表插到本地数据库
	 * 
	 * @param remoteProgresses
	 * @param ulid
	 */
	public void insertRemoteProgresses(List<Map<String, Object>> remoteProgresses, String ulid) {
		// A null or empty list returns without opening the database.
		if (null == remoteProgresses || remoteProgresses.size() == 0)
			return;

		try {
			db = dbHelper.getWritableDatabase();
			for (Map<String, Object> p : remoteProgresses) {
				// Existing pids are skipped, so the same server progress can be merged repeatedly
				// without duplicates; new rows use the ulid argument, not a value from the map.
				Cursor cur = db.rawQuery("select 1 from ev_progress where pid = ?", new String[] { p.get("pid").toString() });
				if(null != cur && cur.getCount() > 0)
					continue;
				
				db.execSQL("insert into ev_progress(pid, ulid, spend, study_times, learn_word, new_word_amount, review_amount, login_time, out_time) values(?,?,?,?,?,?,?,?,?)",
						new Object[] { p.get("pid"), ulid, p.get("spend"), p.get("study_times"), p.get("learn_word"), p.get("new_word_amount"), p.get("review_amount"), p.get("login_time"), p.get("out_time") });
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "insertRemoteProgresses错误" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 保证数据库中存在一个单词,如果存在，则返回wid, 否则下载下来插入到数据库 返回新插入单词的wid
	 * 
	 * @param db
	 * @param word
	 */
	private String ensureWord(SQLiteDatabase db, String word) {
		// Works on the caller's open connection and leaves it open, because the callers keep using
		// it for the rest of their loop.
		String wid = null;
		try {
			// A closed connection makes this return null without querying.
			if (db.isOpen()) {
				Cursor cur = db.rawQuery("select wid from ev_word where word = ?", new String[] { word });
				if (null != cur && cur.getCount() > 0) { // 检查该词是否已经存在
					cur.moveToFirst();
					wid = cur.getString(0);
					return wid;
				}

				wid = CommUtils.createGUID();
				// A missing word gets a fresh wid and a detail from NetImpl.getWordDetail, stored
				// with it.
				db.execSQL("insert into ev_word(wid, word, detail) values(?,?,?)",
						new Object[] { wid, word, NetImpl.getWordDetail(word) });
			} // if
		} catch (Exception e) {
			Log.e(LOG_TAG, "ensureWord错误" + e.getMessage());
			// Any failure, including one from getWordDetail, makes the result null so callers skip
			// that entry.
			wid = null; // 未能插入该单词
		}
		return wid;
	}

	/**
	 * 添加用户新课程
	 * 
	 * @param lid
	 * @return 失败或已经存在，则返回原因；否则返回历史记录的json
	 */
	public String addUserLesson(String lid) {
		// The caller tells outcomes apart by content: a JSON array of one user-lesson map on
		// success, or a plain message when the lesson already exists or an error occurs.
		String result = null;
		try {
			db = dbHelper.getWritableDatabase();
			Cursor cur = db.rawQuery("select 1 from ev_user_lesson where uid = ? and lid = ?", new String[] { uid, lid });
			if (null == cur || cur.getCount() <= 0) {
				String ulid = CommUtils.createGUID();
				// ctime is in milliseconds, the same unit getLocalUserLessons reads back as a
				// long.
				long ctime = System.currentTimeMillis();
				db.execSQL("insert into ev_user_lesson (ulid, uid, lid, ctime) values(?, ?, ?, ?)", new Object[] { ulid, uid, lid, ctime });

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ulid", ulid);
				map.put("uid", uid);
				map.put("lid", lid);
				map.put("ctime", ctime);
				List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(1);
				l.add(map);

				// The map carries ulid, uid, lid and ctime, the same fields this method just
				// inserted.
				result = JSONUtils.encodeJSONArray(l);
			} else {
				result = "课程已经存在";
				Log.e(LOG_TAG, "addUserLesson已经存在用户课程: " + lid);
			} // else
			db.close();
		} catch (Exception e) {
			result = "添加出错了: " + e.getMessage();
			Log.e(LOG_TAG, "addUserLesson错误" + e.getMessage());
		}
		return result;
	}

	/**
	 * 判断本地该课程的课词是否全部已下载到本地
	 * 
	 * @param lid
	 * @return 长度为2个整数的数组 : [0]已下载课词数 [1]本地数据库:该课程的总课词数
	 */
	@Deprecated
	public Integer[] isLesonWordAllDownloaded(String lid) {
		// Returns {downloaded, total}; for example a lesson with ltotal 100 and 40 linked words
		// with non-null detail gives {40, 100}.
		int ltotal = 0;
		int ldown = 0;
		try {
			db = dbHelper.getReadableDatabase();

			Cursor cur = db.rawQuery("select ltotal from ev_lesson where lid = ?", new String[] { lid });
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				ltotal = cur.getInt(0);
			}
			// With a total of 0 the count query is skipped and the result is {0, 0}.
			if (ltotal > 0) {
				cur = db.rawQuery("select count(1) from ev_lesson_word lw, ev_word w where lw.lid = ? and lw.wid = w.wid and w.detail is not null",
						new String[] { lid });
				cur.moveToFirst();
				ldown = cur.getInt(0);
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "isLesonWordAllDownloaded错误" + e.getMessage());
		}
		return new Integer[] { ldown, ltotal };
	}

	/**
	 * 安装下载下来的单词及其课程
	 * 
	 * @param lid
	 * @param w
	 * @return 成功或失败
	 */
	public boolean installWords(String lid, Map<String, Object> w) {
		// Returns false for a missing lid or word map without touching the database.
		boolean installed = false;
		if (CommUtils.isNULL(lid) || null == w){
			return installed;
		}
		
		try {
			// Reuses the shared connection when it is still open, so a batch of calls does not
			// reopen the database per word; it stays open until dbClose.
			if (!db.isOpen())
				db = dbHelper.getWritableDatabase();
			
			Cursor cur = db.rawQuery("select wid from ev_word where word = ?", new String[]{w.get("word").toString()});
			String wid;
			// An existing word keeps its wid, so the replace below rewrites its detail under the
			// same id, and rows in ev_record and ev_lesson_word that refer to it still match.
			if(null != cur && cur.getCount() > 0){				//单词已经存在，则取出wid以供更新用
				cur.moveToFirst();
				wid = cur.getString(0);
			}else{														//不存在，则添加
				wid = CommUtils.createGUID();
			}//if
			db.execSQL("replace into ev_word (wid, word, detail) values(?,?,?)", new Object[] { wid, w.get("word"), w.get("detail") });// 写入到单词表
			// The lesson link is keyed by the lwid from the map, so installing the same lesson
			// word again replaces it rather than adding a copy.
			db.execSQL("replace into ev_lesson_word (lwid, lid, wid) values (?,?,?)", // 写入到课词表
					new Object[] { w.get("lwid"), lid, wid });
			
			installed = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "installWords错误" + e.getMessage());
		}
		return installed;
	}

	/**
	 *  关闭{@link SQLiteDatabase}
	 */
	public void dbClose(){
		// Closes whatever connection the shared field holds, which is how a series of installWords
		// calls is finished.
		if(null != db && db.isOpen())
			db.close();
	}//dbClose
	
	/**
	 * 更新课程下载到本地的课词数
	 * 
	 * @param lid
	 * @param ldown
	 */
	public void updateDownNum(String lid, int ldown) {
		try {
			db = dbHelper.getWritableDatabase();
			// Stores ldown exactly as given; nothing here compares it with ltotal.
			db.execSQL("update ev_lesson set ldown = ? where lid = ?", new Object[] { ldown, lid });
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "updateDownNum错误" + e.getMessage());
		}
	}

	/**
	 * 获得上一次学习结束时的时间
	 * 
	 * @param ulid
	 * @return 该课程进度记录中最大的out_time
	 */
	public long getLastTimeOfProgress(String ulid) {
		// Stays 0 if the query fails.
		long last = 0;
		try {
			db = dbHelper.getReadableDatabase();
			// max() always yields one row, so with no progress for this ulid the column read is
			// NULL.
			Cursor cur = db.rawQuery("select max(out_time) from ev_progress where ulid = ?", new String[] { ulid });
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				last = cur.getLong(0);
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLastTimeOfProgress错误" + e.getMessage());
		}
		return last;
	}

	/**
	 * 获取本地个人词库单词的数目
	 */
	public int getLocalUserWordsNum() {
		int result = 0;
		try {
			db = dbHelper.getReadableDatabase();
			// count() always returns one row, so for a user with no personal words the result is
			// 0.
			Cursor cur = db.rawQuery("select count(1) from ev_user_word where uid = ?", new String[] { uid });
			if(null != cur && cur.getCount() > 0){
				cur.moveToFirst();
				result = cur.getInt(0);
			}
			db.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLocalUserWordsNum错误" + e.getMessage());
		}
		return result;
	}

}//class
