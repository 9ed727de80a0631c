/*
 * Rule view that links a scene to a trigger, both kept as strings with no checks, on top of the
 * RuleView fields.
 */
package com.jalbenix.app.quarkifihome.ui.model.rule;

public class SceneEventRuleView extends RuleView {

    private String scene;
    private String trigger;

    public String getScene() {
        return scene;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }
}
