/*
 * Static fan-out logger: each call builds a message and passes it to every registered
 * IOLogEventHandler in registration order, so output goes only where listeners send it, and with
 * none registered nothing is emitted. The listener list is class-wide shared state. Plain level
 * calls may prefix the caller's frame, logE(Exception) sends the printed trace, and LogEvent sends
 * a filtered call chain.
 */
package com.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class IOLog {
	public static boolean enableStackTrace=false;
	public enum LOG_TYPE{
		USER_EVENT,
		BACKGROUND,
		OTHER
	}
	public static interface IOLogEventHandler{
		public void onLogSystemError(final String exception,final String stackTrace);
		public void onLogEvent(final LOG_TYPE type,String stackTrace,final String logMessage);
		/**
		 * Despite the parameter names, the level callbacks receive the log message, possibly
		 * prefixed by the caller's frame.
		 */
		public void onLogE(String stackTrace);
		public void onLogW(String stackTrace);
		public void onLogD(String stackTrace);
		public void onLogI(String stackTrace);
		public void onLog(String stackTrace);
	}
	
	static List<IOLogEventHandler> logListener=new ArrayList<IOLogEventHandler>();


	public static void addLogListener(IOLogEventHandler handler){
		// Duplicates, judged by equals, are skipped so a handler added twice is notified once.
		if(!logListener.contains(handler))
			logListener.add(handler);
	}
	public static void clearAllListener(){
		logListener.clear();
	}
	public static void removeLogListener(IOLogEventHandler handler){
		logListener.remove(handler);
	}
	public static void log(String logMessage){
		if(enableStackTrace){
			StackTraceElement el[]=Thread.currentThread().getStackTrace();
			// Index 0 is normally getStackTrace and 1 this method, so el[2] is the caller; a
			// message x becomes that frame's text, then "->", then x.
			if(el.length>2)logMessage=(el[2].toString()+"->"+logMessage);
		}
		for(IOLogEventHandler handler:logListener){
			// Handler exceptions are swallowed so one failing listener cannot stop the rest or
			// reach the caller.
			try{
				handler.onLog(logMessage);
			}catch(Exception ex){}
		}
	}
	public static void logE(String logMessage){
		if(enableStackTrace){
			StackTraceElement el[]=Thread.currentThread().getStackTrace();
			if(el.length>2)logMessage=(el[2].toString()+"->"+logMessage);
		}
		for(IOLogEventHandler handler:logListener){
			try{
				handler.onLogE(logMessage);
			}catch(Exception ex){}
		}
	}
	public static void logE(Exception exception){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		for (IOLogEventHandler ioLogEventHandler : logListener) {
			try{
				// Sent regardless of enableStackTrace, with exception.toString() as the short form
				// and the fully printed trace alongside.
				ioLogEventHandler.onLogSystemError(exception.toString(), sw.toString());
			}catch(Exception ex){}
		}
	}
	public static void logD(String logMessage){
		if(enableStackTrace){
			StackTraceElement el[]=Thread.currentThread().getStackTrace();
			if(el.length>2)logMessage=(el[2].toString()+"->"+logMessage);
		}
		for(IOLogEventHandler handler:logListener){
			try{
				handler.onLogD(logMessage);
			}catch(Exception ex){}
		}
	}
	public static void logI(String logMessage){
		if(enableStackTrace){
			StackTraceElement el[]=Thread.currentThread().getStackTrace();
			if(el.length>2)logMessage=(el[2].toString()+"->"+logMessage);
		}
		for(IOLogEventHandler handler:logListener){
			try{
				handler.onLogI(logMessage);
			}catch(Exception ex){}
		}
	}
	public static void LogW(String logMessage){
		if(enableStackTrace){
			StackTraceElement el[]=Thread.currentThread().getStackTrace();
			if(el.length>2)logMessage=(el[2].toString()+"->"+logMessage);
		}
		for(IOLogEventHandler handler:logListener){
			try{
				handler.onLogW(logMessage);
			}catch(Exception ex){}
		}
	}
	public static void LogEvent(LOG_TYPE type,String logMessage){
		 StackTraceElement el[]=Thread.currentThread().getStackTrace();
		 String stackTrace="";
		 boolean b=false;
		 if(el.length>0){
			 // collect frames from the outermost "com.rentalio" frame up to this method
			 for(int i=el.length;i>0;i--){
				 // Scanning runs from the outermost frame inward; the first frame with the fixed
				 // prefix sets b, then every inner frame is appended up to and including this
				 // method's own frame, so the result reads outermost first, one frame per line,
				 // and stays empty if no frame has the prefix.
				 if(b||el[i-1].toString().startsWith("com.rentalio")){
					 stackTrace+=el[i-1].toString()+"\n";
					 if(el[i-1].toString().startsWith("com.utils.log.IOLog.LogEvent")){
						 break;
					 }
					 b=true;
				 }
			 }
			 for(IOLogEventHandler handler:logListener){
				try{
					 handler.onLogEvent(type,stackTrace,logMessage);
				}catch(Exception ex){}
			 }
		 }
	}
}
