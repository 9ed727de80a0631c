/*
 * Holds a list of action ids joined by a single operator and renders them as an infix string.
 */
package com.jalbenix.app.quarkifihome.service.model;

import java.util.ArrayList;
import java.util.List;

public class ActionExpression {

    private String op = "";
    private List<String> actionIds;

    public ActionExpression(){
        this.op = "";
        actionIds = new ArrayList<String>();
    }

    /**
     * Returns the live list, so ids a caller adds become part of this expression.
     */
    public List<String> getActionIds() {
        return actionIds;
    }

    public String getOp() {
        return op;
    }

    @Override
    public String toString() {
        StringBuffer propertyString = new StringBuffer();
        // The separator is only added once the buffer is non-empty: [a,b,c] with op "AND" gives "a
        // AND b AND c", an empty list gives "", and a leading "" id makes the next id follow with
        // no operator.
        for(String actionId: actionIds){
            if(propertyString.toString().length()==0){
                propertyString.append(actionId);
            }
            else {
                propertyString.append(" "+op+" ");
                propertyString.append(actionId);
            }
        }
        return propertyString.toString();
    }

    /**
     * Stores the caller's list as given, so later changes to that list show up in the expression.
     */
    public ActionExpression(String op, List<String> actionIds) {
        this.op = op;
        this.actionIds = actionIds;
    }
}
