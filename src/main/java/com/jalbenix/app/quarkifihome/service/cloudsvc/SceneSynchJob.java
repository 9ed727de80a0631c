/*
 * Runnable that runs one SceneOperation call for an action string, or a single-scene pull when a
 * scene id is set. It then notifies its reporter with a null report. setSceneId and setReporter
 * must be called before run to take effect.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

public class SceneSynchJob implements Runnable{
	public static final String ADD = "ADD";
	public static final String MOD = "MOD";
	public static final String DEL = "DEL";
	public static final String SYNCH = "SYNCH";
	
	public static final int LOCAL = 0;
	public static final int CLOUD_SYNCH = 1;
	
	private SynchJobListener reporter;
	private String action; 
	
	private String sceneId;
	
	public SceneSynchJob(String action) {
		this.action = action;
	}
	
	private void runAction() {
		SceneOperation so = new SceneOperation();
		
		switch(action) {
		case ADD:
			so.addEvents();
			break;
		case MOD:
			so.modEvents();
			break;
		case DEL:
			// If no scene id was set, null is passed on.
			so.delEvents(this.sceneId);
			break;
		case SYNCH:
			so.synchEvents();
			break;
		}
	}
	
	@Override
	public void run() {
		try {
			if(UserManager.getInstance().getHandler().getToken() == null)
				return;
			
			// With a scene id, any action except DEL becomes a GET of that one scene. DEL uses the
			// id to delete, and without an id the action picks the bulk operation.
			if(this.sceneId != null && !this.action.equals(SceneSynchJob.DEL)) {
				SceneOperation so = new SceneOperation();
				so.synchScene(this.sceneId);
			}else {
				this.runAction();
			}
		}finally {
			if(this.reporter != null) {
				this.reporter.synchCompleted(null);
			}
		}
	}
	
	public void setReporter(SynchJobListener listener) {
		this.reporter = listener;
	}

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}
}
