/*
 * Room table row describing a Wi-Fi network, keyed by its SSID, with an access string and a
 * separate key column that is not part of the primary key.
 */
package com.jalbenix.app.quarkifihome.service.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class WiFiConnectionInfo {

	private String key;
	@PrimaryKey @NonNull
	private String ssid;
	private String access;

	public WiFiConnectionInfo() {
		super();
	}

	/**
	 * Leaves key null until setKey is called.
	 */
	public WiFiConnectionInfo(String ssid, String access) {
		this.ssid = ssid;
		this.access = access;
	}

	public String getAccess() {
		return access;
	}

	public String getKey() {
		return key;
	}

	public String getSSID() {
		return ssid;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSSID(String ssid) {
		this.ssid = ssid;
	}
}
