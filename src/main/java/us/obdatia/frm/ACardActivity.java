/*
 * Shows the first card for a word the user does not know yet, with the same pieces as the second
 * card: word, phonetic, sound button, traffic light, a Gallery of content pages and three page
 * dots. onCreate reads the current word from the application's Studying object and wires the views
 * only when it is non-null. The user leaves through one of three answer buttons or a confirmed
 * back, and each path sets its own result code before finish. Selecting the first page also sets
 * RESULT_OK.
 */
package us.obdatia.frm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import us.obdatia.core.AsyncAudioLoader;
import us.obdatia.core.Studying;
import us.obdatia.model.Word;
import us.obdatia.utils.CommConst;
import us.obdatia.widget.ContentAdapter;

/***
 * 這個是給使用者第一次看不認識單字的地方
 * */
public class ACardActivity extends Activity{
	private EstudyAndroidApp app;
	private ImageButton arrow_l;
	private ImageButton arrow_r;
	private ImageView pagedot1, pagedot2, pagedot3;
	private Studying studying;
	private Word word;
	/**
	 * Gallery of content pages; the arrow listeners send key events to it after onCreate has
	 * assigned it.
	 */
	protected Gallery wt;
	private final String LOG_TAG = "Log_ACardActivity";
	/**
	 * Result codes returned to the caller: RESULT_CANCELED when exit is confirmed, MASTER, RIGHT
	 * and WRONG for the buttons; selecting the first page sets RESULT_OK.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acard);
		app = (EstudyAndroidApp) getApplication();
		ImageButton back_bt = (ImageButton) findViewById(R.id.learning_card_wt_back);
		// The back button shows the same confirmation as the Back key; only OK sets
		// RESULT_CANCELED and finishes.
		back_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ACardActivity.this)//添加一個對話方塊              
 			.setMessage(getText(R.string.sure_exit_progress).toString())//設定顯示的文字
 			.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener(){//添加"Yes"按鈕                    
				public void onClick(DialogInterface dialog,int which){     
					setResult(Activity.RESULT_CANCELED);
					finish();							 
				}
			})
 			.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {//添加否定按鈕      
 				// Cancel leaves the activity and its current result as they are.
 				public void onClick(DialogInterface dialog, int which) {
 				}  
			})
 				.create().show();				
			}
		});
		
		studying = app.initStudying();
		word = studying.getWordLearning();
		
		// Without a word only the back button is wired, and the other views keep their layout
		// defaults.
		if(word != null) {
			setEmergeLight(1); //綠黃紅
			TextView word_label = (TextView) findViewById(R.id.learn_card_wt_word_label);
			word_label.setText(word.getWord());
			TextView word_phonetic = (TextView) findViewById(R.id.learn_card_wt_phonetic);
			
			//創建字體
			Typeface mFace = Typeface.createFromAsset(getAssets(), "font/segoeui.ttf");
			// The font from assets applies to the phonetic text only.
			word_phonetic.setTypeface(mFace);
			
			word_phonetic.setText("[" + word.getPron() + "]");
			( (ImageView)findViewById(R.id.learn_card_wt_sound)).setOnClickListener(new BtnPronClick());
			
			arrow_l = (ImageButton) findViewById(R.id.learn_card_wt_left);
			arrow_r = (ImageButton) findViewById(R.id.learn_card_wt_right);

			// Arrows drive the Gallery with D-pad key events, so page changes reach the dots and
			// arrows through PageChangeListener.
			arrow_l.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					wt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));					
				}
			});
			arrow_r.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					wt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
					
				}
			});
			
			wt = (Gallery) findViewById(R.id.learn_card_wt_cg);
			
			// Pages are built by ContentAdapter from the word.
			ContentAdapter contentAdapter = new ContentAdapter(this, word);
			wt.setAdapter(contentAdapter);
			wt.setOnItemSelectedListener(new PageChangeListener());
			wt.setSpacing(5);
			
			// The dots share their ids with the second card's layout.
			pagedot1 = (ImageView) findViewById(R.id.pagedot_X); 
			pagedot2 = (ImageView) findViewById(R.id.pagedot_Y); 
			pagedot3 = (ImageView) findViewById(R.id.pagedot_Z); 
			
			//註冊事件
			ImageButton master_bt = (ImageButton) findViewById(R.id.learn_card_wt_master_button);
			master_bt.setOnClickListener(new MasterOnClickListener());
			// The right and wrong buttons return the user's own judgment as RIGHT or WRONG.
			ImageButton right_bt = (ImageButton) findViewById(R.id.learn_card_wt_right_button);
			right_bt.setOnClickListener(new ImRightOnClickListener());
			ImageButton wrong_bt = (ImageButton) findViewById(R.id.learn_card_wt_wrong_button);
			wrong_bt.setOnClickListener(new ImWrongOnClickListener());
		}
	}
	
	/**
	 * Prepares synchronously on the calling thread before start. On any failure the player is
	 * released and a short Toast appears.
	 */
	private void play(String file){
		MediaPlayer mp = new MediaPlayer();
		try{			
			mp.setDataSource(file);
			mp.prepare();
			// 播完即释放，出错也释放
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
		}catch(Exception ex){
			mp.release();
			Toast.makeText(ACardActivity.this, "\u64ad\u653e\u8bfb\u97f3\u5931\u8d25", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * States 0 and 1 show red1, yellow1 and green0; 2 switches yellow to its 0 image and green to
	 * 1, and 3 does the same with red. Other values leave the images as they are. onCreate passes
	 * 1.
	 */
	private void setEmergeLight(int el){ //set emerge light
		ImageView red_light= (ImageView) findViewById(R.id.learn_card_wt_emerge_red);
		ImageView yellow_light = (ImageView) findViewById(R.id.learn_card_wt_emerge_yellow);
		ImageView green_light = (ImageView) findViewById(R.id.learn_card_wt_emerge_green);
		
		switch(el) {
			case 0 : 
				red_light.setImageResource(R.drawable.img_red1);
				yellow_light.setImageResource(R.drawable.img_yellow1);
				green_light.setImageResource(R.drawable.img_green0);
				break;
			case 1 : 
				red_light.setImageResource(R.drawable.img_red1);
				yellow_light.setImageResource(R.drawable.img_yellow1);
				green_light.setImageResource(R.drawable.img_green0);
				break;
			case 2 : 
				red_light.setImageResource(R.drawable.img_red1);
				yellow_light.setImageResource(R.drawable.img_yellow0);
				green_light.setImageResource(R.drawable.img_green1);
				break;
			case 3 : 
				red_light.setImageResource(R.drawable.img_red0);
				yellow_light.setImageResource(R.drawable.img_yellow1);
				green_light.setImageResource(R.drawable.img_green1);
				break;
			default : 
				break;
		}
	}
	public void iconToPage1(){
		// Returning to the first page resets the result until a button sets another code.
		setResult(Activity.RESULT_OK);
		
		// The left arrow is hidden on the first page because there is no page before it.
		arrow_l.setVisibility(View.INVISIBLE);
		arrow_r.setVisibility(View.VISIBLE);
		
		pagedot1.setImageResource(R.drawable.page_dot_1);
		pagedot2.setImageResource(R.drawable.page_dot_2);
		pagedot3.setImageResource(R.drawable.page_dot_2);
	}
	
	/**
	 * The middle page shows both arrows and highlights the second dot.
	 */
	public void iconToPage2(){
		arrow_l.setVisibility(View.VISIBLE);
		arrow_r.setVisibility(View.VISIBLE);

		pagedot1.setImageResource(R.drawable.page_dot_2);
		pagedot2.setImageResource(R.drawable.page_dot_1);
		pagedot3.setImageResource(R.drawable.page_dot_2);
	}
	
	/**
	 * The last page hides the right arrow and highlights the third dot.
	 */
	public void iconToPage3(){
		arrow_l.setVisibility(View.VISIBLE);
		arrow_r.setVisibility(View.INVISIBLE);
		
		pagedot1.setImageResource(R.drawable.page_dot_2);
		pagedot2.setImageResource(R.drawable.page_dot_2);
		pagedot3.setImageResource(R.drawable.page_dot_1);
		
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event) {
    	switch(keyCode) {
    		default : 
    			// Only Back opens the confirmation and is consumed, so the dialog decides
    			// whether to leave; every other key reaches super.onKeyDown.
    			if(keyCode == KeyEvent.KEYCODE_BACK) {
    				new AlertDialog.Builder(this)//添加一個對話方塊              
 					.setMessage(getText(R.string.sure_exit_progress).toString())//設定顯示的文字
 					.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener(){//添加"Yes"按鈕                    
 						public void onClick(DialogInterface dialog,int which){     
 							setResult(Activity.RESULT_CANCELED);					
 							finish();	 				 
 						}
 					})
 					.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {//添加否定按鈕      
 						public void onClick(DialogInterface dialog, int which) {
 						}  
 					})
 						.create().show();
    				// Returning true consumes Back, so the default finish does not run while the
    				// dialog is open.
    				return true;
    			}
		}
    	return super.onKeyDown(keyCode, event);
    }
	/**
	 * Position 0 is the first page, 1 the second, and any higher position the third.
	 */
	class PageChangeListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if(position == 0){
				iconToPage1();				
			} else if(position == 1){
				iconToPage2();
			} else {
				iconToPage3();
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
	
	/**
	 * Returns CommConst.MASTER and closes the card.
	 */
	class MasterOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			setResult(CommConst.MASTER);
			finish();
		}		
	}
	
	/**
	 * Returns CommConst.RIGHT and closes the card.
	 */
	class ImRightOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			setResult(CommConst.RIGHT);
			finish();
		}		
	}
	
	/**
	 * Returns CommConst.WRONG and closes the card.
	 */
	class ImWrongOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {		
			setResult(CommConst.WRONG);
			finish();
		}		
	}
	
	class BtnPronClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			AsyncAudioLoader audioLoader = new AsyncAudioLoader();
    		// The loader is keyed by the word text. A returned path is played at once, and
    		// playAudio from the callback also ends in play.
    		final String file = audioLoader.getAudioFile(word.getWord(), new AsyncAudioLoader.AudioCallBack() {
				
				@Override
				public void playAudio(String filePath) {
					play(filePath);					
				}
			});
    		
    		if(file != null){//檔案有找到
    			//按下的時候播放出來
    			play(file);
    		}
		}
	}
}
