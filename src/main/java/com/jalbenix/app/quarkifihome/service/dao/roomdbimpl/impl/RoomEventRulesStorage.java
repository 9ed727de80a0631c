/*
 * Stores EventRule objects as EventRuleRM rows keyed by property id and rule id joined with "#$#",
 * so propertyId "p1" and ruleId "r9" give "p1#$#r9". Writes update both DeviceCache and the Room
 * database, while the filtered reads are served from the cache alone. getAllEventRules(propertyId)
 * fills the cache from the stored rows of one property. getAllEventRules() reads the database and
 * leaves the cache untouched.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.EventRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.service.model.room.EventRuleRM;

import java.util.ArrayList;
import java.util.List;

public class RoomEventRulesStorage implements EventRulesStorage {
  /**
   * Log tag used by the two filtered reads.
   */
  private static final String TAG = RoomEventRulesStorage.class.getSimpleName();
  private Context context;

  public RoomEventRulesStorage(Context context){
    this.context = context;
  }
  @Override
  public void removeAll() {

  }

  @Override
  public void shutdown() {

  }

  @Override
  public void addEventRule(EventRule event) {
    // Writes to the database first, then to the cache under the same key, e.g. "p1#$#r9".
    String key = event.getPropertyId() + "#$#" + event.getRuleId();
    EventRuleRM eventRuleRM = new EventRuleRM();
    eventRuleRM.setPropId(event.getPropertyId());
    eventRuleRM.setKey(key);
    eventRuleRM.setEventRule(event);
    RoomDBManager.getInstance(context).db.eventRulesDao().addEventRule(eventRuleRM);
    DeviceCache.getInstance().putEventRule(key,event);
  }

  @Override
  public void deleteEventRules(List<EventRule> eventRules) {
    List<EventRuleRM> eventRuleRMS = new ArrayList<>();
    for(EventRule event : eventRules){
      // The delete rows carry only the property id and key, with no rule body. Each key leaves the
      // cache map inside the loop, and the database delete runs once afterwards. A null rule
      // throws while its key is built.
      String key = event.getPropertyId() + "#$#" + event.getRuleId();
      EventRuleRM eventRuleRM = new EventRuleRM();
      eventRuleRM.setPropId(event.getPropertyId());
      eventRuleRM.setKey(key);
      eventRuleRMS.add(eventRuleRM);
      DeviceCache.getInstance().getEventRuleMap().remove(key);
    }
    RoomDBManager.getInstance(context).db.eventRulesDao().deleteEventRules(eventRuleRMS);
  }

  @Override
  public List<EventRule> getEventRules(String propertyId, String id, String classType, String type) {
    // type appears only in this log line; the cache lookup filters by property, id and classType.
    Log.d(TAG,"getEventRules(" + propertyId + ", " + id + ", " + classType + ", "+ type + ")" );
    return DeviceCache.getInstance().getEventRules(propertyId, id, classType);
  }

  @Override
  public List<EventRule> getEventRules(String propertyId) {
    Log.d(TAG,"getEventRules(" + propertyId + ")" );
    return DeviceCache.getInstance().getEventRules(propertyId);
  }

  @Override
  public List<EventRule> getAllEventRules() {
    List<EventRule> eventRules = new ArrayList<>();
    // Reads every row straight from the database and does not change the cache; a null DAO result
    // gives an empty list.
    List<EventRuleRM> eventRuleRMS = RoomDBManager.getInstance(context).db.eventRulesDao().getAllEventRules();
    if(eventRuleRMS != null){
      for(EventRuleRM eventRuleRM : eventRuleRMS){
        eventRules.add(eventRuleRM.getEventRule());
      }
    }
    return eventRules;
  }

  @Override
  public List<EventRule> getAllEventRules(String propertyId) {
    List<EventRule> eventRules = new ArrayList<>();
    // Loads this property's rows into the cache, then returns the cached rules of this property
    // only.
    List<EventRuleRM> eventRuleRMS = RoomDBManager.getInstance(context).db.eventRulesDao().getAllEventRules(propertyId);
    if(eventRuleRMS != null){
      for(EventRuleRM eventRuleRM : eventRuleRMS){
        DeviceCache.getInstance().putEventRule(eventRuleRM.getKey(), eventRuleRM.getEventRule());
      }
    }
    eventRules.addAll(DeviceCache.getInstance().getEventRules(propertyId));
    return eventRules;
  }

  @Override
  public void updateEventRules(List<EventRule> eventRules) {
    List<EventRuleRM> eventRuleRMS = new ArrayList<>();
    for(EventRule event : eventRules){
      // Each rule is put into the cache inside the loop, before the single batched database update
      // at the end.
      String key = event.getPropertyId() + "#$#" + event.getRuleId();
      EventRuleRM eventRuleRM = new EventRuleRM();
      eventRuleRM.setPropId(event.getPropertyId());
      eventRuleRM.setKey(key);
      eventRuleRM.setEventRule(event);
      eventRuleRMS.add(eventRuleRM);
      DeviceCache.getInstance().putEventRule(key,event);
    }
    RoomDBManager.getInstance(context).db.eventRulesDao().updateEventRules(eventRuleRMS);
  }
}
