package com.jalbenix.app.quarkifihome.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PrefHandler {

    private static final PrefHandler instance  = new PrefHandler();
    /**
     * Kept only in memory on the singleton, so after a process restart writing begins again at
     * slot 0, whatever slot is oldest. Each group keeps its own next slot.
     */
    private final Map<String, Integer> groupSlotIndexes = new HashMap<>();


    private PrefHandler(){}
    public static PrefHandler getInstance() {
        return instance;
    }

    //Reads a single stored value by key from the given preference group
    public String read(Activity act, String prefGroup, String key) {
        // The group name is prefixed to the preferences file name, so each group keeps its own
        // three slots.
        SharedPreferences prefs = act.getApplicationContext().getSharedPreferences(prefGroup + "my_preferences", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }


    //We will write only the last 3 values to the list and not writing the value that were already added
    public void write(Activity act, String prefGroup, String value) {
        String key1 = "0";
        String key2 = "1";
        String key3 = "2";

        String prevValue1 = read(act,prefGroup,key1);
        String prevValue2 = read(act,prefGroup,key2);
        String prevValue3 = read(act,prefGroup,key3);

        // Skips a value equal to any stored slot; empty slots never match. The value must not be
        // null, or equals throws.
        if (!(prevValue1 != null && value.equals(prevValue1))){
            if(!(prevValue2 != null && value.equals(prevValue2))){
                if(!(prevValue3 != null && value.equals(prevValue3))){
                    SharedPreferences prefs = act.getApplicationContext().getSharedPreferences(prefGroup + "my_preferences", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    // Example: A, B and C go to slots 0, 1 and 2, then D replaces A in slot 0.
                    Integer storedSlot = groupSlotIndexes.get(prefGroup);
                    int groupSlot = storedSlot != null ? storedSlot : 0;
                    editor.putString(""+groupSlot, value);
                    // overwrite initially stored 3 values
                    // first value in slot 0 , 2nd value in slot 1 and 3rd value in slot 2 and the start storing 1st value n again in slot0
                    groupSlotIndexes.put(prefGroup, (groupSlot+1)%3);
                    // commit writes synchronously on the calling thread.
                    editor.commit();
                }
            }
        }

    }

}
