package com.adventnet.logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class provides methods to archive files and performs the remaining operations same as the <B>FileHandler</B> class. 
 * 
 */
public class FileOutputHandler extends FileHandler 
{
	private boolean archiveStatus = false; //disabled by default

	private boolean instanceCreated = false; //true, the FileHandler object is instantiated directly

	private String logDirectory = "log";

	private String archiveDirectory = "log/archive";

	private int limit = 1000000;

	private int count = 10;

	private boolean append = false;

	private String pattern;
	
	private Vector logMessages;
	
	private volatile LogDispatcherThread dispatcher;
	
	private boolean firstTime = false;
	
	private HashMap list;
	
	private String handlerName;
	
	private String formatterPattern;
	
	private OutputStream outputStream;
    
	/**
	 * Constructs a <B>FileOutputHandler</B> object for the given pattern.
	 * 
	 * @param pattern To define the filename pattern
	 * @throws IOException Exception that arises when an I/O operation failed or interrupted
	 * @throws SecurityException Exception to indicate a security violation 
	 */
	public FileOutputHandler(String pattern) throws IOException, SecurityException
	{
		this(pattern, false);
	}

	/**
	 * Constructs a <B>FileOutputHandler</B> object for the given pattern, and other parameters to define file rotation policy.
	 * 
	 * @param pattern To define the filename pattern
	 * @param limit Max. file size 
	 * @param count To define the number of files
	 * @param append To appended the log messages to existing file
	 * @throws IOException Exception that arises when an I/O operation failed or interrupted
	 * @throws SecurityException Exception to indicate a security violation 
	 */
	public FileOutputHandler(String pattern, int limit, int count, boolean append) 
	throws IOException, SecurityException
	{
		this(pattern, "log", limit, count, append, false, "log/archive");
	}
	
	/**
	 * Constructs a <B>FileOutputHandler</B> object for the given pattern and mode of append.
	 * 
	 * @param pattern To define the filename pattern
	 * @throws IOException Exception that arises when an I/O operation failed or interrupted
	 * @throws SecurityException Exception to indicate a security violation 
	 */
	public FileOutputHandler(String pattern, boolean append) 
	throws IOException, SecurityException
	{
		this(pattern, 1000000, 10, append);
	}

	/**
	 * Constructs a <B>FileOutputHandler</B> object for the given pattern and limit of file size.
	 * 
	 * @param pattern To define the filename pattern
	 * @param limit Max. file size 
	 * @throws IOException Exception that arises when an I/O operation failed or interrupted
	 * @throws SecurityException Exception to indicate a security violation 
	 */
	public FileOutputHandler(String pattern, int limit, int count) 
	throws IOException, SecurityException
	{
		this(pattern, limit, count, false);
	}

	/**
	 * Constructs a <B>FileOutputHandler</B> object for the given pattern, and other parameters to define file rotation policy and archive directory.
	 * 
	 * @param pattern To define the filename pattern
	 * @param logDirectory The name of the directory where the files reside
	 * @param limit Max. file size 
	 * @param count To define the number of files
	 * @param append To appended the log messages to existing file
	 * @param archiveStatus To enable or disable archiving feature on already existing files
	 * @param archiveDirectory The name of the directory to archive the file
	 * @throws IOException Exception that arises when an I/O operation failed or interrupted
	 * @throws SecurityException Exception to indicate a security violation 
	 */
	public FileOutputHandler(String pattern, String logDirectory, int limit, int count, boolean append, 
												boolean archiveStatus, String archiveDirectory) 
	throws IOException, SecurityException
	{
		// FileHandler opens its first file inside this call and reaches the overridden
		// setOutputStream before any field below is assigned. At that point instanceCreated is
		// false and handler_props is null, so no archiving runs for the first file.
		super(logDirectory+"/"+pattern, limit, count, append);
		this.pattern = pattern;
		this.logDirectory = logDirectory;
		if(archiveDirectory == null)
			throw new NullPointerException("Archive Directory cannot be null. So FileOutputHandler cannot be instantiated");
		if(archiveDirectory.equals(""))
			throw new IllegalArgumentException("ArchiveDirectory cannot be empty");
		this.archiveDirectory = archiveDirectory;
		this.archiveStatus = archiveStatus;
		this.limit = limit;
		this.count = count;
		this.append = append;
		// Set only after super() returns, so later rotations take the archive settings from the
		// constructor arguments instead of reloading them from handler_props.
		instanceCreated = true;
		logMessages = new Vector();
		// The daemon thread drains logMessages in the background, and being a daemon it does not
		// hold the JVM open at exit.
		dispatcher = new LogDispatcherThread(this);
		dispatcher.setDaemon(true);
		dispatcher.start();
		list = new HashMap();
	}
	
	public void setHandlerName(String name)
	{
		handlerName = name;
	}
	
	public void setFormatterPattern(String fPattern)
	{
		formatterPattern = fPattern;
	}
	
	public void writeFormatterPattern() throws Exception
    {
		if(formatterPattern!=null && outputStream!=null){
			String newLine = System.getProperty("line.separator");
			outputStream.write(formatterPattern.getBytes());
			outputStream.write(newLine.getBytes());
			outputStream.flush();
		}			
    }
	
	public String getHandlerName()
	{
		return handlerName;
	}
	
	/**
	 * This initializer runs after super() returns, so it captures the level FileHandler had set.
	 * setLevel keeps this copy and the superclass level in step.
	 */
	private Level level = super.getLevel();
	
	public Level getLevel()
	{
		return level;
	}
	
	/**
	 * Returns the log directory 
	 */
	public String getLogDirectory()
	{
		// Paths starting with "log" (including "logs") are resolved under the log.dir system
		// property, so "log" becomes log.dir + "/log". If the property is unset, the concatenation
		// yields "null/log".
		return logDirectory.startsWith("log") ? (System.getProperty("log.dir") + "/" + logDirectory) : logDirectory;
	}
	
	/**
	 * To set the archive status for archiving feature
	 * @param status To enable or disable the archiving feature
	 */
	public void setArchiveStatus(boolean status)
	{
		archiveStatus = status;
	}
	
	/**
	 * Returns the archiving status for the FileHandler
	 */
	public boolean getArchiveStatus()
	{
		return archiveStatus;
	}
	
	/**
	 * Returns the archive directory
	 */
	public String getArchiveDirectory()
	{
		return archiveDirectory.startsWith("log") ? (System.getProperty("log.dir") + "/" + archiveDirectory) : archiveDirectory;
	}
	/**
	 * Sets the properties for this handler
	 * @param props Properties for the Handler
	 */
	public void setProperties(Properties props)
	{
		handler_props = props;
	}
	Properties handler_props = null;
	
	/**
	 * For a directly built handler this returns the constructor flag. Otherwise it reloads
	 * pattern, limit, count, append and the directories from handler_props as a side effect.
	 * "max-lines" feeds limit. A missing log-directory resets it to "log", and a parse error
	 * prints and returns false.
	 */
	private boolean getCurrentArchiveStatus()
	{
		if(instanceCreated)
		{
			return archiveStatus;
		}
		try
		{
			if(handler_props == null)
			{
				return false;
			}
			String str;
			if ((str = handler_props.getProperty("file-pattern")) != null)
			{
				pattern = str;
			}
			if((str = handler_props.getProperty("max-lines")) != null)
			{
				limit = Integer.parseInt(str);
			}
			if ((str = handler_props.getProperty("file-count")) != null)
			{
				count = Integer.parseInt(str);
			}
			if ((str = handler_props.getProperty("append")) != null)
			{
				append = (new Boolean(str)).booleanValue();
			}
			if ((str = handler_props.getProperty("log-directory")) != null)
			{
				logDirectory = str;
			}
			else
				logDirectory = "log";
			if((str = handler_props.getProperty("archive-directory")) != null)
			{
				archiveDirectory = str;
			}
			
			if((str = handler_props.getProperty("archive-status")) != null)
			{
				archiveStatus = (new Boolean(str)).booleanValue();
			}
			return archiveStatus;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * FileHandler calls this for every newly opened file. The formatter pattern is written first,
	 * so it heads each file. Archiving runs before super switches the stream. Any exception is
	 * printed so that the switch still happens.
	 */
	protected synchronized void setOutputStream(OutputStream out) throws SecurityException
	{
		try
		{
			outputStream = out;
			writeFormatterPattern();
			if(getCurrentArchiveStatus()) //Archiving feature is enabled
			{
				File logDir = new File(getLogDirectory());
				String filetype = getFilePattern(pattern);
				String lastpart = getLastPart(pattern);
				int fileCount = 0;
				if(logDir.exists() && logDir.isDirectory())
				{
					String[] files = logDir.list();
					for(int i=0; i<files.length; i++)
					{
						String currentFileType = getFilePattern(files[i]);
						String currentLastPart = getLastPart(files[i]);
						// Counts only the files whose base name and extension match the pattern.
						// With pattern "app%g.txt", the files "app0.txt" and "app7.txt" both match
						// as base "app" and extension "txt".
						if(currentFileType.equals(filetype) && currentLastPart.equals(lastpart))
							fileCount++;
					}
				}
				// When every rotation slot is in use, the oldest generation (count - 1) is copied
				// out before FileHandler reuses it. With count 10 and pattern "app%g.txt", this is
				// "app9.txt".
				if(fileCount == count)
				{
					File archiveDir = new File(getArchiveDirectory());
					if(!(archiveDir.exists()))
						archiveDir.mkdirs();
					int no = count-1;
					String oldestFileName;
					if(pattern.indexOf(".") > 0)
						oldestFileName = filetype+no+"."+lastpart;
					else
						oldestFileName = filetype+no+lastpart;
					File file = new File(getLogDirectory(), oldestFileName);
					if(file.exists())
						archiveFile(oldestFileName);	
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.setOutputStream(out);
	}
	
	private LogRecord printInitialMessage()
	{
		String msg = "*************************"+(new Date())+"******************";
		if(logMessages != null)
			return new LogRecord(Level.INFO, msg);
		return null;
	}
	
	/**
	 * Strips the "%" placeholder, or else the trailing digits, from the part before the extension.
	 * "%" at position 0 is not treated as a placeholder. A return of 100 from getIntPart leaves
	 * the first part whole, and that covers both no trailing digits and a literal trailing 100.
	 */
	private String getFilePattern(String fileName)
	{
		String fp = getFirstPart(fileName);
		if(fp.indexOf("%") > 0)
			return fp.substring(0, fp.lastIndexOf("%"));
		String np = new Integer(getIntPart(fileName)).toString();
		if(np.equals("-2"))
			return "INVALID_FORMAT";
		if(np.equals("100"))
			return fp;
		else
			return fp.substring(0, fp.lastIndexOf(np));
	}
	
	private String getFirstPart(String fileName)
	{
		if(fileName.indexOf(".")>-1)
		{
			if(fileName.indexOf(".")==0)
				return "INVALID_FORMAT";
			return fileName.substring(0,fileName.lastIndexOf("."));
		}
		else
			return fileName;
	}
	
	/**
	 * Returns the text after the last dot, or "" when there is no dot or the dot is last. A
	 * leading dot gives "INVALID_FORMAT". The empty string returns "" before charAt(0) is reached.
	 */
	private String getLastPart(String fileName)
	{
		if(fileName.indexOf(".")<=-1)
			return "";

		if(fileName.charAt(0) == '.')
			return "INVALID_FORMAT";
		
		if(fileName.lastIndexOf(".") == fileName.length()-1)
			return "";
		
		return fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());
	}
	
	
	// Returns the trailing number of the file name without extension, 100 if there is none, -2 if the name is invalid
	private int getIntPart(String fileName)
	{
		String firstPart = getFirstPart(fileName);
		if(firstPart.equals("INVALID_FORMAT"))
			return -2;
		// An empty first part counts as generation 0.
		if(firstPart.equals(""))
			return 0;
		String s = "";
		try
		{
			// Digits are gathered from the end backwards and then reversed. For example, "app12"
			// collects "21", which becomes 12. A run of digits too long for an int fails to parse
			// and yields -2.
			for(int i=firstPart.length()-1; i>=0; i--)
			{
				char c = firstPart.charAt(i);
				if(Character.isDigit(c))
					s=s+c;
				else
					break;
			}
			String stonum = "";
			if(s.length()>0)
			{
				for(int i=s.length()-1; i>=0; i--)
				{
					stonum=stonum+s.charAt(i);
				}
				return Integer.parseInt(stonum);
			}
			else
				return 100;
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
			return -2;
		}
	}
	
	/**
	 * The log file itself stays in place, and only a timestamped copy goes to the archive
	 * directory. "app9.txt" becomes "app" + timestamp + ".txt". Returns false instead of throwing
	 * when the copy fails, and both channels are closed in finally.
	 */
	private boolean copyFiletoArchiveDir(String fileName) throws IOException 
	{
        FileChannel srcFileChannel = null;
		FileChannel destFileChannel = null;
		try 
		{
			File archiveDir = new File(getArchiveDirectory());
			archiveDir.mkdirs();
			
			File copyFile = new File(getLogDirectory(), fileName);
			srcFileChannel = new FileInputStream(copyFile).getChannel();

			SimpleDateFormat formatter = new SimpleDateFormat ("ddMMMyyyy_hh_mm_ss_SSS");
			String timeStamp = formatter.format(new Date());
			String fileType = getFilePattern(fileName);
			String destFileName = null;
			if(fileName.indexOf(".")>-1)
			{
				String lPart = getLastPart(fileName);
				destFileName = fileType+timeStamp+"."+lPart;	
			}
			else
				destFileName = fileType+timeStamp;

			destFileChannel = new FileOutputStream(getArchiveDirectory()+"/"+destFileName).getChannel();
			destFileChannel.transferFrom(srcFileChannel, 0, srcFileChannel.size());
			return true;
		}
		catch(Exception e)
		{
			System.err.println("Problem while copying file to Archive directory");
			e.printStackTrace();
			return false;
		}
        finally
        {
        	if(srcFileChannel != null)
        		srcFileChannel.close();
			if(destFileChannel != null)
				destFileChannel.close();
        }
	}
		
        /**
         * This flag belongs to the handler and is shared by every ZipAction. A run that finds it
         * set returns at once.
         */
        private boolean executionInProgress = false;
        private class ZipAction implements Runnable
        {
           public void run()
           {
                   synchronized(FileOutputHandler.this)
                   {
                          if(executionInProgress)
                          {
                                 return;
                          }
                          executionInProgress = true;
                   }
                    
                                                
                 BufferedInputStream in = null;
                 try
                 {
					int bufferSize = 65536;
                 	File archiveDir = new File(getArchiveDirectory());
					byte[] data = new byte[bufferSize];
					
					String[]  files = archiveDir.list();
					
					for(int i = 0; i<files.length; i++)
					{	
				 		// Only ".txt" files are zipped. Each source is deleted only after its zip
				 		// stream and input have been closed.
				 		if(getLastPart(files[i]).equals("txt"))
				 		{
				 			File outFile = new File(archiveDir+"/"+files[i].replace(".txt", ".zip"));
				 			ZipOutputStream out  = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
							in  = new BufferedInputStream(new FileInputStream(archiveDir.getPath()+"/"+files[i]),1000);
							try
							{
								out.putNextEntry(new ZipEntry(files[i]));	 
					 			int count;
					 			while((count = in.read(data,0, bufferSize)) != -1)
					 			{
					 				out.write(data,0, count);
					 			}
					 			out.closeEntry();
								out.flush();
							}
							finally
							{
								out.close();
								in.close();
							}
							new File(archiveDir.getPath()+"/"+files[i]).delete();
				 		}
					}
                 }
                 catch(Exception e)
                 {
                    e.printStackTrace();
                 }
                
                 synchronized(FileOutputHandler.this)
                 {          
                    executionInProgress = false;
                 }
           }   
        }

    /**
     * Zips the text files in the archive directory on a separate thread.
     */
    private void zipFileInArchiveDir()
    {   
        // Each archive request starts a new, non-daemon thread.
        new Thread(new ZipAction()).start();
    }
    
	/**
	 * This method will archive the specified files depending on the parameters
	 * if the archiveStatus is <CODE>false</CODE> then the files will not be archived.
	 * @param fileName The name of the file to be archived.
	 */
	public synchronized boolean archiveFile(String fileName) throws IOException
	{
		// Returns false while archiving is disabled. A null or empty name is rejected only after
		// that check.
		if(!getCurrentArchiveStatus())
		{
			System.err.println("When the Archive status is false, the files cannot be archived");
			return false;
		}
		if(fileName == null || fileName.equals("")) //if the filename is null, an exception is thrown
			throw new NullPointerException("The filename cannot be null or empty");
		else
		{
			boolean status = copyFiletoArchiveDir(fileName);
            // The zip pass starts even when the copy failed, and it zips whatever ".txt" files are
            // already in the archive directory.
            zipFileInArchiveDir();
			return status;
		}
	}

	/**
	 * Records are only queued here and are written later on the dispatcher thread. Parameters other
	 * than numbers and dates are turned into strings now, so later formatting shows their values as
	 * they were at logging time, and number and date format elements still get their values.
	 */
	public void publish(LogRecord record)
	{
		if (!isLoggable(record))
		    return;
		
		Object[] params = record.getParameters();
		if(params!=null && params.length>0)
		    for(int i=0;i<params.length;i++)
			if(!(params[i] instanceof Number) && !(params[i] instanceof Date))
			    params[i] = String.valueOf(params[i]);
		logMessages.addElement(record);
	}
	
	private void publishMessage(LogRecord rec)
	{
		super.publish(rec);
	}
	
	private static String lastInstantiatedKey = null;
	static void setLastInstantiatedKey(String key)
	{
		lastInstantiatedKey = key;
	}
	private static String getLastInstantiatedKey()
	{
		return lastInstantiatedKey;
	}
	// Background thread that hands the queued records to the underlying FileHandler
	class LogDispatcherThread extends Thread
	{
		FileOutputHandler fh;
		public LogDispatcherThread(FileOutputHandler fh)
		{
			this.fh = fh;
		}
		/**
		 * Polls every 100 ms when the queue is empty, until close() lets go of this thread.
		 */
		public void run()
		{
			while(dispatcher == this)
			{
				if(logMessages.size() > 0)
				{
					writeMessages();
				}
				else
				{
					try
					{
						Thread.sleep(100);						
					}
					catch(Exception exp)
					{
					}
				}
			}
		}
	}
	public void setLevel(Level l)
	{
		level = l;
		super.setLevel(l);
	}

	//currently method writes the messages one by one.
	private synchronized void writeMessages()
	{
		if(logMessages.size() > 0)
		{
			// The queued records are taken out under the queue's lock, so a record that publish adds
			// meanwhile stays queued for the next round.
			Vector temp;
			synchronized(logMessages)
			{
				temp = new Vector(logMessages);
				logMessages.removeAllElements();
			}
			
			int tempSize = temp.size();
			LogRecord rec = null;
			for(int i=0;i < tempSize;i++)
			{
				rec = (LogRecord) temp.elementAt(i);
				publishMessage(rec);
			}
		}
	}
	public void close()
	{
		// Stops the dispatcher thread and writes any queued records before the file is closed.
		dispatcher = null;
		writeMessages();
		super.close();
	} 
}
