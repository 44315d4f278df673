/*
 * Declares the logging contract that both logger classes implement: leveled logging with an
 * optional throwable, a numeric-severity entry point, level checks, per-thread transaction tags
 * and shutdown. It also holds the category names and the layout pattern those classes use.
 */
package com.lorvevik.log;

import java.io.Serializable;

public interface ILorvevikLogger extends Serializable
  {
   public static final String ROOT_LOG_CATEGORY             = "root";
   public static final String SYSTEM_OUT_CATEGORY           = "System.out";
   public static final String SYSTEM_ERR_CATEGORY           = "System.err";
   /**
    * In log4j PatternLayout terms this prints an ISO8601 timestamp, the thread name, the level
    * left-aligned in five characters, the thread's NDC text, then the message and a line
    * separator.
    */
   public static final String DEFAULT_PATTERN               = "%d{ISO8601} [%t] %-5p %x- %m%n";

   /**
    * Codes run from 1 (most severe) to 7 and are what log(int, ...) expects; the shown
    * implementations map any other value to ERROR.
    */
   public static interface Severity
     {
      public static final int FATAL                         = 1;
      public static final int ERROR                         = 2;
      public static final int WARNING                       = 3;
      public static final int INFORMATIONAL                 = 4;
      public static final int SUCCESS                       = 5;
      public static final int DEBUG                         = 6;
      public static final int TRACE                         = 7;
     }

   public void error(String message);
   public void error(String message, Throwable exception);

   public void warn(String message);
   public void warn(String message, Throwable exception);

   public void info(String message);
   public void info(String message, Throwable exception);

   public void debug(String message);
   public void debug(String message, Throwable exception);

   public void trace(String message);
   public void trace();

   public void log(int severity, String message);
   public void log(int severity, String message, Throwable exception);

   public boolean isDebugEnabled();
   public boolean isTraceEnabled();

   public void setTransactionIdentifier(String identifier);
   public void setTransactionIdentifier(String identifier, String ipAddress);
   public void setTransactionIdentifier();

   public void shutdown();
  }
