/*
 * Background job that gathers a cloud report for one device and time window and hands it to a
 * listener. run skips the work when no token is stored; otherwise it builds a ReportOperation and
 * asks it for the type given to the constructor. Either way the finally block delivers a
 * SynchReport holding the collected states, which may be null.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import com.jalbenix.app.quarkifihome.service.model.OperationState;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import java.util.List;

public class ReportingJob implements Runnable {
    private String type;
    private long startTime;
    private long endTime;
    private String deviceId;
    private List<OperationState> operationStates;
    /**
     * Set through setReporter; it must be set before run for the result to be delivered.
     */
    private SynchJobListener listener;
    public static final String CONNECTIONSTATE = "CONNSTATE";
    public static final String OPERATION = "OPER";

    public ReportingJob(String type, long startTime, long endTime, String deviceId){
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceId = deviceId;
    }

    private void collectReport() {
        // A new ReportOperation for each collection starts with an empty states list and a zero
        // retry count.
        ReportOperation ro = new ReportOperation(startTime,endTime,deviceId);
        switch (type){
            case CONNECTIONSTATE:
                    operationStates = ro.getReport(CONNECTIONSTATE);
                    break;
            case OPERATION:
                operationStates = ro.getReport(OPERATION);
                break;
            default:
                break;
        }
    }


    @Override
    public void run() {
        try{
            String token = UserManager.getInstance().getHandler().getToken();
            if (token==null){
                return;
            }
            collectReport();
        }finally {
            // Because this sits in finally, the listener is called even when the token is missing
            // or collection throws, with whatever operationStates holds, null if nothing was
            // collected.
            if (listener != null){
                SynchReport report = new SynchReport();
                report.setOperationStateList(operationStates);
                listener.synchCompleted(report);
            }
        }
    }

    public void setReporter(SynchJobListener listener) {
        this.listener = listener;
    }

}
