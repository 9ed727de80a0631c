/*
 * Stores and reads sync reports as SynchReportRM rows through the Room sync DAO from
 * RoomDBManager. Writes wrap the given SynchReport in a new row object, and reads unwrap it again.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.SynchStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.model.room.SynchReportRM;

public class RoomSynchStorage  implements SynchStorage {
    private Context context;
    public RoomSynchStorage(Context context) {
        this.context= context;
    }


    @Override
    public void removeLastSynch() {

        // The row is looked up under the fixed key "mysynch", whatever property ids other calls
        // use, and that result is passed to removeSynch.
        SynchReportRM lastSynch = RoomDBManager.getInstance(context).db.synchDao().getLastSynch("mysynch");
        RoomDBManager.getInstance(context).db.synchDao().removeSynch(lastSynch);

    }

    @Override
    public void setLastSynch(String propertyId,SynchReport lastSynch) {
        // Only the report is set on the row; this method does not store the propertyId argument.
        SynchReportRM synchReportRM = new SynchReportRM();
        synchReportRM.setSynchReport(lastSynch);
        RoomDBManager.getInstance(context).db.synchDao().setLastSynch(synchReportRM);
    }

    @Override
    public SynchReport getLastSynch(String propertyId) {
        SynchReportRM synchReportRM =  RoomDBManager.getInstance(context).db.synchDao().getLastSynch(propertyId);
        // A missing row yields null instead of a report.
        if(synchReportRM != null) {
            return synchReportRM.getSynchReport();
        }
        else {
            return null;
        }

    }

    @Override
    public void shutdown() {

    }
}
