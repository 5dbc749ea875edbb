/*
 * Records one study session against a user-lesson id. The constructor gives each session a fresh
 * random id and stamps the start time. The counters are filled in through setters as the session
 * goes on. toString renders everything as tagged text, with both times formatted by
 * CommUtils.formatDate.
 */
package us.obdatia.model;

import us.obdatia.utils.CommUtils;

public class Progress {
	
	String pid;
	String ulid;
	/**
	 * Counters start at zero; study_times has no initializer but also defaults to zero.
	 */
	int spendTime = 0;
	int study_times;
	int learn_word = 0;
	int new_word_amount = 0;
	int review_amount = 0;
	/**
	 * Captured when the object is built, so construct it at the moment the session begins, or
	 * overwrite it with setStartTime.
	 */
	long startTime = System.currentTimeMillis();
	/**
	 * Stays 0 until set, and CommUtils.formatDate turns 0 into null, so toString shows null for a
	 * session that has no end time yet.
	 */
	long endTime;
	
	public Progress(String userLessonID){
		this.ulid = userLessonID;
		// Each construction gets a new UUID string, so two Progress objects for the same ulid
		// never share a pid unless setPid overrides it.
		pid = CommUtils.createGUID();
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getUlid() {
		return ulid;
	}
	public void setUlid(String ulid) {
		this.ulid = ulid;
	}
	public int getSpendTime() {
		return spendTime;
	}
	public void setSpendTime(int spendTime) {
		this.spendTime = spendTime;
	}
	public int getStudy_times() {
		return study_times;
	}
	public void setStudy_times(int study_times) {
		this.study_times = study_times;
	}
	public int getLearn_word() {
		return learn_word;
	}
	public void setLearn_word(int learn_word) {
		this.learn_word = learn_word;
	}
	public int getNew_word_amount() {
		return new_word_amount;
	}
	public void setNew_word_amount(int new_word_amount) {
		this.new_word_amount = new_word_amount;
	}
	public int getReview_amount() {
		return review_amount;
	}
	public void setReview_amount(int review_amount) {
		this.review_amount = review_amount;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<pid>◆").append(pid).append("<ulid>◆").append(ulid)
		.append("<spendTime>◆").append(spendTime)
		.append("<study_times>◆").append(study_times)
		.append("<learn_word>◆").append(learn_word)
		.append("<new_word_amount>◆").append(new_word_amount)
		.append("<review_amount>◆").append(review_amount)
		.append("<startTime>◆").append(CommUtils.formatDate(startTime))
		.append("<endTime>◆").append(CommUtils.formatDate(endTime));
		return sb.toString();
	}
	
}
