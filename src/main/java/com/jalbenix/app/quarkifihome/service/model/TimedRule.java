/*
 * Holds one scheduled rule of a property: a "HH:MM" time string, days, period, active and repeat
 * flags, and a rule string of action ids joined by " AND " or " OR ". Identity is the composite
 * key propertyId + "#$#" + ruleId, which equals, hashCode and getKey all build the same way.
 * getActionExpression and getDetailedActionRule parse the rule string identically; the latter then
 * resolves each token through the action storage into readable action text. The no-argument
 * constructor is the one Room uses, since the other is marked @Ignore.
 */
package com.jalbenix.app.quarkifihome.service.model;

import androidx.room.Ignore;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class TimedRule implements Serializable {

    private String propertyId;
    private String ruleId;
    private String ruleName;
    private String time;
    private String days;
    /**
     * Defaults to "" so parsing never meets a null rule on a freshly built instance.
     */
    private String rule = "";
    private Integer period;
    private Boolean active;
    /**
     * Starts as an empty array, so callers get a non-null value until setDeviceObjects replaces
     * it.
     */
    private JSONArray deviceObjects = new JSONArray();
    private boolean cloudsynch = false;
    private int synchState = 0;
    private boolean repeat;

    public TimedRule() {
        propertyId = "";
        ruleId = "";
        ruleName = "";
        time = "";
        days = "";
        period = 0;
        rule = "";
        repeat = false;
        active = false;
    }

    @Ignore
    public TimedRule(String propertyId, String ruleId, String ruleName, String time
                    , String days, int period, String rule, boolean repeat, boolean active) {
        this.propertyId = propertyId;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.time = time;
        this.days = days;
        this.period = period;
        this.rule = rule;
        this.repeat = repeat;
        this.active = active;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only the composite key; two rules with the same property and rule id
        // but different times or actions are equal.
        TimedRule rule = (TimedRule) obj;
        String key = propertyId + "#$#" + ruleId;
        String inkey = rule.getPropertyId() + "#$#" + rule.getRuleId();
        return key.equals(inkey);
    }

    /**
     * The operator is chosen by substring search: "AND" anywhere wins, otherwise "OR", otherwise
     * none. Example: "a1 OR a2" gives operator OR and tokens [a1, a2]; "a1" gives operator "" and
     * a single token; an empty rule gives one empty token.
     */
    public ActionExpression getActionExpression() {
        ActionExpression expression = new ActionExpression();
        String operator = "AND";
        if (rule.indexOf("AND") == -1) {
            if (rule.indexOf("OR") != -1) operator = "OR";
            else operator = "";
        }
        String[] tokens;
        if (!"".equals(operator)) tokens = rule.split(" " + operator + " ");
        else {
            tokens = new String[1];
            tokens[0] = rule;
        }
        expression = new ActionExpression(operator, new ArrayList<>(Arrays.asList(tokens)));
        return expression;
    }

    public Boolean getActive() {
        return active;
    }

    public String getDays() {
        return days;
    }

    /**
     * Parses the rule as getActionExpression does, asks the action storage for this property's
     * actions matching the tokens, and joins each action's text with the same operator. Example:
     * "a1 AND a2" yields the text of a1, then " AND ", then the text of a2.
     */
    public String getDetailedActionRule() {
        String operator = "AND";
        if (rule.indexOf("AND") == -1) {
            if (rule.indexOf("OR") != -1) operator = "OR";
            else operator = "";
        }
        String[] tokens;
        if (!"".equals(operator)) tokens = rule.split(" " + operator + " ");
        else {
            tokens = new String[1];
            tokens[0] = rule;
        }
        List<Action> actions = StorageHandler.getInstance().getActionsStorage().getActions(propertyId, Arrays.asList(tokens));
        StringBuffer buff = new StringBuffer();
        for (Iterator<Action> iter = actions.iterator(); iter.hasNext(); ) {
            Action act = iter.next();
            if (buff.toString().length() == 0) buff.append(act.getAction());
            else {
                buff.append(" " + operator + " ");
                buff.append(act.getAction());
            }
        }
        return buff.toString();
    }

    public JSONArray getDeviceObjects() {
        return deviceObjects;
    }

    /**
     * Splits time on ":" and parses the first part, so "07:30" gives 7. An empty or non-numeric
     * time throws NumberFormatException.
     */
    public int getHours() {
        String[] part = time.split(":");
        return Integer.parseInt(part[0]);
    }

    public String getKey() {
        return propertyId + "#$#" + ruleId;
    }

    /**
     * "07:30" gives 30; a time without ":" has no second part and throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getMinutes() {
        String[] part = time.split(":");
        return Integer.parseInt(part[1]);
    }

    public Integer getPeriod() {
        return period;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public boolean getRepeat() {
        return repeat;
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

    public String getTime() {
        return time;
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, which compares the same composite string.
        return (propertyId+"#$#"+ruleId).hashCode();
    }

    public boolean isCloudsynch() {
        return cloudsynch;
    }

    public void setActionExpression(ActionExpression expression) {
        // The stored rule becomes whatever text the expression's toString produces, which
        // getActionExpression later parses back.
        rule = expression.toString();
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setCloudsynch(boolean cloudsynch) {
        this.cloudsynch = cloudsynch;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setDeviceObjects(JSONArray deviceObjects) {
        this.deviceObjects = deviceObjects;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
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

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Leaves out deviceObjects, repeat, cloudsynch and synchState.
        StringBuffer buff = new StringBuffer();
        buff.append("[");
        buff.append("propertyId=" + propertyId);
        buff.append(", ruleId=" + ruleId);
        buff.append(", ruleName=" + ruleName);
        buff.append(", time=" + time);
        buff.append(", days=" + days);
        buff.append(", rule=" + rule);
        buff.append(", period=" + period);
        buff.append(", active=" + active);
        buff.append("]");
        return buff.toString();
    }

    /**
     * Same parsing as getHours() but on a caller-supplied "HH:MM" string instead of this rule's
     * time.
     */
    public int getHours(String timestamp) {
        String[] part = timestamp.split(":");
        return Integer.parseInt(part[0]);
    }

    public int getMinutes(String timestamp) {
        String[] part = timestamp.split(":");
        return Integer.parseInt(part[1]);
    }
}
