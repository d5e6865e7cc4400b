// Stand-in for the Chat SDK's DaoCore: an in-memory entity store in place of its greenDAO
// database.
package com.braunster.chatsdk.dao.core;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entities are kept per class, keyed by their entity id (the backend id) and by their local Long
 * id, which is assigned on creation and never reused until {@link #reset()}.
 */
public class DaoCore {

    private static final String TAG = "DaoCore";

    /** What the store needs from an entity class (BUser, BThread): its local and entity ids. */
    public abstract static class Entity {
        private Long id;
        private String entityID;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getEntityID() {
            return entityID;
        }

        public void setEntityID(String entityID) {
            this.entityID = entityID;
        }
    }

    private static final Map<Class<?>, Map<String, Entity>> byEntityId = new HashMap<>();
    private static final Map<Class<?>, Map<Long, Entity>> byId = new HashMap<>();
    private static long nextId = 1;

    private DaoCore() {
    }

    /**
     * Returns the stored entity of this class with this entity id, or creates, stores and returns
     * a new one with the next local id.
     */
    public static synchronized <T extends Entity> T fetchOrCreateEntityWithEntityID(Class<T> c, Object entityId) {
        T entity = fetchEntityWithEntityID(c, entityId);
        if (entity != null) {
            return entity;
        }
        if (entityId == null) {
            throw new IllegalArgumentException("entity id must not be null");
        }
        try {
            entity = c.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("cannot create " + c.getName(), e);
        }
        entity.setId(nextId++);
        entity.setEntityID(String.valueOf(entityId));
        mapOf(byEntityId, c).put(entity.getEntityID(), entity);
        mapOf(byId, c).put(entity.getId(), entity);
        Log.d(TAG, "created " + c.getSimpleName() + " " + entity.getEntityID() + " id " + entity.getId());
        return entity;
    }

    /** The stored entity with this entity id, or null. */
    public static synchronized <T extends Entity> T fetchEntityWithEntityID(Class<T> c, Object entityId) {
        if (entityId == null) {
            return null;
        }
        return c.cast(mapOf(byEntityId, c).get(String.valueOf(entityId)));
    }

    /** The stored entity with this local id, or null. */
    public static synchronized <T extends Entity> T fetchEntityWithId(Class<T> c, Long id) {
        if (id == null) {
            return null;
        }
        return c.cast(mapOf(byId, c).get(id));
    }

    /** Empties the store and restarts the local ids (tests, sign-out). */
    public static synchronized void reset() {
        byEntityId.clear();
        byId.clear();
        nextId = 1;
    }

    private static <K> Map<K, Entity> mapOf(Map<Class<?>, Map<K, Entity>> maps, Class<?> c) {
        Map<K, Entity> map = maps.get(c);
        if (map == null) {
            map = new LinkedHashMap<>();
            maps.put(c, map);
        }
        return map;
    }
}
