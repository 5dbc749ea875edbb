/*
 * Runs a multiple-choice card for the next word from the shared Studying session: the word's
 * meaning and three distractor meanings from pickNextFluzzyWords are placed at random across four
 * tiles. A right choice records +1, marks its tile and opens the answer screen. A wrong choice
 * records -1, marks its tile and stays on the card. The unknown button opens the answer screen
 * without recording anything. The result that comes back finishes the word in onActivityResult,
 * and the next word is shown by starting a fresh instance of this activity. Exits go through
 * askExit, which may sync progress on a worker thread first.
 */
package us.obdatia.frm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import us.obdatia.core.AsyncAudioLoader;
import us.obdatia.core.Studying;
import us.obdatia.model.Word;
import us.obdatia.utils.CommConst;
import us.obdatia.utils.CommUtils;

public class QSelectionActivity extends Activity {

	/**
	 * Session, current word and app are package-private, so the inner listener classes share them
	 * with onCreate and onActivityResult.
	 */
	Studying studying;
	Word word;
	EstudyAndroidApp app;
	private final String LOG_TAG = "Log_QSelectionActivity";

	/**
	 * Set only by waitForSyncCurStudy and dismissed by handler when the sync thread finishes.
	 */
	protected ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qselection);
		app = (EstudyAndroidApp) getApplication();
		// Runs on every card, because each finished word starts a new instance of this activity.
		studying = app.initStudying();
		ImageButton back = (ImageButton) findViewById(R.id.select_prac_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				askExit();

			}
		});
		this.word = studying.pickNextWord2Learn();
		// Distractor words whose meanings fill the three wrong tiles.
		Word[] fluzzyWords = studying.pickNextFluzzyWords();
		// At least three distractors are required. With a word but only two distractors, the else
		// branch runs and shows the no-lesson or lesson-finished toast, chosen by the ulid.
		if (word != null && fluzzyWords != null && fluzzyWords.length >= 3) {

			// On an uninitialised word only a toast is shown and no tile or button gets a
			// listener.
			if (!word.isInit()) {
				Toast.makeText(this, "单词详细信息初始化失败", Toast.LENGTH_SHORT).show();
			} else {
				setEmergeLight(1);
				if (word.getWord() != null) {
					TextView txwWord = (TextView) findViewById(R.id.select_prac_word_label);
					txwWord.setText(word.getWord());
				}
				String pron = word.getPron();
				if (pron != null) {
					TextView txtViewPron = (TextView) findViewById(R.id.select_prac_phonetic);
					Typeface mFace = Typeface.createFromAsset(getAssets(),
							"font/segoeui.ttf");
					txtViewPron.setTypeface(mFace);
					txtViewPron.setText("[" + pron + "]");
				}
				ImageView word_sound_button = (ImageView) findViewById(R.id.select_prac_sound_button);
				word_sound_button.setOnClickListener(new BtnPronClick());
				// Tiles are filled before the buttons are wired; setOptions repeats the size
				// check, so it does nothing on short input.
				setOptions(word, fluzzyWords);

				ImageButton master_bt = (ImageButton) findViewById(R.id.select_prac_master_button);
				master_bt.setOnClickListener(new MasterOnClickListener());

				ImageButton unknow_bt = (ImageButton) findViewById(R.id.select_prac_unknow_button);
				unknow_bt
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										QSelectionActivity.this,
										ASelectionActivity.class);
								// The UNKNOW request code opens the answer screen without
								// recording any choice.
								startActivityForResult(intent, CommConst.UNKNOW);

							}
						});

			}
		} else {
			// This branch does not finish the activity, so the screen stays open after the toast
			// with no option listeners set.
			if(CommUtils.isNULL(app.getLessonLearning().getUlid())){
				Toast.makeText(this, "您还没有选择要学习的课程", Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(this, "课程已经学完", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class BtnPronClick implements View.OnClickListener {
		public void onClick(View v) {

			AsyncAudioLoader audioLoader = new AsyncAudioLoader();
			// A non-null path returned here is played at once; a path delivered later through
			// playAudio is played by the callback.
			String file = audioLoader.getAudioFile(word.getWord(),
					new AsyncAudioLoader.AudioCallBack() {
						@Override
						public void playAudio(String filePath) {
							play(filePath);

						}
					});
			if (file != null) {
				play(file);
			}
		}
	}

	/**
	 * A new MediaPlayer per tap, prepared synchronously; it is released on completion, or at once
	 * with a toast if any step throws.
	 */
	private void play(String file) {
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(file);
			mp.prepare();
			// 播完即释放，出错也释放
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
		} catch (Exception ex) {
			mp.release();
			Toast.makeText(this, "播放读音失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 
	 * @param eword
	 *            正确选项
	 * @param fluzzyWords
	 *            错误选项
	 */
	private void setOptions(Word eword, Word[] fluzzyWords) {
		if (eword != null && fluzzyWords != null && fluzzyWords.length >= 3) {

			// The first of the four indexes places the correct meaning and the other three place
			// the distractors. For example, indexes [2, 0, 3, 1] put the correct meaning on the
			// left-bottom tile, because both lists below hold tiles in the order left-top,
			// right-top, left-bottom, right-bottom, and that order must match.
			List<Integer> indexs = CommUtils.pickRandomIndexs(4, 4);
			ArrayList<TextView> viewlist = new ArrayList<TextView>();
			TextView left_top = (TextView) findViewById(R.id.select_prac_left_top_text);
			viewlist.add(left_top);
			TextView right_top = (TextView) findViewById(R.id.select_prac_right_top_text);
			viewlist.add(right_top);
			TextView left_bottom = (TextView) findViewById(R.id.select_prac_left_bottom_text);
			viewlist.add(left_bottom);
			TextView right_bottom = (TextView) findViewById(R.id.select_prac_right_bottom_text);
			viewlist.add(right_bottom);
			ArrayList<RelativeLayout> layoutlist = new ArrayList<RelativeLayout>();

			RelativeLayout left_top_layout = (RelativeLayout) findViewById(R.id.select_prac_left_top);
			layoutlist.add(left_top_layout);
			RelativeLayout right_top_layout = (RelativeLayout) findViewById(R.id.select_prac_right_top);
			layoutlist.add(right_top_layout);
			RelativeLayout left_bottom_layout = (RelativeLayout) findViewById(R.id.select_prac_left_bottom);
			layoutlist.add(left_bottom_layout);
			RelativeLayout right_bottom_layout = (RelativeLayout) findViewById(R.id.select_prac_right_bottom);
			layoutlist.add(right_bottom_layout);

			// Only fluzzyWords[0] to fluzzyWords[2] are used; further entries are ignored.
			for (int i = 0; i < 4; i++) {

				int index = indexs.get(i);
				if (i == 0) {
					viewlist.get(index).setText(eword.getEc());
					// Listeners go on the layouts, not the text views, so the click handlers
					// switch on layout ids.
					layoutlist.get(index).setOnClickListener(new rightOptionClick());
				} else {
					viewlist.get(index).setText(fluzzyWords[i - 1].getEc());
					layoutlist.get(index).setOnClickListener(new wrongOptionClick());
				}

			}
		}
	}

	/**
	 * Maps a level to the light images: 0 and 1 both give red1, yellow1, green0; 2 gives red1,
	 * yellow0, green1; 3 gives red0, yellow1, green1; other values change nothing.
	 */
	public void setEmergeLight(int el) {
		ImageView red_light = (ImageView) findViewById(R.id.select_prac_emerge_red);
		ImageView yellow_light = (ImageView) findViewById(R.id.select_prac_emerge_yellow);
		ImageView green_light = (ImageView) findViewById(R.id.select_prac_emerge_green);

		switch (el) {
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
	 * 正确选项
	 *
	 */
	class rightOptionClick implements View.OnClickListener {
		public void onClick(View v) {
			Resources res = getResources();
			Drawable shape;
			// The clicked view is one of the four tile layouts, so its id picks the matching ok
			// background.
			switch (v.getId()) {
			case R.id.select_prac_left_top:
				shape = res.getDrawable(R.drawable.select_left_top_ok);
				findViewById(R.id.select_prac_left_top).setBackgroundDrawable(shape);
				break;
			case R.id.select_prac_right_top:

				shape = res.getDrawable(R.drawable.select_right_top_ok);
				findViewById(R.id.select_prac_right_top).setBackgroundDrawable(shape);

				break;
			case R.id.select_prac_left_bottom:

				shape = res.getDrawable(R.drawable.select_left_bottom_ok);
				findViewById(R.id.select_prac_left_bottom).setBackgroundDrawable(shape);
				break;
			case R.id.select_prac_right_bottom:
				shape = res.getDrawable(R.drawable.select_right_bottom_ok);
				findViewById(R.id.select_prac_right_bottom).setBackgroundDrawable(shape);
				break;
			}
			if (studying != null && word != null) {
				// The right choice counts +1 here; the word itself is finished only when the
				// answer screen returns.
				studying.updateWordAnswerState(word, 1);
			}
			Intent intent = new Intent(QSelectionActivity.this,
					ASelectionActivity.class);

			startActivityForResult(intent, 1);

		}
	}

	/**
	 * 错误选项
	 *
	 */
	class wrongOptionClick implements View.OnClickListener {
		public void onClick(View v) {
			Resources res = getResources();
			Drawable shape;
			// The tile gets its err background and the learner stays on this card to try again.
			switch (v.getId()) {
			case R.id.select_prac_left_top:
				shape = res.getDrawable(R.drawable.select_left_top_err);
				findViewById(R.id.select_prac_left_top).setBackgroundDrawable(shape);
				break;
			case R.id.select_prac_right_top:

				shape = res.getDrawable(R.drawable.select_right_top_err);
				findViewById(R.id.select_prac_right_top).setBackgroundDrawable(shape);

				break;
			case R.id.select_prac_left_bottom:

				shape = res.getDrawable(R.drawable.select_left_bottom_err);
				findViewById(R.id.select_prac_left_bottom).setBackgroundDrawable(shape);
				break;
			case R.id.select_prac_right_bottom:
				shape = res.getDrawable(R.drawable.select_right_bottom_err);
				findViewById(R.id.select_prac_right_bottom).setBackgroundDrawable(shape);
				break;
			}

			if (studying != null && word != null) {
				// Each tap on a wrong tile records another -1, repeated taps on the same tile
				// included.
				studying.updateWordAnswerState(word, -1);
			}
		}
	}

	class MasterOnClickListener implements View.OnClickListener {

		public void onClick(View v) {

			if (studying != null && word != null) {
				// Mastered skips the answer screen: the word is finished as mastered and the next
				// card starts immediately.
				studying.finishWord(word, true);
			}
			Intent intent = new Intent(QSelectionActivity.this,
					QSelectionActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED, which is also returned when the answer screen closes by back, leads to
		// the exit prompt.
		if (resultCode == Activity.RESULT_CANCELED) {
			askExit();
			return;
		}
		// The request code is not checked, so results after a right choice (1) and after "unknown"
		// (UNKNOW) are read alike. MASTER finishes the word as mastered, NEXT as not, and other
		// codes record nothing.
		if (studying != null && word != null) {
			if (resultCode == CommConst.MASTER) {
				studying.finishWord(word, true);
			} else if (resultCode == CommConst.NEXT) {
				studying.finishWord(word, false);
			}
		}
		// Every non-cancelled result moves on to a new card, even when nothing was recorded.
		Intent intent = new Intent(QSelectionActivity.this,
				QSelectionActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Built during activity construction, so it runs on the main thread; it lets the sync thread
	 * dismiss the dialog and finish, and ignores the message content.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			finish();
		}

	};

	private void waitForSyncCurStudy() {

		pd = ProgressDialog.show(QSelectionActivity.this, null, "正在同步刚才学过的单词");

		new Thread() {
			@Override
			public void run() {
				// The start time is read before finishStudying runs and is then passed to
				// syncStudy, so the sync gets the value from before the session was finished.
				long startTime = app.getStudyStartAt();
				app.finishStudying();
				app.syncStudy(startTime);
				// Signalling through handler keeps the dialog and finish calls off this worker
				// thread.
				handler.sendEmptyMessage(0);
			}
		}.start();

	}

	/**
	 * Confirms leaving. With nothing studied it finishes the session and closes; with studied
	 * words it offers a sync only when online and not on a demo course, and otherwise finishes
	 * without syncing. Cancel keeps the card open.
	 */
	private void askExit() {
		new AlertDialog.Builder(QSelectionActivity.this)
				.setMessage(getText(R.string.sure_exit_progress).toString())
				.setPositiveButton(R.string.text_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								boolean alreadyStudy = studying.alreadyStudy();
								if (!alreadyStudy) {
									app.finishStudying();
									finish();
								} else {
									if (CommUtils.isOnline(QSelectionActivity.this)
											&& !app.getLessonLearning()
													.isDemoCourse()) {

										new AlertDialog.Builder(
												QSelectionActivity.this)
												.setMessage(
														getText(
																R.string.sure_sync_studying)
																.toString())
												.setPositiveButton(
														R.string.text_ok,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {

																// The activity closes only after handler gets the
																// done message from the sync thread.
																waitForSyncCurStudy();

															}
														})
												.setNegativeButton(
														R.string.text_cancel,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																app.finishStudying();
																finish();

															}
														}).create().show();

									} else {
										app.finishStudying();
										finish();
									}
								}

							}

						})
				.setNegativeButton(R.string.text_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through the same confirmation as the on-screen back button and a cancelled
			// answer screen.
			askExit();
			// the dialog decides whether to leave
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
