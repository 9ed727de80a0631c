/*
 * Rule view that pairs a scene with a time, both strings stored as given, with no parsing or
 * checks.
 */
package com.jalbenix.app.quarkifihome.ui.model.rule;

public class SceneTimeRuleView extends RuleView{
    private String scene;
    private String time;

    public String getScene() {
        return scene;
    }

    public String getTime() {
        return time;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
