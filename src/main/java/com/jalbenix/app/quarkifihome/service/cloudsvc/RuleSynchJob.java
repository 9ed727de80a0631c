/*
 * Runnable that pushes or pulls one list of rules against the cloud, chosen by a rule TYPE and an
 * action string given at construction. The constructor files the list into one of three fields.
 * run() then checks for a login token and picks a sync method by TYPE. That method hands the list
 * to an ActionOperation, EventOperation or TimedOperation and calls the operation matching the
 * action. The reporter, if set through setReporter before run, is notified in every case.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import java.util.List;

public class RuleSynchJob implements Runnable {
	public static final String ADD = "ADD";
	public static final String MOD = "MOD";
	public static final String DEL = "DEL";
	public static final String PULL = "PULL";
	public static final String SYNCH = "SYNCH";
	
	public static final String ADDIR = "ADDIR";
	public static final String MODIR = "MODIR";
	public static final String DELIR = "DELIR";
	public static final String PULLIR = "PULLIR";
	public static final String SYNCHIR = "SYNCHIR";
	
	/**
	 * IREVENT and IRTIME use the same lists and sync methods as EVENT and TIME; the IR variants
	 * differ only through the action string, e.g. ADDIR rather than ADD.
	 */
	public enum TYPE {ACTION, EVENT, TIME, IREVENT, IRTIME};
	
	public static final int LOCAL = 0;
	public static final int CLOUD_SYNCH = 1;
	public static final int DEL_MARKED = 2;
	
	private List<?> eventRules;
	private List<?> timeRules;
	private List<?> actionRules;
	
	private SynchJobListener reporter;
	
	private String action;
	private TYPE type;
	
	/**
	 * Only the field matching type is set and the other two stay null; a null type makes this
	 * switch throw a NullPointerException.
	 */
	public RuleSynchJob(List<?> rules, String action, TYPE type) {
		switch(type) {
		case ACTION:
			this.actionRules = rules;
			break;
		case EVENT:
			this.eventRules = rules;
			break;
		case TIME:
			this.timeRules = rules;
			break;
		case IREVENT:
			this.eventRules = rules;
			break;
		case IRTIME:
			this.timeRules = rules;
			break;
		}
		
		this.action = action;
		this.type = type;
	}
	
	private void syncActions() {
		ActionOperation ao = new ActionOperation(this.actionRules);
		// Actions support only ADD, MOD, DEL and PULL; any other action string, including the IR
		// ones, falls through and does nothing.
		switch(this.action) {
		case ADD:
			ao.addActions();
			break;
		case MOD:
			ao.modActions();
			break;
		case DEL:
			ao.delActions();
			break;
		case PULL:
			ao.pullActions();
			break;
		}
	}
	
	private void syncEvents() {
		EventOperation eo = new EventOperation(this.eventRules);
		// PULLIR has no case here, so it does nothing for event rules, while syncTimeRules does
		// handle it.
		switch(this.action) {
		case ADD:
			eo.addEvents();
			break;
		case MOD:
			eo.modEvents();
			break;
		case DEL:
			eo.delEvents();
			break;
		case PULL:
			eo.pullEvents();
			break;
		case SYNCH:
			eo.synchEvents();
			break;
		case ADDIR:
			eo.addIREvents();
			break;
		case MODIR:
			eo.modIREvents();
			break;
		case DELIR:
			eo.delIREvents();
			break;
		case SYNCHIR:
			eo.synchIREvents();
			break;
		}
	}
	
	private void syncTimeRules() {
		TimedOperation to = new TimedOperation(this.timeRules);
		switch(this.action) {
		case ADD:
			to.addEvents();
			break;
		case MOD:
			to.modEvents();
			break;
		case DEL:
			to.delEvents();
			break;
		case PULL:
			to.pullEvents();
			break;
		case SYNCH:
			to.synchTimeRules();
			break;
		case ADDIR:
			to.addIREvents();
			break;
		case MODIR:
			to.modIREvents();
			break;
		case DELIR:
			to.delIREvents();
			break;
		case PULLIR:
			to.pullIREvents();
			break;
		case SYNCHIR:
			to.synchIRTimeRules();
			break;
		}
	}
	
	@Override
	public void run() {
		try {
			// Without a token nothing is synced, but the finally block below still reports
			// completion.
			if(UserManager.getInstance().getHandler().getToken() == null)
				return;
			
			switch(this.type) {
			case ACTION:
				this.syncActions();
				break;
			case EVENT:
				this.syncEvents();
				break;
			case TIME:
				this.syncTimeRules();
				break;
			case IREVENT:
				this.syncEvents();
				break;
			case IRTIME:
				this.syncTimeRules();
				break;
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

}
