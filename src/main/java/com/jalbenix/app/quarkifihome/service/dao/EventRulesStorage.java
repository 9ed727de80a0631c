/*
 * Declares storage for EventRule objects: rules are added one at a time, deletes and updates take
 * lists, and lookups narrow by property alone or by property, scene, device and device status.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.model.EventRule;

import java.util.List;

public interface EventRulesStorage {
    void addEventRule(EventRule eventRule);

    void deleteEventRules(List<EventRule> eventRules);

    void updateEventRules(List<EventRule> eventRules);

    List<EventRule> getEventRules(String propertyId, String sceneId, String deviceId, String deviceStatus);

    List<EventRule> getEventRules(String propertyId);

    List<EventRule> getAllEventRules();

    List<EventRule> getAllEventRules(String propertyId);

    void removeAll();

    void shutdown();
}
