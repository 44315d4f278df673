/*
 * Static helpers for setting up logging, with no shared state between them. The application name
 * and logger implementation come from application.properties on the context class loader, and the
 * name is combined with the JVMName system property. getLog4jConfigPath builds on getCCPath to
 * find the config directory, and selectAndConfigure loads a Log4j file from there into the global
 * logger repository. findAppender looks up an appender of a given type on a named logger.
 */
package com.lorvevik.log.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.server.UID;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.OptionConverter;

public class LorvevikLogHelper {

	/**
	 * The RMI UID string gets the local host's IP address appended; if the host lookup throws,
	 * only the UID string is returned.
	 */
	public static String generateUniqueID() {
		UID uid = new UID();

		StringBuffer buffer = new StringBuffer(uid.toString());
		try {
			InetAddress addr = InetAddress.getLocalHost();
			buffer.append(addr.getHostAddress());
		} catch (Exception e) {
		}
		return buffer.toString();
	}

	public static String getApplicationName() {
		String applicationName = null;
		InputStream is;
		// Get the application name...
		is = Thread.currentThread().getContextClassLoader().getResourceAsStream("application.properties");
		// The root-level resource wins; the META-INF copy is read only when the root one is
		// absent.
		if (is == null)
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/application.properties");
		if (is != null) {
			Properties props = new Properties();
			try {
				props.load(is);
				applicationName = props.getProperty("application.name");
			} catch (IOException e) {
				// unreadable properties: fall back to the JVM name
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					System.out.print("LorvevikLogHelper: Exception while trying to close connection to application.properties");
				}
			}
		}
		// Get the JVM name...
		String jvmName = System.getProperty("JVMName");
		// If we have both, append the JVM name to the application name
		if (applicationName != null) {
			// For example, application.name "billing" and JVMName "node1" give "billing-node1".
			// With only one of them set, that one is used alone, and with neither set the result
			// is "root".
			if (jvmName != null) {
				applicationName = applicationName + "-" + jvmName;
			}
		} else
			applicationName = jvmName;

		if (applicationName == null) {
			System.out.print("No application name or jvm name found, using root logger");
			applicationName = "root";
		}

		return applicationName;
	}

    public static String getLoggerImpl() {
        String loggerImpl = null;
        InputStream is;
        // Get the logger implementation...
        is = Thread.currentThread().getContextClassLoader().getResourceAsStream("application.properties");
        // The same two-location lookup as getApplicationName, but no default applies, so the
        // result is null unless logger.impl is present.
        if (is == null)
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/application.properties");
        if (is != null) {
            Properties props = new Properties();
            try {
                props.load(is);
                loggerImpl = props.getProperty("logger.impl");
            } catch (IOException e) {
                // unreadable properties: no logger implementation configured
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    System.out.print("LorvevikLogHelper: Exception while trying to close connection to application.properties");
                }
            }
        }
        return loggerImpl;
    }
	
	public static String getCCPath() {
		String ccPath = System.getProperty("ccpath");
		// An empty ccpath property counts as unset.
		if (ccPath!= null && !ccPath.equals(""))
			return ccPath;
		
		ccPath = "D:\\Roving\\cc\\";
		String os = System.getProperty("os.name");
		// If os.name were missing, startsWith would throw, and the catch returns the Windows
		// default.
		try {
			if (os.startsWith("Windows"))
				return ccPath;
		} catch (Exception ex) {
			System.out.print("Error occurred getting CC path. " + ex);
			return ccPath;
		}
		
		// assume default
		ccPath = "/opt/cc/";
		return ccPath;
	}

	public static String getLog4jConfigPath() {
		// The result ends with a separator, e.g. "/opt/cc/log4j/" on Linux when ccpath is unset.
		return getCCPath() + "log4j" + File.separator;
	}

	public static void selectAndConfigure(String configFile, String configurator) {
		File file = new File(getLog4jConfigPath() + configFile);
		try {
			OptionConverter.selectAndConfigure(file.toURI().toURL(), configurator, LogManager.getLoggerRepository());
		} catch (MalformedURLException mue) {
			// The checked URL exception is rethrown as an unchecked IllegalArgumentException
			// naming the file.
			throw new IllegalArgumentException("Caught " + mue + "while looking up Log4j configuration: " + file);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Appender> T findAppender(String loggerName, Class<T> findByType) {
		Enumeration<Appender> apps = Logger.getLogger(loggerName).getAllAppenders();
		T appToReturn = null;

		// Stops at the first appender in enumeration order that is an instance of the requested
		// type. Only appenders attached directly to this logger are searched, and the method
		// returns null when none match.
		while (apps.hasMoreElements() && appToReturn == null) {
			Appender app = apps.nextElement();
			if (findByType.isInstance(app)) {
				appToReturn = (T) app;
			}
		}
		return appToReturn;
	}

	public static String getJVMName() {
		// Was5JVMName takes precedence over JVMName, and the result is null if neither is set.
		String sJVMName = System.getProperty("Was5JVMName");

		if (sJVMName == null) {
			sJVMName = System.getProperty("JVMName");
		}

		return sJVMName;
	}
	
}
