/*
 * Adapts a log4j Logger taken straight from LogManager to ILorvevikLogger without adding
 * appenders, a level or a layout, so output depends entirely on log4j's existing configuration.
 * Every leveled method goes through log(int, ...), which converts a Severity code with
 * getLevelFromSeverity before calling log4j. Transaction identifiers live in log4j's per-thread
 * NDC, so they tag every later event from the same thread, whichever logger writes it.
 */
package com.lorvevik.log.impl;

import com.lorvevik.log.ILorvevikLogger;
import com.lorvevik.log.util.LorvevikLogHelper;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class LorvevikBaseLogger implements ILorvevikLogger
  {
   private Logger mLogger;
   private String jvmName = null;

   public LorvevikBaseLogger(String applicationName)
     {
      mLogger = LogManager.getLogger(applicationName);
      jvmName = LorvevikLogHelper.getJVMName();
     }

   public LorvevikBaseLogger(Class clazz)
     {
      mLogger = LogManager.getLogger(clazz);
      jvmName = LorvevikLogHelper.getJVMName();
     }
   
   /**
    * SUCCESS shares DEBUG's level, and any code outside 1 to 7 (for example 0) logs at ERROR
    * instead of being dropped.
    */
   private Level getLevelFromSeverity(int severity)
     {
      switch(severity)
        {
         case Severity.FATAL:
              return Level.FATAL;
              
         case Severity.ERROR:
              return Level.ERROR;
            
         case Severity.WARNING:
              return Level.WARN;
         
         case Severity.INFORMATIONAL:
              return Level.INFO;
         
         case Severity.SUCCESS:
         case Severity.DEBUG:
              return Level.DEBUG;
         
         case Severity.TRACE:
              return Level.TRACE;
         
         default:
              return Level.ERROR;
        }
      
     }
   
   public void error(String message)
     {
      log(Severity.ERROR, message);
     }

   public void error(String message, Throwable exception)
     {
      log(Severity.ERROR, message, exception);
     }

   public void warn(String message)
     {
      log(Severity.WARNING, message);
     }

   public void warn(String message, Throwable exception)
     {
      log(Severity.WARNING, message, exception);
     }
   
   public void info(String message)
     {
      log(Severity.INFORMATIONAL, message);
     }

   public void info(String message, Throwable exception)
     {
      log(Severity.INFORMATIONAL, message, exception);
     }
   
   public void debug(String message)
     {
      log(Severity.DEBUG, message);
     }

   public void debug(String message, Throwable exception)
     {
      log(Severity.DEBUG, message, exception);
     }

   public void trace(String message)
     {
      log(Severity.TRACE, message);
     }
   
   public void trace()
     {
      if (!isTraceEnabled())
        return;

      // Element 0 is this method and element 1 is its direct caller, so index 2 names the method
      // that called the caller; a stack shorter than three frames throws
      // ArrayIndexOutOfBoundsException. The isTraceEnabled check above avoids building the
      // Throwable when TRACE is off.
      StackTraceElement ste = new Throwable().getStackTrace ()[2];
      String mark = ste.getClassName() + "." + ste.getMethodName() + ":" + ste.getLineNumber();

      trace(mark);
     }

   public void log(int severity, String message)
     {
      mLogger.log(getLevelFromSeverity(severity), message);
     }

   public void log(int severity, String message, Throwable exception)
     {
      mLogger.log(getLevelFromSeverity(severity), message, exception);
     }

   public boolean isDebugEnabled()
     {
      return mLogger.isDebugEnabled();
     }
   
   public boolean isTraceEnabled()
     {
      return mLogger.isEnabledFor(Level.TRACE);
     }
   
   public void setTransactionIdentifier(String id)
     { 
      // Clearing and removing first leaves exactly one NDC entry for this thread, so an earlier
      // identifier is replaced instead of nested.
      NDC.clear();
      NDC.remove();
      
      String transactionIdentifier = "";
      
      if (jvmName != null)
        transactionIdentifier = "[Server:" + jvmName + "] ";
      
      // With jvmName "node1" and id "42" this yields "[Server:node1] [ID:42]"; a null jvmName
      // gives just "[ID:42]".
      transactionIdentifier = transactionIdentifier + "[ID:" + id + "]";
            
      NDC.push(transactionIdentifier);
     }
   
   public void setTransactionIdentifier(String id, String ipAddress)
     {
      NDC.clear();
      NDC.remove();

      String transactionIdentifier = "";
      
      if (jvmName != null)
        transactionIdentifier = transactionIdentifier + "[Server:" + jvmName + "] ";
      
      // The address goes between the server and the ID, giving "[Server:node1] [IPAddress:...]
      // [ID:42]" for the same values.
      transactionIdentifier = transactionIdentifier + "[IPAddress:" + ipAddress + "] ";
      transactionIdentifier = transactionIdentifier + "[ID:" + id + "]";
      
      NDC.push(transactionIdentifier);
     }
   
   public void setTransactionIdentifier()
     {
      setTransactionIdentifier(LorvevikLogHelper.generateUniqueID());
     }
   
   public void shutdown()
     {
      // Only this logger's own appenders are detached; if additivity is on, appenders on ancestor
      // loggers still receive its events.
      mLogger.removeAllAppenders();
     }
  }
