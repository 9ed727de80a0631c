/*
 * Rule view that adds a trigger and an action to the shared rule fields, both plain strings stored
 * and returned unchanged.
 */
package com.jalbenix.app.quarkifihome.ui.model.rule;

public class EventRuleView extends RuleView{
    private String trigger;
    private String action;

    public String getAction() {
        return action;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }
}
