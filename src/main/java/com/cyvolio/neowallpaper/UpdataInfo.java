/*
 * Plain holder for one update reply. All three fields start null and are read and written only
 * through their getters and setters, with no checks, so callers handle a missing version or url
 * themselves.
 */
package com.cyvolio.neowallpaper;

/**
 * 服务器返回的更新信息：版本号、下载地址和更新内容
 */
public class UpdataInfo {
	private String version;
	private String url;
	private String description;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
