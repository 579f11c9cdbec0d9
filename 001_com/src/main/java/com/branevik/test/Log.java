package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.Worker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * 
*Log with basic functionality
*There is functionality for logging all tests in one log file and in session (test) based log files.
*/
public class Log{
	public final static String log_dir=Utils.dir(System.getProperty("branevik.test.log_dir","./"));					// log folder
	public final static String sessions_dir=Utils.dir(System.getProperty("branevik.test.sessions_dir","./sessions/"));// session based directory to store logs
	private static Log sing_obj=new Log();
	public static final Vector logDisk=new Vector();
	public static SimpleDateFormat logDateFormat=new SimpleDateFormat("MM/dd/yyyy_hh:mm:ss.SSS_aa",Locale.US);		// time stamp to store on log
	
	public static String current_config="";
	public static String log_section="";
	public static String server_name="localhost";

	static long max_log_size=10; // not used
	static int max_log_count=100; // number of rotated log files kept

	public Log(){
		backup_log();
		try{
			Worker.startWorker(new Runnable(){
				public void run(){
					Thread.currentThread().setName("BraneVik Test Logger.");
					while(true){
						if(logDisk.size()>0){
							append_log(logDisk.remove(0).toString());
						}else{
							try{
								Thread.sleep(300);
							}catch(Exception e){
							}
						}
					}
				}
			}, "BraneVik Test Logger.");
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * 
	* Writes a log section, in the client section. One detail per line.
	* @param log vector containing log details to be added
	 */
	public static void msg(Vector log){
		String current_section=getLogSection();
		setLogSection("Client log");
		for(int x=0;x<log.size();x++)
			msg(""+log.get(x));
		log.clear();
		setLogSection(current_section);
	}

	/**
	 * 
	* Logging exceptions
	* @param e
	 */
	public static void msg(Exception e){
		StackTraceElement[] ste=e.getStackTrace();
		msg(Thread.currentThread().getName()+"_:_"+e.toString());
		for(int x=0;x<ste.length;x++){
			msg(ste[x].getClassName()+"."+ste[x].getMethodName()+"_:_"+ste[x].getLineNumber());
		}
	}

	/**
	 * 
	* Logging a string
	* @param s string to log
	 */
	public static synchronized void msg(String s){
		String log="|_"+(current_config.equals("")?"BraneVik_Test":current_config)+"_|_"+logDateFormat.format(new Date())+"_|_"+(!log_section.equals("")?log_section+"_|_":"")+s;
		logDisk.add(log);
		// disk in log worker thread.
		System.out.println(log);
	}

	/**
	 * 
	* Creates log directory and recycles log files.
	 */
	public static void backup_log(){
		if(!new File(log_dir+"log/").exists())
			new File(log_dir+"log/").mkdirs();
		File f=new File(log_dir+"BraneVikTest.log");
		if(f.exists()){
			int maxCount=max_log_count;
			for(int x=maxCount-1;x<100;x++){
				new File(log_dir+"log/BraneVikTest_"+x+".log").delete();
			}
			for(int x=maxCount-1;x>0;x--){
				new File(log_dir+"log/BraneVikTest_"+(x-1)+".log").renameTo(new File(log_dir+"log/BraneVikTest_"+x+".log"));
			}
			f.renameTo(new File(log_dir+"log/BraneVikTest_0.log"));
		}
	}

	/**
	 * 
	* Appends one line to the overall log file. Synchronized so there is only one writer at a time.
	* @param s
	 */
	public static synchronized void append_log(String s){
		RandomAccessFile logFile=null;
		try{
			logFile=new RandomAccessFile(log_dir+"BraneVikTest.log","rw");
			logFile.seek(logFile.length());
			logFile.write((s+"\r\n").getBytes("UTF8"));
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(logFile!=null)
					logFile.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	* Writes a session log file according to Login status ( failed or success )
	* @param log
	* @param p
	* @return the path to local session log file
	 */
	public static String store_session_log(Vector log,Properties p){
		String f_session_log="";
		RandomAccessFile logFile=null;
		try{
			String now;
			synchronized(Log.class){
				now=logDateFormat.format(new Date());
			}
			String session_log_path=sessions_dir+server_name+"/test_"+now.replace('/','_').replace(':','_').replace('.','_')+"/"+(p.getProperty("success","false").equals("true")?"success":"failed")+"/";
			File_S f=new File_S(session_log_path);
			f.mkdirs();
			String base_name="session_"+p.getProperty("index",Common.makeBoundary(10))+".log";
			if(new File_S(session_log_path+base_name).exists()){
				new File_S(session_log_path+base_name).delete();
			}
			logFile=new RandomAccessFile(session_log_path+base_name,"rw");
			for(int x=0;x<log.size();x++){
				logFile.write((log.get(x)+"\r\n").getBytes("UTF8"));
			}
			if(p.getProperty("success","false").equals("true")){
				File_S ff=new File_S(sessions_dir+server_name+"_success/");
				if(!ff.exists())
					ff.mkdirs();
				String ff_path=ff.getPath();
				if(!ff_path.endsWith("/"))
					ff_path+="/";
				Common.copy(session_log_path+base_name,ff_path+base_name,true);
			}else{
				File_S ff=new File_S(sessions_dir+server_name+"_failed/");
				if(!ff.exists())
					ff.mkdirs();
				String ff_path=ff.getPath();
				if(!ff_path.endsWith("/"))
					ff_path+="/";
				Common.copy(session_log_path+base_name,ff_path+base_name,true);
			}
			f_session_log=session_log_path+base_name;
		}catch(Exception e){
			msg(e);
		}finally{
			try{
				if(logFile!=null)
					logFile.close();
			}catch(Exception e){
				msg(e);
			}
		}
		return f_session_log;
	}

	/**
	 * 
	* @return current config id
	 */
	public static String getCurrentConfig(){
		return current_config;
	}

	/**
	 * 
	* sets current config id
	* @param new_config id of current config
	 */
	public static synchronized void setCurrentConfig(String new_config){
		current_config=new_config;
	}

	/**
	 * 
	*@return current log section
	 */
	public static String getLogSection(){
		return log_section;
	}

	/**
	 * 
	* sets log section id
	* @param new_section
	 */
	public static synchronized void setLogSection(String new_section){
		if(!log_section.equals(""))
			msg("end");
		log_section=new_section;
		if(!new_section.equals(""))
			msg("start");
	}

}
