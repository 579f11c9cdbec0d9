package com.branevik.test;

import com.branevik.client.SFTPHostKeyVerifier;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh2.KBIAuthentication;
import com.maverick.ssh2.KBIPrompt;
import com.maverick.ssh2.KBIRequestHandler;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketWrapper;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.sftp.SftpClient;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Opens an SFTP session the way a real SFTP client does - the SSH layer
 * against the server's SFTP port - and authenticates over it with a public
 * key, a password and/or keyboard-interactive prompts, asking the caller for
 * any one-time code while the challenge is live.
 */
public class OtpSftpLogin{

	/**
	 * Answers the factors a challenge asks for. {@link #forPrompt} is called
	 * with the prompt the server actually sent, so a code is pressed into a
	 * live challenge instead of guessed ahead of one.
	 */
	public interface Code{
		public String forPrompt(String prompt);
	}

	/**
	 * Opens an authenticated SFTP session.
	 *
	 * @param password sent with the password method, and in keyboard
	 *        interactive only to prompts that ask for the password.
	 * @param log appended to as the conversation runs.
	 * @return the number of entries listed in "/", as proof the session is
	 *         usable.
	 * @throws Exception whose message starts "challenge_otp:" when the server
	 *         asked for a factor nobody could supply, so the caller can say
	 *         so instead of reporting a denied login.
	 */
	public static int login(String host,int port,String user,String password,String key_file,String key_pass,Code code,int timeout_ms,Vector log) throws Exception{
		Ssh2Client session=null;
		Socket sock=null;
		StringBuffer unanswered=new StringBuffer();
		try{
			SshConnector con=SshConnector.createInstance(SecurityLevel.WEAK,false);
			con.setSoftwareVersionComments("BraneVikTest_java");
			Ssh2Context ctx=con.getContext();
			SFTPHostKeyVerifier hv=new SFTPHostKeyVerifier("",false,false);
			hv.setHost(host);
			ctx.setHostKeyVerification(hv);
			ctx.setSocketTimeout(timeout_ms);
			ctx.setIdleConnectionTimeoutSeconds(timeout_ms/1000);
			sock=new Socket(host,port);
			sock.setSoTimeout(timeout_ms);
			session=(Ssh2Client)con.connect(new SocketWrapper(sock),user);

			if(key_file!=null && !key_file.equals("")){
				SshPrivateKeyFile pkfile;
				FileInputStream key_in=new FileInputStream(key_file);
				try{
					pkfile=SshPrivateKeyFileFactory.parse(key_in);
				}finally{
					try{key_in.close();}catch(Exception e){}
				}
				SshKeyPair pair=(pkfile.isPassphraseProtected()?pkfile.toKeyPair(key_pass):pkfile.toKeyPair(null));
				PublicKeyAuthentication pk=new PublicKeyAuthentication();
				pk.setUsername(user);
				pk.setPrivateKey(pair.getPrivateKey());
				pk.setPublicKey(pair.getPublicKey());
				session.authenticate(pk);
				log.addElement("public key offered, authenticated="+session.isAuthenticated());
			}

			if(!session.isAuthenticated() && password!=null && !password.equals("")){
				PasswordAuthentication pa=new PasswordAuthentication();
				pa.setUsername(user);
				pa.setPassword(password);
				session.authenticate(pa);
				log.addElement("password sent, authenticated="+session.isAuthenticated());
			}

			if(!session.isAuthenticated()){
				final String the_password=password;
				final Code the_code=code;
				final Vector the_log=log;
				KBIAuthentication kbi=new KBIAuthentication();
				kbi.setKBIRequestHandler(new KBIRequestHandler(){
					public boolean showPrompts(String name,String instruction,KBIPrompt[] prompts){
						for(int x=0;prompts!=null && x<prompts.length;x++){
							String prompt=prompts[x].getPrompt();
							if(prompt.toUpperCase().indexOf("PASSWORD")>=0){
								// The ordinary password factor, shown as such.
								prompts[x].setResponse(the_password);
								the_log.addElement("keyboard interactive asked \""+prompt+"\", answered with the password");
							}else{
								// Anything else is asked of the caller, which
								// answers while the challenge is live.
								String answer=(the_code==null?"":the_code.forPrompt(prompt));
								if(answer==null || answer.equals("")){
									// Nobody could supply it. Remember the first
									// such prompt and refuse the whole exchange.
									if(unanswered.length()==0) unanswered.append(prompt);
									return false;
								}
								prompts[x].setResponse(answer);
								the_log.addElement("keyboard interactive asked \""+prompt+"\", answered with "+answer);
							}
						}
						return true;
					}
				});
				// The challenge may take more than one round. Stop as soon as the
				// session is authenticated, or as soon as a prompt could not be
				// answered, and give up after three rounds.
				for(int round=0;round<3 && !session.isAuthenticated() && unanswered.length()==0;round++){
					session.authenticate(kbi);
				}
			}

			if(!session.isAuthenticated()){
				// A challenge that could not be answered is reported as such
				// rather than as a plain login failure.
				throw new Exception(unanswered.length()>0?"challenge_otp:"+unanswered:"SFTP login failed.");
			}

			// Prove the session is usable by listing the root directory.
			SftpClient sftp=new SftpClient(session);
			try{
				return sftp.ls("/").length;
			}finally{
				try{sftp.quit();}catch(Exception e){}
			}
		}finally{
			try{
				if(session!=null) session.disconnect();
			}catch(Exception e){}
			try{
				if(sock!=null) sock.close();
			}catch(Exception e){}
		}
	}
}
