/*
 * Configures a logger through LoggingScannerTest.scan with one handler writing app%g.txt under a
 * temporary folder. It then checks the files the handler leaves behind. One test logs past the
 * line limit and reads the generations back in order. Another turns archiving on and waits for a
 * zipped copy of the oldest file. The third checks the arguments that archiveFile and the
 * constructor refuse.
 */
package com.adventnet.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOutputHandlerTest
{
	/**
	 * The formatter-pattern that configure sets, plus the platform line separator; every file
	 * checked must begin with it.
	 */
	private static final String HEAD = "HEAD" + System.getProperty("line.separator");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Logger configure(String name, String handlerAttributes) throws Exception
	{
		// The extra attributes are pasted into the handler element, so each test can set limits
		// and archiving while keeping the directory and pattern fixed.
		return LoggingScannerTest.scan(new File(tmp.getRoot(), "logging.xml"), "<logging><handler name='h' log-directory='"
				+ tmp.getRoot() + "/logs' file-pattern='app%g.txt' formatter-pattern='HEAD' " + handlerAttributes
				+ "/><logger name='" + name + "' handler='h'/></logging>").getLoggerForName(name);
	}

	private String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void rotatesOverCountGenerationsEachHeadedByThePattern() throws Exception
	{
		Logger logger = configure("t5", "max-lines='300' file-count='3'");
		for(int i=0; i<30; i++)
			logger.log(Level.INFO, "record {0,number}", i);
		// Closing the handler flushes it before the files are read.
		logger.getHandlers()[0].close();
		int first = -1;
		int last = -1;
		// Generations are read from 2 down to 0, so the numbers found must run on without a gap.
		for(int g=2; g>=0; g--)
		{
			String text = read(new File(tmp.getRoot(), "logs/app" + g + ".txt"));
			assertTrue(text, text.startsWith(HEAD));
			Matcher records = Pattern.compile("record (\\d+)").matcher(text);
			while(records.find())
			{
				int n = Integer.parseInt(records.group(1));
				if(first < 0)
					first = n;
				else
					assertEquals(last + 1, n);
				last = n;
			}
		}
		// first above 0 means the earliest records have rotated out beyond the three files kept,
		// and last being 29 means none of the newest was lost.
		assertTrue(first > 0);
		assertEquals(29, last);
	}

	@Test
	public void archivesTheOldestGenerationAsAZippedCopy() throws Exception
	{
		File archive = new File(tmp.getRoot(), "archive");
		Logger logger = configure("t6", "max-lines='1' file-count='3' archive-status='true' archive-directory='" + archive + "'");
		logger.info("first");
		logger.info("second");
		logger.getHandlers()[0].close();
		// The zipping runs on a thread of its own.
		for(int i=0; i<100 && !(archive.list() != null && archive.list().length == 1 && archive.list()[0].endsWith(".zip")); i++)
			Thread.sleep(100);
		String[] names = archive.list();
		assertEquals(1, names.length);
		assertTrue(names[0], names[0].matches("app\\d\\d[A-Za-z]+\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d{3}\\.zip"));
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(archive, names[0])));
		// The single entry inside the zip is named like the zip itself, with .txt in place of
		// .zip.
		assertEquals(names[0].replace(".zip", ".txt"), zip.getNextEntry().getName());
		String copy = new String(readAll(zip));
		zip.close();
		// The copy holds the head and the first record, but not the second, which went to the new
		// file.
		assertTrue(copy, copy.startsWith(HEAD) && copy.contains("first") && !copy.contains("second"));
	}

	private byte[] readAll(ZipInputStream in) throws Exception
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at the end of the current zip entry.
		while((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	@Test
	public void archiveFileAndConstructorRefuseWhatTheyCannotUse() throws Exception
	{
		String dir = tmp.getRoot().getPath();
		FileOutputHandler off = new FileOutputHandler("off%g.txt", dir, 1000, 2, false, false, dir + "/archive");
		// With archiving off, archiveFile returns false instead of trying to copy.
		assertFalse(off.archiveFile("off0.txt"));
		FileOutputHandler on = new FileOutputHandler("on%g.txt", dir, 1000, 2, false, true, dir + "/archive");
		// With archiving on, an empty file name throws NullPointerException. A null archive
		// directory also throws NullPointerException, and an empty one throws
		// IllegalArgumentException, both from the constructor.
		assertThrows(NullPointerException.class, () -> on.archiveFile(""));
		assertThrows(NullPointerException.class, () -> new FileOutputHandler("a%g.txt", dir, 1000, 2, false, true, null));
		assertThrows(IllegalArgumentException.class, () -> new FileOutputHandler("b%g.txt", dir, 1000, 2, false, true, ""));
	}
}
