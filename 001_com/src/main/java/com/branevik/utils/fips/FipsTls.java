package com.branevik.utils.fips;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public final class FipsTls{
	public static final String[] SUITES={"TLS_AES_256_GCM_SHA384","TLS_AES_128_GCM_SHA256","TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384","TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256","TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384","TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256","TLS_DHE_RSA_WITH_AES_256_GCM_SHA384","TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"};
	static final String[] SUITES_13={"TLS_AES_256_GCM_SHA384","TLS_AES_128_GCM_SHA256"};
	public static final String[] PROTOCOLS={"TLSv1.3","TLSv1.2"};
	public static final String[] GROUPS={"secp256r1","secp384r1","secp521r1","ffdhe2048","ffdhe3072","ffdhe4096"};
	public static final int MIN_DH_BITS=2048;

	private FipsTls(){}

	/**
	* On when the branevik.fips.tls12only system property is true, which turns TLS 1 . 3 off .
	*/
	public static boolean tls12only(){
		return System.getProperty("branevik.fips.tls12only","false").trim().equalsIgnoreCase("true");
	}

	/** The protocols offered, without TLS 1 . 3 when it is off . */
	public static List<String> protocolsInForce(){
		List<String> l=new ArrayList<>(Arrays.asList(PROTOCOLS));
		if(tls12only())l.remove("TLSv1.3");
		return l;
	}

	/** The suites in force , the TLS 1 . 3 ones left out when TLS 1 . 3 is off . */
	public static List<String> suitesInForce(){
		List<String> l=new ArrayList<>(Arrays.asList(SUITES));
		if(tls12only())l.removeAll(Arrays.asList(SUITES_13));
		return l;
	}

	/** Points the JDK TLS properties at our fixed list, noting in <code>ignored</code> the values replaced . */
	static void properties(List<String> ignored){
		String suites=String.join(",",suitesInForce());
		String protocols=String.join(",",protocolsInForce());
		set("jdk.tls.client.cipherSuites",suites,ignored);
		set("jdk.tls.server.cipherSuites",suites,ignored);
		set("jdk.tls.client.protocols",protocols,ignored);
		set("jdk.tls.server.protocols",protocols,ignored);
		set("jdk.tls.namedGroups",String.join(",",GROUPS),ignored);
		set("jdk.tls.useExtendedMasterSecret","true",ignored);
		set("jdk.tls.allowLegacyMasterSecret","false",ignored);
		set("jdk.tls.allowLegacyResumption","false",ignored);
	}

	/** Sets a system property, noting the old value when it was a different one . */
	private static void set(String k,String v,List<String> ignored){
		String was=System.getProperty(k);
		if(was!=null&&!was.equals(v)&&ignored!=null)ignored.add(k+"="+was);
		System.setProperty(k,v);
	}

	/**
	* The <code>candidates</code> out of our list, our order .
	*/
	public static String[] suites(String[] candidates){
		if(!Fips.on())return candidates;
		List<String> asked=new ArrayList<>();
		if(candidates!=null)
			for(String c:candidates)
				if(c!=null)asked.add(c.trim());
		List<String> out=new ArrayList<>();
		for(String s:suitesInForce())
			if(asked.contains(s))out.add(s);
		return out.toArray(new String[0]);
	}

	/**
	* The <code>candidates</code> we can do, in our order . The others are reported, SSLv2Hello aside; when
	* none is left, all of ours are used .
	*/
	public static String[] protocols(String[] candidates){
		if(!Fips.on())return candidates;
		List<String> ours=protocolsInForce();
		List<String> out=new ArrayList<>();
		List<String> dropped=new ArrayList<>();
		if(candidates!=null)
			for(String c:candidates){
				if(c==null||c.trim().equals(""))continue;
				String p=name(c);
				if(ours.contains(p)){
					if(!out.contains(p))out.add(p);
				}else if(!p.equals("SSLv2Hello"))dropped.add(p);
			}
		if(!dropped.isEmpty())Fips.inForce("port.tls.version","not offered: "+String.join(", ",dropped));
		if(out.isEmpty())out.addAll(ours);
		out.sort((a,b)->ours.indexOf(a)-ours.indexOf(b));
		return out.toArray(new String[0]);
	}

	/** The standard name of a protocol, so sslv3 and SSLv3 read alike . */
	static String name(String s){
		String t=s.trim(),u=t.toUpperCase(Locale.ROOT);
		if(u.equals("SSLV2HELLO"))return "SSLv2Hello";
		if(u.startsWith("SSLV"))return "SSLv"+t.substring(4);
		if(u.startsWith("TLSV"))return "TLSv"+t.substring(4);
		if(u.equals("TLS"))return "TLS";
		return "TLSv"+t;
	}

	public static void apply(SSLSocket s){
		if(!Fips.on()||s==null)return;
		s.setEnabledProtocols(protocols(s.getEnabledProtocols()));
		s.setEnabledCipherSuites(suites(s.getEnabledCipherSuites()));
	}

	public static void apply(SSLServerSocket s){
		if(!Fips.on()||s==null)return;
		s.setEnabledProtocols(protocols(s.getEnabledProtocols()));
		s.setEnabledCipherSuites(suites(s.getEnabledCipherSuites()));
	}

	public static void apply(SSLEngine e){
		if(!Fips.on()||e==null)return;
		e.setEnabledProtocols(protocols(e.getEnabledProtocols()));
		e.setEnabledCipherSuites(suites(e.getEnabledCipherSuites()));
	}

	public static void apply(SSLParameters p){
		if(!Fips.on()||p==null)return;
		if(p.getProtocols()!=null)p.setProtocols(protocols(p.getProtocols()));
		if(p.getCipherSuites()!=null)p.setCipherSuites(suites(p.getCipherSuites()));
	}

	/** The floor under the configured DH size . */
	public static int dhBits(int setting){
		if(Fips.on()&&setting<MIN_DH_BITS){
			Fips.inForce("port.tls.dh","tls_dh_keysize "+setting+" is used as "+MIN_DH_BITS);
			return MIN_DH_BITS;
		}
		return setting;
	}
}
