package com.branevik.job.utils.jms.client;

import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

/**
 * STOMP client that carries the STOMP protocol over a WebSocket connection.
 * This extends StompClient and provides an alternative transport via WebSocket.
 */
public class StompWssClient extends StompClient {
    
    public StompWssClient(Properties context, Properties config, TaskTools task_tools) throws Exception {
        super(context, config, task_tools);
    }

    /**
     * Establishes WebSocket connection and performs STOMP handshake
     */
    @Override
    public void connect() throws Exception {
        destination = config.getProperty("jms_destination", "/queue/default");
        String url = context.getProperty("url", "");
        if(url.startsWith("stomp+wss://")) {
            context.put("url", url.replace("stomp+ws://", "http://").replace("stomp+wss://", "https://"));
            tls_required = true;
        } else if(url.startsWith("stomp+ws://")) {
            context.put("url", url.replace("stomp+ws://", "http://"));
        } else {
            throw new Exception("Error: Invalid URL! URL: " + url);
        }

        last_wrote_data = System.currentTimeMillis();
        if (context.containsKey("heartbeat_interval")) {
            try {
                heartbeat_interval = Long.parseLong(context.getProperty("heartbeat_interval", "0"));
            } catch (Exception e) {
                msg(e);
            }
        }

        VRL vrl = new VRL(context.getProperty("url", ""));

        if(tls_required) {
            socket = this.getStompSSLSocket();
        } else {
            socket = this.getSocket();
        }
        try {
        stomp_out = socket.getOutputStream();
        stomp_in = socket.getInputStream();

        // Generate WebSocket handshake request
        String wsKey = generateWebSocketKey();

        // Build HTTP WebSocket Handshake Request
        String stompPath = "/stomp";
        StringBuilder handshakeRequest = new StringBuilder();
        handshakeRequest
                .append("GET ").append(stompPath).append(" HTTP/1.1\r\n")
                .append("Host: ").append(vrl.getHost()).append("\r\n")
                .append("Upgrade: websocket\r\n")
                .append("Connection: Upgrade\r\n")
                .append("Sec-WebSocket-Version: 13\r\n")
                .append("Sec-WebSocket-Key: ").append(wsKey).append("\r\n")
                .append("\r\n");

        // Send the handshake request
        stomp_out.write(handshakeRequest.toString().getBytes("UTF-8"));
        stomp_out.flush();

        // Read the handshake response headers
        BufferedReader reader = new BufferedReader(new InputStreamReader(stomp_in, "UTF-8"));
        String result = "";
        String line = "";
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) {
                break;
            }
            result += line;
        }
        if (!result.matches("HTTP/\\S+ 101(\\D.*)?")) {
            throw new IOException("WebSocket upgrade failed: " + result);
        }

        // Send CONNECT frame wrapped in WebSocket text frame
        writeData(getStompConnectCommand(context.getProperty("username"), context.getProperty("password", ""), vrl.getHost(), heartbeat_interval).getBytes("UTF-8"));
        runWssStompListener();
        // Read the STOMP response to CONNECT
        Properties p = readResponse();
        String response = p.getProperty("header", "");
        if (response != null && response.startsWith("CONNECTED")) {
            msg("Connected successfully.");
        } else {
            throw new IOException("Failed to connect: " + response);
        }
        // Start heartbeat sender for WebSocket
        this.startHeartbeatSender();
        } catch (Exception e) {
            abortConnect();
            throw e;
        }
    }

    /**
     * Sends a heartbeat message over WebSocket
     */
    @Override
    void sendHeartbeatMessage() throws Exception {
        synchronized (message_write_lock) {
            if (stomp_out != null) {
                byte[] payload = new byte[]{'\n'};
                int payloadLength = payload.length;

                // FIN bit set (0x80) + Text Frame opcode (0x01) = 0x81
                int b1 = 0x80 | 0x01;

                // Second byte: Mask bit set (0x80) + Payload length (0x01) = 0x81
                int b2 = 0x80 | 0x01;

                // Write the two header bytes
                stomp_out.write(b1);
                stomp_out.write(b2);

                // 4-byte Masking Key
                // Use a fresh, random masking key
                byte[] mask = new byte[4];
                new Random().nextBytes(mask);
                stomp_out.write(mask);

                // Payload: XOR the data with the masking key (4-byte cycle)
                byte[] maskedPayload = new byte[payloadLength];
                for (int x = 0; x < payloadLength; x++) {
                    maskedPayload[x] = (byte) (payload[x] ^ mask[x % 4]);
                }
                stomp_out.write(maskedPayload);
                stomp_out.flush();

                last_wrote_data = System.currentTimeMillis();
            }
        }
    }

    /**
     * Generates a random WebSocket key
     */
    private String generateWebSocketKey() {
        Random r = new Random();
        byte[] nonce = new byte[16];
        r.nextBytes(nonce);
        return Base64.getEncoder().encodeToString(nonce);
    }

    /**
     * Discards n bytes of the incoming stream; a negative length cannot be skipped and stops the listener.
     */
    private void skipPayload(long n) throws IOException {
        if (n < 0) {
            running = false;
            return;
        }
        while (n > 0) {
            long skipped = stomp_in.skip(n);
            if (skipped <= 0) {
                if (stomp_in.read() == -1) {
                    throw new IOException("Stream ended while skipping frame payload.");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /**
     * Sends a single WebSocket frame (PING or PONG, which are typically short and unfragmented).
     * Frame structure assumes MASK is set (client-to-server).
     */
    private void sendPingPongFrame(byte opcode, byte[] payload) throws Exception {
        if (payload.length > 125) {
            // Control frames must not have a payload larger than 125 bytes
            throw new IllegalArgumentException("Control frame payload cannot be larger than 125 bytes.");
        }

        // --- 1. Frame Header (2+4 bytes) ---

        // Byte 1: FIN (1) | RSV (000) | Opcode (4 bits)
        // Send as final (0x80) and with the specific opcode (Ping = 0x9, Pong = 0xA)
        int b1 = 0x80 | opcode;

        // Byte 2: MASK (1) | Payload Length (7 bits)
        // Set MASK bit (0x80) and the 7-bit length.
        int b2 = 0x80 | payload.length;

        // --- 2. Generate Masking Key (4 bytes) ---

        byte[] maskingKey = new byte[4];
        new SecureRandom().nextBytes(maskingKey);

        // --- 3. Mask the Payload ---

        byte[] maskedPayload = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            // XOR the payload byte with the masking key byte (cycles through 4 keys)
            maskedPayload[i] = (byte) (payload[i] ^ maskingKey[i % 4]);
        }

        // --- 4. Write Frame to Stream ---

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(b1);
        baos.write(b2);
        baos.write(maskingKey); // Write the 4-byte mask
        baos.write(maskedPayload); // Write the masked payload

        synchronized (message_write_lock) {
            // Write the entire frame in a single operation
            stomp_out.write(baos.toByteArray());
            stomp_out.flush();
            last_wrote_data = System.currentTimeMillis();
        }
    }
    
    private void runWssStompListener() throws Exception {
        try {
            running = true;

            Worker.startWorker(new Runnable() {
                @Override
                public void run() {
                    // Use a local buffer to assemble fragmented binary messages
                    ByteArrayOutputStream binaryMessageFragmentBuffer = new ByteArrayOutputStream(10 * 1024 * 1024);

                    while (running) {
                        try {
                            if (stomp_in == null) {
                                break;
                            }

                            // --- Read WebSocket Frame Header ---

                            // 1. Read first byte (FIN/RSV/Opcode)
                            int b1 = stomp_in.read();
                            if (b1 == -1) {
                                running = false;
                                continue;
                            }

                            boolean fin = (b1 & 0x80) != 0;
                            int opcode = b1 & 0x0F;

                            // 2. Read second byte (Mask/Payload Length)
                            int b2 = stomp_in.read();

                            if (b2 == -1) {
                                Thread.sleep(300);
                                continue;
                            }
                            boolean isMasked = (b2 & 0x80) != 0;
                            long payloadLen = b2 & 0x7F;

                            try {
                                // 3. Read Extended Payload Length (if applicable)
                                if (payloadLen == 126) {
                                    // Read next 2 bytes as 16-bit unsigned integer
                                    payloadLen = (stomp_in.read() << 8) | (stomp_in.read() & 0xFF);
                                } else if (payloadLen == 127) {
                                    // Read next 8 bytes as 64-bit unsigned integer (long)
                                    payloadLen = 0;
                                    for (int i = 0; i < 8; i++) {
                                        payloadLen = (payloadLen << 8) | (stomp_in.read() & 0xFF);
                                    }
                                }
                            } catch (Exception e) {
                                binaryMessageFragmentBuffer.reset();
                                throw new IOException("Error reading extended length.", e);
                            }

                            // Server-to-client frames must not be masked
                            if (isMasked) {
                                skipPayload(4);
                                skipPayload(payloadLen);
                                throw new IOException("Protocol Error: Received masked server-to-client frame.");
                            }

                            // --- Handle Large Payloads ---
                            if (payloadLen < 0 || payloadLen > 10 * 1024 * 1024 - binaryMessageFragmentBuffer.size()) {
                                binaryMessageFragmentBuffer.reset();
                                skipPayload(payloadLen);
                                throw new IOException("Incoming STOMP message exceeded memory limit (10MB): a frame of " + payloadLen + " bytes.");
                            }

                            // --- Handle STOMP Heartbeat (1-byte newline payload) ---
                            int heartbeatByte = -1;
                            if (payloadLen == 1) {
                                // Read one byte to check for the newline heartbeat
                                heartbeatByte = stomp_in.read();
                                if (heartbeatByte == '\n') {
                                    msg("Received STOMP Heartbeat.");
                                    continue; // Continue loop, ignore keep-alive message
                                }
                            }

                            // --- Read Payload ---
                            byte[] payload = new byte[(int) payloadLen];
                            int read;
                            int bytesRead = 0;
                            if (heartbeatByte != -1) {
                                payload[bytesRead++] = (byte) heartbeatByte;
                            }

                            while (bytesRead < payloadLen) {
                                read = stomp_in.read(payload, bytesRead, (int) (payloadLen - bytesRead));
                                if (read == -1) {
                                    throw new IOException("Payload read prematurely ended (Read " + bytesRead + " of " + payloadLen + ").");
                                }
                                bytesRead += read;
                            }

                            // --- Handle WebSocket Control Frames and Data ---

                            if (opcode == 0x8) {
                                // CLOSE frame received
                                running = false;
                                binaryMessageFragmentBuffer.reset();
                                throw new IOException("WebSocket connection closed by server (Opcode 0x8).");
                            }

                            if (opcode == 0x9) {
                                // PING frame received, must respond immediately
                                try {
                                    sendPingPongFrame((byte) 0xA, payload);
                                    msg("Received PING, sent PONG.");
                                } catch (Exception e) {
                                    binaryMessageFragmentBuffer.reset();
                                    throw new IOException("Failed to send Pong.", e);
                                }
                                continue;
                            }

                            if (opcode == 0xA) {
                                // PONG frame received, just log (previous heartbeat/keep-alive succeeded)
                                msg("Received PONG.");
                                continue;
                            }

                            // --- Handle WebSocket Data/Fragmentation ---

                            if (opcode == 0x1 || opcode == 0x0 || opcode == 0x2) {
                                // Append the current fragment payload to the buffer
                                binaryMessageFragmentBuffer.write(payload);

                                // Re-check buffer size before processing the reassembled message
                                if (binaryMessageFragmentBuffer.size() > 10 * 1024 * 1024) {
                                    binaryMessageFragmentBuffer.reset();
                                    throw new IOException("Incoming STOMP message exceeded memory limit (10MB)");
                                }

                                if (fin) {
                                    // If FIN is set, the message is complete.
                                    byte[] response = binaryMessageFragmentBuffer.toByteArray();
                                    binaryMessageFragmentBuffer.reset(); // Reset buffer for the next message

                                    // Process the complete STOMP message content
                                    Properties p = parseResponse(response);

                                    synchronized (message_lock) {
                                        message_queue.add(p);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // Catch exceptions from inside the loop (e.g., fragment errors)
                            if (running) {
                                msg(e);
                            }
                        }
                    }
                }
            }, Thread.currentThread().getName() + "JMS WSS:listener");
        } catch (Exception e) {
            this.msg(e);
        }
    }
    
    /**
     * Writes data as a WebSocket text frame, implementing manual fragmentation
     * if the payload exceeds 16 KB.
     * FIN bit is set only on the last chunk.
     * Opcode is 0x1 (Text/Start) for the first frame and 0x0 (Continuation) for subsequent frames.
     */
    @Override
    protected void writeData(byte[] data) throws Exception {
        if (stomp_out == null) {
            throw new IOException("WebSocket output stream is null. Not connected.");
        }

        final int MAX_FRAME_PAYLOAD_SIZE = 16384; // Fixed 16 KB chunk size
        int offset = 0;
        int length = data.length;

        synchronized (message_write_lock) {
            while (offset < length) {
                int currentPayloadLength = length - offset;

                // Determine chunk size for this frame, capped at 16 KB
                currentPayloadLength = Math.min(currentPayloadLength, MAX_FRAME_PAYLOAD_SIZE);

                boolean isFirstFrame = (offset == 0);
                boolean isLastFrame = (currentPayloadLength == length - offset);

                // --- 1. Frame Header Construction ---

                int opcode;
                if (isFirstFrame) {
                    opcode = 0x01; // Text Frame (Start): the STOMP WebSocket transport reads text
                } else {
                    opcode = 0x00; // Continuation Frame
                }

                // FIN bit (0x80) is set only if it's the last frame of the message
                int fin = isLastFrame ? 0x80 : 0x00;

                // Byte 1: FIN/RSV/Opcode
                stomp_out.write(fin | opcode);

                // Byte 2: Mask/Payload Length
                // MASK bit (0x80) must be set for client-to-server frames
                if (currentPayloadLength <= 125) {
                    stomp_out.write(0x80 | currentPayloadLength);
                } else if (currentPayloadLength <= 65535) {
                    stomp_out.write(0x80 | 126);
                    stomp_out.write((currentPayloadLength >> 8) & 0xFF);
                    stomp_out.write(currentPayloadLength & 0xFF);
                }

                // --- 2. Generate Masking Key (4 bytes) ---

                Random random = new Random();
                byte[] mask = new byte[4];
                random.nextBytes(mask);

                stomp_out.write(mask);

                // --- 3. Mask the Payload Chunk ---

                byte[] chunkBuffer = new byte[currentPayloadLength];
                for (int i = 0; i < currentPayloadLength; i++) {
                    byte rawByte = data[offset + i];
                    chunkBuffer[i] = (byte) (rawByte ^ mask[i % 4]);
                }

                // --- 4. Write Frame to Stream ---

                stomp_out.write(chunkBuffer);
                stomp_out.flush();
                last_wrote_data = System.currentTimeMillis();

                // Move to the next chunk
                offset += currentPayloadLength;
            }
        }
    }

    /**
     * Creates a new message consumer.
     */
    @Override
    public CrushFTPJMSConsumer getConsumer() throws Exception {
        return new StompConsumer(this);
    }

    @Override
    public CrushFTPJMSProducer getProducer() throws Exception {
        return new StompProducer(this);
    }

    /**
     * Disconnects the WebSocket/STOMP session.
     */
    @Override
    public void disconnect() {
        if (socket != null && !socket.isClosed()) {
            try {
                // Send STOMP DISCONNECT frame over WebSocket
                writeData(this.getStompDisconnectCommand().getBytes("UTF-8"));

                // Send WebSocket CLOSE frame (opcode 0x8)
                if (stomp_out != null) {
                    stomp_out.write(new byte[]{(byte) 0x88, 0x00});
                    stomp_out.flush();
                }
            } catch (Exception e) {
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                running = false;
                socket = null;
                stomp_out = null;
                stomp_in = null;
            }
        }
    }

    /**
     * Logs a message to the task tools with a WebSocket prefix.
     */
    @Override
    public void msg(String s) {
        s = "STOMP " + (tls_required ? "WSS: " : "WS: ") + s;
        task_tools.msg(s);
    }
}
