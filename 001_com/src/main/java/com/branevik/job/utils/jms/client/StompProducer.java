/*
 * Turns text, byte arrays or streams into STOMP SEND frames for the client's configured
 * destination, and writes each frame through the shared StompClient. Header options are read from
 * the client's config on every send. Stream input is buffered in memory, up to 10 MB, before it is
 * sent.
 */
package com.branevik.job.utils.jms.client;

import com.branevik.client.VRL;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class StompProducer extends CrushFTPJMSProducer {

	StompClient client = null;

	public StompProducer(StompClient client) {
		super(client.task_tools);
		this.client = client;
	}
	
	/**
	 * Returns only the header block, ending in the blank line; send appends the body and the NULL
	 * terminator. persistent appears only when the setting is exactly "true", and priority is
	 * always sent. A non-zero time to live in seconds becomes an absolute expiry in milliseconds,
	 * so 60 gives now plus 60000.
	 */
	public String getStompSendCommand(String destination, String contentType, long length) {
		String advanced_settings = "";
		if(client.config.getProperty("jms_persistent_message", "false").equals("true")) {
			advanced_settings+= "persistent:true\n";
		}
		advanced_settings+= "priority:" + client.config.getProperty("jms_message_priority", "0") + "\n";
		
		if(!client.config.getProperty("jms_message_time_to_live", "0").equals("0") ) {
			long expire_time = System.currentTimeMillis() + (Long.parseLong(client.config.getProperty("jms_message_time_to_live", "0")) * 1000);
			advanced_settings+= "expires:" + expire_time + "\n";
		}
		
		String command_header = "SEND\n" +
		"destination:" + destination + "\n"+
		"content-type:" + contentType + "\n"+
		"content-length:" + length + "\n"+
		advanced_settings+
		"\n";
		if(client.context.getProperty("log_stomp_command_header", "false").equals("true")) {
			client.msg("Send command header: " + command_header);
		}		
		return command_header;
	}

	@Override
	public void send(String message) throws Exception {
		// The later content-length is the encoded byte count, so each multi-byte character adds
		// more than one.
		byte [] messageBytes = message.getBytes("UTF-8");  
		send(client.destination, "text/plain", messageBytes);
	}

	@Override
	public void sendBytes(byte[] message) throws Exception {
   	 	send(client.destination, "application/octet-stream", message);
	}

	@Override
	public void sendBytes(InputStream in, Properties item) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        long limit = 10L * 1024 * 1024;
        try {
            byte[] b = new byte[65535];
            int read_b = 0;
            while ((read_b = in.read(b)) > 0) {
            	task_tools.checkJobStatus();

                // The check runs before writing, so a total of exactly 10485760 bytes passes and
                // one byte more throws.
                if (baos.size() + read_b > limit) {
                    throw new Exception("Error: File size exceeds the " + (limit / 1024 / 1024) + " MB limit! VRL: " + VRL.safe(item));
                }
                baos.write(b, 0, read_b);
            }

            byte[] messageBytes = baos.toByteArray();
            send(client.destination, "application/octet-stream", messageBytes);
	        client.msg("STOMP: Sent stream message to: " + client.destination + ", size: " + messageBytes.length);
	        
        } finally {
            // The stream is closed here even when reading or sending fails.
            if (in != null) {
                in.close(); // Ensure the input stream is closed
            }
        }
	}
	
	/**
	 * The whole frame is built first and passed in one writeData call, so its bytes go out under
	 * the client's write lock and no heartbeat newline can land inside it.
	 */
	private void send(String destination, String contentType, byte[] message) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        String headers = getStompSendCommand(destination, contentType, message.length);
        baos.write(headers.getBytes("UTF-8"));
        baos.write(message);
        baos.write('\0');
    	client.writeData(baos.toByteArray());
    	client.msg("Sent message to: " + destination + ", size: " + message.length);	
	}

	@Override
	public void close() throws Exception {
	}
	
}
