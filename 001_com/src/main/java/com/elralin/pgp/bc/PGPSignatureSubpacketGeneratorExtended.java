/*
 * Collects OpenPGP signature subpackets in call order and builds a subpacket vector from them,
 * keeping them in its own list rather than in the parent generator's storage. Each setter wraps
 * its arguments in one subpacket object and appends it to the shared list, so calling a setter
 * twice adds two subpackets instead of replacing the first. generate copies the list into an array
 * and reaches the vector's non-public array constructor through reflection. Setters called after
 * generate affect only vectors generated later.
 */
package com.elralin.pgp.bc;

import org.bouncycastle.bcpg.sig.EmbeddedSignature;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.bcpg.SignatureSubpacket;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.sig.Exportable;
import org.bouncycastle.bcpg.sig.IssuerKeyID;
import org.bouncycastle.bcpg.sig.KeyExpirationTime;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.bcpg.sig.NotationData;
import org.bouncycastle.bcpg.sig.PreferredAlgorithms;
import org.bouncycastle.bcpg.sig.PrimaryUserID;
import org.bouncycastle.bcpg.sig.Revocable;
import org.bouncycastle.bcpg.sig.RevocationKey;
import org.bouncycastle.bcpg.sig.RevocationReason;
import org.bouncycastle.bcpg.sig.SignatureCreationTime;
import org.bouncycastle.bcpg.sig.SignatureExpirationTime;
import org.bouncycastle.bcpg.sig.SignerUserID;
import org.bouncycastle.bcpg.sig.TrustSignature;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

public class PGPSignatureSubpacketGeneratorExtended extends PGPSignatureSubpacketGenerator {

    /**
     * Holds every subpacket added so far in insertion order, which becomes their order in the
     * generated vector; it is never cleared, so a reused generator keeps its earlier subpackets.
     */
    List list = new ArrayList<>();

    public void setRevocable(boolean isCritical, boolean isRevocable) {
        list.add(new Revocable(isCritical, isRevocable));
    }

    public void setExportable(boolean isCritical, boolean isExportable) {
        list.add(new Exportable(isCritical, isExportable));
    }

    @Override
    public void setTrust(boolean critical, int depth, int trust) {
        list.add(new TrustSignature(critical, depth, trust));
    }

    @Override
    public void setKeyExpirationTime(boolean isCritical, long seconds) {
        list.add(new KeyExpirationTime(isCritical, seconds));
    }

    public void setSignatureExpirationTime(boolean isCritical, long seconds) {
        list.add(new SignatureExpirationTime(isCritical, seconds));
    }

    @Override
    public void setSignatureCreationTime(boolean isCritical, Date date) {
        list.add(new SignatureCreationTime(isCritical, date));
    }

    @Override
    public void setPreferredHashAlgorithms(boolean isCritical, int[] algorithms) {
        // The three preferred-algorithm setters share one subpacket class and differ only in the
        // tag passed, which decides whether the values are hash, symmetric or compression
        // algorithm identifiers.
        list.add(new  PreferredAlgorithms(SignatureSubpacketTags.PREFERRED_HASH_ALGS, isCritical, algorithms));
    }

    @Override
    public void setPreferredSymmetricAlgorithms(boolean isCritical, int[] algorithms) {
        list.add(new  PreferredAlgorithms(SignatureSubpacketTags.PREFERRED_SYM_ALGS, isCritical, algorithms));
    }

    @Override
    public void setPreferredCompressionAlgorithms(boolean isCritical, int[] algorithms) {
        list.add(new  PreferredAlgorithms(SignatureSubpacketTags.PREFERRED_COMP_ALGS, isCritical, algorithms));
    }

    @Override
    public void setKeyFlags(boolean isCritical, int flags) {
        list.add(new KeyFlags(isCritical, flags));
    }

    public void setSignerUserID(boolean isCritical, String userID) {
        // A null user ID is rejected with IllegalArgumentException before anything is appended.
        if (userID == null)
        {
            throw new IllegalArgumentException("attempt to set null SignerUserID");
        }
        list.add(new SignerUserID(isCritical, userID));
    }

    @Override
    public void setEmbeddedSignature(boolean isCritical, PGPSignature signature)
            throws IOException {
        byte[] sigEncoded = signature.getEncoded();
        byte[] sigEmbedded;
    
        // drop the packet header so only the signature body is embedded
        if (sigEncoded.length - 1 > 256)
        {
            // An encoding whose length minus one exceeds 256 loses three leading bytes, a shorter
            // one two: a 300-byte encoding keeps its last 297 bytes, a 200-byte one its last 198.
            sigEmbedded = new byte[sigEncoded.length - 3];
        }
        else
        {
            sigEmbedded = new byte[sigEncoded.length - 2];
        }
    
        // The source offset equals the number of dropped bytes, so the tail of the encoding fills
        // the new array from index 0.
        System.arraycopy(sigEncoded, sigEncoded.length - sigEmbedded.length, sigEmbedded, 0, sigEmbedded.length);
    
        list.add(new EmbeddedSignature(isCritical, false, sigEmbedded));
    }

    @Override
    public void setPrimaryUserID(boolean isCritical, boolean isPrimaryUserID) {
        list.add(new PrimaryUserID(isCritical, isPrimaryUserID));
    }

    public void setNotationData(boolean critical, boolean humanReadable, String notationName, String notationValue) {
        list.add(new NotationData(critical, humanReadable, notationName, notationValue));
    }

    @Override
    public PGPSignatureSubpacketVector generate() {
        // The list is raw, so the cast gives the copy the SignatureSubpacket array type the vector
        // constructor expects.
        SignatureSubpacket[] packets = (SignatureSubpacket[]) list.toArray(new SignatureSubpacket[list.size()]);
       
        Object subpacketVector = null;
        // create signatureSubpacketVector by reflection
        try {
            Constructor constructor = null;
            Class clazz  = PGPSignatureSubpacketVector.class;
            Constructor[] decl = clazz.getDeclaredConstructors();
            // Declared constructors, not only public ones, are scanned for one taking exactly a
            // single SignatureSubpacket array, and the first match is used.
            for (int i=0; i<decl.length;i++){
                Class[] par = decl[i].getParameterTypes();
                if (par.length == 1 && par[0].isArray() && par[0].getComponentType().equals(SignatureSubpacket.class)){
                    constructor = decl[i];
                    break;
                }
            }
            // Makes the non-public constructor callable from this package.
            constructor.setAccessible(true);
        
        
            // Wrapping the array in an Object array makes newInstance pass it as one argument
            // instead of spreading its elements as separate arguments.
            Object[] args = new Object[] { packets };
            subpacketVector = constructor.newInstance(args);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        }
        
        return (PGPSignatureSubpacketVector) subpacketVector;
    }

    public void setRevocationReason(boolean critical, byte reasonCode, String description) {
        list.add(new RevocationReason(critical, reasonCode, description));
    }

    public void setRevocationKey(boolean isCritical, byte algorithm, byte[] fingerprint) {
        // The byte 0x80 is fixed for every call; only the algorithm and fingerprint come from the
        // caller.
        list.add(new RevocationKey(isCritical, (byte) 0x80, algorithm, fingerprint));
    }

    public void setIssuerKeyID(boolean isCritical, long keyID) {
        list.add(new IssuerKeyID(isCritical, keyID));
    }

}
