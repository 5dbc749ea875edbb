/*
 * Holds one lesson's descriptive fields and counters as a plain mutable bean, with a type code
 * that decides whether it is a demo lesson and a study mode that starts as the multiple-choice
 * mode from CommConst.
 */
package us.obdatia.model;

import us.obdatia.utils.CommConst;

public class Lesson {
	private String lname;
	private String lid;
	private short ltype;
	private int down;
	private int total;
	private String ulid;
	private final String LOG_TAG = "Log_Lesson";
	/**
	 * Defaults to the multiple-choice mode, so a lesson never given a mode still reports one;
	 * SelfExamMode is the other mode value in CommConst.
	 */
	private String lmode = CommConst.model_choice;
	private String lDesc;

	public String getlDesc() {
		return lDesc;
	}

	public void setlDesc(String lDesc) {
		this.lDesc = lDesc;
	}

	
	public String getLmode() {
		return lmode;
	}

	public void setLmode(String lmode) {
		this.lmode = lmode;
	}

	public String getUlid() {
		return ulid;
	}

	public void setUlid(String ulid) {
		this.ulid = ulid;
	}

	/**
	 * Type code 0 means demo, and since ltype defaults to 0, a newly built Lesson counts as a demo
	 * until setLtype assigns another code.
	 */
	public boolean isDemoCourse() {
		return ltype == 0;
	}
	
	public String getLname() {
		return lname;
	}

	public void setLname(String lname) {
		this.lname = lname;
	}

	public String getLid() {
		return lid;
	}

	public void setLid(String lid) {
		this.lid = lid;
	}

	public short getLtype() {
		return ltype;
	}

	public void setLtype(short ltype) {
		this.ltype = ltype;
	}

	public int getDown() {
		return down;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public String toString() {
		// Produces tagged pairs such as <lmode>MultiChoiceMode<ulid>...; lDesc is left out, and
		// unset string fields print as the text null.
		StringBuffer sb = new StringBuffer();
		sb.append("<lmode>").append(lmode).append("<ulid>").append(ulid)
				.append("<lid>").append(lid).append("<lname>").append(lname)
				.append("<ltotal>").append(total).append("<ldown>").append(down)
				.append("<ltype>").append(ltype);
		return sb.toString();
	}
}
