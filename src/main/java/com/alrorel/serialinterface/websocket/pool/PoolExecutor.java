/*
 * Builds one process-wide ThreadPoolExecutor in a static initializer from hard-coded Properties
 * and hands it tasks through execute. The pool uses a SynchronousQueue, which holds no tasks, so
 * each submitted task must go straight to a free or new thread. With 10 core and 20 maximum
 * threads, a 21st task running at the same time goes to the rejection handler, which for policy 0
 * runs it on the submitting thread. If "pooled" were false, no executor would exist and execute
 * would drop every task without any error.
 */
package com.alrorel.serialinterface.websocket.pool;

import com.alrorel.serialinterface.websocket.InternalWorker;

import java.util.Properties;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池
 */
@SuppressWarnings("SameParameterValue")
public class PoolExecutor {
    private static final Logger logger = LoggerFactory.getLogger(PoolExecutor.class);
    private static ThreadPoolExecutor threadPoolExecutor = null;

    static {
        Properties properties = new Properties();
        properties.setProperty("pooled", "true");
        properties.setProperty("corePoolSize", "10");
        properties.setProperty("maximumPoolSize", "20");
        properties.setProperty("keepAliveTime", "-1");
        properties.setProperty("policy", "0");

        if (logger.isInfoEnabled()) {
            logger.info("Starting init thread pool...");
        }
        boolean isThreadPooled = Boolean.parseBoolean(properties.getProperty("pooled"));
        if (isThreadPooled) {
            int corePoolSize = Integer.parseInt(properties.getProperty("corePoolSize"));
            int maximumPoolSize = Integer.parseInt(properties.getProperty("maximumPoolSize"));
            long keepAliveTime = Long.parseLong(properties.getProperty("keepAliveTime"));
            // A value of -1 means extra threads never time out, given as Long.MAX_VALUE seconds;
            // it only affects threads above the 10 core threads.
            if (keepAliveTime == -1) {
                keepAliveTime = Long.MAX_VALUE;
            }
            RejectedExecutionHandler handler = null;
            int policy = Integer.parseInt(properties.getProperty("policy"));
            // Policy 0 matches no case and falls to the default, giving CallerRunsPolicy, the same
            // as policy 2.
            switch (policy) {
                case 1:
                    handler = new ThreadPoolExecutor.AbortPolicy();
                    break;
                case 2:
                    handler = new ThreadPoolExecutor.CallerRunsPolicy();
                    break;
                case 3:
                    handler = new ThreadPoolExecutor.DiscardPolicy();
                    break;
                case 4:
                    handler = new ThreadPoolExecutor.DiscardOldestPolicy();
                    break;
                default:
                    handler = new ThreadPoolExecutor.CallerRunsPolicy();
            }

            threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                    TimeUnit.SECONDS, new SynchronousQueue<>(), handler);
            // Starts all 10 core threads at once instead of creating them on the first tasks.
            threadPoolExecutor.prestartAllCoreThreads();
        }
        if (logger.isInfoEnabled()) {
            logger.info("Thread pool init done...");
        }
    }

    public static void execute(InternalWorker runnable) {
        // The executor is null only when pooling is off; the runnable is then ignored.
        if (threadPoolExecutor != null) {
            threadPoolExecutor.execute(runnable);
        }
    }
}
