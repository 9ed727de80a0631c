/*
 * Persists TimedRule objects in the SnappyDB store "timedRules" under composite keys and mirrors
 * them into the time-rule map of DeviceCache. Writes, deletes and the filtered full read keep
 * store and cache in step, while getTimedRule and getTimedRules answer from the cache alone, so
 * they see only rules that were written or loaded in this process. getAllTimedRules filters by key
 * prefix and reloads matching rules into the cache. Every store access locks on the Context and
 * closes the store before returning, with closeQuietly as the cleanup on failure.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.TimedRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class SnappyTimedRulesStorage implements TimedRulesStorage
{
    /**
     * Log tag shared by all messages in this class.
     */
    private static final String TAG = SnappyTimedRulesStorage.class.getSimpleName();
    private Context context;
    private DB db;

    /**
     * The parameter is stored as the lock and store context under the name it has.
     */
    public SnappyTimedRulesStorage(Context mainActivity)
    {
        context = mainActivity;
    }

    @Override
    public void addTimedRules(List<TimedRule> timedRulesList)
    {
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "timedRules");

                for(TimedRule timedRule: timedRulesList)
                {
                    // rules are keyed as <propertyId>#$#<ruleId>
                    String key = timedRule.getPropertyId()+"#$#" + timedRule.getRuleId();
                    // put replaces any rule already stored under the same key, so this method
                    // inserts or overwrites.
                    db.put(key, timedRule);
                    DeviceCache.getInstance().putTimeRule(key, timedRule);
                }
                db.close();
            }
            catch (SnappydbException e)
            {
                Log.e(TAG, "failed to add timed rules");
                // Rules put before the failing one stay in both the store and the cache; the rest
                // of the list is not written.
                closeQuietly();
            }
        }
    }

    @Override
    public void updateTimedRules(List<TimedRule> timedRulesList)
    {
        synchronized (context)
        {
            try
            {
                // Has the same body as addTimedRules, so an update of a rule that is not stored
                // yet adds it.
                db = DBFactory.open(context, "timedRules");

                for(TimedRule timedRule: timedRulesList)
                {
                    String key = timedRule.getPropertyId()+"#$#" + timedRule.getRuleId();
                    db.put(key, timedRule);
                    DeviceCache.getInstance().putTimeRule(key, timedRule);
                }
                db.close();
            }
            catch (SnappydbException e)
            {
                Log.e(TAG, "failed to update timed rules");
                closeQuietly();
            }
        }
    }

    @Override
    public void deleteTimedRules(List<TimedRule> timedRulesList)
    {
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "timedRules");

                for(TimedRule timedRule: timedRulesList)
                {
                    String key = timedRule.getPropertyId()+"#$#" + timedRule.getRuleId();
                    db.del(key);
                    // Removes the cache entry directly from the map that getTimedRule reads.
                    DeviceCache.getInstance().getTimeRuleMap().remove(key);
                }
                db.close();
            }
            catch (SnappydbException e)
            {
                Log.e(TAG, "failed to delete timed rules");
                closeQuietly();
            }
        }
    }

    private void closeQuietly()
    {
        try
        {
            // The isOpen check avoids closing a handle that a method has already closed after a
            // successful pass.
            if (db != null && db.isOpen())
            {
                db.close();
            }
        }
        catch (SnappydbException e)
        {
            Log.e(TAG, "failed to close timedRules db, exception:" + e.getMessage());
        }
    }

    @Override
    public List<TimedRule> getAllTimedRules(String propertyId)
    {
        List<TimedRule> timedRuleList = new ArrayList<>();
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "timedRules");

                KeyIterator keys = db.allKeysIterator();

                try
                {
                    while (keys.hasNext())
                    {
                        String key = keys.next(1)[0];
                        // A null or empty propertyId returns every stored rule, but this branch
                        // does not fill the cache.
                        if(propertyId == null || "".equals(propertyId))
                        {
                            timedRuleList.add(db.getObject(key, TimedRule.class));
                        }
                        else
                        {
                            // Only a match at position 0 counts as a prefix; for propertyId "p1",
                            // the key "p1#$#r7" gives 0 and is kept, "xp1#$#r7" gives 1 and is
                            // skipped, and "p10#$#r2" gives -1 because "p1#$#" does not occur in
                            // it.
                            Integer index = key.indexOf(propertyId+"#$#");
                            if(index == 0)
                            {
                                TimedRule timedRule = db.getObject(key, TimedRule.class);
                                timedRuleList.add(timedRule);
                                // Refreshes the cache for each matching rule, so a filtered load
                                // makes these rules visible to the cache-only getters.
                                DeviceCache.getInstance().putTimeRule(key, timedRule);
                            }
                        }
                    }
                }
                finally
                {
                    try
                    {
                        keys.close();
                        db.close();
                    }
                    catch (Exception e){}
                }
            }
            catch (SnappydbException e)
            {
                Log.e(TAG, "failed to get timed rules, propertyId:"+propertyId+", exception:"+e.getMessage());
            }
        }
        return timedRuleList;
    }

    @Override
    public void removeAll()
    {
        synchronized (context)
        {
            List<String> keysList = null;
            try
            {
                // Keys are collected first and deleted after the iterator is closed, so the store
                // is not changed during iteration.
                keysList= new ArrayList<String>();
                db = DBFactory.open(context, "timedRules");

                KeyIterator keys = db.allKeysIterator();

                try
                {
                    while (keys.hasNext()) {
                        String key = keys.next(1)[0];
                        keysList.add(key);
                    }
                } finally {
                    try
                    {
                        keys.close();

                        for(String keyToRemove : keysList)
                        {
                            db.del(keyToRemove);
                        }
                        db.close();

                        // The cache is cleared only if every delete and the close succeed; on
                        // failure the cache keeps all its rules while some may already be gone
                        // from the store.
                        DeviceCache.getInstance().getTimeRuleMap().clear();
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "failed to remove all the objects from timedRulesDB, ex:" + e.getMessage());
                        closeQuietly();
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "failed to remove all the objects from timedRulesDB, ex:" + e.getMessage());
            }
        }
    }

    @Override
    public void shutdown()
    {
        synchronized (context)
        {
            closeQuietly();
        }
    }

    @Override
    public TimedRule getTimedRule(String propertyId, String ruleId)
    {
        // Builds the same composite key the write methods use, so this finds only rules that are
        // in the cache.
        String key = propertyId+ "#$#"+ruleId;
        return DeviceCache.getInstance().getTimeRuleMap().get(key);
    }

    @Override
    public TimedRule getTimedRule(String rule)
    {
        // Expects the full composite key, not a bare rule id.
        return DeviceCache.getInstance().getTimeRuleMap().get(rule);
    }

    @Override
    public List<TimedRule> getTimedRules(String propertyId)
    {
        // propertyId is not used: the result is a new list holding every rule in the cache.
        return new ArrayList<>(DeviceCache.getInstance().getTimeRuleMap().values());
    }
}
