/*
 * Rule view that holds a time and an action as strings and a period as an int. The period reads as
 * 0 until setPeriod is called, and no value is checked or converted.
 */
package com.jalbenix.app.quarkifihome.ui.model.rule;

public class TimeRuleView extends RuleView{
        private String time;
        private String action;
        private int period;
        public String getAction() {
            return action;
        }

        public int getPeriod() {
            return period;
        }

        public String getTime() {
            return time;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setPeriod(int period) {
            this.period = period;
        }


        public void setTime(String time) {
            this.time = time;
        }
}
