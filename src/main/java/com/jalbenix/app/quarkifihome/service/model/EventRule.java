/*
 * Holds one rule as a serializable bean and reads its rule string only when asked. The text after
 * the literal " TRIGGER " is treated as action ids joined by AND or OR. getActionExpression turns
 * those ids into an ActionExpression. getDetailedActionRule looks the ids up through
 * StorageHandler's action storage and joins the action texts. setActionExpression writes an
 * expression back into the same position. The no-argument constructor sets the strings to empty
 * and active to false, so the parsers meet a null rule only if setRule or the full constructor
 * supplies one.
 */
package com.jalbenix.app.quarkifihome.service.model;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class EventRule implements Serializable {

    private String propertyId;
    private String ruleId;
    private String ruleName;
    private String rule;
    private String trigger = "";
    private JSONArray devices = new JSONArray();
    private Boolean active;
    private int synchState = 0;

    public EventRule(){
        propertyId = "";
        ruleId = "";
        ruleName = "";
        rule = "";
        active = false;
    }

    /**
     * Example: for rule "X TRIGGER a1 AND a2" the split gives two chunks, the trigger part
     * contains AND, and it splits on " AND " into [a1, a2]. With neither AND nor OR, the whole
     * trigger part becomes one id with an empty operation. If " TRIGGER " is missing or appears
     * twice, the split does not give exactly two chunks, and an ActionExpression from the
     * no-argument constructor is returned.
     */
    public ActionExpression getActionExpression(){
        ActionExpression actionExpression = new ActionExpression();
        String[] strChunk= rule.split(" TRIGGER ");
        if(strChunk.length == 2){
            String[] actionIds;
            String triggerExpression = strChunk[1];
            String actionOperation= "AND";
            // AND is tested first, so a trigger holding both words is split on " AND " only.
            if(-1 == triggerExpression.indexOf(actionOperation)){
                if(-1 != triggerExpression.indexOf("OR")){
                    actionOperation="OR";
                }
                else{
                    actionOperation="";
                }
            }
            if(!"".equals(actionOperation)){
                actionIds = triggerExpression.split(" "+actionOperation+" ");
            }
            else{
                actionIds = new String[1];
                actionIds[0] = triggerExpression;
            }
            actionExpression = new ActionExpression(actionOperation, new ArrayList<>(Arrays.asList(actionIds)));

        }
        return actionExpression;
    }


    public Boolean getActive() {
        return active;
    }

    /**
     * Parses the ids the same way as getActionExpression. It then fetches the Action objects for
     * propertyId and those ids, and joins each action's text with the operator. Example: ids [a1,
     * a2] with AND, whose actions read "on" and "off", give "on AND off". Without exactly one
     * TRIGGER split the result is an empty string. The order and count of the parts follow what
     * the action storage returns.
     */
    public String getDetailedActionRule(){
        String actionRule="";
        String[] strChunk= rule.split(" TRIGGER ");
        if(strChunk.length == 2){
            String  triggerExpression = strChunk[1];
            String actionOperation= "AND";
            if(-1 == triggerExpression.indexOf(actionOperation)){
                if(-1 != triggerExpression.indexOf("OR")){
                    actionOperation="OR";
                }
                else{
                    actionOperation="";

                }
            }
            String[] actionIds;
            if(!"".equals(actionOperation)){
                actionIds = triggerExpression.split(" "+actionOperation+" ");
            }
            else{
                actionIds = new String[1];
                actionIds[0] = triggerExpression;
            }
            List<Action> actions = StorageHandler.getInstance().getActionsStorage().getActions(propertyId, Arrays.asList(actionIds));
            StringBuffer buffer = new StringBuffer();
            for(Action action: actions){
                // An empty buffer marks the first action, so no operator goes before it. If an
                // action's text is empty, the buffer stays empty and the next action is also
                // written without an operator.
                if(buffer.toString().length() == 0){
                    buffer.append(action.getAction());
                }
                else{
                    buffer.append(" "+actionOperation+" ");
                    buffer.append(action.getAction());
                }
            }
            actionRule = buffer.toString();
        }
        return actionRule;
    }


    public JSONArray getDevices() {
        return devices;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public String getRule() {
        return rule;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public int getSynchState() {
        return synchState;
    }

    public String getTrigger() {
        return trigger;
    }

    /**
     * Swaps the text after " TRIGGER " for the expression's toString. String.replace changes every
     * occurrence of that text anywhere in the rule, not only the tail. Nothing changes unless the
     * rule splits into exactly two chunks.
     */
    public void setActionExpression(ActionExpression actionExpression){
        String actionExpr = actionExpression.toString();
        String[] strChunk= rule.split(" TRIGGER ");
        if(strChunk.length == 2){
                rule = rule.replace(strChunk[1], actionExpr);
            }
    }


    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setDevices(JSONArray devices) {
        this.devices = devices;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public void setSynchState(int synchState) {
        this.synchState = synchState;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    @Override
    public String toString() {
        return "[propertyId=" + propertyId + ", ruleId=" + ruleId + ", ruleName=" + ruleName + ", rule=" + rule + ", active=" + active + "]";
    }

    public EventRule(String propertyId, String ruleId, String ruleName, String rule, Boolean active) {
        this.propertyId = propertyId;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.rule = rule;
        this.active = active;
    }
}
