/*
 * Shows the second card screen for the word being learned: the word, its phonetic, a sound button,
 * a traffic-light indicator and a Gallery of content pages with arrow buttons and three page dots.
 * onCreate takes the word from the application's Studying object and wires those views only when a
 * word exists. Page selection in the Gallery drives the arrows and dots through the iconToPage
 * methods. The screen ends by finishing with a result code that tells the caller which button was
 * used, and leaving through Back or the back button needs a confirmation first.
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

/** 它是記憶卡的第二張界面，在這裡主要做了發音和小工具的顯示以及它的事件 */
public class ACard2Activity extends Activity{
	/**
	 * Application object; onCreate gets the Studying session from it.
	 */
	private EstudyAndroidApp app;
	private ImageButton arrow_l;
	private ImageButton arrow_r;
	private ImageView pagedot1, pagedot2, pagedot3;
	private Studying studying;
	private Word word;
	private Gallery wt;
	private final String LOG_TAG = "Log_A2CardActivity";
	
	/**
	 * Result codes returned to the caller: RESULT_CANCELED when exit is confirmed, MASTER for the
	 * master button, NEXT for the next button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acard2);
		app = (EstudyAndroidApp) getApplication();
		ImageButton back_bt = (ImageButton) findViewById(R.id.unknow_learning_card_wt_back);
		back_bt.setOnClickListener(new BackwardOnClickListener());
		studying = app.initStudying();
		word = studying.getWordLearning();
		
		// Without a word only the back button gets a listener, and the fields below stay null.
		if(word != null) {
			
			setEmergeLight(1); //綠黃紅
			// Word and pronunciation are checked separately, so an entry with only one of them
			// still shows it.
			if(word.getWord() != null) {
				TextView word_label = (TextView) findViewById(R.id.unknow_learn_card_wt_word_label);
				word_label.setText(word.getWord());	
			}			
			if(word.getPron() != null) {
				TextView word_phonetic = (TextView) findViewById(R.id.unknow_learn_card_wt_phonetic);
				
				// The font is loaded from assets on each onCreate and applied to the phonetic text
				// only.
				Typeface mFace = Typeface.createFromAsset(getAssets(), "font/segoeui.ttf");
				word_phonetic.setTypeface(mFace);
				
				word_phonetic.setText("[" + word.getPron() + "]");
			}			
			
			((ImageView)findViewById(R.id.acard2_wt_sound)).setOnClickListener(new BtnPronClick());
			arrow_l = (ImageButton) findViewById(R.id.unknow_learn_card_wt_left);
			arrow_r = (ImageButton) findViewById(R.id.unknow_learn_card_wt_right);

			// The arrows do not change pages themselves. They send a D-pad key to the Gallery,
			// which moves one item and fires onItemSelected, and that updates the arrows and dots.
			// wt is assigned a few lines below, before any click can arrive.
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
			
			wt = (Gallery) findViewById(R.id.unknow_learn_card_wt_cg);
			
			// The adapter builds the pages from the word, so page content and count come from
			// ContentAdapter.
			ContentAdapter contentAdapter = new ContentAdapter(this, word);
			wt.setAdapter(contentAdapter);
			wt.setOnItemSelectedListener(new PageChangeListener());
			wt.setSpacing(5);
			
			// The iconToPage methods use these dots and the arrows, which are only found when a
			// word exists.
			pagedot1 = (ImageView) findViewById(R.id.pagedot_X); 
			pagedot2 = (ImageView) findViewById(R.id.pagedot_Y); 
			pagedot3 = (ImageView) findViewById(R.id.pagedot_Z); 
			
			ImageButton master_bt = (ImageButton) findViewById(R.id.unknow_learn_card_wt_master_button);
			master_bt.setOnClickListener(new MasterOnClickListener());
			ImageButton next_bt = (ImageButton) findViewById(R.id.unknow_learn_card_wt_next_button);
			next_bt.setOnClickListener(new NextOnClickListener());
		}
	}
	/**
	 * Prepares synchronously, so start runs only after the source is ready. A failure at any step
	 * shows a short Toast.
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
			Toast.makeText(ACard2Activity.this, "\u64ad\u653e\u8bfb\u97f3\u5931\u8d25", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * First page: left arrow hidden, first dot drawn with page_dot_1 and the others with
	 * page_dot_2.
	 */
	public void iconToPage1(){
		arrow_l.setVisibility(View.INVISIBLE);
		arrow_r.setVisibility(View.VISIBLE);
		
		pagedot1.setImageResource(R.drawable.page_dot_1);
		pagedot2.setImageResource(R.drawable.page_dot_2);
		pagedot3.setImageResource(R.drawable.page_dot_2);
	}
	
	public void iconToPage2(){
		arrow_l.setVisibility(View.VISIBLE);
		arrow_r.setVisibility(View.VISIBLE);

		pagedot1.setImageResource(R.drawable.page_dot_2);
		pagedot2.setImageResource(R.drawable.page_dot_1);
		pagedot3.setImageResource(R.drawable.page_dot_2);
	}
	
	/**
	 * Last page hides the right arrow, so the arrows cannot move past it.
	 */
	public void iconToPage3(){
		arrow_l.setVisibility(View.VISIBLE);
		arrow_r.setVisibility(View.INVISIBLE);
		
		pagedot1.setImageResource(R.drawable.page_dot_2);
		pagedot2.setImageResource(R.drawable.page_dot_2);
		pagedot3.setImageResource(R.drawable.page_dot_1);
		
	}
	/***
	 * 設置紅黃綠三種燈號的顯示
	 * @param el 燈號狀態 0 ~ 3，其他值不改變燈號
	 * */
	private void setEmergeLight(int el){ //set emerge light
		// The light views are looked up on every call, not cached.
		ImageView red_light= (ImageView) findViewById(R.id.unknow_learn_card_wt_emerge_red);
		ImageView yellow_light = (ImageView) findViewById(R.id.unknow_learn_card_wt_emerge_yellow);
		ImageView green_light = (ImageView) findViewById(R.id.unknow_learn_card_wt_emerge_green);
		
		// onCreate passes 1, giving red1, yellow1 and green0; 0 gives the same images, 2 switches
		// yellow to its 0 image and green to 1, and 3 does the same with red.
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
	/***
	 * 這事件是寫給鍵盤按鈕的，把鍵盤事件給捕獲起來
	 * **/
	public boolean onKeyDown(int keyCode,KeyEvent event) {
    	// The switch has only a default branch. Back opens a confirmation that returns result 0 on
    	// OK, while Cancel does nothing, and is consumed; every other key reaches super.
    	switch(keyCode) {
    		default : 
    			if(keyCode == KeyEvent.KEYCODE_BACK) {
    				new AlertDialog.Builder(this)
    	 			.setMessage(getText(R.string.sure_exit_progress).toString())
    				.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener(){
    	 				public void onClick(DialogInterface dialog,int which){     
    	 					setResult(Activity.RESULT_CANCELED);					
    	 					finish();	 				 
    	 				}
    	 			})
    	 			.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {//添加否定按鈕      
    	 				// Cancel only closes the dialog; the activity stays and its result is
    	 				// unchanged.
    	 				public void onClick(DialogInterface dialog, int which) {
    	 				}  
    	 			})
    	 				.create().show();
    				return true;
    			}
		}
    	return super.onKeyDown(keyCode, event);
    }
	/**
	 * Maps Gallery position to the page display: 0 is the first page, 1 the second, and any larger
	 * position shows as the third.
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
	 * Returns CommConst.MASTER to the caller and closes the card.
	 */
	class MasterOnClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			setResult(CommConst.MASTER);
			finish();	
		}	
	}
	
	/**
	 * Returns CommConst.NEXT to the caller and closes the card.
	 */
	class NextOnClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			setResult(CommConst.NEXT);
			finish();	
		}	
	}
	
	/**
	 * Same confirmation as the Back key, so both ways out return RESULT_CANCELED only after OK.
	 */
	class BackwardOnClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(ACard2Activity.this)
 			.setMessage(getText(R.string.sure_exit_progress).toString())
			.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener(){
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
		}
	}
	/**
	 * A new loader is made for each click, and the word text is the lookup key.
	 */
	class BtnPronClick implements View.OnClickListener{ //讀音事件實作的地方
    	
    	public void onClick(View v) {
    		AsyncAudioLoader audioLoader = new AsyncAudioLoader();
    		String file = audioLoader.getAudioFile(word.getWord(), new AsyncAudioLoader.AudioCallBack() {
				
				@Override
				public void playAudio(String filePath) {
					play(filePath);
				}
			});
    		
    		// A non-null path is played at once; playAudio from the callback also goes through
    		// play.
    		if(file != null){
    			play(file);
    		}	
    	}		
    }
}
