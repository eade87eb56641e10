/*
 * Holds the org-level settings and services for the current thread, kept in a ThreadLocal. These
 * include site id and URL, workstation id, logger, auto-number cache and its lock, email and
 * change-log queue threads, time helper, servlet statistics, DB connection managers, feature flags
 * and the per-context ClassSynchronizationManager. getOrgContext creates an empty context the
 * first time a thread asks. setOrgContext lets a worker thread adopt the context of the thread
 * that started it, so several threads can share one instance and its queue, locks and managers.
 * The static accessors always act on whichever context the calling thread currently holds.
 */
package com.alrorel.libcontext;

import DrateFen.Tools.AppLogger;
import DrateFen.Tools.AutoNumber;
import DrateFen.Tools.ChangeLogQManager;
import DrateFen.Tools.DBConnectionManager;
import DrateFen.Tools.Email;
import DrateFen.Tools.ServletFunctionStatistics;
import DrateFen.Tools.Strings;
import DrateFen.Tools.Times;
import DrateFen.Tools.TrulyStatic;

import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * That which must be re-definable at the org-level, held per thread.
 * <BR/>
 * <H1>NOT for in-general static variables!  Must be thread local for a class/field that is actually changed from thread to thread
 *     as used here!</H1>
 */
public class LibOrgContext
{

    /**
     * Each thread sees only the instance it set or lazily created. A thread that never calls
     * setOrgContext gets its own fresh context with every field at its default, not the org's
     * configured one.
     */
    @TrulyStatic("Valid static ThreadLocal, set at start of every request")
    private static ThreadLocal<LibOrgContext> currentOrgContext = new ThreadLocal<>();


    /**
     * Ids default to 0 and the URL to null until an initializer sets them.
     */
    private int orgSiteId = 0;
    private String orgSiteUrl = null;
    private int internetWorkstationId = 0;

    private AppLogger appLogger = null;

    private AutoNumber autoNumberCache = null;
    /**
     * Bounded to 10000 entries. What a full queue does depends on the method the producer uses:
     * put blocks, offer returns false, add throws.
     */
    private BlockingQueue<Email> emailQueue = new ArrayBlockingQueue<Email>(10000);
    private Thread emailQueueThread = null;
    private Email emailQueueInstance = null;
    private Thread changeLogQueueManagerThread = null;
    private ChangeLogQManager changeLogQueueManagerInstance = null;

    private Times times = null;

    /**
     * One lock per context, so only threads sharing this context contend on it.
     */
    private ReentrantLock cachingAutoNumbers = new ReentrantLock();

    /**
     * Servlet function performance statistics, kept per org-context.
     */
    private Hashtable<String, Hashtable<String, Hashtable<Date, ServletFunctionStatistics>>> function_statistics = null;

    /**
     * Flag enables this org to use database sequences for auto-numbers and other ID-column needs.
     * Default behavior (false) is to use the current DB cache table.
     */
    private boolean useDBSequencesForAutoNumbers = false;


    /**
     * Thread-local access.
     *
     * @return per-thread singleton LibOrgContext
     */
    public static LibOrgContext getOrgContext()
    {
        // No synchronization is needed for this check-then-create, because the ThreadLocal slot is
        // only visible to the current thread.
        LibOrgContext ret = currentOrgContext.get();
        if (ret == null)
        {
            ret = new LibOrgContext();
            currentOrgContext.set(ret);
        }
        return ret;
    }

    /**
     * Thread-local access.
     *
     * @param noc - the per-thread singleton LibOrgContext, passed from the initializing app to each new thread.
     */
    public static void setOrgContext(LibOrgContext noc)
    {
        // Passing null clears the slot, so the next getOrgContext on this thread builds a
        // brand-new empty context.
        currentOrgContext.set(noc);
    }

    public void setOrgSiteId(int osi)
    {
        this.orgSiteId = osi;
    }

    public int getOrgSiteId()
    {
        return this.orgSiteId;
    }


    public void setOrgSiteUrl(String osu)
    {
        this.orgSiteUrl = osu;
    }


    public String getOrgSiteUrl()
    {
        return this.orgSiteUrl;
    }

    /**
     * Builds a thread name tagged with the current org's URL. For example, type "Mailer" with URL
     * "abc" gives "Mailer-abc". When Strings.isEmpty reports the URL empty, only "Mailer" is
     * returned.
     */
    public static String orgThreadName(String threadType)
    {
        LibOrgContext loc = LibOrgContext.getOrgContext();
        return threadType + (Strings.isEmpty(loc.orgSiteUrl) ? "" : "-" + loc.orgSiteUrl);
    }


    public void setInternetWorkstationId(int wsi)
    {
        this.internetWorkstationId = wsi;
    }


    public int getInternetWorkstationId()
    {
        return this.internetWorkstationId;
    }

    public void setAppLogger(AppLogger logger)
    {
        this.appLogger = logger;
    }

    public AppLogger getAppLogger()
    {
        return this.appLogger;
    }

    public void setAutoNumberCache(AutoNumber anc)
    {
        this.autoNumberCache = anc;
    }

    public AutoNumber getAutoNumberCache()
    {
        return this.autoNumberCache;
    }

    /**
     * Lock used to prevent multiple auto-number cache fills at the same time.
     *
     * @return the auto-number caching lock
     */
    public ReentrantLock autoNumberCachingLock()
    {
        // Always returns the same lock object for this context. Callers must call lock and unlock
        // themselves, and pair every lock with an unlock so other threads are not blocked.
        return this.cachingAutoNumbers;
    }

    public BlockingQueue<Email> getEmailQueue()
    {
        // There is no setter, so this queue object stays the same for the life of the context and
        // is shared by every thread that adopted it.
        return this.emailQueue;
    }

    public void setEmailQueueThread(Thread emailQueueThread)
    {
        this.emailQueueThread = emailQueueThread;
    }

    public Thread getEmailQueueThread()
    {
        return this.emailQueueThread;
    }

    public void setEmailQueueInstance(Email emailInstance)
    {
        this.emailQueueInstance = emailInstance;
    }

    public Email getEmailQueueInstance()
    {
        return this.emailQueueInstance;
    }

    public void setChangeLogQueueManagerThread(Thread changeLogQueueManagerThread)
    {
        this.changeLogQueueManagerThread = changeLogQueueManagerThread;
    }

    public Thread getChangeLogQueueManagerThread()
    {
        return this.changeLogQueueManagerThread;
    }

    public void setChangeLogQueueManagerInstance(ChangeLogQManager changeLogQueueManagerInstance)
    {
        this.changeLogQueueManagerInstance = changeLogQueueManagerInstance;
    }

    public ChangeLogQManager getChangeLogQueueManagerInstance()
    {
        return this.changeLogQueueManagerInstance;
    }

    public void setTimes(Times times)
    {
        this.times = times;
    }

    public Times getTimes()
    {
        return this.times;
    }

    /**
     * Stored and returned by reference. Null until set, so readers must handle a missing table.
     */
    public void setServletFunctionStatistics(Hashtable<String, Hashtable<String, Hashtable<Date, ServletFunctionStatistics>>> fs)
    {
        this.function_statistics = fs;
    }

    public Hashtable<String, Hashtable<String, Hashtable<Date, ServletFunctionStatistics>>> getServletFunctionStatistics()
    {
        return this.function_statistics;
    }


    //------- Synchronized per-class access object
    // This is used to create and provide class-level synchronized methods

    /**
     * Instantiated the first time it is needed via ClassSynchronizationManager.getManager()
     */
    private ClassSynchronizationManager classSynchronizationManagerInstance = null;


    /**
     * Static and resolved through the current thread's context.
     * ClassSynchronizationManager.getManager calls this and the setter while holding the context's
     * monitor, so only one manager is created per context.
     */
    public static ClassSynchronizationManager getClassSynchronizationManagerInstance()
    {
        LibOrgContext loc = LibOrgContext.getOrgContext();
        return loc.classSynchronizationManagerInstance;
    }

    /**
     * Writes into the calling thread's context. A thread holding a different context gets a
     * different manager, and so different lock objects.
     */
    public static void setClassSynchronizationManagerInstance(ClassSynchronizationManager csmi)
    {
        LibOrgContext loc = LibOrgContext.getOrgContext();
        loc.classSynchronizationManagerInstance = csmi;
    }

    //-----------------------------------------------

    public void setUseDBSequencesForAutoNumbers(boolean bol)
    {
        this.useDBSequencesForAutoNumbers = bol;
    }

    public boolean isUseDBSequencesForAutoNumbers()
    {
        return this.useDBSequencesForAutoNumbers;
    }

    // Org-context specific DB connection managers, keyed by instance name
    private Hashtable<String, DBConnectionManager> dbcmInstances = new Hashtable<String, DBConnectionManager>();

    public static void addDbcmInstance(DBConnectionManager dbcm)
    {
        LibOrgContext loc = LibOrgContext.getOrgContext();
        if (loc.dbcmInstances == null)
            loc.dbcmInstances = new Hashtable<String, DBConnectionManager>();
        // Keyed by the manager's instance name. Adding a second manager with the same name
        // replaces the first.
        loc.dbcmInstances.put(dbcm.getInstanceName(), dbcm);
    }

    public static DBConnectionManager getDbcmInstance(String instanceName)
    {
        LibOrgContext loc = LibOrgContext.getOrgContext();
        // Returns null both when the table is absent and when no manager has that name.
        if (loc.dbcmInstances == null)
            return null;
        return loc.dbcmInstances.get(instanceName);
    }

    public static Hashtable<String, DBConnectionManager> getDbcmInstances()
    {
        LibOrgContext loc = LibOrgContext.getOrgContext();
        // Returns the context's live table, so callers that modify it change the shared registry.
        // Only the fallback for a null field is a detached empty table.
        return loc.dbcmInstances == null ? new Hashtable<String, DBConnectionManager>() : loc.dbcmInstances;
    }

    // property for each org/site
    private boolean enableCanadaFrenchCurrencyFormat = false;

    public boolean isEnableCanadaFrenchCurrencyFormat()
    {
        return enableCanadaFrenchCurrencyFormat;
    }

    public void setEnableCanadaFrenchCurrencyFormat(boolean enableCanadaFrenchCurrencyFormat)
    {
        this.enableCanadaFrenchCurrencyFormat = enableCanadaFrenchCurrencyFormat;
    }

    /**
     * property for each org/site
     */
    private boolean enableCanadaFrenchTimeFormat = false;

    public boolean isEnableCanadaFrenchTimeFormat()
    {
        return enableCanadaFrenchTimeFormat;
    }

    public void setEnableCanadaFrenchTimeFormat(boolean enableCanadaFrenchTimeFormat)
    {
        this.enableCanadaFrenchTimeFormat = enableCanadaFrenchTimeFormat;
    }

    /**
     * URL of the Tealium tag script.
     */
    private String auiTealiumUrl = null;

    public String getAuiTealiumUrl()
    {
        return auiTealiumUrl;
    }

    public void setAuiTealiumUrl(String auiTealiumUrl)
    {
        this.auiTealiumUrl = auiTealiumUrl;
    }

    /**
     * The backing field is declared below the accessors, which is legal in Java. It defaults to
     * false.
     */
    public boolean getToggleForJquery37()
    {
        return toggleForJquery37;
    }
    
    public void setToggleForJquery37(boolean toggleForJquery37)
    {
        this.toggleForJquery37 = toggleForJquery37;
    }
    
    private boolean toggleForJquery37 = false;
}
