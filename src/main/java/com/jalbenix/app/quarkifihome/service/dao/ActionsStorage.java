/*
 * Declares storage for Action objects: add, delete and update work on lists, while lookups filter
 * by property plus a scene id, device ids or a rule id.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.model.Action;

import java.util.List;

public interface ActionsStorage {
    void addActions(List<Action> actions);

    void deleteActions(List<Action> actions);

    List<Action> getAllActions();

    List<Action> getActions(String propertyId, String sceneId);

    List<Action> getActions(String propertyId, List<String> deviceIds);

    Action getAction(String propertyId, String ruleId);

    void updateActions(List<Action> actions);

    void removeAll();

    void shutdown();
}
