/*
 * Serializable summary of one synchronization pass. It holds counts of devices and properties
 * added, modified and deleted, an error code, a timestamp and an optional list of OperationState
 * entries. The six-count constructor stamps the current time. The error-code constructor and the
 * no-argument constructor leave every count and the timestamp at 0. No constructor fills the
 * operation list, so it stays null until setOperationStateList is called.
 */
package com.jalbenix.app.quarkifihome.service.model;

import androidx.room.Ignore;

import java.io.Serializable;
import java.util.List;

public class SynchReport implements Serializable {

    private int devicesDeleted = 0;
    private int devicesAdded = 0;
    private int devicesModified = 0;
    private int propertyAdded = 0;
    private int propertyModified = 0;
    private int propertyDeleted = 0;
    private int errorCode = 0;
    private long timestamp;
    private List<OperationState> operationStateList;

    public SynchReport(){
    }

    public int getDevicesAdded() {
        return devicesAdded;
    }

    public int getDevicesDeleted() {
        return devicesDeleted;
    }

    public int getDevicesModified() {
        return devicesModified;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<OperationState> getOperationStateList() {
        return operationStateList;
    }

    public int getPropertyAdded() {
        return propertyAdded;
    }

    public int getPropertyDeleted() {
        return propertyDeleted;
    }

    public int getPropertyModified() {
        return propertyModified;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDevicesAdded(int devicesAdded) {
        this.devicesAdded = devicesAdded;
    }

    public void setDevicesDeleted(int devicesDeleted) {
        this.devicesDeleted = devicesDeleted;
    }

    public void setDevicesModified(int devicesModified) {
        this.devicesModified = devicesModified;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setOperationStateList(List<OperationState> operationStateList) {
        this.operationStateList = operationStateList;
    }

    public void setPropertyAdded(int propertyAdded) {
        this.propertyAdded = propertyAdded;
    }

    public void setPropertyDeleted(int propertyDeleted) {
        this.propertyDeleted = propertyDeleted;
    }

    public void setPropertyModified(int propertyModified) {
        this.propertyModified = propertyModified;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Argument order is deleted, added, modified for devices but added, modified, deleted for
     * properties, so callers must match positions with care. timestamp is set from
     * System.currentTimeMillis, in milliseconds since the epoch.
     */
    @Ignore
    public SynchReport(int devicesDeleted, int devicesAdded, int devicesModified, int propertyAdded, int propertyModified, int propertyDeleted){
        this.devicesDeleted = devicesDeleted;
        this.devicesAdded = devicesAdded;
        this.devicesModified = devicesModified;
        this.propertyAdded = propertyAdded;
        this.propertyModified = propertyModified;
        this.propertyDeleted = propertyDeleted;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Marks a failed pass. Only errorCode is set, so the counts stay 0 and timestamp stays 0
     * unless setTimestamp is called afterward.
     */
    @Ignore
    public SynchReport(int errorCode){
        this.errorCode = errorCode;
    }
}
