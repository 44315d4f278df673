/*
 * Hands out cached ILorvevikLogger instances keyed by name and builds each one on its first
 * request. Both getLogger overloads and shutdown are synchronized on the class, which guards the
 * shared raw HashMap. A String key and a Class key share that map, so getLogger(Foo.class) and
 * getLogger(Foo.class.getName()) return the same object once either has been built. Whether
 * LorvevikLogHelper.getLoggerImpl() returns null decides between LorvevikLogger and
 * LorvevikBaseLogger.
 */
package com.lorvevik.log;

import com.lorvevik.log.impl.LorvevikBaseLogger;
import com.lorvevik.log.impl.LorvevikLogger;
import com.lorvevik.log.util.LorvevikLogHelper;

import java.util.HashMap;

public class LorvevikLogFactory
  {
   private static HashMap loggerMap = new HashMap(11);

   public static synchronized ILorvevikLogger getLogger(String applicationName)
     {
      ILorvevikLogger lorvevikLogger = (ILorvevikLogger) loggerMap.get(applicationName);
      String implClassName = LorvevikLogHelper.getLoggerImpl();

      if (lorvevikLogger != null)
        return lorvevikLogger;

      try
        {
         // Only null versus non-null matters here: the returned class name is never loaded, and
         // any non-null value selects LorvevikBaseLogger.
         if (implClassName == null)
           lorvevikLogger = LorvevikLogger.createApplicationLogger(applicationName);
         else
           lorvevikLogger = new LorvevikBaseLogger(applicationName);
        }
      catch(Throwable e)
        {
         // A failure while building is printed without a newline, then LorvevikLogger is used
         // instead. If that also throws, nothing is cached.
         System.out.print("Error occurred loading logging impl: Class Name: " + implClassName + e);
         lorvevikLogger = LorvevikLogger.createApplicationLogger(applicationName);
        }

      loggerMap.put(applicationName, lorvevikLogger);

      return lorvevikLogger;
     }

   public static synchronized ILorvevikLogger getLogger(Class clazz)
     {
      ILorvevikLogger lorvevikLogger = (ILorvevikLogger) loggerMap.get(clazz.getName());
      if (lorvevikLogger != null)
        return lorvevikLogger;

      String implClassName = LorvevikLogHelper.getLoggerImpl();

      try
        {
         if (implClassName == null)
           lorvevikLogger = LorvevikLogger.createApplicationLogger(clazz);
         else
            lorvevikLogger = new LorvevikBaseLogger(clazz);
        }
      catch(Throwable e)
        {
         System.out.print("Error occurred loading logging impl: Class Name: " + implClassName + e);
         lorvevikLogger = LorvevikLogger.createApplicationLogger(clazz);
        }

      loggerMap.put(clazz.getName(), lorvevikLogger);

      return lorvevikLogger;
     }

   public static synchronized void shutdown(String applicationName)
     {
      ILorvevikLogger lorvevikLogger = (ILorvevikLogger) loggerMap.get(applicationName);

      if (lorvevikLogger != null)
        {
         // Removing the entry after shutdown means the next getLogger call for this name builds a
         // fresh logger. Names that were never requested are ignored.
         lorvevikLogger.shutdown();
         loggerMap.remove(applicationName);
        }
     }
  }
