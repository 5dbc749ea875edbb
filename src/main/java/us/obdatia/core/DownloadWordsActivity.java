/*
 * Gets a lesson's word package onto storage and installs its words into the database, resuming
 * where an earlier install stopped. readyDownloadLesson either installs the stored <lid>.txt at
 * once or first runs TaskDownloadFile, whose onPostExecute starts the install. Both tasks report
 * through the shared ProgressDialog pd. The code reads app, ctx, lesson and next, so these must be
 * set before readyDownloadLesson runs; when the install ends, next is clicked.
 */
package us.obdatia.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import us.obdatia.frm.EstudyAndroidApp;
import us.obdatia.model.Lesson;
import us.obdatia.utils.CommUtils;
import us.obdatia.utils.JSONUtils;

public class DownloadWordsActivity extends Activity {
	private final String LOG_TAG = "Log_DownloadWordsActivity";	
	protected EstudyAndroidApp app; 
	protected ProgressDialog pd;
	protected TaskInstallWords installTask;
	protected ImageButton next;
	protected Context ctx;
	protected Lesson lesson;
	/**
	 * The file name is the lesson id plus ".txt", which matches the path TaskDownloadFile writes,
	 * so a package already downloaded is installed without fetching it again. A null directory
	 * ends here with a toast saying the SD card is missing.
	 */
	protected void readyDownloadLesson(){				
		String lid = lesson.getLid();
		String dir = CommUtils.getStoredDir("/lesson");		
		if(!CommUtils.isNULL(dir)){
			String targetPath = dir+"/"+lid+".txt";
			if(CommUtils.isFileExists(targetPath)){
				installTask = new TaskInstallWords();
				installTask.execute(targetPath);
			}else{
				TaskDownloadFile downloadTask = new TaskDownloadFile();
				downloadTask.execute(lid+".txt",dir);
			}
		}else{
			Toast.makeText(ctx, "sd卡不存在, 取消下载安装", Toast.LENGTH_SHORT).show();
		}	
	}
	
	/**
	 * Called from the tasks' worker threads, so the dialog and the toast are handled on the UI
	 * thread.
	 */
	public void cancel(final String desc){
		// The toast shows only while the dialog is up, so a call made after the dialog has closed
		// does nothing.
		runOnUiThread(new Runnable() {
			public void run() {
				if(pd != null && pd.isShowing()){
					pd.cancel();
					Toast.makeText(ctx, desc, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** Shows the toast on the UI thread, from whichever thread reports. */
	protected void toast(final String text){
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	
	/**
	 * Id 1 is the install dialog, whose button asks the install task to stop; id 2 is the download
	 * dialog. Both show 0 to 100 percent and cannot be dismissed with the back key.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		pd = new ProgressDialog(DownloadWordsActivity.this);		
		pd.setIndeterminate(false);
		pd.setMax(100);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);		 
		pd.setCancelable(false);		
		switch (id) {
		case 1:
			pd.setMessage("正在安装课程包...");
			pd.setButton(DialogInterface.BUTTON_POSITIVE, "取消安装",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// This only requests a stop. The loop changes the flag to 3 when it
							// reads its next line, so the cancellation below runs only if that has
							// already happened by this check.
							installTask.setFlag(0);
							if(installTask.getFlag()==3){
								installTask.cancel(true);
								installTask = null;
								dialog.cancel();
							}
						}
					});			
			break;
		case 2:
			pd.setMessage("正在下载课程包...");
			pd.setButton(DialogInterface.BUTTON_POSITIVE, null,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();						
						}
			});
			break;
		default:
			break;
		}		
		pd.show();
		return pd;
	}
	/**
	 * params[0] is the file name and params[1] is the directory; file keeps the joined path so
	 * onPostExecute can hand it to the install.
	 */
	class TaskDownloadFile extends AsyncTask<String, Integer, String> {
		private final String LOG_TAG = "Log_DownFileTask";
		private String file;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(2);			
		}
		@Override
		protected String doInBackground(String... params) {
			InputStream is = null;
			FileOutputStream fos = null;
			HttpURLConnection conn = null;
			try {
				String url = "http://lessonhost.example/content/lessons/" + params[0];
				
				URL myURL = new URL(url);
				conn = (HttpURLConnection) myURL.openConnection();
				conn.setConnectTimeout(5000);
				conn.connect();
				if (conn.getResponseCode() == 200) {
					int length = conn.getContentLength();		
					file = params[1]+"/"+params[0];	
					is = conn.getInputStream();
					fos = new FileOutputStream(file);
					byte buf[] = new byte[1024];
					int count = 0;
					int loop = 0;
					do {
						int numread = is.read(buf);
						if (numread == -1) {
							fos.flush();
							break;
						} else {
							loop++;
						}
						count += numread;
						// Progress is published on every 12th read of up to 1024 bytes; for
						// example, a count of 12288 out of a 49152-byte body gives 25.
						if((loop%12) == 0){
							publishProgress((int) ((float)count / (float)length * 100));
						}
						fos.write(buf, 0, numread);
					} while (true);
				}else{
					DownloadWordsActivity.this.cancel("无法从网络上获取课程包！");	
				}
			} catch (Exception e) {
				// A download cut short is not kept, or it would be installed as a whole package.
				if(file != null){
					new File(file).delete();
				}
				DownloadWordsActivity.this.cancel("下载课程包出错："+e.getMessage()+"，请联系客服人员");
			}finally{
				if(conn != null){
					conn.disconnect();
				}
				try{
					if(fos != null){
						fos.close();
					}
					if(is != null){
						is.close();
					}
				}catch(IOException ie){
					toast("下载课程包出错："+ie.getMessage()+"，请联系客服人员");
				}			
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.i(LOG_TAG, "onProgressUpdate(Progress... progresses) called");
			pd.setProgress(progress[0]);
			pd.setMessage("正在下载，请稍等……");
		}

		@Override
		protected void onPostExecute(String result) {
			// The install starts only if the package file exists; a failed download has already
			// deleted it above.
			dismissDialog(2);	
			if(CommUtils.isFileExists(file)){
				installTask = new TaskInstallWords();
				installTask.execute(file);
			}else{
				Toast.makeText(ctx, "下载课程包出错，请联系客服人员", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class TaskInstallWords extends AsyncTask<String, Integer, String> {
		
		private final String LOG_TAG = "Log_TaskAsyncInstall";
		// 1 while installing; set to 0 to request a stop, 3 once stopped
		int flag = 1;
		public int getFlag() {
			return flag;
		}
		public void setFlag(int flag) {
			this.flag = flag;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(1);
		}

		@Override
		protected String doInBackground(String... params) {
			String lid = lesson.getLid();
			int total = lesson.getTotal();
			int hasDown = lesson.getDown();
			int installedNum = hasDown;
			FileReader fr = null;
			BufferedReader br = null;
			try {
				fr = new FileReader(params[0]);
				br = new BufferedReader(fr);			
				String content;
				int position = 0;
				DBImpl impl = app.getDBImpl();				
				while((content = br.readLine()) != null){
					// Checked after each line is read; on a stop request the count reached so far
					// is still saved below, so the next run resumes from it.
					if(flag != 1) {
						flag = 3;
						break; 
					}
					position++;
					if(position<=hasDown){
						continue;
					}
					Map<String, Object> w = JSONUtils.decodeJSONObject(content);
					// Only words that installWords reports as installed advance the count and the
					// progress bar.
					if(impl.installWords(lid,w)){
						installedNum++;
						publishProgress((int) ((float)installedNum / (float)total * 100),installedNum,total);
					}					
				}
				impl.dbClose();
				impl.updateDownNum(lid,installedNum);
				// Keeps the in-memory lesson being learned in step with the saved count when it is
				// this lesson.
				if(lesson.getLid().equals(app.getLessonLearning().getLid())){
					app.getLessonLearning().setDown(installedNum);
				}				
			} catch (Exception e) {
				toast("安装课程包出错："+e.getMessage()+"，请联系客服人员");
			}finally{
				try{
					if(fr != null){
						fr.close();
					}
					if(br != null){
						br.close();
					}
				}catch(IOException ie){
					toast("安装课程包出错："+ie.getMessage()+"，请联系客服人员");
				}
				app.getDBImpl().dbClose();
			}	
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.i(LOG_TAG, "onProgressUpdate(Progress... progresses) called");
			pd.setProgress(progress[0]);
			pd.setMessage("正在安装(" + progress[1] + "/" + progress[2] + ")");
		}

		@Override
		protected void onPostExecute(String result) {
			// After cancel(true), AsyncTask calls onCancelled instead, so next is clicked only
			// when the install ran to its end or stopped on the flag.
			dismissDialog(1);	
			next.performClick();
		}
	}
	
	
}
