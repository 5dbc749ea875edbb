/*
 * Creates the app's SQLite schema and fills it with demo content the first time the database is
 * created. onCreate makes nine tables and runs every line of the asset initdb_demo.sql that starts
 * with "insert". It then reads demo_lesson_id.txt as one JSON object per line, inserting a
 * lesson-word link and a word row for each. SQL and I/O errors during seeding are only logged, so
 * the schema survives even when the demo data is partial.
 */
package us.obdatia.core;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import us.obdatia.utils.CommConst;
import us.obdatia.utils.JSONUtils;

/**
 * The helper class for the sqlite db.
 */
public class DBHelper extends SQLiteOpenHelper {
	private final String LOG_TAG = "Log_DBHelper";
	private Context ctx;
	/**
	 * These DDL strings run only from onCreate, so editing them affects only databases created
	 * afterwards. SQLite accepts type names such as Uniqueidentifier and nvarchar by type affinity
	 * and does not enforce their lengths.
	 */
	final private String CREATE_USER_TABLE = "Create table ev_user "
			+ "(uid \t\t\tUniqueidentifier PRIMARY KEY,"
			+ "email \t\t\tnvarchar(50),"
			+ "nickname\t\tnvarchar(50),"
			+ "pwd\t\t\tnvarchar(20),"
			+ "avatar\t\t\tblob)";
	final private String CREATE_LESSON_TABLE = "create table ev_lesson "
			+ "(lid\t\tUniqueidentifier PRIMARY KEY,"
			+ "lname\t\tnvarchar(20), "
			+ "ltotal\t\tinteger default (0), "
			+ "ldes\t\tntext,"
			+ "\tldown integer default (0),"
			+ "ltype bit default (2))";
	final private String CREATE_USER_LESSON_TABLE = "create table ev_user_lesson"
			+ "(ulid\t\t"
			+ "Uniqueidentifier PRIMARY KEY,"
			+ "uid\t\tnvarchar(36),"
			+ "lid\t\tnvarchar(36),"
			+ "ctime\tlong  default (0))";	
	final private String CREATE_LESSON_WORD_TABLE = "create table ev_lesson_word "
			+ "(lwid\t\t\tUniqueidentifier PRIMARY KEY,"
			+ "lid\t\tnvarchar(36),"
			+ "wid\t\tNVARCHAR(36))";	
	final private String CREATE_USER_WORD_TABLE = "create table ev_user_word "
			+ "(uwid\t\t\tUniqueidentifier PRIMARY KEY,"
			+ "uid\t\tnvarchar(36),"
			+ "wid\t\tNVARCHAR(36))";	
	final private String CREATE_WORD_TABLE = "Create table ev_word"
			+ " (wid\t\tUniqueidentifier PRIMARY KEY,"
			+ "word\tNVARCHAR(50),"
			+ "detail\tNTEXT default(null))";		
	/**
	 * Progress rows, like record rows below, point at a user-lesson row through ulid rather than
	 * at a user directly.
	 */
	final private String CREATE_PROGRESS_TABLE = "create table ev_progress"
			+ "(pid\t\t\t\tUniqueidentifier PRIMARY KEY,"
			+ "ulid\t\t\tnvarchar(36),"
			+ "spend\t\t\tinteger default (0),"
			+ "study_times\tinteger default (0),"
			+ "learn_word\t\tinteger default (0),"
			+ "new_word_amount\t\tinteger default (0),"
			+ "review_amount\tinteger default (0),"
			+ "login_time\t\tlong default (0),"
			+ "out_time\t\tlong default (0))";
	final private String CREATE_RECORD_TABLE = "create table ev_record"
			+ "(rid\t\tUniqueidentifier PRIMARY KEY,"
    		+ "ulid \t\tnvarchar(36),"
    		+ "wid \t\tnvarchar(36),"
    		+ "cmt \t\tlong default (0),"
    		+ "nmt\t\tlong default (0),"
    		+ "level \t\tINTEGER default (0),"
    		+ "tmc \t\tinteger default (0),tmt integer default (0))";	
	/**
	 * The only table whose key SQLite generates; every other primary key must be supplied by the
	 * code that inserts the row.
	 */
	final private String CREATE_USER_CONFIG_TABLE = "create table ev_user_config "
			+ "(id \tinteger PRIMARY KEY autoincrement,"
    		+ "uid \tnvarchar(36),"
    		+ "prop \tnvarchar(30),"
    		+ "prop_value nvarchar(50));";	
			
	/**
	 * Only reachable through the public constructor, which always uses CommConst.DB_NAME and
	 * CommConst.DB_VERSION.
	 */
	private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Kept so onCreate can open the seed files from the assets.
		this.ctx = context;
	}
	
	public DBHelper(Context ctx){
		this(ctx, CommConst.DB_NAME, null, CommConst.DB_VERSION);
	}


	/**
	 * SQLiteOpenHelper calls this only when the database does not exist yet, inside its own
	 * transaction; because seeding errors are caught below, that transaction still commits.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(LOG_TAG, "AppDBHelper onCreate!!!");
		db.execSQL(CREATE_USER_TABLE);				
		db.execSQL(CREATE_LESSON_TABLE);
		db.execSQL(CREATE_USER_LESSON_TABLE);
		db.execSQL(CREATE_RECORD_TABLE);
		db.execSQL(CREATE_LESSON_WORD_TABLE);
		db.execSQL(CREATE_USER_WORD_TABLE);
		db.execSQL(CREATE_WORD_TABLE);
		db.execSQL(CREATE_PROGRESS_TABLE);
		db.execSQL(CREATE_USER_CONFIG_TABLE);
		Log.d(LOG_TAG, "tables created!!!");
		BufferedReader bReader = null;
		try{
			InputStream is = ctx.getAssets().open("initdb_demo.sql");
			bReader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			// Only lines beginning with lowercase "insert" run; blank lines and anything else in
			// the script are skipped.
			while((line = bReader.readLine()) != null){
				//insert demo data
				if(!TextUtils.isEmpty(line) && line.startsWith("insert")){
					db.execSQL(line);
				}					
			}
			// Closed before bReader is pointed at the second file, because the finally block only
			// sees the last reader.
			bReader.close();
			is = ctx.getAssets().open("demo_lesson_id.txt");
			bReader = new BufferedReader(new InputStreamReader(is));
			line = null;
			while((line = bReader.readLine()) != null){
				// Each line must be a JSON object carrying lwid, lid, wid, word and detail; using
				// the same wid in both inserts ties the word to its demo lesson.
				Map<String, Object> w = JSONUtils.decodeJSONObject(line);
				//insert the demo lesson's words
				db.execSQL("insert into ev_lesson_word (lwid, lid, wid) values(?,?,?)",
        				new Object[]{w.get("lwid"),w.get("lid"),w.get("wid")});
        		db.execSQL("insert into ev_word (wid, word, detail) values(?,?,?)",
        				new Object[]{w.get("wid"),w.get("word"),w.get("detail")});		
			}		
			bReader.close();
			is.close();
		}catch(SQLException se){
			Log.e(LOG_TAG, se.getMessage());
			
		}catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
		}finally{
			// Closing the reader closes its stream; after the normal path it does nothing.
			try{
				if(bReader != null)
					bReader.close();
			}catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}		
		Log.d(LOG_TAG, "demo data inserted!!!");
	}

	/**
	 * Empty, so raising the version leaves an existing database's schema as it was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
