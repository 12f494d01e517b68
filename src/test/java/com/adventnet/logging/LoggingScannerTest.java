/*
 * Writes a configuration to a temporary file and parses it with a LoggingScanner, through scan,
 * which FileOutputHandlerTest also uses. The test checks caching, levels and shared handlers for
 * listed loggers, and a plain logger for an unlisted name. It also checks the error for an
 * undefined handler and the plain result when the file is not well-formed.
 */
package com.adventnet.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingScannerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static LoggingScanner scan(File conf, String xml) throws Exception
	{
		// Files.write replaces any earlier content, so the second call at the end reuses the same
		// file.
		Files.write(conf.toPath(), xml.getBytes());
		LoggingScanner scanner = new LoggingScanner();
		scanner.parse(conf.toURI().toURL());
		return scanner;
	}

	@Test
	public void listedNamesGetTheirLevelAndSharedHandlers() throws Exception
	{
		File conf = new File(tmp.getRoot(), "logging.xml");
		LoggingScanner scanner = scan(conf, "<logging><handler name='h' file-pattern='h%g.txt' log-directory='"
				+ tmp.getRoot() + "/logs'/><logger name='t2.a' level='FINE' handler='h'/>"
				+ "<logger name='t2.b' handler='h'/><logger name='t2.bad' handler='h, none'/></logging>");
		Logger a = scanner.getLoggerForName("t2.a");
		assertSame(a, scanner.getLoggerForName("t2.a"));
		assertSame(a, Logger.getLogger("t2.a"));
		assertEquals(Level.FINE, a.getLevel());
		assertFalse(a.getUseParentHandlers());
		assertEquals(1, a.getHandlers().length);
		assertTrue(a.getHandlers()[0] instanceof FileOutputHandler);
		// t2.b names the same handler, so it gets the same instance.
		assertSame(a.getHandlers()[0], scanner.getLoggerForName("t2.b").getHandlers()[0]);
		Logger plain = scanner.getLoggerForName("t2.plain");
		assertTrue(plain.getUseParentHandlers());
		assertEquals(0, plain.getHandlers().length);
		try
		{
			// "h, none" fails on "none", and the message names it.
			scanner.getLoggerForName("t2.bad");
			fail();
		}
		catch(Exception e)
		{
			assertTrue(e.getMessage().contains("none"));
		}
		// The logger element is never closed, so parsing fails and t2.c gets a plain logger with
		// no handlers.
		LoggingScanner broken = scan(conf, "<logging><logger name='t2.c' handler='h'></logging>");
		assertEquals(0, broken.getLoggerForName("t2.c").getHandlers().length);
	}
}
