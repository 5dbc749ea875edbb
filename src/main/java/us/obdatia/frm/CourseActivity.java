/*
 * Lists the user's added lessons and the lessons still to add, and lets the user switch the lesson
 * being learned. On start it either syncs lessons and user lessons on a worker thread behind a
 * progress dialog, or, when offline, reloads from the local database at once. Both paths end in
 * one handler message that rebuilds both lists from the database. Tapping an entry opens
 * CourseAddedActivity or CourseNotAddedActivity, and a RESULT_OK from either triggers another
 * rebuild. The lesson-switch dialog reads the parallel name and ulid lists the handler fills, so
 * it has nothing to show until the first rebuild has run.
 */
package us.obdatia.frm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.obdatia.model.Lesson;
import us.obdatia.utils.CommConst;
import us.obdatia.utils.CommUtils;
import us.obdatia.widget.EstudyListView;

public class CourseActivity extends Activity {

	private final String LOG_TAG = "Log_CourseActivity";
	private EstudyAndroidApp app;

	/**
	 * Request code for CourseNotAddedActivity; onActivityResult ignores request codes and
	 * refreshes on any RESULT_OK.
	 */
	public final int NO_ADDED_REQ = 2;
	private ProgressDialog pd;
	/**
	 * The handler fills this list and list_ulid together, so index i in each refers to the same
	 * added lesson; both stay null until the first rebuild.
	 */
	private ArrayList<String> list_addedLesson_Name;
	private ArrayList<String> list_ulid;
	
	/**
	 * The Handler is created with no looper argument while the activity is built on the main
	 * thread, so messages posted from the sync thread are handled on the main thread, where views
	 * may be touched. The message content is ignored: any message rebuilds both lists.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//get added
			List<Lesson> listUserLesson = app.getDBImpl().getLessonsAdded();
			// A null result leaves the previous adapter in place; that list is rebuilt only when
			// data comes back.
			if( listUserLesson!= null){
				list_addedLesson_Name = new ArrayList<String>();
				list_ulid = new ArrayList<String>();
				
				for(Lesson l: listUserLesson){
					list_addedLesson_Name.add(l.getLname());
					list_ulid.add(l.getUlid());
				}
				ListAdapter listAdapterLessonNames = new ArrayAdapter<String>(CourseActivity.this, R.layout.simple_list_item,R.id.txtv_course_name, list_addedLesson_Name);	
				EstudyListView estudyListView= ( EstudyListView) findViewById(R.id.course_listview_mylesson);
				estudyListView.setAdapter(listAdapterLessonNames);
		
				estudyListView.setOnItemClickListener(new  AddedCourseItemClick());
			}
			//get not added
			String[] lnameNotAdded = app.getDBImpl().getLessonsNameNotAdded();
			if(lnameNotAdded != null){
				ListAdapter listAdapterLessonNamesToAdd = new ArrayAdapter<String>(CourseActivity.this, R.layout.simple_list_item,R.id.txtv_course_name,lnameNotAdded);
				EstudyListView estudyListViewToAdded= ( EstudyListView) findViewById(R.id.course_listview_lesson2add);
				estudyListViewToAdded.setAdapter(listAdapterLessonNamesToAdd);
				
				estudyListViewToAdded.setOnItemClickListener(new NotAddedItemClick());
			}
			// pd is only set on the online path, so the null check covers the offline refresh.
			if( pd!=null && pd.isShowing()){
				pd.dismiss();
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course);
		
		app=(EstudyAndroidApp)this.getApplication();
		        
        if (CommUtils.isOnline(this)) {	// 网络在线情况，同步lesson表并刷新界面
        	waitSyncLessons();
        } else {	    	// 离线情况，刷新页面
        	refreshPage();
        }
        
        ImageButton imgbtnReturn = (ImageButton) findViewById(R.id.return_homepage);

		imgbtnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 显示当前学习的课程
		TextView tvLearning = (TextView) findViewById(R.id.tv_lesson_learning);
		// Read here and kept on each switch. The selection dialog uses it to preselect the current lesson.
		lnameLearning = app.getLessonLearning().getLname();
		tvLearning.setText(lnameLearning);
		RelativeLayout learning_lesson_view = (RelativeLayout) findViewById(R.id.learning_lesson_switch);
		learning_lesson_view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(LESSON_SELECT);
			}
		});
	}
	
	/**
	 * 刷新界面
	 * 
	 */
	private void refreshPage() {
		// Going through the handler rather than rebuilding directly gives offline and online
		// loading one code path.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * 网络在线，同步Lesson信息
	 * 
	 */
	private void waitSyncLessons() {
		// The dialog stays up until the handler dismisses it, after the sync thread posts its
		// message.
		pd = ProgressDialog.show(CourseActivity.this, null, "正在同步课程信息");
		Thread  thread = new Thread(){
			@Override
			public void run() {
				// Lessons are synced before user lessons, and the rebuild is posted only after
				// both calls return, so the handler reads the database after the sync.
				app.syncLessons();
				app.syncUserLesson();
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//从CourseAddedActivity 或者 CourseNotAddedActivity 返回时，都需要刷新信息
		if( resultCode == Activity.RESULT_OK){
			refreshPage();
		}
	}
	
	class AddedCourseItemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View item, int pos,long id) {
			//跳转到 查看已经添加的课程信息的页面
			String lname = (String) parent.getItemAtPosition(pos);
			Intent intent = new Intent(CourseActivity.this,CourseAddedActivity.class);
			intent.putExtra("lesson_name", lname);
			// The extra key lesson_name is the one CourseAddedActivity reads.
			startActivityForResult(intent, CommConst.ADDED_REQ);
		}
		
	}
	
	class NotAddedItemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View item, int pos,long id) {
			//跳转到 查看未添加的课程信息的页面
			String lesson_name = (String) parent.getItemAtPosition(pos);
			Intent intent = new Intent(CourseActivity.this,CourseNotAddedActivity.class);
			intent.putExtra("lname", lesson_name);
			// The extra key lname is the one CourseNotAddedActivity reads.
			startActivityForResult(intent, NO_ADDED_REQ);
		}
		
	}
	/*
	 * 以下内容用于展示当前学习的Lesson的相关信息
	 */
	static final int LESSON_SELECT = 0;
	private String lnameLearning = null;
	/**
	 * Activity builds the dialog on the first showDialog and reuses it until a choice is confirmed,
	 * which removes it so the next one shows the lesson now learned. Returns null if the added
	 * list has not loaded yet.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LESSON_SELECT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择要学习的课程");
			
			final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();

			if( list_addedLesson_Name!= null){
				// indexOf gives -1 when the current lesson is not among the added ones, so nothing
				// is preselected. Confirming without a tap then reads an unchecked position of -1,
				// which equals index_learning, so nothing is updated.
				final int index_learning = list_addedLesson_Name.indexOf(lnameLearning);
				int size = list_addedLesson_Name.size();
				builder.setSingleChoiceItems(list_addedLesson_Name.toArray(new String[size]), index_learning,
						choiceListener);
				
				DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// The checked item, which is the preselected lesson until another is tapped.
						int index_choice = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
						
						//尝试动态更新Studying信息
						if(index_learning!=index_choice){
							//在数据库中更新ulid
							app.getDBImpl().updateLessonLearning(list_ulid.get(index_choice));
							//更新Learning的Lesson
							app.updateLessonLearning();
							
							//在界面上更新选择的lesson
							String newLName = list_addedLesson_Name.get(index_choice);
							TextView model_label = (TextView) findViewById(R.id.tv_lesson_learning);
							model_label.setText(newLName);
							lnameLearning = newLName;
						}
						removeDialog(LESSON_SELECT);
					}
				};
				builder.setPositiveButton("确定", btnListener);
				dialog = builder.create();
			}
			break;		
		}
		return dialog;
	}
	
	class ChoiceOnClickListener implements DialogInterface.OnClickListener{
		/**
		 * Records the last tapped index, starting at 0; the confirm button reads the list's
		 * checked position instead.
		 */
		private int which = 0;
		public void onClick(DialogInterface dialogInterface, int which) {
			this.which = which;
		}
		public int getWhich(){
			return which;
		}
	}
}
