/*
 * Home screen with buttons for start, courses and settings. The start click chooses the route. If
 * the lesson is downloaded and the device is offline, the quiz opens directly. If online, the word
 * book and then study progress may be synced first. If the lesson is not downloaded, the user is
 * asked to download it. Syncs run on background threads and post to handlers, which dismiss the
 * progress dialog and continue on the UI thread. The fields app, ctx, next, lesson and pd are
 * inherited from DownloadWordsActivity.
 */
package us.obdatia.frm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import us.obdatia.core.DownloadWordsActivity;
import us.obdatia.utils.CommUtils;

public class HomePageActivity extends DownloadWordsActivity{
	@SuppressWarnings("unused")
	private final String LOG_TAG = "Log_HomePageActivity";	
	
	private ImageButton btnStart;
	
	public HomePageActivity(){
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage);
        // Set before any click, because StartClick and the sync threads use app.
        app = (EstudyAndroidApp)getApplication();
        ctx =this;
        btnStart = (ImageButton) this.findViewById(R.id.imgbtn_start);
        
        btnStart.setOnClickListener(new StartClick());
        next = btnStart;
        
        ImageButton btnLesson = (ImageButton) this.findViewById(R.id.imgbtn_lesson);
        btnLesson.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intentCourse = new Intent(HomePageActivity.this, CourseActivity.class);
				HomePageActivity.this.startActivity(intentCourse);
			}        	
        });
        
        ImageButton btnSetting = (ImageButton)findViewById(R.id.imgbtn_setting);
        btnSetting.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intentSetting = new Intent(HomePageActivity.this, SettingActivity.class);
				HomePageActivity.this.startActivity(intentSetting);
			}
        });
    }
    
    /**
     * Re-run in full whenever the word-book handler calls performClick after a sync.
     */
    class StartClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			lesson = app.getLessonLearning();			
			boolean isOnLine = CommUtils.isOnline(HomePageActivity.this);
			boolean hasDown = app.hasLessonDown();
			if(hasDown)
			{
				if(!isOnLine)
					HomePageActivity.this.ready();
				else{
					// Checked before progress sync; the early return leaves the next step to the
					// re-click triggered by handler.
					if(HomePageActivity.this.app.getLessonLearning().getLtype()== 1 && 
						HomePageActivity.this.app.needSyncUserWord())
					{
						//the click is repeated once the word book is synchronized
						HomePageActivity.this.waitSyncUserWords();
						return;
					}
					
					//同步进度
					boolean needSync = HomePageActivity.this.app.needSyncRecordAndP();
					if(!needSync)
						HomePageActivity.this.ready();
					else
						new AlertDialog.Builder(HomePageActivity.this)
						.setMessage("在电脑上学习的单词是否下载到手机端？")
						.setPositiveButton("现在下载", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								waitForSyncStudy();								
							}
						})
						.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HomePageActivity.this.ready();
							}
						})
						.create()
						.show();
					
				}
			}
			else{	
				if(!isOnLine)
					Toast.makeText(HomePageActivity.this, 
							"当前选择学习的课程未完成下载，请打开网络，再次点击学习并按提示进行下载!", 
							Toast.LENGTH_SHORT)
							.show();
				else
				{
					new 
					AlertDialog.Builder(HomePageActivity.this)
					.setMessage(getText(R.string.sure_download).toString())
					.setPositiveButton(R.string.text_ok,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// For ltype 1 this syncs the word book instead of downloading.
									// The re-click then re-checks hasLessonDown, which for ltype 1
									// depends on the user having words.
									if(HomePageActivity.this.app.getLessonLearning().getLtype()== 1)
										HomePageActivity.this.waitSyncUserWords();
									else										
										readyDownloadLesson();																	
								}
							}
					)
					.setNegativeButton(R.string.text_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
							}							
					)
					.create()
					.show();
				}
			}
		}
	}
    
    /**
     * Created on the UI thread with the no-argument constructor, so handleMessage runs there and
     * may touch views.
     */
    private Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		pd.dismiss();
    		btnStart.performClick();
    	};
    };
    /**
     * shows a progress dialog while the user's word book is synchronized with the server
     */
    private void waitSyncUserWords()
    {
    	pd = ProgressDialog.show(HomePageActivity.this, null, "正在同步个人生词本");
    	new Thread() {
	    	public void run() {
	    		app.syncUserWord();				
	    		handler.sendEmptyMessage(0);
	    	};
    	}.start();
    }   
    
    /**
     * "MultiChoiceMode" opens QSelectionActivity; any other mode, including null, opens
     * QCardActivity.
     */
    private void ready(){
		String lmode = app.getLessonLearning().getLmode();
		Intent intent;
    	if("MultiChoiceMode".equals(lmode))
		{
			intent = new Intent(HomePageActivity.this, QSelectionActivity.class);
		}else
		{
			intent = new Intent(HomePageActivity.this, QCardActivity.class);
		}
		startActivity(intent);
	}
    
    /**
     * Opens the quiz after a study sync whatever the sync's outcome, dismissing pd only if it is
     * still showing.
     */
    private Handler handler2 = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if(pd!=null&&pd.isShowing()){
    			pd.dismiss();	
    		}			
			ready();
    	};
    };
    private void waitForSyncStudy(){
    	pd = ProgressDialog.show(this, null, "正在同步已学单词");
    	new Thread() {
	    	public void run() {
	    		// Passing 0 makes both progress and record syncs send the flag "false".
	    		app.syncStudy(0);
	    		handler2.sendEmptyMessage(0);
	    	};
    	}.start();
    }
}
