/*
 * Takes a trace id for a fresh owner object, logs at INFO and FINE, and prints to both standard
 * streams. It then drops the id and logs what the thread is left with.
 */
import java.util.logging.Logger;

import com.adventnet.logging.LogManager;

/**
 * Gets a configured logger, logs under a trace id, and prints to System.out and System.err:
 * every line lands in logs/app0.txt. Run it as README.md shows.
 */
public class Example
{
	public static void main(String[] args)
	{
		Logger logger = Logger.getLogger("example");
		Object owner = new Object();
		long id = LogManager.getTraceId(owner);
		logger.info("trace id " + id + ": the example has started");
		logger.fine("a FINE record, let through by the level in conf/logging.xml");
		System.out.println("a line printed to System.out");
		System.err.println("a line printed to System.err");
		// Only the object that took the id removes it, so the last line logs -1, as LogManagerTest
		// checks.
		LogManager.removeTraceId(owner);
		logger.info("trace id after removeTraceId: " + LogManager.getTraceId());
	}
}
