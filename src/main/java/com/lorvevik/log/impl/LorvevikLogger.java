/*
 * Builds and configures log4j loggers by name and wraps them as ILorvevikLogger.
 * createApplicationLogger(String) sends the reserved names root, System.out and System.err
 * (matched ignoring case) to the root logger or to a console logger. Any other name gets a logger
 * configured from a per-application properties file or, failing that, a daily rolling file. The
 * Class overload only names a child "<application>.<class>" without configuring it, so its events
 * reach whatever appenders its log4j ancestors carry, such as a logger named after the
 * application. The logging, level-check, NDC and shutdown methods behave as in LorvevikBaseLogger.
 */
package com.lorvevik.log.impl;

import com.lorvevik.log.ILorvevikLogger;
import com.lorvevik.log.util.LorvevikLogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class LorvevikLogger implements ILorvevikLogger
  {
   private Logger mLogger;
   private String jvmName = null;

   private LorvevikLogger(Logger wrappedLogger)
     {
      mLogger = wrappedLogger;
      // jvmName is read once per instance and prefixes every transaction identifier this instance
      // sets; null leaves the prefix out.
      jvmName = LorvevikLogHelper.getJVMName();
     }

   public static ILorvevikLogger createApplicationLogger(String applicationName)
     {
      // This line is written on every call, so callers that bypass the factory's cache print it
      // each time.
      System.out.println("Initializing Logger for application [" + applicationName + "]");
     
      Logger logger;
      
      if (applicationName.equalsIgnoreCase(ROOT_LOG_CATEGORY))
      {
       logger = LogManager.getRootLogger();
      }
      else
      if (applicationName.equalsIgnoreCase(SYSTEM_OUT_CATEGORY))
      {
       // The constant is passed on instead of the caller's spelling, so "system.out" still yields
       // a logger named "System.out" whose appender target matches ConsoleAppender's expected
       // value.
       logger = createSystemLogger(SYSTEM_OUT_CATEGORY);
      }
      else
      if (applicationName.equalsIgnoreCase(SYSTEM_ERR_CATEGORY))
      {
       logger = createSystemLogger(SYSTEM_ERR_CATEGORY);
      }
      else
      {
       logger = createWrappedApplicationLogger(applicationName);
      }
      
      return new LorvevikLogger(logger);
      
     }

   public static ILorvevikLogger createApplicationLogger(Class clazz)
     {
      // For application "billing" and class com.x.Foo this names "billing.com.x.Foo", which log4j
      // treats as a descendant of the "billing" logger.
      String loggerName = LorvevikLogHelper.getApplicationName() + "." + clazz.getName();
      return createChildLogger(loggerName);
     }
   
   private static Logger createWrappedApplicationLogger(String appName)
     {
      Logger logger = LogManager.getLogger(appName);
      Properties initProperties = getLogProperties(appName);
      
      if (initProperties != null)
       {
        // PropertyConfigurator applies the file to the whole log4j repository, not just this
        // logger, so it can also change the root logger or other loggers.
        PropertyConfigurator.configure(initProperties);
      
        // The properties count as usable only if they gave this logger an appender; otherwise the
        // file appender below is added on top of whatever the file configured.
        if (logger.getAllAppenders().hasMoreElements())
         {
      	  System.out.println("Logger created from custom properties.");
      	  return logger;
         }
       }
      
      // getCCPath()'s value is joined with no separator added, so it must already end with one;
      // for app "billing" the file is <path>logs/billing_diag.log on a '/' system.
      String fileName = LorvevikLogHelper.getCCPath() + "logs" + File.separator + appName + "_diag.log";

      try
        {
         // The date pattern rolls the file once a day and renames the old file with a
         // '.'-separated year-month-day suffix.
         DailyRollingFileAppender fileAppender = new DailyRollingFileAppender(new PatternLayout(DEFAULT_PATTERN), fileName, "'.'yyyy-MM-dd");
         fileAppender.setName(appName);
         logger.addAppender (fileAppender);
         // Turning additivity off keeps these events out of the root logger's appenders, so they
         // are written only to the diagnostic file.
         logger.setAdditivity (false);
        }
      catch(IOException e)
        {
         System.out.println("Unable to create log appender for logger [" + appName + "] " + e);
        }
      // INFO is set even when the appender could not be created, so this logger discards DEBUG and
      // TRACE messages unless it is reconfigured.
      logger.setLevel (Level.INFO);

      return logger;
     }

   private static Properties getLogProperties(String appName)
     {
      Properties initProperties = null;
      
      try
        {
         // A missing file makes FileInputStream throw; the exception is swallowed, null is
         // returned, and the caller falls back to the rolling file. If load itself fails, the
         // partly filled Properties is still returned.
         String propsLocation = LorvevikLogHelper.getCCPath() + "log4j" + File.separator + appName + ".properties";
         FileInputStream propertiesStream = new FileInputStream(propsLocation);
      
         if (propertiesStream != null)
           {
            initProperties = new Properties();
            try
              {
               initProperties.load(propertiesStream);
              }
            finally
              {
               propertiesStream.close();
              }
           }
        }
      catch(Exception e) { /* Do Nothing - Properties were not provided */ }
      
      return initProperties;
     }
   
   public static ILorvevikLogger createChildLogger(String loggerName)
     {
      // Logger.getLogger returns the same instance for the same name, and nothing is configured
      // here, so the wrapper relies on its ancestors or on earlier configuration for output.
      Logger wrappedLogger = Logger.getLogger(loggerName);
      return new LorvevikLogger(wrappedLogger);
     }

   /**
    * Same mapping as LorvevikBaseLogger: SUCCESS logs at DEBUG, and unknown codes log at ERROR.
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
   
   private static Logger createSystemLogger(String target)
     {
      Logger logger = LogManager.getLogger(target);
      ConsoleAppender consoleAppender = new ConsoleAppender(new PatternLayout(DEFAULT_PATTERN), target);
      consoleAppender.setName (target);
      consoleAppender.setTarget (target);
      logger.addAppender (consoleAppender);
    
      // The console logger keeps default additivity, so its events also reach the root logger's
      // appenders. With the level at DEBUG, only TRACE is filtered here.
      logger.setLevel (Level.DEBUG);
    
      return logger;
     }
   
   public void setTransactionIdentifier(String id)
     { 
      NDC.clear();
      NDC.remove();
      
      String transactionIdentifier = "";
      
      if (jvmName != null)
        transactionIdentifier = "[Server:" + jvmName + "] ";
      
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
      mLogger.removeAllAppenders();
     }
  }
