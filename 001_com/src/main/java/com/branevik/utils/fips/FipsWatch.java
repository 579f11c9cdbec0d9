/*
 * Counts the crypto service requests that JFR reports through the jdk.SecurityProviderService
 * event, using counters taken from a shared state map. start runs a recording stream on a daemon
 * thread and waits until a running recording with the event enabled shows up, failing after 10
 * seconds. Each event goes to seen, which sets aside the CrushEntropy provider and jar or module
 * integrity calls, and otherwise counts the event and tallies it by type, algorithm, provider and
 * first non-JDK caller.
 */
package com.branevik.utils.fips;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordingStream;

final class FipsWatch{
	static final String EVENT="jdk.SecurityProviderService";
	private final AtomicLong counted;
	private final AtomicLong left_out;
	private final Map<String,AtomicLong> kinds;

	/**
	 * The map must already hold the two counters and the kinds map under these keys; a missing key
	 * leaves a null field that fails in seen.
	 */
	FipsWatch(Map<String,Object> state){
		counted=(AtomicLong)state.get("watch_counted");
		left_out=(AtomicLong)state.get("watch_left_out");
		kinds=(Map<String,AtomicLong>)state.get("watch_kinds");
	}

	void start() throws Exception{
		RecordingStream rs=new RecordingStream();
		rs.enable(EVENT).withStackTrace();
		rs.onEvent(EVENT,this::seen);
		// Without reuse, each event handed to seen is its own object.
		rs.setReuse(false);
		// rs.start blocks until the stream closes, so it runs on its own daemon thread.
		Thread t=new Thread(()->{
			try{rs.start();}
			catch(Throwable x){Fips.log("FIPS: the watch stopped: "+x);}
		},"FIPS provider watch");
		t.setDaemon(true);
		t.start();
		/* Waits up to 10 seconds for a running recording with the event enabled . */
		long until=System.currentTimeMillis()+10000L;
		while(System.currentTimeMillis()<until){
			for(Recording r:FlightRecorder.getFlightRecorder().getRecordings())
				if(r.getState()==RecordingState.RUNNING&&"true".equals(r.getSettings().get(EVENT+"#enabled")))return;
			Thread.sleep(5L);
		}
		rs.close();
		throw new Exception("the recording did not start within 10 seconds");
	}

	private void seen(RecordedEvent e){
		String provider=e.getString("provider");
		if("CrushEntropy".equals(provider)){
			left_out.incrementAndGet();
			return;
		}
		/* The caller named is the first frame outside the java., javax., sun., jdk. and com.sun. packages . */
		String caller="";
		RecordedStackTrace st=e.getStackTrace();
		if(st!=null)
			for(RecordedFrame f:st.getFrames()){
				if(f.getMethod()==null||f.getMethod().getType()==null)continue;
				String cn=f.getMethod().getType().getName(),mn=f.getMethod().getName();
				/* Calls made by jar verification or by the module's own integrity check are not counted . */
				if(cn.equals("java.util.jar.JarVerifier")||cn.startsWith("java.util.jar.JarVerifier$")||cn.equals("sun.security.util.SignatureFileVerifier")
				||(cn.equals("org.bouncycastle.crypto.fips.FipsStatus")&&mn.equals("calculateModuleHMAC"))){
					left_out.incrementAndGet();
					return;
				}
				// Frames after the caller is found are still scanned, so a verifier frame anywhere
				// in the stack sets the event aside.
				if(!caller.equals("")||cn.startsWith("java."))continue;
				if(cn.startsWith("javax."))continue;
				if(cn.startsWith("sun."))continue;
				if(cn.startsWith("jdk."))continue;
				if(cn.startsWith("com.sun."))continue;
				caller=cn+"."+mn+":"+f.getLineNumber();
			}
		counted.incrementAndGet();
		String kind=e.getString("type")+" "+e.getString("algorithm")+" from "+provider+(caller.equals("")?"":", called by "+caller);
		AtomicLong n=kinds.computeIfAbsent(kind,k->new AtomicLong());
		/* Logged once for a kind, the count keeps going up . */
		if(n.incrementAndGet()==1)Fips.log("FIPS: a crypto call the module did not answer: "+kind);
	}
}
