/*
 * Writes log text to one file held in static state. setFile or setFileWithCharset must run first,
 * because truncate, log and append return silently while no file is set. Each write call creates
 * missing parent folders, opens the file, writes and closes it again, so no handle stays open
 * between calls. An IOException is reported on standard error instead of being thrown.
 */
package splg.logoutput.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class FileLogger {

	private static File logFile;
	private static String charset;

	public static void setFile(File p_logFile) {
		// ISO-8859-1 is the charset used when the caller gives none.
		setFileWithCharset(p_logFile, "ISO-8859-1");	  
	}
	
	public static void setFileWithCharset(File p_logFile, String p_charset) {
		// Absolute, so that a plain file name also has a parent folder.
		logFile = p_logFile.getAbsoluteFile();
		charset = p_charset;
	}
	
	public static void truncate() {
		if (logFile == null) {
			return;
		}
		
		try {
	        if (!logFile.getParentFile().exists()) {
	            logFile.getParentFile().mkdirs();
	        }
			
			// Opening in overwrite mode and closing at once leaves the file empty, or creates it,
			// without writing anything.
			try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, false), charset))) {
		 	}
		} catch (IOException l_ex) {
			System.err.println("Cannot write to logfile " + logFile);
			l_ex.printStackTrace(System.err);
		} 
	}

	public static void log(String p_text) {
		logWithThrowable(p_text, null);
	}
	
	public static void logWithThrowable(String p_text, Throwable p_e) {
		if (logFile == null) {
			return;
		}
		
		try {

	        if (!logFile.getParentFile().exists()) {
	            logFile.getParentFile().mkdirs();
	        }
			
			// Append mode keeps earlier content. println ends the text with the platform line
			// separator, and the stack trace follows it when one is given.
			try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), charset))) {
		        writer.println(p_text);
		        if (p_e != null) {
		        	p_e.printStackTrace(writer);
		        }
		 	}
		} catch (IOException l_ex) {
			System.err.println("Cannot write to logfile " + logFile);
			l_ex.printStackTrace(System.err);
		} 
	    
	}

	public static void append(String p_text) {
		if (logFile == null) {
			return;
		}
		
		try {

	        if (!logFile.getParentFile().exists()) {
	            logFile.getParentFile().mkdirs();
	        }
			
			try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), charset))) {
		        // print adds no line break, so successive append calls continue the same line.
		        writer.print(p_text);
		 	}
		} catch (IOException l_ex) {
			System.err.println("Cannot write to logfile " + logFile);
			l_ex.printStackTrace(System.err);
		} 
	    
	}
	
}
