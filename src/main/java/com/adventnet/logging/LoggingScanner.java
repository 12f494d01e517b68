/*
 * Turns the handler and logger elements of a configuration, or built-in defaults, into loggers
 * that write through shared FileOutputHandlers. Either parse method must run first: it fills two
 * tables of attribute Properties keyed by name. Before that, getLoggerForName hands back only
 * plain loggers. getLoggerForName builds a logger the first time its name is asked for and caches
 * it. It gets each named handler from getHandler, which creates one FileOutputHandler per name, so
 * several loggers naming the same handler write to one set of files.
 */
package com.adventnet.logging;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads the logging configuration (conf/logging.xml) and builds the loggers and the
 * <B>FileOutputHandler</B>s that it lists.
 */
public class LoggingScanner
{
	/**
	 * Handler name to the attributes of its element, filled by parse and read only by getHandler.
	 */
	private Hashtable handlerProps = new Hashtable();

	/**
	 * Logger name to the attributes of its element; in the defaults SYSOUT and SYSERR map to the
	 * same Properties object.
	 */
	private Hashtable loggerProps = new Hashtable();

	/**
	 * Handlers already built, by name, so that a second logger naming "h" gets the very instance
	 * the first one got.
	 */
	private Hashtable handlers = new Hashtable();

	// Configured loggers are kept here, so they are set up once and not lost to garbage collection.
	private Hashtable loggers = new Hashtable();

	/**
	 * Reads the &lt;handler&gt; and &lt;logger&gt; elements of the given file. A file that can't be
	 * read or parsed is printed, and nothing is configured.
	 */
	public void parse(URL url)
	{
		try
		{
			// If reading or parsing throws, neither table has been touched yet, so a broken file
			// leaves every name unconfigured.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).getDocumentElement();
			readElements(root, "handler", handlerProps);
			readElements(root, "logger", loggerProps);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void readElements(Element root, String tag, Hashtable table)
	{
		// getElementsByTagName searches all descendants, so handler and logger elements are found
		// however deeply they are nested.
		NodeList nodes = root.getElementsByTagName(tag);
		for(int i=0; i<nodes.getLength(); i++)
		{
			NamedNodeMap attributes = nodes.item(i).getAttributes();
			Properties props = new Properties();
			for(int j=0; j<attributes.getLength(); j++)
				props.setProperty(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
			// An element without a name attribute is stored under "", and a later element with the
			// same name replaces the earlier one.
			table.put(props.getProperty("name", ""), props);
		}
	}

	/**
	 * The defaults, used when no conf/logging.xml is on the class path: SYSOUT and SYSERR share one
	 * handler writing sysout%g.txt in the "logs" directory.
	 */
	public void parse()
	{
		Properties props = new Properties();
		// With no level set, neither default logger changes its level, and the handler keeps the
		// defaults from getHandler apart from the pattern and directory.
		props.setProperty("file-pattern", "sysout%g.txt");
		props.setProperty("log-directory", "logs");
		handlerProps.put("sysout", props);
		props = new Properties();
		props.setProperty("handler", "sysout");
		loggerProps.put("SYSOUT", props);
		loggerProps.put("SYSERR", props);
	}

	/**
	 * Returns the logger for the name with its configured level and handlers. A name that is not
	 * configured gets the plain logger. A handler name that is not defined throws an Exception.
	 */
	public Logger getLoggerForName(String name) throws Exception
	{
		// A logger already built is returned at once, so repeated calls never add its handlers
		// twice.
		Logger logger = (Logger) loggers.get(name);
		if(logger != null)
			return logger;
		Properties props = (Properties) loggerProps.get(name);
		if(props == null)
			return Logger.getLogger(name);
		Vector loggerHandlers = new Vector();
		// The attribute is split on commas and each name trimmed, so "h, none" asks for "h" and
		// "none"; a missing attribute gives no handlers.
		StringTokenizer names = new StringTokenizer(props.getProperty("handler", ""), ",");
		// Every handler is resolved before the logger is touched, so an undefined name throws here
		// and leaves the logger unconfigured and uncached.
		while(names.hasMoreTokens())
			loggerHandlers.addElement(getHandler(names.nextToken().trim()));
		logger = Logger.getLogger(name);
		// Level.parse takes a name such as FINE or a number; anything else throws
		// IllegalArgumentException out of this method.
		if(props.getProperty("level") != null)
			logger.setLevel(Level.parse(props.getProperty("level")));
		// Records stay out of the parents' handlers: the root ConsoleHandler writes to System.err,
		// which goes back to the SYSERR logger once it is redirected.
		logger.setUseParentHandlers(false);
		for(int i=0; i<loggerHandlers.size(); i++)
			logger.addHandler((Handler) loggerHandlers.elementAt(i));
		// Cached only once fully set up, so a failed attempt is retried from scratch on the next
		// call.
		loggers.put(name, logger);
		return logger;
	}

	/**
	 * Synchronized so that the check and the put in handlers happen together, and concurrent
	 * callers get one instance per name.
	 */
	private synchronized FileOutputHandler getHandler(String name) throws Exception
	{
		FileOutputHandler handler = (FileOutputHandler) handlers.get(name);
		if(handler != null)
			return handler;
		Properties props = (Properties) handlerProps.get(name);
		if(props == null)
			throw new Exception("The handler " + name + " is not defined in the logging configuration");
		// The fallback is "log", while the defaults of parse() name "logs".
		String logDirectory = props.getProperty("log-directory", "log");
		// FileHandler opens its files relative to the working directory and can't create the folder.
		new File(logDirectory).mkdirs();
		// Defaults: 1000000 max lines, 10 files, no append, no archiving, archive in log/archive.
		// A non-numeric count throws NumberFormatException, and any boolean text other than true,
		// ignoring case, counts as false.
		handler = new FileOutputHandler(props.getProperty("file-pattern"), logDirectory,
				Integer.parseInt(props.getProperty("max-lines", "1000000")),
				Integer.parseInt(props.getProperty("file-count", "10")),
				Boolean.valueOf(props.getProperty("append", "false")).booleanValue(),
				Boolean.valueOf(props.getProperty("archive-status", "false")).booleanValue(),
				props.getProperty("archive-directory", "log/archive"));
		handler.setHandlerName(name);
		handler.setProperties(props);
		if(props.getProperty("level") != null)
			handler.setLevel(Level.parse(props.getProperty("level")));
		String formatter = props.getProperty("formatter");
		// A named formatter is loaded by class name through its no-argument constructor; a missing
		// or unusable class throws out of getHandler.
		handler.setFormatter(formatter == null ? new SimpleFormatter() : (Formatter) Class.forName(formatter).newInstance());
		handler.setFormatterPattern(props.getProperty("formatter-pattern"));
		handler.writeFormatterPattern();
		FileOutputHandler.setLastInstantiatedKey(name);
		// Stored only after every setter has succeeded, so a handler that failed part way is never
		// reused.
		handlers.put(name, handler);
		return handler;
	}
}
