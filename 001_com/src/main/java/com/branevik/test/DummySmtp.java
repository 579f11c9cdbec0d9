package com.branevik.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A small, self-contained SMTP server used while a test is running. It listens
 * on a local port (0 = let the OS choose), accepts the messages and keeps them
 * in memory for the test to read. Nothing is relayed anywhere.
 */
public class DummySmtp{
	ServerSocket server=null;
	Thread accepter=null;
	volatile boolean running=false;
	Vector messages=new Vector();
	int port=0;

	public DummySmtp(){
	}

	/**
	 * Which port it is actually listening on (after start()).
	 */
	public int port(){
		return port;
	}

	/**
	 * Start listening. Port 0 lets the OS pick a free one. Whatever port it
	 * ends up on goes into the log.
	 */
	public void start(int wanted) throws Exception{
		server=new ServerSocket(wanted);
		port=server.getLocalPort();
		running=true;
		accepter=new Thread(new Runnable(){
			public void run(){
				while(running){
					try{
						final Socket sock=server.accept();
						Thread t=new Thread(new Runnable(){
							public void run(){
								serve(sock);
							}
						},"DummySmtp "+sock.getInetAddress());
						t.setDaemon(true);
						t.start();
					}catch(Exception e){
						if(running) Log.msg("Dummy SMTP: "+e);
					}
				}
			}
		},"DummySmtp accept");
		accepter.setDaemon(true);
		accepter.start();
		Log.msg("Dummy SMTP listening on port "+port+". It answers EHLO, MAIL, RCPT, DATA and QUIT, keeps everything in memory and relays nothing.");
	}

	public void stop(){
		running=false;
		try{
			if(server!=null) server.close();
		}catch(Exception e){
		}
	}

	/**
	 * One SMTP conversation. This is just enough protocol for an SMTP client
	 * to hand over a message: greet it, accept its sender and recipients,
	 * take the body, then move on. It never fails a delivery.
	 */
	void serve(Socket sock){
		try{
			sock.setSoTimeout(60000);
			BufferedReader in=new BufferedReader(new InputStreamReader(sock.getInputStream(),"UTF8"));
			OutputStream out=sock.getOutputStream();
			say(out,"220 BraneVikTestUI dummy SMTP ready");
			String from="";
			String to="";
			String line=null;
			while((line=in.readLine())!=null){
				String up=line.trim().toUpperCase();
				if(up.startsWith("EHLO")){
					say(out,"250-BraneVikTestUI");
					say(out,"250 8BITMIME");
				}else if(up.startsWith("HELO")){
					say(out,"250 BraneVikTestUI");
				}else if(up.startsWith("MAIL FROM")){
					from=address(line);
					say(out,"250 OK");
				}else if(up.startsWith("RCPT TO")){
					to+=(to.equals("")?"":",")+address(line);
					say(out,"250 OK");
				}else if(up.equals("DATA")){
					say(out,"354 End with <CRLF>.<CRLF>");
					StringBuffer data=new StringBuffer();
					String d=null;
					while((d=in.readLine())!=null){
						if(d.equals(".")){
							break;
						}
						if(d.startsWith("..")) d=d.substring(1);
						data.append(d).append("\n");
					}
					Properties mail=new Properties();
					mail.put("from",from);
					mail.put("to",to);
					mail.put("data",data.toString());
					mail.put("time",""+System.currentTimeMillis());
					synchronized(messages){
						messages.addElement(mail);
					}
					Log.msg("Dummy SMTP took a message for "+to+" ("+data.length()+" bytes).");
					say(out,"250 OK");
					from="";
					to="";
				}else if(up.equals("RSET")){
					from="";
					to="";
					say(out,"250 OK");
				}else if(up.equals("QUIT")){
					say(out,"221 Bye");
					break;
				}else if(up.startsWith("AUTH")){
					// Never accept credentials.
					say(out,"504 No authentication here");
				}else{
					say(out,"250 OK");
				}
			}
		}catch(Exception e){
			Log.msg("Dummy SMTP conversation ended: "+e);
		}finally{
			try{
				sock.close();
			}catch(IOException e){
			}
		}
	}

	void say(OutputStream out,String s) throws IOException{
		out.write((s+"\r\n").getBytes("UTF8"));
		out.flush();
	}

	/**
	 * Pull the address out of something like "MAIL FROM:<address>" or
	 * "RCPT TO:address". Anything fancier in the params is ignored - we
	 * never reject a recipient.
	 */
	static String address(String line){
		String s=line;
		if(s.indexOf("<")>=0 && s.indexOf(">")>s.indexOf("<")) s=s.substring(s.indexOf("<")+1,s.indexOf(">"));
		else if(s.indexOf(":")>=0) s=s.substring(s.indexOf(":")+1);
		return s.trim();
	}

	public int count(){
		synchronized(messages){
			return messages.size();
		}
	}

	/**
	 * Wait up to ms milliseconds for a message to the given address, looking
	 * only at messages from index since onward. A message is returned once it
	 * has stayed the newest match for a short while; on timeout whatever was
	 * found last (or null) is returned.
	 */
	public Properties waitFor(String to,int since,long ms) throws Exception{
		long until=System.currentTimeMillis()+ms;
		Properties found=null;
		long settle=0;
		while(System.currentTimeMillis()<until){
			// Take the newest message for this address, not the first one we find.
			// Several codes can arrive close together and only the newest is valid.
			Properties newest=newest(to,since);
			if(newest!=null){
				if(found!=newest){
					// Something new arrived. Give it 600ms to stay the newest.
					found=newest;
					settle=System.currentTimeMillis()+600;
				}else if(System.currentTimeMillis()>settle){
					return found;
				}
			}
			Thread.sleep(50);
		}
		// Take whatever we had.
		return found;
	}

	/**
	 * Find the newest message that belongs to the given address, ignoring
	 * mail for other recipients. An empty or null address matches any message.
	 */
	Properties newest(String to,int since){
		synchronized(messages){
			for(int x=messages.size()-1;x>=Math.max(0,since);x--){
				Properties p=(Properties)messages.elementAt(x);
				if(to==null || to.equals("") || (","+p.getProperty("to","").toLowerCase()+",").indexOf(","+to.toLowerCase()+",")>=0) return p;
			}
			return null;
		}
	}

	public void clear(){
		synchronized(messages){
			messages.removeAllElements();
		}
	}

	/**
	 * 
	*Pull a code out of a message. 
	*/
	public static String code(String body,boolean numeric,int length){
		if(body==null) return "";
		// Prefer a labelled OTP value if one is present.
	
		String marker="OTP password :";
		int i=body.indexOf(marker);
		if(i>=0){
			String rest=body.substring(i+marker.length()).trim();
			int end=0;
			while(end<rest.length() && !Character.isWhitespace(rest.charAt(end))) end++;
			String token=rest.substring(0,end).trim();
			if(!token.equals("")) return token;
		}
		if(length<1) length=4;
		String found="";
		StringBuffer run=new StringBuffer();
		// Append a terminator so a token at the end of the message is flushed.
		String text=body+" ";
		for(int x=0;x<text.length();x++){
			char c=text.charAt(x);
			boolean part=numeric?(c>='0' && c<='9'):((c>='0' && c<='9') || (c>='A' && c<='Z'));
			if(part){
				run.append(c);
			}else{
				if(run.length()==length) found=run.toString();
				run.setLength(0);
			}
		}
		return found;
	}

	/**
	 * 
	* The local address the OS would use to reach node_host, falling back to
	* the first non-loopback IPv4 address of an interface that is up. Returns
	* loopback for an empty or local host, or when nothing else is found.
	*/
	public static String reachableAddress(String node_host){
		try{
			if(node_host==null) node_host="";
			String h=node_host.trim().toLowerCase();
			if(h.equals("") || h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1")) return "127.0.0.1";
			DatagramSocket probe=new DatagramSocket();
			try{
				// Connecting a UDP socket sends nothing but tells us which local
				// interface the OS would use to reach the named host.
				probe.connect(InetAddress.getByName(node_host),9);
				String local=probe.getLocalAddress().getHostAddress();
				if(local!=null && !local.equals("0.0.0.0") && !local.startsWith("0.")) return local;
			}catch(Exception ex){
			}finally{
				probe.close();
			}
			Enumeration e=NetworkInterface.getNetworkInterfaces();
			while(e.hasMoreElements()){
				NetworkInterface ni=(NetworkInterface)e.nextElement();
				if(!ni.isUp() || ni.isLoopback()) continue;
				// Only IPv4 addresses are taken.
				Enumeration addrs=ni.getInetAddresses();
				while(addrs.hasMoreElements()){
					InetAddress addr=(InetAddress)addrs.nextElement();
					if(addr instanceof Inet4Address && !addr.isLoopbackAddress()) return addr.getHostAddress();
				}
			}
		}catch(Exception e){
		}
		return "127.0.0.1";
	}
}
