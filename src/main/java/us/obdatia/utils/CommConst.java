/*
 * Gathers app-wide constants: preference keys for remembered login data, server and content
 * locations, numeric answer-state codes, local folder suffixes, database settings, study-mode
 * names and placeholder ids for the demo lesson. Only DB_NAME is not final, so it alone can be
 * reassigned at run time.
 */
package us.obdatia.utils;

public final class CommConst {
	public static final String RECENT_USERNAME = "RecentUserName";
	
	public static final String RECENT_USERPWD = "RecentUserPwd";
	
	public static final String REMEMBER_USERPWD = "RememberUserPwd"; 
	
	public static final String RECENT_USERGUID = "RecentUserGuid";
	
	public static final String REMEMBER_LOGINSTATE = "RememberLoginState";
	
	public static final String BASE_URL = "http://app-host.example";
	
	/**
	 * Codes 1 to 6 are distinct, but ADDED_REQ below reuses 1, so it can't be told apart from
	 * MASTER if both end up in one field.
	 */
	public static final int MASTER = 1;
	public static final int NEXT = 2;
	public static final int UNKNOW = 3;
	public static final int KNOW = 4;
	public static final int RIGHT = 5;
	public static final int WRONG = 6;
	public static final int ADDED_REQ = 1;
	
	public static final String PROP_LEARNING_LNAME = "lesson_learning";
	public static final String PersonNoteLessonId = "68BBB9E6-FDA4-4399-BFFE-38A3115DD308";
	public static final String android_source_dir = "http://app-host.example/content/apps";
	public static final String apk_desc_file = android_source_dir + "/android_app_info.xml";
	public static final String apk_name = "EVAndroid800_480.apk";
	public static final String lesson_dir = "http://app-host.example/content/lessons";

	/**本地存放区域配置或者说数据存储的文件夹*/
	public static final String es_root_dir = "/estudy";
	/**
	 * Each suffix starts with a slash because CommUtils.getStoredDir appends it directly after the
	 * external storage root plus es_root_dir, giving for example <root>/estudy/audio.
	 */
	public static final String apk_dir =  "/apk";
	public static final String audio_file_dir =  "/audio";
	public static final String img_file_dir =  "/img";
	public static final String lesson_file_dir = "/lesson";
	public static final String SHARED_PATH = "/data/data/us.estudy.frm/shared_prefs";
	
	/**
	 * 数据库动态配置
	 */
	public static String DB_NAME = "estudy.db"; 
	
	public static final int DB_VERSION = 1;
	
	//单词详细网络收音地址
	public static final String web_audio_url = "http://dict.youdao.com/dictvoice?audio=";
	
	//学习模式的存储键
	public static final String model_key = "StudyMode";
	
	//学习模式
	public static final String model_choice = "MultiChoiceMode";
	/**
	 * model_choice is the mode every new Lesson starts with; model_selfcheck is the alternative
	 * mode.
	 */
	public static final String model_selfcheck = "SelfExamMode";
	
	//demo数据
	public static final String demo_lesson_id = "demo_lesson_id";
	public static final String demo_user_id = "demo_user_id";
	public static final String demo_user_ldesson_id = "demo_user_lesson_id";
	public static final String demo_lesson_name = "Demo示范课程";
	public static final String PREFS_NAME = "us.estudy.frm";
	public static final String DB_FILE = "/sdcard/estudy/estudy.db";
}
