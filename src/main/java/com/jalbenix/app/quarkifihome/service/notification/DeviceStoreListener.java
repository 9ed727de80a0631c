/*
 * Callback contract for observers of device store changes: additions, deletions, state and detail
 * changes, connects, disconnects and readiness.
 */
package com.jalbenix.app.quarkifihome.service.notification;

import com.jalbenix.app.quarkifihome.service.model.Device;

public interface DeviceStoreListener {

		public void deviceAdded(Device dev);
	    public void deviceDeleted(Device dev);
	    public void deviceStateChanged(Device deviceInstance,String state,String value);
	    public void deviceDetailsChanged(Device deviceInstance);
	    public void deviceConnected(Device deviceInstance);
	    public void deviceDisconnected(Device deviceInstance);
	    public void fireDeviceReady(Device deviceInstance);

	
}
