/*
 * Stores EventRule objects in the SnappyDB store "eventRules" under composite keys made of the
 * propertyId, then "#$#", then the ruleId, and keeps the DeviceCache rule map in step with the
 * store. Writes and deletes touch both the store and the cache; getAllEventRules(propertyId) loads
 * one property's rules from disk and refreshes the cache, while both getEventRules overloads
 * answer only from the cache. Every disk operation opens the store, works and closes it while
 * locked on the constructor's Context, so these run one at a time against other holders of that
 * object. SnappyDB failures are logged and swallowed, so callers get an empty or partial list
 * rather than an exception.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.EventRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class SnappyEventRulesStorage implements EventRulesStorage {
    private static final String logTag = "SnappyEventRulesStorage";
    /**
     * Handle from the latest open; shutdown closes it if it is set.
     */
    private DB database;
    private Context context;

    public SnappyEventRulesStorage(Context context) {
        this.context = context;
    }

    @Override
    public void addEventRule(EventRule rule) {
        synchronized(context) {
            try {
                database = DBFactory.open(context, "eventRules");
                try {
                    // For example, property "p1" and rule "r7" give key "p1#$#r7"; the same key is
                    // used in both the store and the cache, so a later add with the same pair
                    // overwrites the earlier rule.
                    String key = rule.getPropertyId() + "#$#" + rule.getRuleId();
                    database.put(key, rule);
                    DeviceCache.getInstance().putEventRule(key, rule);
                } finally {
                    // Closing in finally still lets a put failure reach the catch; the cache is
                    // updated only after put succeeds.
                    database.close();
                }
            } catch (SnappydbException e) {
                Log.e(logTag, "failed to add event rules");
            }
        }
    }

    /**
     * Deletes each listed rule by its composite key from disk and from the cache map; an empty
     * list only opens and closes the store.
     */
    @Override
    public void deleteEventRules(List<EventRule> eventRules) {
        synchronized(context) {
            try {
                database = DBFactory.open(context, "eventRules");
                for (EventRule rule : eventRules) {
                    String key = rule.getPropertyId() + "#$#" + rule.getRuleId();
                    // Each rule is removed from disk and cache before the next one, so an
                    // exception part way through leaves earlier rules removed and later ones
                    // untouched.
                    database.del(key);
                    DeviceCache.getInstance().getEventRuleMap().remove(key);
                }
                database.close();
            } catch (SnappydbException e) {
                Log.e(logTag, "failed to add event rules");
            }
        }
    }

    @Override
    public List<EventRule> getAllEventRules(String propertyId) {
        Log.d(logTag, "getEventRules(" + propertyId + ")");
        List<EventRule> eventRules = new ArrayList<>();
        synchronized(context) {
            try {
                database = DBFactory.open(context, "eventRules");
                KeyIterator i = database.allKeysIterator();
                try {
                    while (i.hasNext()) {
                        String key = i.next(1)[0];
                        // Keys are stored as propertyId#$#ruleId
                        if (key.indexOf(propertyId + "#$#") == 0) {
                            EventRule rule = database.getObject(key, EventRule.class);
                            eventRules.add(rule);
                            // Each rule read from disk refreshes its cache entry, which
                            // getEventRules(propertyId) later serves.
                            DeviceCache.getInstance().putEventRule(key, rule);
                        }
                    }
                } finally {
                    // Each close error is ignored separately, so a failing iterator close does not
                    // keep the store from being closed.
                    try {
                        i.close();
                    } catch (Exception e1) {
                    }
                    try {
                        database.close();
                    } catch (Exception e) {
                    }
                }
            } catch (SnappydbException e) {
                Log.e(logTag, "failed to get event rules, propertyId:" + propertyId + ", exception:" + e.getMessage());
            }
            return eventRules;
        }
    }

    /**
     * Answers only from DeviceCache, so rules are found here only after an add, an update or
     * getAllEventRules(propertyId) has cached them.
     */
    @Override
    public List<EventRule> getEventRules(String propertyId) {
        Log.d(logTag, "getEventRules(" + propertyId + ")");
        return DeviceCache.getInstance().getEventRules(propertyId);
    }

    /**
     * Loads every rule of every property from disk; unlike the per-property variant it leaves the
     * cache untouched.
     */
    @Override
    public List<EventRule> getAllEventRules() {
        Log.d(logTag, "getAllEventRules");
        List<EventRule> eventRules = new ArrayList<>();
        synchronized(context) {
            try {
                database = DBFactory.open(context, "eventRules");
                KeyIterator i = database.allKeysIterator();
                try {
                    while (i.hasNext()) {
                        String[] rules = i.next(1);
                        EventRule rule = database.getObject(rules[0], EventRule.class);
                        eventRules.add(rule);
                    }
                } finally {
                    try {
                        i.close();
                    } catch (Exception e1) {
                    }
                    try {
                        database.close();
                    } catch (Exception e) {
                    }
                }
            } catch (SnappydbException e) {
                Log.e(logTag, "failed to get all event rules, exception:" + e.getMessage());
            }
            return eventRules;
        }
    }

    /**
     * Only the first three arguments reach the cache lookup; event appears only in the log line.
     */
    @Override
    public List<EventRule> getEventRules(String ssid, String networkId, String propertyId, String event) {
        Log.d(logTag, "getEventRules(" + ssid + ", " + networkId + ", " + propertyId + ", " + event + ")");
        // Called as (propertyId, sub-device id, trigger, type).
        return DeviceCache.getInstance().getEventRules(ssid, networkId, propertyId);
    }

    /**
     * Saves each rule under its composite key, overwriting any stored rule with the same property
     * and rule id, and updates the cache after each put.
     */
    @Override
    public void updateEventRules(List<EventRule> eventRules) {
        synchronized(context) {
            try {
                database = DBFactory.open(context, "eventRules");
                try {
                    for(EventRule rule: eventRules) {
                        String key = rule.getPropertyId() + "#$#" + rule.getRuleId();
                        database.put(key, rule);
                        DeviceCache.getInstance().putEventRule(key, rule);
                    }
                } finally {
                    database.close();
                }
            } catch (SnappydbException e) {
                Log.e(logTag, "failed to update event rules, exception:" + e.getMessage());
            }
        }
    }

    @Override
    public void removeAll() {
        synchronized(context) {
            try {
                // Keys are collected first and deleted only after the iterator is closed, so the
                // store is not changed while it is being iterated.
                List<String> obsolete = new ArrayList<>();
                database = DBFactory.open(context, "eventRules");
                KeyIterator i = database.allKeysIterator();
                try {
                    while (i.hasNext()) {
                        obsolete.add(i.next(1)[0]);
                    }
                } finally {
                    try {
                        i.close();
                    } catch (Exception ex) {
                    }
                    for (String key: obsolete)
                        database.del(key);

                    // The whole cached rule map is cleared, not only the keys that were deleted.
                    DeviceCache.getInstance().getEventRuleMap().clear();

                    database.close();
                }
            } catch (Exception ex) {
                Log.e(logTag, "failed to remove all the objects from eventRulesDB, ex:" + ex.getMessage());
            }
        }
    }

    /**
     * Closes the last opened handle if there is one, logging any error.
     */
    @Override
    public void shutdown() {
        synchronized(context) {
            try {
                if (database != null) database.close();
            } catch (SnappydbException e) {
                Log.e(logTag, "failed to close eventRules db, exception:" + e.getMessage());
            }
        }
    }
}
