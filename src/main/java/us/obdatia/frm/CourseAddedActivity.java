/*
 * Shows a lesson the user has already added, looked up in the local database by the name
 * CourseActivity passes. It offers to download the lesson's words when they are not yet on the
 * device. In onCreate it sets the fields inherited from DownloadWordsActivity (app, ctx, lesson
 * and next), and the install button then hands off to the inherited readyDownloadLesson.
 */
package us.obdatia.frm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import us.obdatia.core.DownloadWordsActivity;

public class CourseAddedActivity extends DownloadWordsActivity{
	
	private final String LOG_TAG = "Log_CourseAddedActivity";
	
	private ImageButton btnBack;
	
	private String lesson_name;
	private String lessonDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coursedetail);
		
		app=(EstudyAndroidApp)this.getApplication();
		ctx = this;
		
		lesson_name = getIntent().getStringExtra("lesson_name");
		lesson = app.getDBImpl().getLessonDetail(lesson_name);
		
		btnBack = (ImageButton) findViewById(R.id.lesson_detail_button_back);
		btnBack.setOnClickListener(new BackwardOnClickListener());
		// next is an inherited field; here it points at the back button.
		next = btnBack;
		
		TextView title = (TextView)findViewById(R.id.lesson_name);
		title.setText(lesson_name);
		
		Button btnInstall= (Button) findViewById(R.id.btn_install);
		// A lesson that is already downloaded hides the install button, so readyDownloadLesson can
		// only be reached for lessons not yet on the device.
		if(app.hasLessonDown(lesson)){
			btnInstall.setVisibility(View.GONE);
		}else{
			btnInstall.setOnClickListener(new DownloadButtonOnClickListener());
		}
		
		// get lesson description
		lessonDesc = lesson.getlDesc();
					
		TextView lesson_info_view =(TextView) findViewById(R.id.lesson_detail_textview);
		lesson_info_view.setText(lessonDesc);
	}
	
	class BackwardOnClickListener implements View.OnClickListener{
		public void onClick(View v) {
			// RESULT_CANCELED tells CourseActivity not to reload its lists.
			CourseAddedActivity.this.setResult(Activity.RESULT_CANCELED);
			CourseAddedActivity.this.finish();
		}
	}
	
	class DownloadButtonOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			readyDownloadLesson();
		}	
	}

}
