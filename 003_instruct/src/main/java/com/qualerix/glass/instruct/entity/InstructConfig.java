/*
 * Holds one activity's instruction entities in a LinkedHashMap keyed by zh name. Adding runs each
 * entity through completPinYin and check, so only named entities with pinyin are kept. Entities
 * can be looked up or removed by zh name or by name in a given language. Clearing can target
 * global or non-global entries. jsonString serialises the whole set. Most methods lock the
 * instance, but the actionKey and ignoreGlobal accessors and getInstructMap do not.
 */
package com.qualerix.glass.instruct.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One activity's instruction list, keyed by zh name in the order the entries were added. Callers
 * synchronize on the config.
 */
public class InstructConfig {

    /**
     * Written into jsonString as "actionKey".
     */
    private String actionKey;
    private boolean ignoreGlobal;
    /**
     * Insertion order is kept; putting an existing zh name replaces the entity but keeps its first
     * position.
     */
    private final Map<String, InstructEntity> mInstructMap = new LinkedHashMap<>();

    public String getActionKey() {
        return actionKey;
    }

    public InstructConfig setActionKey(String actionKey) {
        this.actionKey = actionKey;
        return this;
    }

    public boolean isIgnoreGlobal() {
        return ignoreGlobal;
    }

    public InstructConfig setIgnoreGlobal(boolean ignoreGlobal) {
        this.ignoreGlobal = ignoreGlobal;
        return this;
    }

    /**
     * Returns the live map, so changes made through it bypass the completPinYin and check filter.
     */
    public Map<String, InstructEntity> getInstructMap() {
        return mInstructMap;
    }

    public synchronized List<InstructEntity> getInstructList() {
        // A snapshot copy that can be iterated without holding the lock.
        return new ArrayList<>(mInstructMap.values());
    }

    /**
     * Completes the pinyin and keeps the entity only if check() passes; a later entity with the
     * same zh name replaces the earlier one.
     */
    public synchronized InstructConfig addInstructEntity(InstructEntity entity) {
        if (entity != null) {
            // Pinyin is filled in before check, so an entity given only a name still passes.
            entity.completPinYin();
            if (entity.check()) {
                mInstructMap.put(entity.getName(), entity);
            }
        }
        return this;
    }

    public synchronized InstructConfig addInstructList(List<InstructEntity> instructList) {
        if (instructList != null) {
            for (InstructEntity entity : instructList) {
                // Each element goes through addInstructEntity; the lock is reentrant and null
                // elements are skipped there.
                addInstructEntity(entity);
            }
        }
        return this;
    }

    public synchronized InstructEntity getInstructByName(String name) {
        return name == null ? null : mInstructMap.get(name);
    }

    public synchronized InstructEntity getInstructByName(EntityKey.Language language, String name) {
        if (name != null) {
            // A linear scan in insertion order; if two entities share a name in that language, the
            // first wins.
            for (InstructEntity entity : mInstructMap.values()) {
                EntityKey key = entity.getEntityKey(language);
                if (key != null && name.equals(key.name)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public synchronized boolean removeInstruct(String name) {
        return name != null && mInstructMap.remove(name) != null;
    }

    public synchronized boolean removeInstruct(EntityKey.Language language, String name) {
        InstructEntity entity = getInstructByName(language, name);
        // InstructEntity does not override equals, so this removes exactly the entry holding that
        // object.
        return entity != null && mInstructMap.values().remove(entity);
    }

    /**
     * Removes the app's own entries and keeps the global ones.
     */
    public synchronized void clearUserInstruct() {
        removeWhereGlobal(false);
    }

    public synchronized void clearGlobalInstruct() {
        removeWhereGlobal(true);
    }

    /**
     * Called only from synchronized methods; Iterator.remove is used so the removal does not break
     * the iteration.
     */
    private void removeWhereGlobal(boolean global) {
        Iterator<InstructEntity> iterator = mInstructMap.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isGlobal() == global) {
                iterator.remove();
            }
        }
    }

    public synchronized void clearAllInstruct() {
        mInstructMap.clear();
    }

    /**
     * Goes through clearAllInstruct, so it also takes the lock.
     */
    public void onDestroy() {
        clearAllInstruct();
    }

    /**
     * What set_wt_words carries to the offline recogniser: the action key and, for each entity,
     * its keys and its global, showTips and ignoreHelp flags.
     */
    public synchronized String jsonString() {
        JSONObject obj = new JSONObject();
        try {
            // org.json drops a key put with a null value, so a null actionKey leaves "actionKey"
            // out.
            obj.put("actionKey", actionKey);
            JSONArray instructs = new JSONArray();
            for (InstructEntity entity : mInstructMap.values()) {
                JSONArray keys = new JSONArray();
                // The keys follow the EnumMap order of Language.
                for (EntityKey key : entity.getCloneKeyMap().values()) {
                    keys.put(new JSONObject()
                            .put("language", key.language.name())
                            .put("name", key.name)
                            .put("pinYin", key.pinYin)
                            .put("helpContent", key.helpContent)
                            .put("margins", key.margins));
                }
                instructs.put(new JSONObject()
                        .put("keys", keys)
                        .put("global", entity.isGlobal())
                        .put("showTips", entity.isShowTips())
                        .put("ignoreHelp", entity.isIgnoreHelp()));
            }
            obj.put("instructs", instructs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
