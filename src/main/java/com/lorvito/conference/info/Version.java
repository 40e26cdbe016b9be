/*
 * Holds version, versionUrl, file_size and error as strings, null until set. The version is text,
 * so comparing it with the installed one is left to the caller.
 */
package com.lorvito.conference.info;

/**
 * 版本信息
 */
public class Version {
	private String version;
	private String versionUrl;
	private String file_size;
	private String error;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersionUrl() {
		return versionUrl;
	}

	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}

	public void setFile_size(String file_size) {
		this.file_size = file_size;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
