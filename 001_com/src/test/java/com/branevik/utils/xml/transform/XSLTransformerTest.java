package com.branevik.utils.xml.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/** A JDOM document through a stylesheet: namespaces, attributes and text come out in the new document. */
class XSLTransformerTest {

    private static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/users'><report xmlns='urn:r'><xsl:for-each select='user'>"
            + "<row name='{@name}'><xsl:value-of select='.'/></row></xsl:for-each></report></xsl:template>"
            + "</xsl:stylesheet>";

    @Test
    void transformsADocument() throws Exception {
        Element users = new Element("users");
        users.addContent(new Element("user").setAttribute("name", "ann").setText("admin"));
        users.addContent(new Element("user").setAttribute("name", "bob").setText("guest"));
        Document out = new XSLTransformer(new StringReader(XSL)).transform(new Document(users));
        Element report = out.getRootElement();
        assertEquals("urn:r", report.getNamespaceURI());
        assertEquals(2, report.getChildren().size());
        Element bob = report.getChildren().get(1);
        assertEquals("bob", bob.getAttributeValue("name"));
        assertEquals("guest", bob.getText());
        assertThrows(XSLTransformException.class, () -> new XSLTransformer(new StringReader("<not-xsl/>")));
    }
}
