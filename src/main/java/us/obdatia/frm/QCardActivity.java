/*
 * Shows one flash card for the next word drawn from the shared Studying session: the word, its
 * phonetic text and a pronunciation button, plus mastered, known and unknown buttons. Mastered
 * finishes the word at once. Known and unknown open an answer screen for a result, and
 * onActivityResult records that result in Studying. Mastered and every non-cancelled result start
 * a fresh instance of this activity and finish this one, so onCreate picks each following word.
 * The back key, the back button and a cancelled answer screen all go through askExit, which may
 * sync progress on a worker thread before closing.
 */
package us.obdatia.frm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import us.obdatia.core.AsyncAudioLoader;
import us.obdatia.core.Studying;
import us.obdatia.model.Word;
import us.obdatia.utils.CommConst;
import us.obdatia.utils.CommUtils;

public class QCardActivity extends Activity {

	/**
	 * The word shown on this card; null when Studying has none left, and read by the
	 * pronunciation, master and result handlers.
	 */
	private Word word;
	/**
	 * Session obtained from the application in onCreate; every pick, answer-state update and
	 * finish for this card goes through it.
	 */
	private Studying studying;
	private EstudyAndroidApp app;
	private final String LOG_TAG = "Log_QCardActivity";
	/**
	 * Created only by waitForSyncCurStudy and dismissed by handler once the sync thread reports
	 * back.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qcard);
		app = (EstudyAndroidApp) getApplication();
		// Runs on every card, because each answered card starts a new instance of this activity
		// rather than refreshing the views.
		studying = app.initStudying();
		ImageButton back = (ImageButton) findViewById(R.id.learning_card_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				askExit();

			}
		});

		// A null word takes the else branch below, where the lesson's ulid tells "no lesson
		// chosen" apart from "lesson finished".
		this.word = studying.pickNextWord2Learn();
		if (word != null) {
			// On an uninitialised word only a toast is shown; the answer buttons get no listeners,
			// so only the back paths lead out of this card.
			if (!word.isInit()) {
				Toast.makeText(this, "单词详细信息初始化失败", Toast.LENGTH_SHORT).show();
			} else {
				setEmergeLight(1);
				if (word.getWord() != null) {
					TextView txwWord = (TextView) findViewById(R.id.learn_card_word_label);
					txwWord.setText(word.getWord());
				}
				if (word.getPron() != null) {
					TextView word_phonetic = (TextView) findViewById(R.id.learn_card_phonetic);
					Typeface mFace = Typeface.createFromAsset(getAssets(),
							"font/segoeui.ttf");
					word_phonetic.setTypeface(mFace);
					word_phonetic.setText("[" + word.getPron() + "]");
				}

				ImageView word_sound_button = (ImageView) findViewById(R.id.learn_card_sound_button);
				word_sound_button.setOnClickListener(new BtnPronClick());
				ImageButton master_bt = (ImageButton) findViewById(R.id.learn_card_master_button);
				master_bt.setOnClickListener(new MasterOnClickListener());
				ImageButton known_bt = (ImageButton) findViewById(R.id.learn_card_know_button);
				known_bt.setOnClickListener(new KnownOnClickListener());
				ImageButton unknown_bt = (ImageButton) findViewById(R.id.learn_card_unknow_button);
				unknown_bt.setOnClickListener(new UnKnowOnClickListener());

			}
		} else {
			if(CommUtils.isNULL(app.getLessonLearning().getUlid())){
				Toast.makeText(this, "您还没有选择要学习的课程！", Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(this, "课程已经学完！", Toast.LENGTH_SHORT).show();
			}
			
			// Finishing here returns to the previous screen instead of leaving an empty card open.
			finish();
		}

	}

	class BtnPronClick implements View.OnClickListener {
		public void onClick(View v) {
			// A non-null path returned here is played at once; a path handed back later through
			// playAudio is played by the callback, so both routes end in play.
			AsyncAudioLoader audioLoader = new AsyncAudioLoader();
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
	 * A new MediaPlayer is made per tap and prepared synchronously; it is released on completion,
	 * or at once with a toast if setting the source, preparing or starting throws.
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

	class MasterOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			if (studying != null && word != null) {
				// Mastered skips the answer screen: the word is finished as mastered here and the
				// next card starts straight away.
				studying.finishWord(word, true);
			}
			// Starting a new instance and finishing this one is how the next word appears, since
			// onCreate picks it.
			Intent intent = new Intent(QCardActivity.this, QCardActivity.class);
			startActivity(intent);
			finish();
		}
	}

	class KnownOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			Intent intent = new Intent(QCardActivity.this, ACardActivity.class);
			// The KNOW request code tells onActivityResult to read the result with the
			// ACardActivity codes.
			startActivityForResult(intent, CommConst.KNOW);
		}
	}

	class UnKnowOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			Intent intent = new Intent(QCardActivity.this, ACard2Activity.class);
			// The UNKNOW request code tells onActivityResult to read the result with the
			// ACard2Activity codes.
			startActivityForResult(intent, CommConst.UNKNOW);
		}
	}

	/**
	 * Maps a level to the three light images: 0 and 1 both give red1, yellow1, green0; 2 gives
	 * red1, yellow0, green1; 3 gives red0, yellow1, green1; any other value leaves the images
	 * unchanged.
	 */
	private void setEmergeLight(int el) {
		ImageView red_light = (ImageView) findViewById(R.id.learn_card_emerge_red);
		ImageView yellow_light = (ImageView) findViewById(R.id.learn_card_emerge_yellow);
		ImageView green_light = (ImageView) findViewById(R.id.learn_card_emerge_green);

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RESULT_CANCELED, which a child also returns when closed with back without setting a
		// result, leads to the exit prompt, not the next word.
		if (resultCode == Activity.RESULT_CANCELED) {
			askExit();
			return;
		}

		// When studying or word is null nothing is recorded, but the next card is still started
		// below.
		if (studying != null && word != null) {
			// From ACardActivity, MASTER marks the word mastered. RIGHT and WRONG first move the
			// answer state by +1 or -1. Every code other than MASTER, these included, finishes the
			// word as not mastered.
			if (requestCode == CommConst.KNOW) {
				if (resultCode == CommConst.MASTER) {
					studying.finishWord(word, true);
				} else {
					if (resultCode == CommConst.RIGHT) {
						studying.updateWordAnswerState(word, 1);
					} else if (resultCode == CommConst.WRONG) {
						studying.updateWordAnswerState(word, -1);
					}
					studying.finishWord(word, false);
				}

			} else if (requestCode == CommConst.UNKNOW) {
				// From ACard2Activity, NEXT counts a wrong answer and finishes the word unmastered,
				// and MASTER finishes it mastered. Other codes record nothing but still advance.
				if (resultCode == CommConst.NEXT) {
					studying.updateWordAnswerState(word, -1);
					studying.finishWord(word, false);
				} else if (resultCode == CommConst.MASTER) {
					studying.finishWord(word, true);
				}
			}
		}
		Intent intent = new Intent(QCardActivity.this, QCardActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			askExit();
			// the dialog decides whether to leave
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Built during activity construction, so it runs on the main thread; the sync thread uses it
	 * to dismiss the dialog and finish, and the message content is ignored.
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

		pd = ProgressDialog.show(QCardActivity.this, null, "正在同步刚才学过的单词");

		new Thread() {
			@Override
			public void run() {
				// The start time is read before finishStudying runs and then handed to syncStudy,
				// so the sync gets the value from before the session was finished.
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
	 * without syncing. Cancel leaves the card as it was.
	 */
	private void askExit() {
		new AlertDialog.Builder(QCardActivity.this)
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
									if (CommUtils.isOnline(QCardActivity.this)
											&& !app.getLessonLearning()
													.isDemoCourse()) {

										new AlertDialog.Builder(
												QCardActivity.this)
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

																// The activity closes only after handler receives
																// the done message from the sync thread.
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
}
