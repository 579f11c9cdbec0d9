package com.branevik.utils.xmldsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.utils.pki.Pem;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** An enveloped XML signature that Debian's xmlsec1 verifies, and XmlDsig's own check of it. */
class XmlDsigXmlsecTest {

    @TempDir
    Path dir;

    int run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        return p.waitFor();
    }

    @Test
    void xmlsec1VerifiesSignedAssertion() throws Exception {
        assertEquals(0, run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem", "-subj", "/CN=idp", "-days", "2"));
        PrivateKey key = Pem.readPrivateKey(Files.readString(dir.resolve("key.pem")), null);
        X509Certificate cert = Pem.readCertificates(Files.readString(dir.resolve("cert.pem"))).get(0);

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<Assertion ID=\"a1\"><Issuer>idp</Issuer><Subject>user1</Subject></Assertion>".getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        Element sig = XmlDsig.signEnveloped(root, key, cert, null, "EXCLUSIVE", "RSA_SHA256", "SHA256", root.getFirstChild().getNextSibling(), "ID");
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        Files.writeString(dir.resolve("signed.xml"), w.toString());

        assertEquals(0, run("xmlsec1", "--verify", "--pubkey-cert-pem", "cert.pem", "--id-attr:ID", "Assertion", "signed.xml"), Files.readString(dir.resolve("out.txt")));
        assertTrue(XmlDsig.validate(sig, cert.getPublicKey(), new XmlDsig.Policy()).valid);

        root.getElementsByTagName("Subject").item(0).setTextContent("admin");
        Files.writeString(dir.resolve("tampered.xml"), w.toString().replace("user1", "admin"));
        assertFalse(run("xmlsec1", "--verify", "--pubkey-cert-pem", "cert.pem", "--id-attr:ID", "Assertion", "tampered.xml") == 0);
        assertFalse(XmlDsig.validate(sig, cert.getPublicKey(), new XmlDsig.Policy()).valid);
    }
}
