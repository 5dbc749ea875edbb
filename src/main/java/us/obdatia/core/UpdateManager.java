/*
 * Checks a server for a newer app version, then downloads an APK and hands it to the installer,
 * reporting each step through UpdateCallback. checkUpdate and downloadPackage each start a new
 * background thread and never call the callback themselves. They post Messages to the handler
 * field, which forwards them to the callback on the Looper of the thread that built this
 * UpdateManager. updateInfo and progress are written on the worker threads and read by the handler
 * when it processes a message. update only finds a file after downloadPackage has written one to
 * apk_dir.
 */
package us.obdatia.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import us.obdatia.model.ApkInfo;
import us.obdatia.utils.CommUtils;

public class UpdateManager {
	/** 檢查更新完成  */
	private static final int UPDATE_CHECKCOMPLETED = 1;
	/** 下載中事件 */
	private static final int UPDATE_DOWNLOADING = 2;
	/** 下載出錯事件 */
	private static final int UPDATE_DOWNLOAD_ERROR = 3;
	/** 下載完成 */
	private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
	/** 下載取消 */
	private static final int UPDATE_DOWNLOAD_CANCELED = 5;
	/** 下載進度 */
    private int progress;
    
    /**
     * Server description of the latest version; it stays null when the device is offline or the
     * server returns no ApkInfo, and is then passed as null to checkUpdateCompleted.
     */
    private String updateInfo;
    /** 上下文物件 */
	private Context ctx;
	private UpdateCallback callback;
	/**
	 * Directory for the downloaded APK; downloadPackage writes there and update reads the same
	 * file name from it, so the two names must agree.
	 */
	private final String apk_dir = CommUtils.getStoredDir("/apk");
	
	public UpdateManager(Context context,  UpdateCallback updateCallBack){
		this.ctx = context;
		this.callback = updateCallBack;
	}
	
	/***
     * 開啟多執行緒。
     * 在run事件中進行檢查更新的動作
     */
	public void checkUpdate() {  
        new Thread() {  
            @Override  
            public void run() {
            	// Stays false when offline or when the server lookup returns null, so a failed
            	// check still sends a message, reporting no update.
            	boolean needUpdate = false;
                if(CommUtils.isOnline(ctx)){
                	String currentVersion = CommUtils.getCurrVersionNum(ctx);
                	ApkInfo apkInfo = NetImpl.getServerApkVersion();
                	if(apkInfo != null){
                		// Set before the message is sent, so the handler finds the server's
                		// description when it reads updateInfo for checkUpdateCompleted.
                		updateInfo = apkInfo.getDesc();
                		String serverVersion = apkInfo.getVersionName();
                    	// Plain string inequality, not an ordering: any difference counts as an
                    	// update, for example current 1.2 against server 1.1.
                    	if(!currentVersion.equals(serverVersion)){//如果版本號不一致。需要更新
                    		needUpdate = true;
                    	}
                	}
                }
                //傳送訊息
                Message msg = new Message();  
				msg.what = UPDATE_CHECKCOMPLETED;
				// Autoboxed to Boolean; the handler reads it back through toString and
				// parseBoolean.
				msg.obj = needUpdate;
                handler.sendMessage(msg);  
            }  
        }.start();

    }
	/**
	 * 下載apk
	 */
	public void downloadPackage() {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL("http://updates.example/content/apps/EVAndroid800_480.apk");
					conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					is = conn.getInputStream();
					File apkFile = new File(apk_dir, "EVAndroid800_480.apk");
					if(apkFile.exists()){
            			apkFile.delete();
            		}
					fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];

					while (true) {
						int numread = is.read(buf);
						if (numread == -1) {// 下載完成            
							break;
						}
						count += numread;
						// Percentage of bytes read so far, for example 512000 of 1024000 gives 50.
						// It is a field, so each UPDATE_DOWNLOADING message reports whatever value
						// is current when the handler runs, not the value at send time.
						progress = (int) (((float) count / length) * 100);
						// 更新進度
						handler.sendMessage(handler.obtainMessage(UPDATE_DOWNLOADING));
						fos.write(buf, 0, numread);
					}
					fos.flush();
					fos.close();
					is.close();
					// The download counts as complete only when the archive carries the running
					// app's package name and the same signer set; otherwise the file is removed so
					// update cannot hand it to the installer.
					if (!isSignedLikeInstalledApp(apkFile)) {
						apkFile.delete();
						handler.sendMessage(handler.obtainMessage(UPDATE_DOWNLOAD_ERROR, "APK signature mismatch"));
						return;
					}
					handler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, network or file, ends as downloadCompleted(false, message); a
					// null message becomes an empty string in the handler.
					handler.sendMessage(handler.obtainMessage(UPDATE_DOWNLOAD_ERROR,e.getMessage()));
				} finally {
					// Closing again after the normal path does nothing.
					try {
						if (fos != null)
							fos.close();
						if (is != null)
							is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();

	}

	/**
	 * True only when the archive parses, both sides have at least one signature, the package names
	 * match and the two signature sets are equal. Comparing HashSets ignores order and duplicates.
	 * A NameNotFoundException gives false.
	 */
	private boolean isSignedLikeInstalledApp(File apk) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0
					|| !ctx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/** 
     * 外部介面讓主Activity呼叫來回饋最新狀態
     */

    public interface UpdateCallback {
    	/** 檢察更新完成 */
    	void checkUpdateCompleted(Boolean hasUpdated, CharSequence updateInfo);
    	/** 下載有進度變化 */
        void downloadProgressChanged(int progress);
        /** 下載完成，hasFinished 是否下載成功，errorMsg 出錯時的訊息 */
        void downloadCompleted(Boolean hasFinished, CharSequence errorMsg);
        /** 取消下載*/
        void downloadCanceled();
    }
    
    /**
     * Opens the downloaded file with ACTION_VIEW and the APK MIME type so the system installer
     * takes over; it does not check that the file exists.
     */
    public void update(){
    	Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.setDataAndType(Uri.fromFile(new File(apk_dir, "EVAndroid800_480.apk")),  
                "application/vnd.android.package-archive");  
        ctx.startActivity(intent);  
    }
    /**
     * Created with the UpdateManager, so it binds to the constructing thread's Looper and every
     * callback runs there; building one on a thread without a Looper throws.
     */
    Handler handler = new Handler(){  
        @Override  
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case UPDATE_DOWNLOAD_COMPLETED:// 下載完成
        		callback.downloadCompleted(true, "");
        		break;
        	case UPDATE_DOWNLOAD_ERROR:// 下載出錯
        		callback.downloadCompleted(false, msg.obj == null ? "" : msg.obj.toString());
            	break;
        	case UPDATE_DOWNLOAD_CANCELED:
        		callback.downloadCanceled();
        		break;
        	case UPDATE_CHECKCOMPLETED:
        		// msg.obj is the Boolean from checkUpdate; the same worker thread set updateInfo
        		// before it sent the message.
        		callback.checkUpdateCompleted(Boolean.parseBoolean(msg.obj.toString()), updateInfo);
        		break;
        	case UPDATE_DOWNLOADING:// 下載中則更新
        		callback.downloadProgressChanged(progress);
            	break;
        	default:
            	break;
            }  
        }
    };  

}
