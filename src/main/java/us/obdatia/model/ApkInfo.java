/*
 * Plain data holder for an offered version: its name, url and description, each null until its
 * setter runs and stored without any check.
 */
package us.obdatia.model;

/**
 * The version on offer, as the server's app info file describes it.
 */
public class ApkInfo {
	private String versionName;
	private String url;
	private String desc;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
