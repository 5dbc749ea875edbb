/*
 * Shows one word from the app's Studying state and lets the learner hear it, page through its
 * content and leave with a result code. onCreate reads the word and fills the header. It then
 * wires the arrow buttons to send D-pad key events to the gallery, whose selection callback
 * redraws the arrows and page dots through the iconToPage methods. Pronunciation goes from
 * AsyncAudioLoader into play, which holds each MediaPlayer until it completes or fails. If no word
 * is available, only the back button is wired.
 */
package us.obdatia.frm;

import android.app.Activity;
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

/**
 * Shows the word currently being learned, with a three-page gallery of its content. It ends with
 * RESULT_CANCELED on back, MASTER on the master button and NEXT on the next button.
 */
public class ASelectionActivity extends Activity{
	private final String LOG_TAG = "Log_ASelectionActivity";
	private EstudyAndroidApp app;
	private Studying studying;
	/**
	 * The word comes from app.initStudying().getWordLearning() in onCreate and may be null; a null
	 * word leaves every other view unwired.
	 */
	private Word word;
	
	/**
	 * The arrow listeners use this field, but they can only fire after onCreate has assigned it a
	 * few lines later.
	 */
	private Gallery wt = null;
	private ImageView pagedot1;
	private ImageView pagedot2;
	private ImageView pagedot3;
	private ImageButton arrow_l;
	private ImageButton arrow_r;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aselection);
		
		app = (EstudyAndroidApp) this.getApplication();
		studying = app.initStudying();
		word = studying.getWordLearning();
		
		ImageButton back_bt = (ImageButton) findViewById(R.id.select_prac_wt_back);
		back_bt.setOnClickListener(new BackwardOnClickListener());
		
		// With no word, only the back button and onKeyDown can close the screen; the arrows, dots
		// and gallery fields stay unassigned.
		if(word==null){
			Toast.makeText(this, "获取单词失败!", Toast.LENGTH_SHORT).show();
		}else{
			// Level 1 selects the img_red1, img_yellow1 and img_green0 images.
			setEmergeLight(1);
			if(word.getWord()!=null){
				TextView word_label = (TextView) findViewById(R.id.select_prac_wt_word_label);
				word_label.setText(word.getWord());
			}
			if(word.getPron()!=null){
				TextView word_phonetic = (TextView) findViewById(R.id.select_prac_wt_phonetic);
				word_phonetic.setTypeface(Typeface.createFromAsset(getAssets(),"font/segoeui.ttf"));
				// The pronunciation is wrapped in brackets, so a pron of abc shows as [abc], and
				// is drawn with the bundled segoeui font.
				word_phonetic.setText("["+word.getPron()+"]");
			}
			ImageView sound = (ImageView) findViewById(R.id.select_prac_wt_sound);
			sound.setOnClickListener(new BtnPronClick());
			
			arrow_l = (ImageButton) findViewById(R.id.select_prac_wt_left);
			arrow_r = (ImageButton) findViewById(R.id.select_prac_wt_right);		
			arrow_l.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// A synthetic D-pad press moves the gallery by one item, which fires
					// onItemSelected and so updates the arrows and dots.
					wt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
				}
			});
			arrow_r.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					wt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_RIGHT));
				}
			});
			
			wt = (Gallery) findViewById(R.id.select_prac_wt_cg);
			ContentAdapter contentAdapter = new ContentAdapter(this, word);
	        wt.setAdapter(contentAdapter);        
	        wt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
				{	            
				}
			});
			wt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
					// Position 0 maps to the first page and 1 to the second; any other position
					// shows the third-page state.
					if(position==0) iconToPage1();
					else if(position==1) iconToPage2();
					else iconToPage3();
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			wt.setSpacing(5);
			
			pagedot1 = (ImageView) findViewById(R.id.pagedot_X);
			pagedot2 = (ImageView) findViewById(R.id.pagedot_Y);
			pagedot3 = (ImageView) findViewById(R.id.pagedot_Z);
			
			ImageButton master_bt = (ImageButton) findViewById(R.id.select_prac_wt_master_button);
			master_bt.setOnClickListener(new MasterOnClickListener());
			ImageButton next_bt = (ImageButton) findViewById(R.id.select_prac_wt_next_button);
			next_bt.setOnClickListener(new NextOnClickListener());
		}
		
	}
	
	
	/**
	 * prepare() runs on the calling thread and blocks until the source is ready. A failure in
	 * setDataSource, prepare or start releases the player and shows a toast.
	 */
	private void play (String file){
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(file);
			mp.prepare();
			// 播完即释放，出错也释放
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
		} catch (Exception e) {
			mp.release();
			Toast.makeText(this, "播放读音失败", Toast.LENGTH_SHORT).show();	
		}
	}
	
	/**
	 * Cases 0 and 1 set the same three images. A level outside 0 to 3 leaves the lights as the
	 * layout drew them.
	 */
	private void setEmergeLight(int emergeLevel){
		ImageView red_light = (ImageView) findViewById(R.id.select_prac_wt_emerge_red);
		ImageView yellow_light = (ImageView) findViewById(R.id.select_prac_wt_emerge_yellow);
		ImageView green_light = (ImageView) findViewById(R.id.select_prac_wt_emerge_green);
		
		switch(emergeLevel){
		case 0:
			red_light.setImageResource(R.drawable.img_red1);
			yellow_light.setImageResource(R.drawable.img_yellow1);
			green_light.setImageResource(R.drawable.img_green0);	
			break;
		case 1:
			red_light.setImageResource(R.drawable.img_red1);
			yellow_light.setImageResource(R.drawable.img_yellow1);
			green_light.setImageResource(R.drawable.img_green0);
			break;
		
		case 2:	
			red_light.setImageResource(R.drawable.img_red1);		
			yellow_light.setImageResource(R.drawable.img_yellow0);
			green_light.setImageResource(R.drawable.img_green1);
			break;
		case 3:
			red_light.setImageResource(R.drawable.img_red0);
			yellow_light.setImageResource(R.drawable.img_yellow1);
			green_light.setImageResource(R.drawable.img_green1);
			break;
		}
	}
	
	/**
	 * On the first page the left arrow is hidden. page_dot_1 marks the current page and page_dot_2
	 * the others, the same scheme as the other two page methods.
	 */
	public void iconToPage1() {
		arrow_l.setVisibility(View.INVISIBLE);
		arrow_r.setVisibility(View.VISIBLE);
		pagedot1.setImageResource(R.drawable.page_dot_1);
		pagedot2.setImageResource(R.drawable.page_dot_2);
		pagedot3.setImageResource(R.drawable.page_dot_2);
	}

	public void iconToPage2() {
		arrow_l.setVisibility(View.VISIBLE);
		arrow_r.setVisibility(View.VISIBLE);
		pagedot1.setImageResource(R.drawable.page_dot_2);
		pagedot2.setImageResource(R.drawable.page_dot_1);
		pagedot3.setImageResource(R.drawable.page_dot_2);
	}

	/**
	 * On the last page the right arrow is hidden, mirroring iconToPage1.
	 */
	public void iconToPage3() {
		arrow_l.setVisibility(View.VISIBLE);
		arrow_r.setVisibility(View.INVISIBLE);
		pagedot1.setImageResource(R.drawable.page_dot_2);
		pagedot2.setImageResource(R.drawable.page_dot_2);
		pagedot3.setImageResource(R.drawable.page_dot_1);
	}
		
	/**
	 * Back sets RESULT_CANCELED before finishing, so the caller sees a cancel; other keys go
	 * straight to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class BackwardOnClickListener implements View.OnClickListener{
		public void onClick(View v) {
			ASelectionActivity.this.setResult(Activity.RESULT_CANCELED);
			ASelectionActivity.this.finish();
		}
	}
	
	class BtnPronClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Both routes from the loader lead to play: a non-null file returned here is played at
			// once, and playAudio plays whatever path the loader passes to it.
			AsyncAudioLoader audioLoader = new AsyncAudioLoader();
			String file = audioLoader.getAudioFile(word.getWord(), new AsyncAudioLoader.AudioCallBack(){
				public void playAudio(String string){
					play(string);
				}
			});
			if(file!=null) play(file);
		}
	}
	
	class MasterOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// MASTER and NEXT both differ from RESULT_CANCELED, so the caller can tell all three
			// exits apart.
			setResult(CommConst.MASTER);//记得词
			finish();		
		}	
	}
	
	class NextOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Same as the master button, but it reports NEXT.
			setResult(CommConst.NEXT);//下一个
			finish();		
		}	
	}	
}
