/*
 * Extends the JDK log manager so that the first getLogger call runs init, which puts a MyHashtable
 * in the JDK manager's logger registry where that private field exists. MyHashtable builds any
 * missing logger on demand through a LoggingScanner that reads conf/logging.xml. init also creates
 * the log directory while initialized is false and points System.out and System.err at
 * DummyLogPrintStream objects, which turn each print into an INFO record on the SYSOUT or SYSERR
 * logger. Trace ids are kept per thread in inheritable thread-locals and drawn from one shared
 * counter.
 */
package com.adventnet.logging;

import java.io.File;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager extends java.util.logging.LogManager{
    public static boolean initialized = false;
    /**
     * Captured when the class loads, before any redirect, so that reDirectSystemOut(false) and
     * reDirectSystemErr(false) can put the real streams back.
     */
    public static PrintStream origSysOutStream = System.out;
    public static PrintStream origSysErrStream = System.err;
    public boolean firstLogger = true;
    public static Hashtable loggers = null;
    /**
     * These are inheritable, so a thread started after an id is set sees the same trace id and
     * interceptor object.
     */
    public static InheritableThreadLocal traceId = new InheritableThreadLocal();
    public static InheritableThreadLocal interceptorObject = new InheritableThreadLocal();
    /**
     * Both flags are read once, when the class loads; any property value other than "true" (case
     * ignored) gives false.
     */
    public static boolean tracingEnabled = (new Boolean(System.getProperty("com.adventnet.logging.tracing", "false"))).booleanValue();
    public static boolean logArgsForTracing = (new Boolean(System.getProperty("com.adventnet.logging.tracing.args", "false"))).booleanValue();
    /**
     * The next trace id to hand out; the first id is 0. It is only changed inside the
     * class-synchronized getTraceId(Object).
     */
    private static long traceCount = 0;
    public static void init(){
        try{
            // Where the JDK LogManager keeps a private "loggers" map (before JDK 7), it is replaced
            // with a MyHashtable, copying the existing entries. Without that field, getLogger looks
            // names up in loggers first, so every lookup still passes through MyHashtable.get.
            loggers = new MyHashtable();
            try{
                Field field = java.util.logging.LogManager.class.getDeclaredField("loggers");
                field.setAccessible(true);
                java.util.logging.LogManager mgr = java.util.logging.LogManager.getLogManager();
                Map existingMap = (Map) field.get(mgr);
                if(existingMap != null) loggers.putAll(existingMap);
                field.set(mgr, loggers);
            }catch(NoSuchFieldException e){
            }
            if(!initialized){
                initSysLoggers();
            }
            // Each call installs new print streams. The loggers they look up go through getLogger,
            // which by this point no longer triggers init.
            reDirectSystemOut(true);
            reDirectSystemErr(true);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static void reDirectSystemOut(boolean flag){
        try{
			if(flag)
	            System.setOut( new DummyLogPrintStream(false));
			else
	            System.setOut(origSysOutStream);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static void reDirectSystemErr(boolean flag){
        try{
			if(flag)
	            System.setErr(new DummyLogPrintStream(true)); 
			else
	            System.setErr(origSysErrStream);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * A registry map whose get builds the logger through the scanner when the name is missing or
     * its weak reference has been cleared.
     */
    public static class MyHashtable extends Hashtable{
        List loggerList = Collections.synchronizedList(new ArrayList());
        LoggingScanner ls = new LoggingScanner();
        public MyHashtable(){
            // Configuration comes from conf/logging.xml on this class's class path when present;
            // otherwise the scanner's no-argument parse is used.
            URL url = LogManager.class.getClassLoader().getResource( "conf/logging.xml" );
            if ( url != null ){
                ls.parse( url );
            }else{
                ls.parse();
            }
            try{
                // The global logger is built at construction; a failure is only printed.
                ls.getLoggerForName("global");
            }catch(Exception e){
                e.printStackTrace();
            }
        }  
        public Object get(Object key){
			Logger lg = null;
			String loggerName = (String) key;
            // Entries may be stored directly as loggers or as weak references to them. A cleared
            // reference leaves lg null, so the logger is built again.
            Object obj = super.get(loggerName);
            if(obj instanceof Logger){
                lg = (Logger) obj;
            }
            else if(obj instanceof WeakReference){
                lg = (Logger)((WeakReference) obj).get();
            }
			if( lg != null){
				return lg;
			}
            // A name whose logger is still being built returns null. This stops a nested lookup of
            // the same name from recursing. The name is taken off again when the lookup ends.
            synchronized(loggerList){
                if(loggerList.contains(loggerName)){
                    return null;
                }
                loggerList.add(loggerName);
            }
			try{
                lg = ls.getLoggerForName(loggerName);
			}catch(Exception exp){
                exp.printStackTrace();
            }  
            loggerList.remove(loggerName);
            return lg;
        }
    }
    public static Hashtable getLoggers(){
        return loggers;
    }

    public static void removeTraceId(Object object)
    {
		// Only the object that received the id can reset it. Replacing both thread-locals, rather
		// than clearing them, drops the ids seen by every thread, not just this one.
		if(interceptorObject.get() != null && interceptorObject.get().equals(object))	
		{
			traceId = new InheritableThreadLocal();
			interceptorObject = new InheritableThreadLocal();
		}
    }

    /**
     * A thread that already has an id keeps it, and its interceptor object is not changed. For
     * example, the first two threads to ask get 0 and 1, and asking again returns the same
     * numbers.
     */
    public static synchronized long getTraceId(Object object){
        if(traceId.get() != null)
            return ((Long) traceId.get()).longValue();
        
        traceId.set(new Long(traceCount++));
		interceptorObject.set(object);

        return ((Long) traceId.get()).longValue();
    }
    
    /**
     * Returns -1 when this thread, and the thread that started it, never got an id.
     */
    public static long getTraceId(){
        if(traceId.get() != null)
            return ((Long) traceId.get()).longValue();
        else
        	return -1;        
    }
    private static void createLogDirectory(Properties props){
        if(props == null){
            return;
        }
        try{
            String logDir = props.getProperty("log-directory");
            File file = null;
            if((logDir == null) && logDir == ""){
                logDir = "logs";
            }
            // A directory name that starts with "log", such as "logs", is placed under the log.dir
            // system property. Any other name is used as it is.
            if(logDir.startsWith("log")){
                String path = System.getProperty("log.dir") + "/" + logDir;
                file = new File(path);
            }else{
                file = new File(logDir);
            }
            if( !file.exists() && ! file.isDirectory()){
                file.mkdirs();
            }
        }catch(Exception exp){
            System.out.println("Exception while creating Log Directory");
            exp.printStackTrace();
        }
    }
    /**
     * The directory is always "logs", so it ends up at <log.dir>/logs.
     */
    private static void initSysLoggers(){
        try{
            String path = "logs";
            Properties prop = new Properties();
            prop.put("log-directory",path);
            createLogDirectory(prop);
        }catch(Exception exp){
            exp.printStackTrace();
        }
    }
    public Logger getLogger(String name) {
        if(firstLogger){
            // The flag is cleared before init so that logger lookups made while init runs do not
            // start init again.
            firstLogger = false;
            init();
        }
        // Falls back to the JDK lookup when the map is unset (for example, if building it threw)
        // or when MyHashtable.get returns null.
        if(loggers !=null){
            Logger logger = (Logger)loggers.get(name);
            if(logger !=null){
                return logger;
            }
        }
        return super.getLogger(name);
    }
    /**
     * Every print, println and write overload turns its value into one INFO record on SYSERR or
     * SYSOUT instead of writing bytes. System.err at construction time is only passed on as the
     * parent's stream.
     */
    public static class DummyLogPrintStream extends PrintStream{
        Logger logger = null;
        public DummyLogPrintStream(boolean isSysErr) throws Exception{
            super(System.err);
            if(isSysErr){
                logger = Logger.getLogger("SYSERR");
            }else{
                logger = Logger.getLogger("SYSOUT");
            }
        }
        public void println(String message) {
            printTheRecord(message);
        }
        public void println(Object message) {
            printTheRecord(String.valueOf(message));
        }
        public void println(long message) {
            printTheRecord(String.valueOf(message));
        }
        public void println(int message) {
            printTheRecord(String.valueOf(message));
        }
        public void println(float message) {
            printTheRecord(String.valueOf(message));
        }
        public void println(double message) {
            printTheRecord(String.valueOf(message));
        }
        public void println(char[] message) {
            printTheRecord(String.valueOf(message));
        }
        public void println(char message) {
            printTheRecord(String.valueOf(message));
        }
        public void println(boolean message) {
            printTheRecord(message ? "true" : "false");
        }
        /**
         * A bare println logs nothing, so blank lines are dropped.
         */
        public void println(){
        }
        private void printTheRecord(String message) {
            logger.log(Level.INFO,message);
        }
        public void print(String message) {
            printTheRecord(message);
        }
        public void print(Object message) {
            printTheRecord(String.valueOf(message));
        }
        public void print(long message) {
            printTheRecord(String.valueOf(message));
        }
        public void print(int message) {
            printTheRecord(String.valueOf(message));
        }
        public void print(float message) {
            printTheRecord(String.valueOf(message));
        }
        public void print(double message) {
            printTheRecord(String.valueOf(message));
        }
        public void print(char[] message) {
            printTheRecord(String.valueOf(message));
        }
        public void print(char message) {
            printTheRecord(String.valueOf(message));
        }
        public void print(boolean message) {
            printTheRecord(message ? "true" : "false");
        }
        /**
         * flush and close do nothing, and checkError always returns false, so callers never see
         * this stream as failed or closed.
         */
        public void flush(){
        }
        public void close(){           
        }
        public boolean checkError(){
            return false;
        }
        protected void setError(){
        }
        public void write(int b){            
            // The byte is logged as its decimal number; for example, write(65) logs "65", not a
            // character.
            printTheRecord(String.valueOf(b));
        }
        public void write(byte[] buf, int off, int len){
            // Each call becomes one record, with the bytes decoded using the platform's default
            // charset.
            printTheRecord( new String( buf,off,len));
        }
    }
}
