/*
 * Holds a process-wide mutable SSL flag, set at startup from a system property.
 */
package com.alrorel.serialinterface.common;

/**
 * Global common configuration.
 */
public class GlobalConfig {
  public static boolean USE_SSL_FOR_ENTRYPOINT = false;
}
