/*
 * Shared static map from device id to the DeviceRegulator tracking that device's pending switch
 * request, plus the progress states such a request can be in.
 */
package com.jalbenix.app.quarkifihome.service.network.controller;

import java.util.concurrent.ConcurrentHashMap;

public class SwitchStateMap {

	public enum ProgressType {
		POSTED, NOT_LOGGED, ACKNOWLEDGED, NOT_ENABLED, WAITING_NOTIF, OFFLINE, COMPLETE, NETWORK_UNAVAILABLE
	}

	/**
	 * DeviceRegulator and DeviceActionFollower each remove a device's entry here when they run.
	 */
	public static ConcurrentHashMap<String, DeviceRegulator> stateMap = new ConcurrentHashMap<String, DeviceRegulator>();

}
