package com.branevik.utils.fips;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FipsSsh{
	public static final String[] KEX={"ecdh-sha2-nistp256","ecdh-sha2-nistp384","ecdh-sha2-nistp521","diffie-hellman-group-exchange-sha256","diffie-hellman-group16-sha512","diffie-hellman-group18-sha512","diffie-hellman-group14-sha256","diffie-hellman-group15-sha512","diffie-hellman-group17-sha512"};
	public static final String[] PUBLIC_KEYS={"rsa-sha2-512","rsa-sha2-256","ecdsa-sha2-nistp256","ecdsa-sha2-nistp384","ecdsa-sha2-nistp521","ssh-ed25519"};
	/** The counter ciphers. */
	public static final String[] CIPHERS={"aes256-ctr","aes192-ctr","aes128-ctr"};
	public static final String[] CBC_CIPHERS={"aes256-cbc","aes192-cbc","aes128-cbc"};
	public static final String[] MACS={"hmac-sha2-256-etm@openssh.com","hmac-sha2-512-etm@openssh.com","hmac-sha2-256","hmac-sha2-512"};
	public static final int MIN_DH_BITS=2048;
	public static final int MIN_RSA_BITS=2048;

	private FipsSsh(){}

	/** The shipped kex list. */
	public static List<String> kex(){
		return new ArrayList<>(Arrays.asList(KEX));
	}

	/** The shipped public key algorithm list. */
	public static List<String> publicKeys(){
		return new ArrayList<>(Arrays.asList(PUBLIC_KEYS));
	}

	/** The shipped cipher list, counter only, and CBC too when <code>cbc</code> is on . */
	public static List<String> ciphers(boolean cbc){
		List<String> l=new ArrayList<>(Arrays.asList(CIPHERS));
		if(cbc)l.addAll(Arrays.asList(CBC_CIPHERS));
		return l;
	}

	/** The shipped mac list. */
	public static List<String> macs(){
		return new ArrayList<>(Arrays.asList(MACS));
	}

	/**
	* The offered names that are allowed, in the offered order, spelled as the allowed list has them and
	* listed once. Compared by name, case does not matter.
	*/
	public static List<String> keep(String[] offered,List<String> allowed){
		List<String> out=new ArrayList<>();
		if(offered==null)return out;
		for(String o:offered){
			String n=name(o,allowed);
			if(n==null)continue;
			if(!out.contains(n))out.add(n);
		}
		return out;
	}

	/**
	* The offered names that are not allowed, in the offered order, listed once.
	*/
	public static List<String> dropped(String[] offered,List<String> allowed){
		List<String> out=new ArrayList<>();
		if(offered==null)return out;
		for(String o:offered){
			if(o==null||o.trim().equals(""))continue;
			if(name(o,allowed)==null&&!out.contains(o.trim()))out.add(o.trim());
		}
		return out;
	}

	/** The allowed name for <code>n</code>, or null. */
	static String name(String n,List<String> allowed){
		if(n==null)return null;
		String t=n.trim();
		for(String a:allowed)
			if(a.equalsIgnoreCase(t))return a;
		return null;
	}

	/** The algorithm names of a setting, split on commas and whitespace. */
	public static String[] names(String list){
		if(list==null||list.trim().equals(""))return new String[0];
		return list.trim().split("[,\\s]+");
	}

	/**
	* The public key names in the list, each once. The old ssh-rsa name stands for the rsa-sha2-512 and
	* rsa-sha2-256 pair.
	*/
	public static List<String> publicKeyNames(String[] names){
		List<String> out=new ArrayList<>();
		if(names==null)return out;
		for(String n:names){
			if(n==null||n.trim().equals(""))continue;
			if(n.trim().equalsIgnoreCase("ssh-rsa")){
				for(String r:new String[]{"rsa-sha2-512","rsa-sha2-256"})
					if(!out.contains(r))out.add(r);
				continue;
			}
			if(!out.contains(n.trim()))out.add(n.trim());
		}
		return out;
	}

	/**
	* What is below the floor about this key, or null. DSA keys and unknown key types are always below it,
	* RSA keys are below it when shorter than <code>MIN_RSA_BITS</code>.
	*/
	public static String weakKey(String algorithm,int bits){
		String a=(algorithm==null)?"":algorithm.trim().toLowerCase(Locale.ROOT);
		if(a.equals("ssh-dss"))return "a DSA key (ssh-dss)";
		if(a.equals("ssh-rsa")||a.equals("rsa-sha2-256")||a.equals("rsa-sha2-512")){
			if(bits>0&&bits<MIN_RSA_BITS)return "an RSA key of "+bits+" bits";
			return null;
		}
		if(a.equals("ecdsa-sha2-nistp256")||a.equals("ecdsa-sha2-nistp384")||a.equals("ecdsa-sha2-nistp521")||a.equals("ssh-ed25519"))
			return null;
		return "a key of type "+(a.equals("")?"unknown":algorithm.trim());
	}

	/** The floor under the configured DH size . */
	public static int dhBits(int setting){
		if(!Fips.on())return setting;
		return Math.max(setting,MIN_DH_BITS);
	}

	/** The SSH lists and floors, for the status report. */
	static Map<String,Object> status(){
		Map<String,Object> m=new LinkedHashMap<>();
		m.put("ssh_kex",kex());
		m.put("ssh_public_keys",publicKeys());
		m.put("ssh_ciphers",ciphers(false));
		m.put("ssh_ciphers_cbc",new ArrayList<>(Arrays.asList(CBC_CIPHERS)));
		m.put("ssh_macs",macs());
		m.put("ssh_dh_min",String.valueOf(MIN_DH_BITS));
		m.put("ssh_rsa_min",String.valueOf(MIN_RSA_BITS));
		return m;
	}
}
