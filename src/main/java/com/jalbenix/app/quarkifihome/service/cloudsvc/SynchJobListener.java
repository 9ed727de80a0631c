/*
 * Callback pair for synch jobs; the jobs shown call only synchCompleted, passing null.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import com.jalbenix.app.quarkifihome.service.model.SynchReport;

public interface SynchJobListener {
	public void synchStarted();
	
	public void synchCompleted(SynchReport report);
}
