/*
 * Shows a lesson the user has not added, by the name CourseActivity passes under the extra lname,
 * and lets the user add it. Every tap on the add button finishes the screen. The result is
 * RESULT_OK only when a non-demo user is online and the add request has been sent, and
 * CourseActivity reloads its lists only on that result.
 */
package us.obdatia.frm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import us.obdatia.model.Lesson;
import us.obdatia.utils.CommUtils;

public class CourseNotAddedActivity extends Activity{
	
	private final String LOG_TAG = "Log_CourseNotAddedActivity";
	private EstudyAndroidApp app;
	private String lname;
	private Lesson lesson;
	private String lDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coursenotadded);
		
		app=(EstudyAndroidApp)this.getApplication();
		//获取 上一个界面传递过来的 lesson_name
		Intent intent = getIntent();
		
		 ImageButton back_bt = (ImageButton) findViewById(R.id.no_added_button_back);
		 back_bt.setOnClickListener(new BackwardOnClickListener());
		 
		 lname  = intent.getStringExtra("lname");
		 //获取view
		 TextView title = (TextView)findViewById(R.id.no_added_lesson_name);
		 title.setText(lname);
		
		 ImageButton add = (ImageButton)findViewById(R.id.no_added_add_button);
		 add.setOnClickListener(new AddCourseBtnClick());
		 //get lesson description
		 lesson = app.getDBImpl().getLessonDetail(lname);
		 lDescription = lesson .getlDesc();
		 // With no description, the view keeps whatever text the layout gives it.
		 if(lDescription!=null){
			 TextView lesson_info_view =(TextView) findViewById(R.id.no_added_lesson_detail_textview);
			 lesson_info_view.setText(lDescription);
		 }
	}
	
	class BackwardOnClickListener implements View.OnClickListener{
		public void onClick(View v) {
			CourseNotAddedActivity.this.setResult(Activity.RESULT_CANCELED);
			CourseNotAddedActivity.this.finish();
		}
	}
	
	class AddCourseBtnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			//添加课程
			 //同步网络,并提交添加该课程的请求到服务器
			if(CommUtils.isOnline(CourseNotAddedActivity.this)){
				String uid = app.getDBImpl().getUid();
				// The demo account, identified by the fixed uid demo_user_id, is refused before
				// any request is made.
				if("demo_user_id".equals(uid)){
					Toast.makeText(CourseNotAddedActivity.this, "demo用户不能添加课程", Toast.LENGTH_SHORT).show();
					CourseNotAddedActivity.this.setResult(Activity.RESULT_CANCELED);
				}else{
					// The returned message is shown as is, and RESULT_OK is set whatever it says,
					// so CourseActivity reloads after any sent request.
					String result = app.addUserLesson(lesson.getLid());
					Toast.makeText(CourseNotAddedActivity.this, result, Toast.LENGTH_SHORT).show();
					CourseNotAddedActivity.this.setResult(Activity.RESULT_OK);
				}	
			}else{ 
				Toast.makeText(CourseNotAddedActivity.this, "未连网不能添加课程", Toast.LENGTH_SHORT).show();
				CourseNotAddedActivity.this.setResult(Activity.RESULT_CANCELED);
			}		
			// Finishing in all three branches returns to CourseActivity with the result just set.
			CourseNotAddedActivity.this.finish();	
		}
	}
    
}
