/*
 * Runs one study session for a lesson. Construction loads review words due since the session
 * start, fills the learning queue with review words and then new words, and for multiple-choice
 * lessons loads spare distractor words. Callers loop pickNextWord2Learn, optionally
 * pickNextFluzzyWords, then updateWordAnswerState and finishWord. finishWord either moves the word
 * to the learned buffer, which is written to the record table every 8 words, or reinserts it later
 * in the queue. finish() flushes the rest and stores a Progress row if any word was finished. The
 * session counters are shared across these calls.
 */
package us.obdatia.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import us.obdatia.model.Lesson;
import us.obdatia.model.Progress;
import us.obdatia.model.Word;
import us.obdatia.utils.CommUtils;
import us.obdatia.utils.JSONUtils;

public class Studying {
	DBImpl dbImpl;
	/**
	 * Null until retrieveReviewWords finds at least one word. pickReviewWords drains it into
	 * learningWords.
	 */
	private List<Word> reviewWords;
	/**
	 * The head of this queue, index 0, is always the word being learned.
	 */
	private List<Word> learningWords;
 
	private List<Word> reservedFluzzyWords;
	/**
	 * Buffer of completed words waiting for loadLearnedWords to write them out.
	 */
	private List<Word> learnedWords;

	private int NUM_LEARNING_LOW = 10 ;// 在队列中剩余多少个待学的单词就重新装载一次
	private int NUM_LEARNING_HIGH = 20;// 在队列中最多待学的单词
	private int NUM_LEARNED_HIGH = 8;// 用完之后每8个写入一次本地Record表
	private int NUM_FLUZZY_WORDS = 15;// 备用的易混淆词数量
    private int NUM_OPTION = 3;
    private int NUM_PICK_REVIEWWORDS = 10;
    
	Lesson lessonLearning;
	private Progress progress; 
	 
	private final String LOG_TAG = "Log_Studying";

	public Studying(Lesson lesson, DBImpl dbImpl) {
		this.lessonLearning = lesson;
		this.progress = new Progress(lessonLearning.getUlid());
		
		this.dbImpl = dbImpl;

		// Review words must be loaded before loadingWords so that pickReviewWords has something to
		// move into the queue.
		retrieveReviewWords();
		loadingWords();
		if ("MultiChoiceMode".equals(lessonLearning.getLmode())
				&& reservedFluzzyWords == null) {
			retrieveReservedFluzzyWords();
		}
	}

	public Progress getProgress() {
		return progress;
	}

	private void loadingWords() {
		pickReviewWords();
		retrieveNewWords();
	}

	/**
	 * 从复习词队列中取出最多NUM_PICK_REVIEWWORDS个单词填入学习单词队列
	 */
	private void pickReviewWords() {
		if (reviewWords != null) {

			int sizeRW = reviewWords.size();
			if (sizeRW > 0) {
				if (this.learningWords == null) {
					this.learningWords = new LinkedList<Word>();
				}

				 
				// Example: with 5 queued, need is 15 and limit is min(15, 10) = 10, so up to 10
				// review words move over. A word leaves reviewWords only when add succeeds.
				int need = this.NUM_LEARNING_HIGH - this.learningWords.size();

				int limit = Math.min(need, NUM_PICK_REVIEWWORDS);
				Iterator<Word> iter = reviewWords.iterator();
				while (iter.hasNext()) {
					Word w = iter.next();
					if (this.learningWords.add(w)) {
						iter.remove();
					}

					if (--limit == 0) {
						break;
					}
				}
			}
		}
	}

	private void retrieveNewWords() {
		if (this.learningWords == null) {
			this.learningWords = new LinkedList<Word>();
		}

		// Example: after 10 review words go into an empty queue, need is 20 - 10 = 10 new words,
		// requested from dbImpl for this lesson's ulid and type.
		int need = this.NUM_LEARNING_HIGH - this.learningWords.size();
		// retrieveNewWords always creates learningWords, so it is never null after construction.
		if (need > 0) {
			List<Word> newWords = dbImpl.getWordsNew(this.lessonLearning
					.getUlid(), lessonLearning.getLtype(), need);
			if (newWords != null && newWords.size() > 0) {				 
				this.learningWords.addAll(newWords);
			}
		}
	}
 
	/**
	 * 从本地库取出符合复习条件的词, 该列表第一次使用时进行初始化
	 */
	private void retrieveReviewWords() {
		List<Word> listWords = dbImpl.getWordsReview(this.lessonLearning
				.getUlid(), this.progress.getStartTime());
		if (listWords != null && listWords.size() > 0) {
 			if (this.reviewWords == null) {
				this.reviewWords = new LinkedList<Word>();
			}
			this.reviewWords.addAll(listWords);
		}
	}

	/**
	 * 取得所有学习过的词里面拼写选项时比较容易混淆的备用
	 */

	private void retrieveReservedFluzzyWords() {
		List<Word> fluzzyWords = dbImpl
				.getWordsErrorOptions(NUM_FLUZZY_WORDS);
		if (fluzzyWords != null) {
			if (this.reservedFluzzyWords == null) {
				this.reservedFluzzyWords = new ArrayList<Word>();
			}
			// 初始化共用NUM_FLUZZY_WORDS个备选词
 				this.reservedFluzzyWords.addAll(fluzzyWords);

		}
	}

	private int getLearningListSize() {
		int result = 0;
		if (this.learningWords != null) {
			result = this.learningWords.size();
		}
		
		return result;
	}

	/**
	 * 返回NUM_OPTION个随机选项，学习队列中的词不够时从备用队列中取出
	 */
	public Word[] pickNextFluzzyWords() {
		Word[] options = null;
		int sizeLearning = getLearningListSize();
		// Example: with 12 queued words, which is below 15, options come from the reserve list,
		// and that list needs at least 4 entries. Reserve words are not run through initWord here.
		// Queue words are, because their detail may not be parsed yet.
		if (sizeLearning < NUM_FLUZZY_WORDS) {
			// 学习队列中的词数量不够，使用备用列表里的单词
			if (this.reservedFluzzyWords != null) {
				if (this.reservedFluzzyWords.size() > NUM_OPTION) {
					options = pick3Options(
							this.reservedFluzzyWords,NUM_OPTION);
				}
			}
		} else {
			// 学习队列中的词数量足够，直接从该队列里取出
			if (sizeLearning > NUM_OPTION) {
				options = pick3Options(
						this.learningWords,NUM_OPTION);
				if (options != null) {
					for (Word w : options) {
						if (!w.isInit()) {
							initWord(w);
						}
					}
				}
			}
		}
		return options;
	}

	private Word[] pick3Options(List<Word> optionList, int sizeOptions) {
		Word[] options = null;
		if (optionList != null && sizeOptions > 0) {
			int sizeFluzzyWord = optionList.size();
			// 跳过该列表中正在学习的单词所在的位置
			List<Integer> skips = new ArrayList<Integer>();
			Word learning = getLearningListSize() > 0 ? getWordLearning() : null;
			for (int i = 0; learning != null && i < sizeFluzzyWord; i++) {
				if (optionList.get(i).getWid().equals(learning.getWid())) {
					skips.add(i);
				}
			}
 			List<Integer> opNums = CommUtils.pickRandomIndexs(
					sizeFluzzyWord, sizeOptions, skips.toArray(new Integer[0]));

			// A null from pickRandomIndexs makes the whole result null.
			if (opNums != null) {

				options = new Word[sizeOptions];
				for (int opNum : opNums) {
					// Each picked item goes to the slot at its own position in opNums, which fills
					// slots 0 to sizeOptions-1 when the indexes are distinct.
					options[opNums.indexOf(opNum)] = optionList
							.get(opNum);
				}
 			}
		}
		return options;
	}

	/**
	 * 从学习队列中取出下一个要学习的单词
	 */
	public Word pickNextWord2Learn() {
		Word word = null;
		if (this.learningWords != null) {
			int sizeLearning = getLearningListSize();
			// Refill when fewer than 10 remain: up to 10 review words first, then new words up to
			// 20.
			if (sizeLearning < NUM_LEARNING_LOW) {// 如果生词列表里剩余的少于NUM_LEARNING_LOW，则自动加载
				loadingWords();
			}

		}

		if (this.learningWords != null) {
			int sizeLearng = this.learningWords.size();
			if (sizeLearng > 0) {
				word = this.learningWords.get(getWordLearningIndex());
				// Resetting to 0 lets updateWordAnswerState count the first answer for this
				// showing. The start time set next is what updateSpendSecond measures from.
				word.setAnswerState(0);
				word.setCurrStartTime(System.currentTimeMillis());
				if (!word.isInit()) {
					initWord(word);
				}
			}
		}

		return word;
	}

	/**
	 * 把取出的词的相关信息都放到WORD对象里
	 * 
	 * @param word
	 */
	private void initWord(Word word) {
		// An empty detail leaves the word uninitialised, so it is retried on the next pick. All
		// six keys must be present, because a missing key makes get return null and toString
		// throw.
		String jsonWord = word.getDetail();
		if (!CommUtils.isNULL(jsonWord)) {
			Map<String, Object> wordP = JSONUtils.decodeJSONObject(jsonWord);

			word.setWord(wordP.get("key").toString());
			word.setPron(wordP.get("pron").toString());
			word.setAud(wordP.get("aud").toString());
			word.setEc(wordP.get("ec").toString());
			word.setImgUrl(wordP.get("img_url").toString());
			word.setExp(wordP.get("exp").toString());

			word.setInit(true);
		}
	}

	/**
	 * study_times counts every finishWord call on a queued word. learn_word counts only the words
	 * moved to the learned list.
	 */
	private int study_times = 0; // 这一次总共学习过几次，在finishWord中计数+1
	private int learn_word = 0; // 这一次学习的单词量,在finishWord成功之后计数+1

	public boolean alreadyStudy() {
		return study_times > 0;
	}

	private int new_word_amount = 0; // 这一次学习的生词量, 在loadLearnedWords中计数+1
	private int review_amount = 0; // 这一次复习的单词量，在loadLearnedWords中计数+1

	public void finish() {
		loadLearnedWords(true);
		// 退出学习，纪录这一次学习的个案记录
		if (alreadyStudy()) {
			long fcurtime = System.currentTimeMillis();
			this.progress.setEndTime(System.currentTimeMillis());
			this.progress.setLearn_word(learn_word);
			this.progress.setNew_word_amount(new_word_amount);
			this.progress.setReview_amount(review_amount);
			// Whole seconds since the progress start. For example, 125400 ms gives 125.
			this.progress.setSpendTime(Integer.parseInt(String.valueOf((fcurtime - this.progress.getStartTime()) / 1000)));
			this.progress.setStudy_times(study_times);
			this.dbImpl.insertProgress(this.progress);
		}
	}

	private int getWordLearningIndex() {
 		// The queue head is always the current word. Words are reordered by updateWordPos instead
 		// of moving this index.
 		return 0;
	}

	public Word getWordLearning() {
		Word result = null;
		if (this.learningWords != null) {
			// get(0) on an empty queue throws IndexOutOfBoundsException, so callers must check the
			// size first, as pick3Options does.
			result = this.learningWords.get(getWordLearningIndex());

		}
		return result;
	}

	/**
	 * 更改单词的状态（答对 ， 答错等），去重复计数
	 */
	public void updateWordAnswerState(Word word, int answerState) {

		// Only the first answer after pickNextWord2Learn counts, because that method resets the
		// state to 0. Later calls for the same showing do nothing. Any answer adds one attempt.
		// Answer 1 also adds a correct count, and answer -1 only marks the word. Any other value
		// adds the attempt but leaves the state at 0.
		if (word != null) {
			int currState = word.getAnswerState();
			if (currState == 0) {
				int numMemory = word.getNumMemory();
				// 累加NumMemory:同一个单词学习次数
				numMemory++;
				word.setNumMemory(numMemory);
 
				int numRightMemory = word.getNumRightMemory();

				 
				switch (answerState) {
				case 1:// 答对
					// 累加NumRightMemory:同一个单词变成熟悉次数
					numRightMemory++;
					word.setNumRightMemory(numRightMemory);
					// 如果NumMemory和NumRightMemory都是1，说明是第一次学习该词，这时应该设置level和下一次的学习时间
					if ((numMemory == 1 && numRightMemory == 1)
							|| numRightMemory == 4) {
						updateWordLevelBaseNumM(word, numMemory);
					}
					word.setAnswerState(1);

					break;
				case -1:
					word.setAnswerState(-1);
					break;
				}
			}
		}
	}

	/**
	 * 设定当前word在学习队列中的新位置
	 * 
	 * @param word
	 */
	private void updateWordPos(Word word) {
		// Words with 4 or more correct answers are not moved here. finishWord removes them from
		// the queue instead.
		int numRight = word.getNumRightMemory();
		if (numRight < 4) {
			int pos = getNextPos(numRight);
			this.learningWords.remove(word);
			// Example: after removal 5 words remain, and one correct answer gives position 7,
			// which is more than 5, so it is clamped to 4, just before the last word.
			if (pos > this.getLearningListSize()) {
				pos = Math.max(this.getLearningListSize() - 1, 0);
			}
			this.learningWords.add(pos, word);

 		}

	}

	private int getNextPos(int numRightMemory) {
		int result = 0;
		switch (numRightMemory) {
		// Correct counts 0, 1, 2 and 3 map to positions 3, 7, 12 and 18. Any other count maps to
		// 0, the head.
		case 0:
			result = 3;
			break;
		case 1:
			result = 7;
			break;
		case 2:
			result = 12;
			break;
		case 3:
			result = 18;
			break;
		}
		return result;
	}

	/**
	 * <pre>
	 * 直接设定当前单词的Level及下一次的学习时间
	 * 1、单词调整规则 
	 *   当前Level &lt6的，直接调整到Level6
	 *   6&lt=Level&lt10：Level+1
	 *   Level=10：不变
	 * 2、根据Level对应的时间，累加到当前时间，生成下一次学习时间
	 * </pre>
	 * 
	 * @param word
	 */
	private void updateWordLevelDirectly(Word word) {
	 
		if (word != null) {
			int level = word.getLevel();
			
			// 按“知道”的单词至少直接到level 6
			if (level < 6) {
				level = 6;
			} else if (level >= 6 && level < 10) {
				level++;
			} 
			word.setLevel(level);
			 
			// 根据level即可得当前Word下一次的学习时间
			long curmstime = this.getMillSeconds2Add(level);

			this.updateWordNextMemoTime(word, curmstime);
		}
	 

	}

	/**
	 * 根据NumMemory来决定下一次的Level和下一次的学习时间
	 * 
	 * @param word
	 */
	private void updateWordLevelBaseNumM(Word word,int nm) {
		// 根据同一个单词学习次数来决定level，即：该词是初次学习还是复习或者是例外了
		
		if (word != null&& nm > 0) {
			int level = word.getLevel();
			long curmstime = 0;

			// A brand-new word at level 0 jumps to level 3, which is one day (86,400,000 ms).
			if (level == 0) {
				level++;
				level++;
				level++;
			} else if (level > 0 ) {
				
				if (nm == 1) {
					level++;
				} else if (nm > 1) {
					// A word seen more than once keeps its level and is rescheduled a fixed 24
					// hours ahead.
					curmstime = 24 * 60 * 60 * 1000;// 24H
				}
 			}
 			// The delay is recomputed only when the level changed. Otherwise the 24-hour value
 			// stays, or 0, which skips the update.
 			if (level != word.getLevel()) {
				curmstime = this.getMillSeconds2Add(level);
				word.setLevel(level);
			}

			this.updateWordNextMemoTime(word, curmstime);
		}
	}

	private long getMillSeconds2Add(int level) {
		int mtime = 0;
		// The table is in minutes. Example: level 6 is 10080 minutes, which converts to
		// 604,800,000 ms. Level 10 and any unlisted level give 0.
		switch (level) {
		case 0:
			mtime = (5 * 1);
			break;
		case 1:
			mtime = (30 * 1);
			break;
		case 2:
			mtime = (12 * 60);
			break;
		case 3:
			mtime = (24 * 60 * 1);
			break;
		case 4:
			mtime = (24 * 60 * 2);
			break;
		case 5:
			mtime = (24 * 60 * 4);
			break;
		case 6:
			mtime = (24 * 60 * 7);
			break;

		case 7:
			mtime = (24 * 60 * 15);
			break;
		case 8:
			mtime = (24 * 60 * 30);
			break;
		case 9:
			mtime = (24 * 60 * 60);
			break;
		// 	Level=10：不再安排下一次学习时间
		}
		// 分钟转化为毫秒数
		return mtime * 60 * 1000L;
	}

	private void updateWordNextMemoTime(Word word, long curmstime) {
		// A delay of 0 or less leaves next_m_time unchanged. Otherwise now plus the delay is
		// passed through CommUtils.get2ClockLongTime before it is stored.
		if (word != null && curmstime > 0) {
			long currentTime = System.currentTimeMillis();

			currentTime += curmstime;

			Log.e(LOG_TAG,"-->下次学习时间：" + CommUtils.formatDate(currentTime));
			word.setNext_m_time(CommUtils.get2ClockLongTime(currentTime));
		}
	}

    /**
     * 更新本次学习该单词所用的秒数，限制在1到30秒之间
     */
	public void updateSpendSecond(Word w) {
		long curtime = System.currentTimeMillis();

		int spendTime = Integer.parseInt(String
				.valueOf((curtime - w.getCurrStartTime()) / 1000));
		// Example: 45 s is stored as 30. A 400 ms answer gives 0, which is stored as 1.
		if (spendTime > 30) {
			spendTime = 30;
		} else if (spendTime < 1) {
			spendTime = 1;
		}

		w.setCurrSpendTime(spendTime);
	}

	/**
	 * 结束当前单词的本次学习：
	 * 已掌握、第一次学习即答对或已答对4次的单词移入完成队列，其余的单词调整在学习队列中的位置
	 * 
	 * @param w
	 * @param isMaster
	 *            是否直接标记为已掌握（按“知道”）
	 */
	public void finishWord(Word w, boolean isMaster) {

		if (w != null && this.learningWords != null) {
			// Words not in the queue are ignored, so finishing a word already moved to the learned
			// list is not counted again.
			if (this.learningWords.contains(w)) {

				this.study_times++;

				// When no answer was recorded, this call counts the attempt. Otherwise
				// updateWordAnswerState has already counted it.
				if (w.getAnswerState() == 0) {
					int numMemory = w.getNumMemory();
					// 累加NumMemory:同一个单词学习次数
					numMemory++;
					w.setNumMemory(numMemory);
				}

				// 得到学习当前这个单词的本次花去的时间
				updateSpendSecond(w);

				// 如果NumMemory和NumRightMemory都是1，说明是第一次学习该词，
                // 这时应该设置level和下一次的学习时间;
                // 或者是直接单词列表里点击“知道”按钮
				if (isMaster
						|| (w.getNumMemory() == 1 && w.getNumRightMemory() == 1)
						|| w.getNumRightMemory() == 4) {
					// 如果是直接单词列表里点击“知道”的单词，则直接调整LEVEL
					if (isMaster) {
						updateWordLevelDirectly(w);
					}
					 
					// The word leaves the queue for good. The contains check keeps the learned
					// buffer free of duplicates.
					if (this.learnedWords == null) {
						this.learnedWords = new ArrayList<Word>();
					}
					this.learningWords.remove(w);

					if (!this.learnedWords.contains(w)) {
						this.learnedWords.add(w);
					}

					// 更新当前学习Word的结束时间
					w.setCurr_m_time(System.currentTimeMillis());

					learn_word++;// 本次一共学习的单词量

					// 当“完成”队列到了每8个批量写入一次
					loadLearnedWords(false);
				} else {
					// 调整当前词在学习队列中的位置，答对次数越多越靠后
					updateWordPos(w);
				}
			}
		}
	}

	/**
	 * 把当前“完成”队列里的单词装入Record数据库
	 * 
	 * @param isExit
	 */
	private void loadLearnedWords(boolean isExit) {

		// On exit everything is flushed. Otherwise the buffer is flushed only once it holds 8 or
		// more words.
		if (this.learnedWords != null
				&& (isExit || this.learnedWords.size() >= NUM_LEARNED_HIGH)) {
			for (Word w : this.learnedWords) {

				// 累加本次花去的时间到全部学习时间,按秒记
				w.setTotal_memory_seconds(w.getTotal_memory_seconds()
						+ w.getCurrSpendTime());

				// 累加到该单词已学习过的次数
				w.setTotal_m_count(w.getNumMemory() + w.getTotal_m_count());

				if (w.isReviewWord()) {
					review_amount++;
				} else {
					new_word_amount++;
				}

				Log.e(LOG_TAG, "-->准备写入Record表…" + w);
			}

			// 把“完成”队列里的单词批量存入数据库
			dbImpl.updateLocalRecord(this.learnedWords);

			// Clearing after the write means each buffered word is written once per flush and
			// tallied once in the review and new-word counters.
			this.learnedWords.clear();
		}
	}
 
}
