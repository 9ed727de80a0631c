/*
 * Declares storage of one SynchReport per user name, although removal takes no user name.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.model.SynchReport;

public interface SynchStorage {
    void setLastSynch(String userName, SynchReport report);

    SynchReport getLastSynch(String userName);

    void removeLastSynch();

    void shutdown();
}
