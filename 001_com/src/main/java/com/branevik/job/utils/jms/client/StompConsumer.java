package com.branevik.job.utils.jms.client;

import com.branevik.job.utils.jms.CrushFTPJMSConsumer;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class StompConsumer extends CrushFTPJMSConsumer {
	
	String header = null;
	byte[] currentBody = null;
	StompClient client = null;  
	
	public StompConsumer(StompClient client) throws Exception {
		super(client.task_tools);
		this.client = client;
		client.writeData(getStompSubscribeCommand(client.destination).getBytes("UTF-8"));
		client.msg("STOMP Subscribed to " + client.destination);
	}
		
	public String getStompSubscribeCommand(String destination) {
		String command_header = "SUBSCRIBE\n" +
		"id:sub-1\n" + 
		"destination:" + destination + "\n"+
		"ack:auto\n"+
		"\n\u0000";
		if(client.context.getProperty("log_stomp_command_header", "false").equals("true")) {
			client.msg("Subscribe command header: " + command_header);
		}
		return command_header;
	}
	
	@Override
	public Properties loadMessage() throws Exception {
		Properties p = client.readResponse();
		String headerString = p.getProperty("header", "");
		String bodyString = "";
		
		Properties headers = new Properties();
		
		if(headerString.equals(""))
			return null;
		
		StringTokenizer st = new StringTokenizer(p.getProperty("header", ""), "\n");
		if (st.hasMoreTokens()) {
			st.nextToken(); // Skip the frame type (e.g., MESSAGE, RECEIPT, ERROR)
        }
		
		while (st.hasMoreTokens()) {
			String header = st.nextToken();
			int colon = header.indexOf(':');
			if(colon > 0) {
				String key = header.substring(0, colon).trim();
				String val = header.substring(colon + 1).trim();
				headers.put(key, val);
			}
		}
		String contentLengthStr = headers.getProperty("content-length");
		
		Properties m_info = null;
		
		if(p.containsKey("body")) {
			currentBody = (byte[]) p.get("body");
			if(!headers.getProperty("content-length", "").equals("")) {
				long expectedLength = Long.parseLong(contentLengthStr);
				if (currentBody.length != expectedLength) {
					client.msg("WARNING: STOMP content-length mismatch. Expected: " + expectedLength + ", Actual: " + currentBody.length);
				}
			} else {
				headers.put("content-length", String.valueOf(currentBody.length));
			}
			
       		m_info = getMessageInfo(headers);
       		m_info.put("message_log", "Message info: " +
       				"Message id=" + headers.getProperty("message-id", "N/A") +
       				" Destination=" + headers.getProperty("destination", "N/A") +
       				" Length=" + currentBody.length);
		}
		
		return m_info;
	}
	
    @Override
    public void consumeMessage(OutputStream out) throws Exception {
    	if(currentBody != null && currentBody.length > 0) {
	    	if (currentBody.length > 10L * 1024 * 1024) {
	            throw new Exception("Error: Message size limit exceeded 10 MB. Actual size: " + currentBody.length + " bytes.");
	        }
	    	task_tools.checkJobStatus();
	        out.write(currentBody);
    	}
    	currentBody = null;
    }
    
    Properties getMessageInfo(Properties headers) throws Exception {
		Properties p =  new Properties();
		if(headers != null) {
			p.put("message_id", headers.getProperty("message-id", ""));
			p.put("message_destination", headers.getProperty("destination", ""));
			p.put("message_content_type", headers.getProperty("content-type", ""));
			p.put("message_subscription", headers.getProperty("subscription", ""));
			p.put("message_size", headers.getProperty("content-length", "0"));
			Enumeration e = headers.propertyNames();
			while(e.hasMoreElements()) {
				String key = ((String) e.nextElement());
				if(!key.equalsIgnoreCase("message-id") && !key.equalsIgnoreCase("destination") && !key.equalsIgnoreCase("content-type") && !key.equalsIgnoreCase("subscription")) {
					p.put("message_" + key.replaceAll("-", "_") , headers.getProperty(key));
				}
			}
		}
		return p;
	}

	@Override
	public void close() throws Exception {
	}
}
