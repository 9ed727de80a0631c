/*
 * Persists timed rules as TimedRuleRM rows keyed by property id, the separator "#$#" and rule id,
 * and mirrors them in the DeviceCache time-rule map. Adds, updates and deletes change both the
 * database and the cache. getTimedRule and getTimedRules read only the cache, so they see rules
 * written through this class or loaded by getAllTimedRules for a specific property.
 * getAllTimedRules reads the database and selects rows by key prefix when it is given a property
 * id.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.TimedRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.model.room.TimedRuleRM;

import java.util.ArrayList;
import java.util.List;

public class RoomTimedRulesStorage implements TimedRulesStorage {


    private Context context;
    public RoomTimedRulesStorage(Context context) {
        this.context=context;
    }

    @Override
    public void addTimedRules(List<TimedRule> timedRules) {


        for(TimedRule timedRule:timedRules) {
            // Null entries are skipped, so the other rules in the list are still stored.
            if(timedRule == null) continue;
            // For property "p1" and rule "r7" the key is "p1#$#r7", and getAllTimedRules finds the
            // rules of a property by the prefix "p1#$#".
            String key = timedRule.getPropertyId()+"#$#"+timedRule.getRuleId();
            TimedRuleRM timedRuleRM = new TimedRuleRM();
            timedRuleRM.setKey(key);
            timedRuleRM.setPropId(timedRule.getPropertyId());
            timedRuleRM.setTimedRule(timedRule);


            RoomDBManager.getInstance(context)
                    .db.timedRulesDao().addTimedRule(timedRuleRM);
            DeviceCache.getInstance().putTimeRule(key, timedRule);
        }

    }

    @Override
    public void deleteTimedRules(List<TimedRule> timedRules) {

        // The rows are collected and then removed with one DAO call, after every matching cache
        // entry has been dropped.
        List<TimedRuleRM> timedRuleRMList = new ArrayList<>();
        for(TimedRule timedRule:timedRules) {
            String key = timedRule.getPropertyId()+"#$#"+timedRule.getRuleId();

            TimedRuleRM timedRuleRM = new TimedRuleRM();
            timedRuleRM.setKey(key);
            timedRuleRM.setPropId(timedRule.getPropertyId());
            timedRuleRM.setTimedRule(timedRule);

            timedRuleRMList.add(timedRuleRM);
            DeviceCache.getInstance().getTimeRuleMap().remove(key);
        }
        RoomDBManager.getInstance(context)
                .db.timedRulesDao().deleteTimedRules(timedRuleRMList);
    }

    @Override
    public List<TimedRule> getAllTimedRules(String propertyId) {


        // With no property id, every row is returned and the cache is not refreshed.
        if(propertyId == null || "".equals(propertyId)) {
            List<TimedRuleRM> timedRuleRMList =  RoomDBManager.getInstance(context)
                    .db.timedRulesDao().getAllTimedRules();
            List<TimedRule> timedRules = new ArrayList<>();
            if(timedRuleRMList != null) {
                for(TimedRuleRM timedRuleRM:timedRuleRMList ) {
                    timedRules.add(timedRuleRM.getTimedRule());
                }
            }
            return timedRules;
        }
        else {
            // Ending the prefix with the separator means "p1#$#" is not a prefix of a key such as
            // "p10#$#r7".
            String searchTerm = propertyId+"#$#";
            List<TimedRuleRM> timedRuleRMList = RoomDBManager.getInstance(context)
                    .db.timedRulesDao().getTimedRuleKeyStartWith(searchTerm);
            List<TimedRule> timedRules = new ArrayList<>();
            if(timedRuleRMList != null) {
                for(TimedRuleRM timedRuleRM:timedRuleRMList ) {
                    // Rules loaded for one property are put into the cache, so the getters that
                    // read only the cache can find them.
                    DeviceCache.getInstance().putTimeRule(timedRuleRM.getKey(), timedRuleRM.getTimedRule());
                    timedRules.add(timedRuleRM.getTimedRule());
                }
            }
            return timedRules;
        }
    }

    @Override
    public void removeAll() {

    }

    @Override
    public TimedRule getTimedRule(String propertyId, String ruleId) {
        String key = propertyId+"#$#"+ruleId;
        // Reads only the cache, so a rule that exists only in the database gives null.
        return DeviceCache.getInstance().getTimeRuleMap().get(key);
    }

    @Override
    public List<TimedRule> getTimedRules(String propId) {
        // The cache values are copied into a new list before filtering, so the returned list is
        // separate from the map.
        List<TimedRule> all = new ArrayList<>(DeviceCache.getInstance().getTimeRuleMap().values());
        // A null or empty id returns every cached rule, as TimedRulesHandler.init relies on.
        if(propId == null || "".equals(propId)) {
            return all;
        }
        List<TimedRule> rules = new ArrayList<>();
        for(TimedRule timedRule:all) {
            if(timedRule != null && propId.equals(timedRule.getPropertyId())) {
                rules.add(timedRule);
            }
        }
        return rules;
    }

    @Override
    public void updateTimedRules(List<TimedRule> timedRules) {
        List<TimedRuleRM> timedRuleRMList = new ArrayList<>();
        for(TimedRule timedRule:timedRules) {
            String key = timedRule.getPropertyId()+"#$#"+timedRule.getRuleId();

            TimedRuleRM timedRuleRM = new TimedRuleRM();
            timedRuleRM.setKey(key);
            timedRuleRM.setPropId(timedRule.getPropertyId());
            timedRuleRM.setTimedRule(timedRule);

            timedRuleRMList.add(timedRuleRM);
            // The cache is updated rule by rule, and all rows go to the DAO in one call after the
            // loop.
            DeviceCache.getInstance().putTimeRule(key, timedRule);
        }
        RoomDBManager.getInstance(context)
                .db.timedRulesDao().updateTimedRules(timedRuleRMList);
    }

    @Override
    public void shutdown() {

    }

    @Override
    public TimedRule getTimedRule(String key) {
        // Takes the already joined key, such as "p1#$#r7", and like the two-argument form reads
        // only the cache.
        return DeviceCache.getInstance().getTimeRuleMap().get(key);
    }
}
