package com.alrorel.libcontext;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages synchronized per-class lock objects.
 * <p>
 * This is a mechanism that can be used to make a method, or block of code, Synchronized on the class-level.
 * <p/>
 * For writing code that is common and similar to code in other classes, and that should have it's access serialized, the class name of the class from which this code is being used can be passed as the synchronization object.
 * The class name will be unique for each class, so the synchronization will force single access by all methods for a single class, but at the same time will not prevent the common code in multiple classes from running currently.
 * <p>
 * The manager itself is stored in the org-context, one instance per org-context.
 * <p/>
 * <p/>
 * Example usage:
 * <code>
 * <p/>
 * private static final StringBuilder SBUF = new StringBuilder(128);
 * <p/>
 * private String getStringBuffer()
 * {
 * String ret = null;
 * synchronized (ClassSynchronizationManager.getManager().getSynchronizeObject(ActiveManager.this.getClass().getName()))
 * {
 * SBUF.setLength(0);
 * SBUF.append("...");
 * SBUF.append( .... );
 * SBUF.append(.. );
 * ret = SBUF.toString();
 * }
 * return ret;
 * }
 */
public class ClassSynchronizationManager
{
    /**
     * Lock objects keyed by name; every access goes through getSynchronizeObject while holding
     * this manager's monitor, since HashMap is not thread-safe.
     */
    private Map<String, Object> syncObjects = new HashMap(101);

    private ClassSynchronizationManager()
    {
    }

    /**
     * Returns the ClassSynchronizationManager (for the current org-context),
     * with the singleton nature existing only at the org-context level.
     *
     * @return - the ClassSynchronizationManager to use for synchronization.
     */
    public static ClassSynchronizationManager getManager()
    {
        // Locking the org-context makes the null check and creation one step, so two threads
        // sharing the same context cannot each create a manager and hand out different lock
        // objects for one key.
        synchronized (LibOrgContext.getOrgContext())
        {
            ClassSynchronizationManager ret = LibOrgContext.getClassSynchronizationManagerInstance();
            if (ret == null)
            {
                ret = new ClassSynchronizationManager();
                LibOrgContext.setClassSynchronizationManagerInstance(ret);
            }
            return ret;
        }
    }

    /**
     * Lock converter utility - this method returns a retained Object reference for a specific class,
     * keyed by the class name.
     *
     * @param c - The Class object to use for the locking synchronization.
     * @return - The Object to lock on, for a specific Class.
     */
    public static Object syncObject(Class<?> c)
    {
        ClassSynchronizationManager mgr = ClassSynchronizationManager.getManager();
        // Keyed by getName(), so two distinct Class objects with the same name (e.g. from
        // different class loaders) share one lock.
        return mgr.getSynchronizeObject(c.getName());
    }

    /**
     * Returns the object to synchronize on for the given key, creating it on first use.
     *
     * @param the_class - the key (usually a class name) of the lock object
     * @return - the lock object for the key
     */
    public Object getSynchronizeObject(String the_class)
    {
        // Check-then-put must be atomic; otherwise two callers could get different objects for the
        // same key and not exclude each other.
        synchronized (this) //synchronize this also, paranoia but could be used any way by users of this.
        {
            Object ret = syncObjects.get(the_class);
            if (ret == null)
            {
                // The object is never removed, so the same key always returns the same lock for
                // the life of this manager; the map grows by one entry per distinct key.
                ret = new Object();
                syncObjects.put(the_class, ret);
            }
            return ret;
        }
    }
}
