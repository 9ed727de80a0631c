/*
 * Evaluates a parsed event rule against one trigger and, when its events hold, runs the rule's
 * actions. The constructor fixes the trigger: serial number, rule owner, id of the sub-device that
 * changed, and its previous and current values. visitOnEvent combines the event visits, each
 * comparing either those trigger values or stored device state read through getSubDeviceState. It
 * then hands each action id to ActionHandler.handleAction under the same serial number, leaving
 * sending to sendMessage.
 */
package com.jalbenix.app.quarkifihome.service.rulesvc.eventrules;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.rulesvc.actions.ActionHandler;

import java.util.Iterator;
import java.util.List;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRulesVisitorForTrigger extends AbstractParseTreeVisitor<Boolean> 
	implements EventRulesVisitor<Boolean> {
	
	private static final String TAG =  EventRulesVisitorForTrigger.class.getSimpleName(); 
	/**
	 * Passed to every handleAction call, so all changes from this evaluation land in one pending
	 * batch.
	 */
	private int serialNum = -1;
	String triggerId = "";
	/**
	 * For threshold rules both values must be Double; any other type makes the casts in
	 * visitOnAbsoluteValueSensorEvent throw.
	 */
	Object previousValue = "";
	Object currentValue = "";
    String ruleOwnerId = "";
    
    public EventRulesVisitorForTrigger(int pSeriaNum,
    		String pOwnerId, 
    		String pTriggerId, 
    		Object pPreviousValue, 
    		Object pCurrentValue) {
    	serialNum = pSeriaNum;
    	ruleOwnerId = pOwnerId;
    	triggerId = pTriggerId;
    	previousValue = pPreviousValue;
    	currentValue = pCurrentValue;
    }         
    
    /**
     * Returns the value stored under prop in the device's JSON state. It returns null when the key
     * is absent or the state is not valid JSON.
     */
    public Object getSubDeviceState(String ownerId, String deviceId, String prop) {
		Object status = null;
		try {
			Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
			String devState = device.getDeviceState();
			JSONObject object = new JSONObject(devState);
			Iterator<?> keys = object.keys();
			while(keys.hasNext()) 
			{
				String key = (String)keys.next();
				if(key.equals(prop)) 
				{
					status = object.get(key);
					break;
				}
			}
		} catch (JSONException e) 
		{
			Log.d(TAG, "exception occurred while trying to get device status, ex:" + e.getMessage());
		}				
		return status;		
	}
    
    @Override 
    public Boolean visitActions(EventRulesParser.ActionsContext ctx) { 
    	return visitChildren(ctx); 
    }

    @Override
    public Boolean visitEvents(EventRulesParser.EventsContext ctx) 
    {
        return visitChildren(ctx); 
    }       

/*
 * Evaluates the events of a rule and, if they hold, runs its actions.
 * Several events joined by AND must all hold; joined by OR, one must hold.
 */
    
    @Override
    public Boolean visitOnEvent(EventRulesParser.OnEventContext ctx) 
    {
		Log.d(TAG, "visitOnEvent(" + ctx.getText() + ")");
		EventRulesParser.EventsContext events = ctx.events();
		List<EventRulesParser.EventContext> eventList = events.event();
		Log.d(TAG, "events:" + events.getText());
		// With no events, or with a first operator other than AND or OR, the flag stays true and
		// the actions run.
		Boolean handleActionFlag = true;
		if(eventList.size() == 1)
			handleActionFlag = visit(eventList.get(0));
		else if(eventList.size() > 1)
		{
			// Only the first operator is read. The AND loop stops at the first event that fails,
			// the OR loop at the first event that holds.
			String logicalOp = events.LogicalOp(0).getText();
			if(logicalOp.equals("AND"))
			{
				for(EventRulesParser.EventContext event : eventList)
				{
					if(!visit(event))
					{
						handleActionFlag = false;
						break;
					}
				}
			}
			else if(logicalOp.equals("OR"))
			{
				handleActionFlag = false;
				for(EventRulesParser.EventContext event : eventList)
				{
					if(visit(event))
					{
						handleActionFlag = true;
						break;
					}
				}
			}
		}
		if(handleActionFlag)
		{
			// Actions run in rule order with toggle false, so each switch rule applies as written.
			for(TerminalNode node : ctx.actions().Id())
			{
				String actionId = node.getText();
				ActionHandler.getInstance().handleAction(serialNum, ruleOwnerId, actionId, false);
			}
		}
		// Returns true whatever the events gave; the outcome shows only in whether the actions
		// ran.
		return true;
    }

/*
 * Threshold events: RAISE-TO fires when the value crosses the number upwards,
 * DROP-TO when it crosses it downwards
 */
    
    @Override
     public Boolean visitOnAbsoluteValueSensorEvent(EventRulesParser.OnAbsoluteValueSensorEventContext ctx) 
     {
    	Log.d(TAG, "visitOnAbsoluteValueSensorEvent(" + ctx.getText() + ")"); 
    	Boolean handleActionFlag = false;
    	String op = ctx.OP.getText();
    	if(op.equals("RAISE-TO")) 
    	{
    		Double previousValue = (Double)this.previousValue;
    		Double currentValue = (Double)this.currentValue;
    		// Example: with RAISE-TO 30, a move from 28.5 to 30 fires. A move from 30 to 31 does
    		// not, because the value was not below 30 before.
    		Double raiseToValue = Double.parseDouble(ctx.Number().getText());   
    		if(previousValue < raiseToValue && currentValue >= raiseToValue) 
    			handleActionFlag = true;
    	} 
    	else if(op.equals("DROP-TO")) 
    	{
    		Double previousValue = (Double)this.previousValue;
    		Double currentValue = (Double)this.currentValue;
    		Double dropToValue = Double.parseDouble(ctx.Number().getText());   
    		// Example: with DROP-TO 10, a move from 12 to 10 fires. A move from 9 to 8 does not,
    		// because the value was already at or below 10.
    		if(previousValue > dropToValue && currentValue <= dropToValue) 
    			handleActionFlag = true;
    	} 
    	return handleActionFlag;
     }

/*
 * Switch events: true for the triggering sub-device, otherwise true when
 * the stored state matches SWITCH-ON / SWITCH-OFF
 */
    
    @Override
    public Boolean visitOnSwitchEvent(EventRulesParser.OnSwitchEventContext ctx) 
    {
		Log.d(TAG, "visitOnSwitchEvent(" + ctx.getText() + ")");
		Boolean handleActionFlag = false;
		
	    String id = ctx.Id().getText();
		// The id must contain a dot, since tokens[1] is read before the trigger check;
		// "hall.light" gives device "hall" and property "light".
		String tokens[] = id.split("\\."); //Device id and subDeviceName
		String deviceId = tokens[0];
		String propName = tokens[1];
		// The sub-device that caused this evaluation counts as true whatever the operator, without
		// reading its stored state.
		if(this.triggerId.equals(id))
			handleActionFlag = true;
		else
		{
			String op = ctx.OP.getText();
			if(op.equals("SWITCH-ON")) 
			{
				Object status = getSubDeviceState(this.ruleOwnerId, deviceId, propName);
				// Stored state may hold the switch value as a string or an integer, so both "1"
				// and 1 count as on. A null status from a missing key counts as neither on nor
				// off.
				if("1".equals(status) || Integer.valueOf(1).equals(status))
					handleActionFlag = true;
			} 
			else if(op.equals("SWITCH-OFF")) 
			{
				Object status = getSubDeviceState(this.ruleOwnerId, deviceId, propName);
				if("0".equals(status) || Integer.valueOf(0).equals(status))
					handleActionFlag = true;
			}
		}
		return handleActionFlag;
    }
    
/*
 * Toggle events: true for the triggering sub-device, otherwise true when
 * the stored state matches TOGGLE-HIGH / TOGGLE-LOW
 */
    
    @Override
    public Boolean visitOnToggleValueSensorEvent(EventRulesParser.OnToggleValueSensorEventContext ctx) 
    {
		Log.d(TAG, "visitOnToggleValueSensorEvent(" + ctx.getText() + ")");
		Boolean handleActionFlag = false;    	
    	String op = ctx.OP.getText();
	    String id = ctx.Id().getText();
		// Unlike the switch event, the id is split only when it is not the trigger, so a trigger
		// id without a dot still matches.
		if(this.triggerId.equals(id))
			handleActionFlag = true;
		else 
		{		
			String tokens[] = id.split("\\."); //Device id and subDeviceName
			String deviceId = tokens[0];
			String propName = tokens[1];
	    	if(op.equals("TOGGLE-HIGH")) 
	    	{
	    		Object status = getSubDeviceState(this.ruleOwnerId, deviceId, propName);
	    		// Only a JSON boolean matches here; a stored "true" string or 1 does not count as
	    		// high.
	    		if(Boolean.TRUE.equals(status))
	    			handleActionFlag = true;
			} 
	    	else if(op.equals("TOGGLE-LOW")) 
	    	{
	    		Object status = getSubDeviceState(this.ruleOwnerId, deviceId, propName);
	    		if(Boolean.FALSE.equals(status))
	    			handleActionFlag = true;
	    	}
		}
    	return handleActionFlag;
    }    

}
