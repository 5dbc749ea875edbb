/*
 * Carries one vocabulary item: its display content (text, explanation, pronunciation, audio and
 * image locations, example sentence) together with per-user memory-scheduling state such as level,
 * memory counts, next review time and total time spent. The id is fixed by the constructor, and
 * every other field is set freely through setters. The answer-state and current-timing fields hold
 * the outcome of the question now being shown. toString reports only the word, the example and the
 * scheduling fields, with the next review time passed through CommUtils.formatDate.
 */
package us.obdatia.model;

import us.obdatia.utils.CommUtils;

public class Word {
	/**
	 * 在测试过程中使用时，这些字段的值表示用户学习此单词后产生的结果
	 */
	long next_m_time = 0;        //下次记忆时间
	int numMemory = 0;            //记忆次数
	int total_m_count = 0;       //总记忆次数
	int level = 0;				//记忆等级
	int total_memory_seconds = 0; //单词总记忆秒数,用于统计
	/**
	 * isInit and isReviewWord both start false and change only through their setters; nothing in
	 * this class derives them from the counters.
	 */
	boolean isInit = false;
	/**
	 * currSpendTime and currStartTime are independent plain fields here; this class does no
	 * elapsed-time arithmetic between them.
	 */
	int currSpendTime; //当前答题需要花费的时间
	
	int numRightMemory = 0;
	int answerState; //当前单词答案状态
	String aud;       //声音文件地址
	String ulid;      //课程ID
	String word;      //单词字面
	String exp;       //单词解释
	String imgUrl;    //图片URL
	String pron;      //单词发音
	long curr_m_time; //当前记忆时间
	String detail;    //发散信息
	String ec;       //例句
	String wid;
	boolean isReviewWord = false;
	public boolean isReviewWord() {
		return isReviewWord;
	}

	public void setReviewWord(boolean isReviewWord) {
		this.isReviewWord = isReviewWord;
	}

	public long getCurrStartTime() {
		return currStartTime;
	}

	public void setCurrStartTime(long currStartTime) {
		this.currStartTime = currStartTime;
	}

	/**
	 * Declared after the accessors that use it; it has no initializer, so it defaults to 0 until
	 * setCurrStartTime is called.
	 */
	long currStartTime;
	String rid;
	
	public int getCurrSpendTime() {
		return currSpendTime;
	}
	
	public void setCurrSpendTime(int currSpendTime) {
		this.currSpendTime = currSpendTime;
	}

	public int getAnswerState() {
		return answerState;
	}

	public void setAnswerState(int answerState) {
		this.answerState = answerState;
	}
	
	public boolean isInit() {
		return isInit;
	}

	public int getNumRightMemory() {
		return numRightMemory;
	}

	public void setNumRightMemory(int numRightMemory) {
		this.numRightMemory = numRightMemory;
	}
	
	public int getNumMemory() {
		return numMemory;
	}

	public void setNumMemory(int numMemory) {
		this.numMemory = numMemory;
	}

	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}

	/**
	 * The word id is assigned only here and has no setter, so it identifies the object for its
	 * whole life.
	 */
	public Word(String word_id){
		wid = word_id;
	}
	
	public String getPron() {
		return pron;
	}

	public void setPron(String pron) {
		this.pron = pron;
	}
	
	public String getAud() {
		return aud;
	}

	public void setAud(String aud) {
		this.aud = aud;
	}
	
	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	public void setDetail(String detail){
		this.detail = detail;
	}
	
	public String getDetail(){
		return detail;
	}

	public String getWord() {
		return word;
	}
	public void setWord(String word) {
		this.word = word;
	}
	
	public String getEc() {
		return ec;
	}

	public void setEc(String ec) {
		this.ec = ec;
	}
	
	
	public String getUlid() {
		return ulid;
	}

	public void setUlid(String ulid) {
		this.ulid = ulid;
	}
	
	public long getCurr_m_time() {
		return curr_m_time;
	}
	public void setCurr_m_time(long curr_m_time) {
		this.curr_m_time = curr_m_time;
	}
	public long getNext_m_time() {
		return next_m_time;
	}
	public void setNext_m_time(long next_m_time) {
		this.next_m_time = next_m_time;
	}
	public int getTotal_m_count() {
		return total_m_count;
	}
	public void setTotal_m_count(int total_m_count) {
		this.total_m_count = total_m_count;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getTotal_memory_seconds() {
		return total_memory_seconds;
	}
	public void setTotal_memory_seconds(int total_memory_seconds) {
		this.total_memory_seconds = total_memory_seconds;
	}
	
	public String getWid() {
		return wid;
	}
	
	public String getRid() {
		return rid;
	}
	
	public void setRid(String rid) {
		this.rid = rid;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Tag names are shortened: mc is numMemory, nmt the next review time (printed as null when
		// it is 0), tmc total_m_count and tmt total_memory_seconds; exp, pron and the media fields
		// are not included.
		sb.append("<word>◆").append(word)
		 .append("<ec>◆").append(ec)
		.append("<level>◆").append(level)
		.append("<mc>◆").append(numMemory)
		.append("<nmt>◆").append(CommUtils.formatDate(next_m_time))
		.append("<tmc>◆").append(total_m_count)
		.append("<tmt>◆").append(total_memory_seconds);
		return sb.toString();
	}
}
