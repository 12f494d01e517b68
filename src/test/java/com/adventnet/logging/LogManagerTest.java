/*
 * Tests LogManager in four ways. A child JVM is started with LogManager as its logging manager. A
 * name still being built is looked up in MyHashtable. The standard streams are redirected to the
 * SYSOUT and SYSERR loggers and then set back. Trace ids are taken per thread, inherited by
 * threads started later, and removed only by their owner.
 */
package com.adventnet.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The program that the child JVM of startsAsTheJvmLogManager runs.
	public static void main(String[] args)
	{
		Logger.getLogger("any");
		System.out.println("printed to System.out");
		System.err.println("printed to System.err");
	}

	@Test
	public void startsAsTheJvmLogManager() throws Exception
	{
		File terminal = new File(tmp.getRoot(), "terminal.txt");
		// The child uses the same java.home and class path and runs in the temporary folder, with
		// stderr merged into stdout and both written to terminal.txt.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.util.logging.manager=com.adventnet.logging.LogManager", "-Dlog.dir=.",
				"-cp", System.getProperty("java.class.path"), LogManagerTest.class.getName())
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(terminal).start();
		// waitFor returns false if the child still runs after 60 seconds.
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		// Neither printed line reaches the terminal file; both are expected as records in
		// logs/sysout0.txt.
		assertFalse(new String(Files.readAllBytes(terminal.toPath())).contains("printed to"));
		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/sysout0.txt").toPath()));
		assertTrue(log, log.contains("SYSOUT") && log.contains("INFO: printed to System.out"));
		assertTrue(log, log.contains("SYSERR") && log.contains("INFO: printed to System.err"));
	}

	@Test
	public void lookupOfANameStillBeingBuiltGivesNull()
	{
		LogManager.MyHashtable table = new LogManager.MyHashtable();
		assertSame(Logger.getLogger("t1.plain"), table.get("t1.plain"));
		// A name in loggerList counts as still being built, so get returns null even though a
		// plain logger of that name exists.
		table.loggerList.add("t1.building");
		assertNull(table.get("t1.building"));
	}

	@Test
	public void redirectsSystemStreamsUntilSetBack()
	{
		final Vector records = new Vector();
		Handler collect = new Handler()
		{
			public void publish(LogRecord record)
			{
				records.addElement(record.getLoggerName() + " " + record.getLevel() + " " + record.getMessage());
			}
			public void flush()
			{
			}
			public void close()
			{
			}
		};
		// As conf/logging.xml sets them: the root ConsoleHandler would write to the redirected System.err.
		Logger.getLogger("SYSOUT").setUseParentHandlers(false);
		Logger.getLogger("SYSOUT").addHandler(collect);
		Logger.getLogger("SYSERR").setUseParentHandlers(false);
		Logger.getLogger("SYSERR").addHandler(collect);
		// Saved so the test can check that switching redirection off puts back the very same
		// streams.
		PrintStream out = System.out;
		PrintStream err = System.err;
		LogManager.reDirectSystemOut(true);
		LogManager.reDirectSystemErr(true);
		try
		{
			System.out.print("a");
			System.out.println(42);
			System.err.println("b");
		}
		finally
		{
			// In finally so that a failure cannot leave the streams redirected for later tests.
			LogManager.reDirectSystemOut(false);
			LogManager.reDirectSystemErr(false);
		}
		// print("a") and println(42) give two records, not one "a42", and no message carries a
		// line separator.
		assertEquals(Arrays.asList("SYSOUT INFO a", "SYSOUT INFO 42", "SYSERR INFO b"), records);
		assertSame(out, System.out);
		assertSame(err, System.err);
	}

	@Test
	public void traceIdsPerThreadInheritedAndRemovedByTheirOwner() throws Exception
	{
		final long[] ids = new long[2];
		Object owner = new Object();
		// Created before the main thread takes its id, so this thread must get an id of its own.
		Thread other = new Thread()
		{
			public void run()
			{
				ids[0] = LogManager.getTraceId(new Object());
			}
		};
		long id = LogManager.getTraceId(owner);
		// Created after the id is taken, so it is expected to inherit the main thread's id.
		Thread child = new Thread()
		{
			public void run()
			{
				ids[1] = LogManager.getTraceId();
			}
		};
		other.start();
		child.start();
		other.join();
		child.join();
		assertTrue(ids[0] != id);
		assertEquals(id, ids[1]);
		// An object other than the owner removes nothing, and after the owner removes it,
		// getTraceId returns -1.
		LogManager.removeTraceId(new Object());
		assertEquals(id, LogManager.getTraceId());
		LogManager.removeTraceId(owner);
		assertEquals(-1, LogManager.getTraceId());
	}
}
