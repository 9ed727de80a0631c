/*
 * Maps Action objects to ActionRM rows and back through the actions DAO of the shared Room
 * database. Each write builds a row key from the property, device and action ids joined by "#$#",
 * so propertyId "p1", deviceId "d7" and actionId "a3" give "p1#$#d7#$#a3". The reads pass a key
 * prefix built the same way. No cache is involved: every call reaches the database through
 * RoomDBManager.getInstance(context), and reads unwrap the stored Action from each row.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.ActionsStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.model.Action;
import com.jalbenix.app.quarkifihome.service.model.room.ActionRM;

import java.util.ArrayList;
import java.util.List;

public class RoomActionsStorage implements ActionsStorage{

  /**
   * Used only to get the database manager on each call.
   */
  private Context context;
  public RoomActionsStorage(Context context){
    this.context = context;
  }

  @Override
  public void removeAll() {

  }

  @Override
  public void shutdown() {

  }

  @Override
  public void addActions(List<Action> actions) {
    // Inserts row by row, with one DAO call per action, and skips null entries.
    for(Action action : actions){
      if(action == null) continue;
      String key = action.getPropertyId() + "#$#" + action.getDeviceId() + "#$#" + action.getActionId();
      ActionRM actRM = new ActionRM();
      actRM.setKey(key);
      actRM.setActId(action.getActionId());
      actRM.setAction(action);
      RoomDBManager.getInstance(context).db.actionsDao().addActions(actRM);
    }
  }

  @Override
  public void deleteActions(List<Action> actions) {
    List<ActionRM> actRMList = new ArrayList<>();
    // Unlike addActions, null elements are not skipped, and a null one throws NullPointerException
    // while its key is built. The rows are collected so the DAO deletes them in one call.
    for(Action action : actions){
      String key = action.getPropertyId() + "#$#" + action.getDeviceId() + "#$#" + action.getActionId();
      ActionRM actRM = new ActionRM();
      actRM.setKey(key);
      actRM.setActId(action.getActionId());
      actRM.setAction(action);
      actRMList.add(actRM);
    }
    RoomDBManager.getInstance(context).db.actionsDao().deleteAction(actRMList);
  }

  @Override
  public Action getAction(String propertyId, String actionId) {
    // Only the property part of the key is built here; the action id goes to the DAO as a separate
    // argument.
    String key = propertyId + "#$#";
    ActionRM actRM = RoomDBManager.getInstance(context).db.actionsDao().getAction(key,actionId);
    if(actRM == null) return null;
    return actRM.getAction();
  }

  @Override
  public List<Action> getActions(String propertyId, String deviceId) {
    String devQ = propertyId + "#$#";
    // A null or empty deviceId leaves the query at property level, e.g. "p1#$#", while deviceId
    // "d7" extends it to "p1#$#d7#$#".
    if(deviceId != null && !"".equals(deviceId)){
      devQ = devQ + deviceId + "#$#";
    }
    List<ActionRM> actRM = RoomDBManager.getInstance(context).db.actionsDao().getActions(devQ);
    List<Action> actionList = new ArrayList<>();
    // A null DAO result gives an empty list rather than null.
    if(actRM != null){
      for(ActionRM act : actRM){
        actionList.add(act.getAction());
      }
    }
    return actionList;
  }

  @Override
  public List<Action> getAllActions() {
    List<ActionRM> actionRM = RoomDBManager.getInstance(context).db.actionsDao().getAllActions();
    List<Action> actionList = new ArrayList<>();
    if(actionRM != null){
      for(ActionRM actRM : actionRM){
        actionList.add(actRM.getAction());
      }
    }
    return actionList;
  }

  @Override
  public void updateActions(List<Action> actions) {
    List<ActionRM> actionRMList = new ArrayList<>();
    // Rebuilds each row with the same key format as addActions, and all rows go to the DAO in one
    // call.
    for(Action act : actions){
      String key = act.getPropertyId() + "#$#" + act.getDeviceId() + "#$#" + act.getActionId();
      ActionRM actRm = new ActionRM();
      actRm.setActId(act.getActionId());
      actRm.setKey(key);
      actRm.setAction(act);
      actionRMList.add(actRm);
    }
    RoomDBManager.getInstance(context).db.actionsDao().updateAction(actionRMList);
  }

  @Override
  public List<Action> getActions(String propertyId, List<String> actionIds) {
    // Uses the same property-level prefix as getAction, with the action ids passed as a list.
    String key = propertyId + "#$#";
    List<ActionRM> actionRM = RoomDBManager.getInstance(context).db.actionsDao().getActions(key,actionIds);
    List<Action> actionList = new ArrayList<>();
    if(actionRM != null){
      for(ActionRM act : actionRM){
        actionList.add(act.getAction());
      }
    }

    return actionList;
  }
}
