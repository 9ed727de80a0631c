/*
 * Declares storage for TimedRule objects: add, delete and update take lists, and a single rule is
 * fetched by rule id, with or without a property id.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.model.TimedRule;

import java.util.List;

public interface TimedRulesStorage {
    void addTimedRules(List<TimedRule> timedRules);

    void deleteTimedRules(List<TimedRule> timedRules);

    void updateTimedRules(List<TimedRule> timedRules);

    List<TimedRule> getTimedRules(String propertyId);

    TimedRule getTimedRule(String propertyId, String ruleId);

    TimedRule getTimedRule(String ruleId);

    List<TimedRule> getAllTimedRules(String propertyId);

    void removeAll();

    void shutdown();
}
