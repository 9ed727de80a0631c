/*
 * Keeps the two curtain switches from both being on. It compares the current and requested JSON
 * states, and when one side is requested on while the other is currently on, it turns the other
 * side off.
 */
package com.jalbenix.app.quarkifihome.util;

import android.util.Log;

import org.json.JSONObject;

public class SwitchCurtainToggleChecker {
    public static String getCorrectState(String cstate, String ustate)
    {
        try{
            JSONObject curr_state = new JSONObject(cstate);
            JSONObject updated_state = new JSONObject(ustate);
            String curr_state1 = String.valueOf(curr_state.get("switch_1"));
            String curr_state2 = String.valueOf(curr_state.get("switch_2"));
            String updated_state1 = String.valueOf(updated_state.get("switch_1"));
            String updated_state2 = String.valueOf(updated_state.get("switch_2"));
            //switching one side on while the other is on turns the other side off
            if(curr_state1.equals("1") && updated_state2.equals("1"))
            {
                updated_state2 = "1";
                updated_state1 = "0";
            }
            // Example: current {switch_1:1, switch_2:0} and requested {switch_1:1, switch_2:1}.
            // The first check gives switch_1 "0" and switch_2 "1", and this check is skipped.
            // Output values are always strings.
            if(curr_state2.equals("1") && updated_state1.equals("1"))
            {
                updated_state1 = "1";
                updated_state2 = "0";
            }
            JSONObject correct_updated_state = new JSONObject();
            correct_updated_state.put("switch_1",updated_state1);
            correct_updated_state.put("switch_2",updated_state2);
            return correct_updated_state.toString();
        }
        catch (Exception e)
        {
            Log.e("Error curtain state",e.getMessage());
        }
        // Reached only after an exception, such as invalid JSON or a missing switch key, and
        // returns the request unchanged.
        return ustate;
    }
}
