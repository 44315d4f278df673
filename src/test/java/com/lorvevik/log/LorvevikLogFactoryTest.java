/*
 * Tests the logging factory and helper from the caller's side. setUp points the library's
 * configuration folder, through the "ccpath" system property, at a fresh temporary folder. Tests
 * can swap in a context class loader that exposes application.properties resources, then get
 * loggers from the factory. Each test then checks either the files written under that folder or
 * the events caught by an in-memory appender. tearDown undoes every change to system properties,
 * the NDC stack, the context class loader and log4j configuration, so no test sees another's
 * state.
 */
package com.lorvevik.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvevik.log.ILorvevikLogger.Severity;
import com.lorvevik.log.impl.LorvevikBaseLogger;
import com.lorvevik.log.util.LorvevikLogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test for each use of the library, then the rules they rest on. The factory caches by name, so
 * each test uses names of its own; log4j is reset after each test.
 */
public class LorvevikLogFactoryTest
  {
   /**
    * Expected file contents end with the platform separator, because log4j's %n writes that
    * separator rather than a fixed "\n".
    */
   private static final String NL = System.lineSeparator();

   /**
    * Each test gets its own directory, deleted afterwards, so a test never reads log files another
    * test wrote.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * Always ends in a separator, so paths are built by plain concatenation such as cc + "logs" +
    * File.separator + "x_diag.log".
    */
   private String cc;
   /**
    * Saved so tearDown can restore it after useClassPath has replaced the thread's loader.
    */
   private ClassLoader originalLoader;

   /**
    * Keeps "LEVEL message" for each event, followed by the first line of its Throwable if any.
    */
   private static class Recorder extends AppenderSkeleton
     {
      /**
       * Filled in arrival order; tests compare the whole list, so any extra or reordered event
       * fails them.
       */
      List<String> lines = new ArrayList<String>();

      protected void append(LoggingEvent event)
        {
         // Null when the event carries no Throwable; element 0 is the throwable's toString, for
         // example "java.lang.Exception: x".
         String[] thrown = event.getThrowableStrRep();
         lines.add(event.getLevel() + " " + event.getMessage() + (thrown == null ? "" : " " + thrown[0]));
        }

      public void close()
        {
        }

      public boolean requiresLayout()
        {
         // No layout is needed, since append reads the level and message straight from the event.
         return false;
        }
     }

   @Before
   public void setUp() throws IOException
     {
      // newFolder's path has no trailing separator, so one is added before the path is handed to
      // the library as ccpath.
      cc = folder.newFolder("cc").getPath() + File.separator;
      System.setProperty("ccpath", cc);
      originalLoader = Thread.currentThread().getContextClassLoader();
     }

   @After
   public void tearDown()
     {
      // The JVMName properties are cleared because they change application names and transaction
      // tags. NDC.remove drops the tag stack setTransactionIdentifier pushed, so it cannot prefix
      // later tests' lines on this thread. resetConfiguration drops every appender and level,
      // Recorders included.
      Thread.currentThread().setContextClassLoader(originalLoader);
      System.clearProperty("ccpath");
      System.clearProperty("JVMName");
      System.clearProperty("Was5JVMName");
      NDC.remove();
      LogManager.resetConfiguration();
     }

   private static void write(File file, String text) throws IOException
     {
      // Creates subfolders such as "log4j" or "META-INF" that do not exist yet.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes("UTF-8"));
     }

   private String read(String path) throws IOException
     {
      File file = new File(cc + path);
      // A missing file reads as "", so content assertions fail with a message instead of an
      // exception.
      return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
     }

   /**
    * Makes the context class loader see the given resources, given as name and text pairs.
    */
   private void useClassPath(String... namesAndTexts) throws IOException
     {
      // A new root on each call, with originalLoader as parent rather than the current loader, so
      // resources from an earlier call are no longer visible.
      File root = folder.newFolder();
      // Arguments come in name, text pairs; an odd count throws ArrayIndexOutOfBoundsException at
      // i + 1.
      for (int i = 0; i < namesAndTexts.length; i += 2)
        write(new File(root, namesAndTexts[i]), namesAndTexts[i + 1]);
      Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { root.toURI().toURL() }, originalLoader));
     }

   private String fileAppenderProperties(String appender, String fileName)
     {
      String prefix = "log4j.appender." + appender;
      // Yields a file appender writing "%p %m%n" into cc + fileName, so a line reads like "INFO
      // custom line" plus the separator.
      return prefix + "=org.apache.log4j.FileAppender\n" + prefix + ".File=" + cc + fileName + "\n"
           + prefix + ".layout=org.apache.log4j.PatternLayout\n" + prefix + ".layout.ConversionPattern=%p %m%n\n";
     }

   private static Recorder record(String loggerName)
     {
      Recorder recorder = new Recorder();
      // Added beside whatever appenders the factory attached, so the recorder sees the same
      // events; tearDown's reset removes it.
      Logger.getLogger(loggerName).addAppender(recorder);
      return recorder;
     }

   @Test
   public void applicationLoggerWritesInfoAndAboveToItsOwnFile() throws IOException
     {
      // Stays empty if the application logger's events do not reach the root logger's appenders.
      Recorder rootRecorder = new Recorder();
      Logger.getRootLogger().addAppender(rootRecorder);

      ILorvevikLogger logger = LorvevikLogFactory.getLogger("dailyapp");
      assertSame(logger, LorvevikLogFactory.getLogger("dailyapp"));
      logger.info("kept");
      logger.debug("dropped");
      logger.trace("dropped");

      String log = read("logs" + File.separator + "dailyapp_diag.log");
      // Date, time with milliseconds, thread in brackets, level padded to five characters, " - ",
      // message. A single match over the whole file also proves debug and trace were dropped.
      assertTrue(log, log.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} \\[[^\\]]+\\] INFO  - kept" + NL));
      assertTrue(rootRecorder.lines.isEmpty());
     }

   @Test
   public void applicationPropertiesFileConfiguresTheLogger() throws IOException
     {
      // A properties file under cc/log4j that gives the logger its own appender means no default
      // diag file is made, as checked below.
      write(new File(cc + "log4j", "propsapp.properties"), "log4j.logger.propsapp=INFO, custom\n" + fileAppenderProperties("custom", "custom.log"));
      // A file that gives the logger no appender: the default file is added after all.
      write(new File(cc + "log4j", "bareapp.properties"), "log4j.logger.bareapp=DEBUG\n");

      LorvevikLogFactory.getLogger("propsapp").info("custom line");
      ILorvevikLogger bare = LorvevikLogFactory.getLogger("bareapp");
      bare.debug("dropped");
      bare.info("default line");

      assertEquals("INFO custom line" + NL, read("custom.log"));
      // The properties file is closed once read; checked where /proc/self/fd lists open files.
      File[] open = new File("/proc/self/fd").listFiles();
      for (int i = 0; open != null && i < open.length; i++)
        assertFalse(open[i].getCanonicalPath().endsWith("propsapp.properties"));
      assertFalse(new File(cc + "logs", "propsapp_diag.log").exists());
      assertTrue(read("logs/bareapp_diag.log").endsWith("] INFO  - default line" + NL));
      assertFalse(read("logs/bareapp_diag.log").contains("dropped"));
     }

   @Test
   public void rootNameGivesTheRootLoggerIgnoringCase()
     {
      Recorder rootRecorder = new Recorder();
      Logger.getRootLogger().addAppender(rootRecorder);

      // Upper-case "ROOT" still reaches the root logger, whose recorder gets the line.
      LorvevikLogFactory.getLogger("ROOT").warn("to root");

      assertEquals(Arrays.asList("WARN to root"), rootRecorder.lines);
     }

   @Test
   public void systemNamesGiveConsoleLoggersOnTheirOwnStreams()
     {
      PrintStream out = System.out;
      PrintStream err = System.err;
      ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
      ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
      // ConsoleAppender takes the stream when it is made, so redirect first.
      System.setOut(new PrintStream(outBytes, true));
      System.setErr(new PrintStream(errBytes, true));
      try
        {
         // The two names differ in case from each other, showing the match ignores case. Debug
         // lines appear, so these console loggers pass DEBUG.
         LorvevikLogFactory.getLogger("System.err").debug("to-err");
         LorvevikLogFactory.getLogger("system.OUT").debug("to-out");
        }
      finally
        {
         System.setOut(out);
         System.setErr(err);
         // Run in finally so the console appenders bound to the captured streams are removed even
         // if logging fails.
         LorvevikLogFactory.shutdown("System.err");
         LorvevikLogFactory.shutdown("system.OUT");
        }

      assertTrue(errBytes.toString().endsWith("] DEBUG - to-err" + NL));
      assertTrue(outBytes.toString().endsWith("] DEBUG - to-out" + NL));
      assertFalse(outBytes.toString().contains("to-err"));
      assertFalse(errBytes.toString().contains("to-out"));
     }

   @Test
   public void classLoggerWritesToTheApplicationFile() throws IOException
     {
      // Makes "classapp" the application name that class loggers write under.
      useClassPath("application.properties", "application.name=classapp\n");

      // The application logger is made first; the class logger's line then appears in that
      // logger's file.
      LorvevikLogFactory.getLogger("classapp");
      LorvevikLogFactory.getLogger(LorvevikLogFactoryTest.class).info("from the class");

      assertTrue(read("logs/classapp_diag.log").endsWith("] INFO  - from the class" + NL));
     }

   @Test
   public void applicationNameComesFromPropertiesThenJVMName() throws IOException
     {
      // With no application.properties visible and no JVMName set, the name falls back to "root".
      assertEquals("root", LorvevikLogHelper.getApplicationName());

      useClassPath("META-INF/application.properties", "application.name=inner\n");
      assertEquals("inner", LorvevikLogHelper.getApplicationName());

      // With both resources present the top-level one wins, and JVMName is joined with a hyphen:
      // "outer" + "-" + "node1".
      useClassPath("application.properties", "application.name=outer\n", "META-INF/application.properties", "application.name=inner\n");
      System.setProperty("JVMName", "node1");
      assertEquals("outer-node1", LorvevikLogHelper.getApplicationName());
     }

   @Test
   public void loggerImplGivesThePlainLoggerConfiguredByTheCaller() throws IOException
     {
      // logger.impl=base selects the plain implementation, which attaches no appender and sets no
      // level.
      useClassPath("application.properties", "logger.impl=base\n");
      write(new File(cc + "log4j", "plain.properties"), "log4j.logger.plainapp=INFO, plain\n" + fileAppenderProperties("plain", "plain.log"));

      ILorvevikLogger logger = LorvevikLogFactory.getLogger("plainapp");
      assertTrue(logger instanceof LorvevikBaseLogger);
      assertFalse(Logger.getLogger("plainapp").getAllAppenders().hasMoreElements());
      assertNull(Logger.getLogger("plainapp").getLevel());

      // Loads cc/log4j/plain.properties with the named configurator class; its INFO level then
      // drops the debug call below.
      LorvevikLogHelper.selectAndConfigure("plain.properties", "org.apache.log4j.PropertyConfigurator");
      logger.info("configured by the caller");
      logger.debug("dropped");

      assertEquals("INFO configured by the caller" + NL, read("plain.log"));
     }

   @Test
   public void severitiesMapToLevelsInBothImplementations() throws IOException
     {
      assertSeverities(LorvevikLogFactory.getLogger("levelsapp"), "levelsapp");

      useClassPath("application.properties", "logger.impl=base\n");
      assertSeverities(LorvevikLogFactory.getLogger("levelsbase"), "levelsbase");
     }

   private void assertSeverities(ILorvevikLogger logger, String loggerName)
     {
      Recorder recorder = record(loggerName);
      // The enabled checks follow the log4j logger's level as it changes, not a level fixed at
      // creation.
      Logger.getLogger(loggerName).setLevel(Level.DEBUG);
      assertTrue(logger.isDebugEnabled());
      assertFalse(logger.isTraceEnabled());
      Logger.getLogger(loggerName).setLevel(Level.TRACE);
      assertTrue(logger.isTraceEnabled());

      Exception e = new Exception("x");
      logger.error("e1");
      logger.error("e2", e);
      logger.warn("w1");
      logger.warn("w2", e);
      logger.info("i1");
      logger.info("i2", e);
      logger.debug("d1");
      logger.debug("d2", e);
      logger.trace("t1");
      // SUCCESS maps to DEBUG and an unknown number such as 99 to ERROR, as the expected list
      // shows.
      logger.log(Severity.FATAL, "fatal");
      logger.log(Severity.SUCCESS, "success");
      logger.log(99, "unknown", e);

      assertEquals(Arrays.asList("ERROR e1", "ERROR e2 java.lang.Exception: x", "WARN w1", "WARN w2 java.lang.Exception: x",
                                 "INFO i1", "INFO i2 java.lang.Exception: x", "DEBUG d1", "DEBUG d2 java.lang.Exception: x",
                                 "TRACE t1", "FATAL fatal", "DEBUG success", "ERROR unknown java.lang.Exception: x"), recorder.lines);
     }

   @Test
   public void traceMarksTheCallerOfTheMethodThatCalledTrace() throws IOException
     {
      assertTraceMark(LorvevikLogFactory.getLogger("markapp"), "markapp");

      useClassPath("application.properties", "logger.impl=base\n");
      assertTraceMark(LorvevikLogFactory.getLogger("markbase"), "markbase");
     }

   private void assertTraceMark(ILorvevikLogger logger, String loggerName)
     {
      Recorder recorder = record(loggerName);
      Logger.getLogger(loggerName).setLevel(Level.DEBUG);
      // At DEBUG this first trace() is dropped, so exactly one line is expected.
      callTrace(logger);

      Logger.getLogger(loggerName).setLevel(Level.TRACE);
      // Frame 0 is this very line, so adding one gives the line of the callTrace call below;
      // putting any line between the two breaks the test.
      int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
      callTrace(logger);

      // The no-argument trace() logs class, method and line of the method that called its caller:
      // here assertTraceMark, not callTrace.
      assertEquals(Arrays.asList("TRACE " + getClass().getName() + ".assertTraceMark:" + line), recorder.lines);
     }

   private void callTrace(ILorvevikLogger logger)
     {
      logger.trace();
     }

   @Test
   public void transactionIdentifierTagsLaterLines() throws IOException
     {
      // Both properties are set so the tag shows Was5JVMName is chosen over JVMName in the default
      // implementation.
      System.setProperty("Was5JVMName", "node1");
      System.setProperty("JVMName", "other");
      ILorvevikLogger logger = LorvevikLogFactory.getLogger("taggedapp");

      logger.setTransactionIdentifier("42", "10.1.2.3");
      logger.info("first");
      logger.setTransactionIdentifier("43");
      logger.info("second");
      // With no argument an ID is generated; the pattern requires ten or more characters without
      // spaces or closing brackets.
      logger.setTransactionIdentifier();
      logger.info("third");

      String log = read("logs/taggedapp_diag.log");
      assertTrue(log, log.contains("INFO  [Server:node1] [IPAddress:10.1.2.3] [ID:42]- first" + NL));
      assertTrue(log, log.contains("INFO  [Server:node1] [ID:43]- second" + NL));
      // (?s) lets ".*" cross the earlier lines of the file.
      assertTrue(log, log.matches("(?s).*INFO  \\[Server:node1\\] \\[ID:[^\\] ]{10,}\\]- third" + NL));
     }

   @Test
   public void transactionServerPartIsJVMNameOrLeftOutInBothImplementations() throws IOException
     {
      LorvevikLogFactory.getLogger("tagnone").setTransactionIdentifier("1");
      // With neither JVM property set, the server part is left out of the tag.
      assertEquals("[ID:1]", NDC.get());

      useClassPath("application.properties", "logger.impl=base\n");
      // The plain implementation builds its server part from JVMName.
      System.setProperty("JVMName", "node2");
      ILorvevikLogger base = LorvevikLogFactory.getLogger("tagbase");
      base.setTransactionIdentifier("2", "10.1.2.3");
      assertEquals("[Server:node2] [IPAddress:10.1.2.3] [ID:2]", NDC.get());
      base.setTransactionIdentifier("3");
      assertEquals("[Server:node2] [ID:3]", NDC.get());
     }

   @Test
   public void shutdownRemovesAppendersAndForgetsTheLogger()
     {
      ILorvevikLogger logger = LorvevikLogFactory.getLogger("closedapp");

      LorvevikLogFactory.shutdown("closedapp");
      // Shutting down a name never created returns quietly.
      LorvevikLogFactory.shutdown("unknownapp");

      assertFalse(Logger.getLogger("closedapp").getAllAppenders().hasMoreElements());
      assertNotSame(logger, LorvevikLogFactory.getLogger("closedapp"));
      // A fresh getLogger after shutdown builds a new logger and attaches appenders again.
      assertTrue(Logger.getLogger("closedapp").getAllAppenders().hasMoreElements());
     }

   @Test
   public void findAppenderGivesTheFirstOfThatType()
     {
      LorvevikLogFactory.getLogger("finderapp");
      // Added after the factory's own file appender, so findAppender must return the earlier one,
      // named after the logger.
      FileAppender second = new FileAppender();
      second.setName("second");
      Logger.getLogger("finderapp").addAppender(second);

      assertEquals("finderapp", LorvevikLogHelper.findAppender("finderapp", FileAppender.class).getName());
      assertNull(LorvevikLogHelper.findAppender("finderapp", ConsoleAppender.class));
     }

   @Test
   public void ccPathIsThePropertyElseTheSystemDefault()
     {
      assertEquals(cc, LorvevikLogHelper.getCCPath());

      // The fallback depends only on os.name; an empty property is treated like an unset one.
      String fallback = System.getProperty("os.name").startsWith("Windows") ? "D:\\Roving\\cc\\" : "/opt/cc/";
      System.setProperty("ccpath", "");
      assertEquals(fallback, LorvevikLogHelper.getCCPath());
      System.clearProperty("ccpath");
      assertEquals(fallback, LorvevikLogHelper.getCCPath());
     }
  }
