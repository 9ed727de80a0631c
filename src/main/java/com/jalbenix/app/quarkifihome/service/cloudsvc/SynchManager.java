/*
 * Singleton that hands device synch jobs to ActionExecutor and stores their reports under the key
 * mysynch. A volatile synching flag keeps a second full or list synch from starting; it is set
 * inside the synchronized full and list starts and cleared only by setComplete. Single-device,
 * detail and removal starts skip the flag. addListeners wires DeviceStore events to these starts,
 * each with a ReportSaver.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import com.jalbenix.app.quarkifihome.service.dao.SynchStorage;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import java.util.List;

public class SynchManager {
	/**
	 * Checked and set under the instance lock in startSynch but cleared by setComplete without it;
	 * volatile makes that clear visible to the next start.
	 */
	private volatile boolean synching = false;
	private static SynchManager instance = new SynchManager();
	
	private SynchManager() {}
	
	public static SynchManager getInstance() {
		return instance;
	}
	
	public void addListeners() {
		//add a device listener that sets the report to store once the job completes.
		DeviceStore.getInstance().addListener(new DeviceStoreListener() {
			
			@Override
			public void deviceStateChanged(Device device, String changeType,
					String changeValue) {}
			
			@Override
			public void deviceDisconnected(Device device) {}
			
			@Override
			public void deviceDeleted(Device device) {
				startRemoveSynch(device, new ReportSaver());

			}
			
			@Override
			public void deviceDetailsChanged(Device device) {
				startDeviceDetailsSynch(device, new ReportSaver());
			}
			
			@Override
			public void deviceConnected(Device device) {}
			
			@Override
			public void deviceAdded(Device device) {
				startSynch(device, new ReportSaver());
				// A new device also gets its actions registered with RuleSvcManager, right after
				// its synch job is handed off.
				RuleSvcManager.getInstance().addActions(device);
			}

			@Override
			public void fireDeviceReady(Device devices) {
			}
		});
	}
	
	public SynchReport getLastReport() {
		return StorageHandler.getInstance().getSynchStorage().getLastSynch("mysynch");
	}
	
	public SynchStorage getSynchStorage() {
		return StorageHandler.getInstance().getSynchStorage();
	}
	
	
	public void setComplete(SynchReport report) {
		// The flag is cleared even when storage is missing, so a later startSynch is not blocked
		// for good.
		if(StorageHandler.getInstance() == null ||
				StorageHandler.getInstance().getSynchStorage() == null) {
			this.synching = false;
			return;
		}
		
		StorageHandler.getInstance().getSynchStorage().setLastSynch("mysynch", report);
		this.synching = false;
	}
	
	public boolean startDeviceDetailsSynch(Device device, SynchJobListener reporter) {
		DeviceSynchJob dsj = new DeviceSynchJob(device, reporter);
		dsj.setOnlyDetails(true);
		ActionExecutor.execute(dsj);
		return true;
	}
	
	public boolean startRemoveSynch(Device device, SynchJobListener reporter) {
		DeviceSynchJob dsj = new DeviceSynchJob(device, reporter, true);
		ActionExecutor.execute(dsj);
		return true;
	}
	
	/**
	 * Returns false without starting anything while a full or list synch is marked as running;
	 * only setComplete clears that mark.
	 */
	public synchronized boolean startSynch(SynchJobListener reporter) {
		if(!synching) {
			synching = true;
			DeviceSynchJob dsj = new DeviceSynchJob(reporter);
			ActionExecutor.execute(dsj);
			return true;
		}
		return false;
	}
	
	/**
	 * Not guarded by the flag, so it can run alongside a full synch, and it always returns true.
	 */
	public boolean startSynch(Device device, SynchJobListener reporter) {
		DeviceSynchJob dsj = new DeviceSynchJob(device, reporter);
		ActionExecutor.execute(dsj);
		return true;
	}
	
	public synchronized boolean startSynch(List<Device> devices, SynchJobListener reporter) {
		if(!synching) {
			synching = true;
			DeviceSynchJob dsj = new DeviceSynchJob(devices, reporter);
			ActionExecutor.execute(dsj);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Stores the report but leaves the synching flag alone; it is used only for the unguarded
	 * per-device jobs.
	 */
	private class ReportSaver implements SynchJobListener {

		@Override
		public void synchCompleted(SynchReport report) {
			StorageHandler.getInstance().getSynchStorage().setLastSynch("mysynch", report);
		}

		@Override
		public void synchStarted() {}
	}
}
