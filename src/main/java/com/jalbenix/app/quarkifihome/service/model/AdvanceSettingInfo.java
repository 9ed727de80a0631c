/*
 * Mutable holder for one boolean that records whether synchronization is switched on.
 */
package com.jalbenix.app.quarkifihome.service.model;

public class AdvanceSettingInfo {

    private boolean synchKey;


    public AdvanceSettingInfo(boolean synchKey) {
        this.synchKey = synchKey;
    }

    public boolean isSynchKey() {
        return synchKey;
    }

    public void setSynchKey(boolean synchKey) {
        this.synchKey = synchKey;
    }
}
