/*
 * Launch screen. It sets a StrictMode policy that logs disk and network use on the main thread,
 * then asks UpdateManager to check for an update. The callback drives the rest. Accepting an
 * update shows a progress dialog while downloading, then installs. Declining, having no update, or
 * cancelling after a failed download leads to go2Login, which opens the login screen and finishes
 * this activity.
 */
package us.obdatia.frm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;

import us.obdatia.core.UpdateManager;
import us.obdatia.utils.DialogHelper;

public class MainActivity extends Activity {
	@SuppressWarnings("unused")
	private final String LOG_TAG = "Log_MainActivity";
	
	@SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    // penaltyLog only logs violations; nothing is thrown.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
	    StrictMode.setThreadPolicy(policy);
        // callBack already exists here, since field initializers run at construction.
        um = new UpdateManager(this, callBack);
        um.checkUpdate();
    }
    
    private UpdateManager um;  
    
    UpdateManager.UpdateCallback callBack = new UpdateManager.UpdateCallback() {

		@Override
		public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
			if (hasUpdate) {   
				
                DialogHelper.Confirm(MainActivity.this, "升级提示", "程序有更新：\n" + updateInfo + "\n是否升级？", 
                		"升级", 
                		new DialogInterface.OnClickListener() {

            				@Override
            				public void onClick(DialogInterface dialog, int which) {
            					// 显示下载对话框
            		        	updateProgressDialog = new ProgressDialog(MainActivity.this);
            		            updateProgressDialog.setMessage("正在下载新的安装程序...");
            		            updateProgressDialog.setIndeterminate(false);
            		            updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            		            // A max of 100 means progress values are read on a 0–100 scale.
            		            updateProgressDialog.setMax(100);
            		            updateProgressDialog.setProgress(0);
            		            updateProgressDialog.show();
            					um.downloadPackage();
            				}
                		},
                		"下次再说",
                		new DialogInterface.OnClickListener() {

                			@Override
                			public void onClick(DialogInterface dialog, int which) {
                				go2Login();
                			}
                });
            } else {
            	go2Login();
            }
		}

		@Override
		public void downloadProgressChanged(int progress) {
			// Progress is ignored when the dialog is absent or dismissed.
			if (updateProgressDialog != null && updateProgressDialog.isShowing())  
				updateProgressDialog.setProgress(progress);
		}

		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			// The dialog is closed before branching, so a retry runs without it and the guard
			// above drops its progress.
			if (updateProgressDialog != null &&  updateProgressDialog.isShowing())   
				updateProgressDialog.dismiss();
			
			if (sucess) {
				// This activity is not finished on this path.
				um.update();				
			} else {
				DialogHelper.Confirm(
						MainActivity.this, 
						"提示", 
						"下载过程出错了: " + errorMsg, 
						"重试", 
						new DialogInterface.OnClickListener() {

                			@Override
               			public void onClick(DialogInterface dialog, int which) {
               				um.downloadPackage();
                		}
                },"取消",new DialogInterface.OnClickListener() {

                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		go2Login();
                	}
                });
			}
		}

		@Override
		public void downloadCanceled() {
		}
	};
	
	/**
	 * Finishing removes this screen from the back stack.
	 */
	private void go2Login(){
		Intent loginPage = new Intent(this, LoginActivity.class);
		startActivity(loginPage);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private ProgressDialog updateProgressDialog;	
}
