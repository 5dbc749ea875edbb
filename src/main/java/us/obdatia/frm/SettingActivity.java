/*
 * Builds the settings screen, showing the stored user name, opening the login screen with a
 * "switch" extra to change account, and offering a study-mode picker. The mode string from the
 * app's lesson object sets model_now_index, which chooses the label text and preselects the dialog
 * item. The dialog's listener records the tapped item, and the confirm button hands the matching
 * mode value to the app and updates the label.
 */
package us.obdatia.frm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettingActivity extends Activity {
	private EstudyAndroidApp app;
	
	/**
	 * Index into the dialog's parallel arrays: 0 for "SelfExamMode", 1 for any other mode.
	 */
	private int model_now_index = 0;
	
	private final static int STUDY_CHOICE = 1;
	
	private final String LOG_TAG = "Log_SettingActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.setting);
		
		
		app = (EstudyAndroidApp) getApplication();
		
		ImageButton back_button = (ImageButton) findViewById(R.id.setting_back);
		back_button.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				SettingActivity.this.finish();
				return;
			}
			
		});
		
		
		String nickName = app.getDBImpl().getUserName();
		TextView nickNameTx = (TextView)findViewById(R.id.setting_nickname);
		nickNameTx.setText(nickName);
		
		TextView txSwitch = (TextView) findViewById(R.id.switchAccount);
		txSwitch.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
				intent.putExtra("switch", true);
				startActivity(intent);
				return;
			}
			
		});
		
		String studyModel = app.getLessonLearning().getLmode();
		// The literal is compared first, so a null mode does not throw and is shown as the
		// multiple-choice mode.
		if("SelfExamMode".equals(studyModel)){
			studyModel="学习卡模式";
			model_now_index = 0;
		}
		else{
			studyModel = "选择题模式";
			model_now_index = 1;
		}
		
		TextView model_label = (TextView) findViewById(R.id.setting_study_model);
		model_label.setText(studyModel);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.study_model_switch);
		rl.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// showDialog calls onCreateDialog for this id the first time, and later calls
				// reuse that managed dialog.
				showDialog(STUDY_CHOICE);
				return;
			}
		});
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		//选择学习模式
		case STUDY_CHOICE:
			// Position i of STUDY_MODELS labels value i of modelValues, matching the meaning of
			// model_now_index.
			final String[] STUDY_MODELS={"学习卡模式","选择题模式"};
        	final String [] modelValues={"SelfExamMode","MultiChoiceMode"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("学习模式选择");
			
			final ChoiceOnClickListener choiceListener = 
					new ChoiceOnClickListener();
			
			builder.setSingleChoiceItems(STUDY_MODELS, model_now_index, 
					choiceListener);
			
			DialogInterface.OnClickListener btnListener =
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialogInterface, int which) {
					// If the user confirms without tapping an item, this still holds the initial
					// model_now_index, so the current mode is sent again.
					int index = choiceListener.getWhich();	
					app.changeStudyModel(modelValues[index]);
					TextView model_label = (TextView) 
							findViewById(R.id.setting_study_model);
					model_label.setText(STUDY_MODELS[index]);
				}
			};
			
			builder.setPositiveButton("确定",btnListener);
			dialog = builder.create();
			break;
		
		default:
			break;
		}
        // This is null for any id other than STUDY_CHOICE.
        return dialog;
	}
	
	class ChoiceOnClickListener implements DialogInterface.OnClickListener{
		// starts at the item the dialog shows as checked
		private int which = model_now_index;
		public void onClick(DialogInterface dialogInterface, int which) {
			// This only records the tap, and nothing is applied until the confirm button runs.
			this.which = which;
		}
		
		public int getWhich(){
			return which;
		}
		
	};
}
