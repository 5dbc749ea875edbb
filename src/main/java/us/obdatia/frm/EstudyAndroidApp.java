/*
 * Keeps the app-wide state that all screens share: the database access object, the lesson being
 * learned, and at most one study session. The database object is created in onCreate and released
 * in onTerminate. Each sync method reads local rows from the database, encodes them as JSON and
 * posts them through NetImpl. When the reply is non-empty, it decodes the reply and writes it back
 * to the database. initUserConfig must run after login, because the lesson-based methods
 * (syncStudy, needSyncRecordAndP, hasLessonDown, changeStudyModel) read the lesson field.
 */
package us.obdatia.frm;

import android.app.Application;

import java.util.List;
import java.util.Map;

import us.obdatia.core.DBHelper;
import us.obdatia.core.DBImpl;
import us.obdatia.core.NetImpl;
import us.obdatia.core.Studying;
import us.obdatia.model.Lesson;
import us.obdatia.model.Progress;
import us.obdatia.utils.CommUtils;
import us.obdatia.utils.JSONUtils;

public class EstudyAndroidApp extends Application{
	private final String LOG_TAG = "Log_EstudyAndroidApp";
	
	/**
	 * Activities reach the database through getDBImpl; it is null before onCreate and after
	 * onTerminate.
	 */
	private DBImpl dbImpl = null;

	/**
	 * Replaced on every updateLessonLearning call; its study mode carries over from the previous
	 * object.
	 */
	private Lesson lesson;
	
	/**
	 * A single shared session, created lazily by initStudying and cleared by finishStudying.
	 */
	private Studying studying;
	
	public EstudyAndroidApp(){
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		dbImpl = new DBImpl(new DBHelper(this));
	}
	
	/**
	 * Loads the lesson, then overwrites its mode with the stored study model, so the database
	 * value wins over the mode that updateLessonLearning carried over.
	 */
	void initUserConfig()
	{
		updateLessonLearning();
		lesson.setLmode(dbImpl.getStudyModel());
	}
	
	/**
	 * Reloads the lesson from the database but keeps the in-memory mode: if the old lesson was in
	 * "MultiChoiceMode", the new one is too. On the first call lesson is null, so the database's
	 * mode stands.
	 */
	public void updateLessonLearning()
	{		
		String smode = null;
		if(lesson!=null)
			smode = lesson.getLmode();
		lesson = dbImpl.getLessonLearning();
		if(smode!=null)
			lesson.setLmode(smode);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		dbImpl.destory();
		dbImpl = null;
	}
	
	public DBImpl getDBImpl() {
		return dbImpl;
	}

	public Lesson getLessonLearning() {
		return lesson;
	}
	
	/**
	 * Returns any existing session unchanged, so a lesson switch takes effect only after
	 * finishStudying clears it.
	 */
	public Studying initStudying()
	{
		if(studying==null){
			studying = new Studying(lesson, dbImpl);
		}
		return studying;
	}
	
	public void finishStudying()
	{
		if(studying!=null)
		{
			studying.finish();
			studying=null;
		}
	}
	
	/**
	 * Returns 0 when there is no session or the session has no progress.
	 */
	public long getStudyStartAt(){
		Progress p;
		long result = 0;
		if(studying!=null){
			p = studying.getProgress();
			if(p!=null)
				result = p.getStartTime();
		}
		
		return result;
	}	
	
	public void syncLessons()
	{
		List<Map<String, Object>> lessons = dbImpl.getLocalLessons();
		//send lessons to remote;
		String lessonsInfo = JSONUtils.encodeJSONArray(lessons);
		String retLessons = NetImpl.postLocalLesson(lessonsInfo);
		
		if(!CommUtils.isNULL(retLessons))
		{
			//decode the JSON string
			List<Map<String, Object>> remoteLessons = JSONUtils.decodeJSONArrayAsMapList(retLessons);
			//insert or update the local lessons
			dbImpl.insertOrUpdateLesson(remoteLessons);
		}
	}
	
	public void syncUserWord() {
		
		List<Map<String, Object>> userWords = dbImpl.getLocalUserWords();
		String localUserWords = JSONUtils.encodeJSONArray(userWords);
		String retUserWord = NetImpl.postLocalUserWord(dbImpl.getUid(), localUserWords);
		if(!CommUtils.isNULL(retUserWord)){
			List<Map<String, Object>> remoteUserWords = JSONUtils.decodeJSONArrayAsMapList(retUserWord);
			dbImpl.insertOrUpdateUserWord(remoteUserWords);
		}
	}
	
	/**
	 * Sends "true" with a null payload, whereas addUserLesson sends "false" with the new rows.
	 */
	public void syncUserLesson(){		
		String retUserLessons = NetImpl.postLocalUserLesson(dbImpl.getUid(), "true", null);
		if(!CommUtils.isNULL(retUserLessons))
		{
			List<Map<String, Object>> remoteUserLessons = JSONUtils.decodeJSONArrayAsMapList(retUserLessons);
			//insert or update the local user lessons
			dbImpl.insertOrUpdateRemoteUserLessons(remoteUserLessons);
		}
	}
	
	private void syncProgressOfLessonLearning(long afterTime){
		//send local lesson progress data to remote
		String ulid = lesson.getUlid();
		List<Map<String, Object>> localProgresses = dbImpl.getLocalProgresses(ulid, afterTime);
		String sLocalP = JSONUtils.encodeJSONArray(localProgresses);
		
		// The flag is "true" only when afterTime is positive; syncStudy(0) from the home screen
		// sends "false".
		String remoteP = NetImpl.postLocalProgresses(sLocalP, ulid, afterTime>0?"true":"false");
		
		if(!CommUtils.isNULL(remoteP))
		{
			//decode the JSON string
			List<Map<String, Object>> remoteProgresses = JSONUtils.decodeJSONArrayAsMapList(remoteP);
			//insert the remote progresses locally
			dbImpl.insertRemoteProgresses(remoteProgresses, ulid);
		}
	}
	
	private void syncRecordOfLessonLearning(long afterTime){
		//send local lesson records data to remote
		String ulid = lesson.getUlid();
		List<Map<String, Object>> localRecord = dbImpl.getLocalRecords(ulid, afterTime);
		String sLocalR = JSONUtils.encodeJSONArray(localRecord);
		
		String remoteR = NetImpl.postLocalRecords(sLocalR, ulid, afterTime>0?"true":"false");
		if(!CommUtils.isNULL(remoteR))
		{
			//decode the JSON string
			List<Map<String, Object>> remoteRecords = JSONUtils.decodeJSONArrayAsMapList(remoteR);
			//insert or update the local records
			dbImpl.insertOrUpdateRemoteRecords(remoteRecords, ulid);
		}
	}
	
	/**
	 * Word-book sync runs only for ltype 1. Progresses are then synced before records.
	 */
	public void syncStudy(long startTime){
		//send local user word data to remote(only personal book)
		if(lesson.getLtype()==1){
			syncUserWord();	
		}
		syncProgressOfLessonLearning(startTime);
		syncRecordOfLessonLearning(startTime);
	}
	
	/**
	 * Returns false for ltype 0 or an empty server reply. Otherwise it returns true only when the
	 * local last time is strictly earlier: local 1000 and server 1200 gives true, while equal
	 * times give false.
	 */
	public boolean needSyncRecordAndP(){
		if(lesson.getLtype() == 0)
			return false;
		
		String ulid = lesson.getUlid();
		//get last time from server
		String lastServerTime = NetImpl.getLastTimeOfProgress(ulid);
		// nothing comes back when the request fails, e.g. offline
		if(CommUtils.isNULL(lastServerTime))
			return false;
		long lLocalTime = dbImpl.getLastTimeOfProgress(ulid);
		long lServerTime = Long.parseLong(lastServerTime);
		//compare the two time
		if(lLocalTime < lServerTime)
			return true;
		else
			return false;
	}

	/**
	 * Saves the mode first, then updates the in-memory lesson so the next quiz launch uses it.
	 */
	public void changeStudyModel(String modelName){
		dbImpl.updateStudyModel(modelName);
		lesson.setLmode(modelName);
	}
	
	public boolean hasLessonDown(Lesson lesson)
	{
		int totalWord = lesson.getDown();
		int all = lesson.getTotal();
		// True when down reaches a positive total (50 of 50), or whenever ltype is not 2; with
		// ltype 2 and total 0 it is false.
		return totalWord >= all && all > 0 || 2 != lesson.getLtype();
	}
	
	public boolean hasLessonDown()
	{
		// True when the download is complete, when ltype is 0, or when ltype is 1 and the user has
		// words.
		return lesson.getDown() >= lesson.getTotal() && lesson.getTotal() > 0 || 
				lesson.getLtype()==0 ||
				(lesson.getLtype()== 1 && dbImpl.isUserHasWords());
	}	
	
	public String addUserLesson(String lid){
		String result = dbImpl.addUserLesson(lid);
		// A result starting with "[" counts as success: it is posted to the server, whose reply is
		// ignored, and a fixed message is returned. Any other result is returned unchanged.
		if(!CommUtils.isNULL(result) && result.startsWith("["))
		{					
			//send to remote
			NetImpl.postLocalUserLesson(dbImpl.getUid(), "false", result);
			return "成功添加课程";
		}else{
			return result;
		}
	}
	
	public boolean needSyncUserWord()
	{	
		int wordsNum = dbImpl.getLocalUserWordsNum();
		// The server decides from the local word count whether a sync is needed.
		boolean need = NetImpl.postLocalUserWordNum(dbImpl.getUid(), String.valueOf(wordsNum));
		return need;
	}

}
