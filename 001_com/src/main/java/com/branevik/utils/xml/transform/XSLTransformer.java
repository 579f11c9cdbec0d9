package com.branevik.utils.xml.transform;

import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;
import org.jdom2.input.sax.SAXHandler;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
 * Utility for performing XSLT transformations on JDOM-style documents.
 * <p>
 * The <tt>XSLTransformer</tt> bridges the document model with the JAXP
 * {@link javax.xml.transform} package. It uses the platform-default
 * implementation of {@link javax.xml.transform.TransformerFactory}, with
 * secure processing enabled.
 * <p>
 * Input documents are converted to a W3C DOM tree before the transformation,
 * and the transformation output is collected by a {@link SAXHandler} and
 * returned as a new document.
 */

public class XSLTransformer {
	/**
	 * Reference to a compiled stylesheet. The thread-safe <tt>Templates</tt>
	 * object is constructed by the <tt>XSLTransformer</tt> constructor,
	 * while a new {@link javax.xml.transform.Transformer} object is
	 * constructed for each transformation.
	 */
	private final Templates templates;

	/**
	 * Constructs an XSL transformer from the XSLT stylesheet read from a system
	 * ID URI.
	 * 
	 * @param stylesheetSystemId the system ID that should be used to
	 *        read the stylesheet.
	 * @throws XSLTransformException if it fails to construct this class
	 */
	public XSLTransformer(String stylesheetSystemId)
			throws XSLTransformException {
		this(new StreamSource(stylesheetSystemId));
	}

	/**
	 * Constructs an XSL transformer from the XSLT stylesheet passed via an
	 * <tt>InputStream</tt>.
	 * 
	 * @param stylesheet the stream containing the XSLT stylesheet
	 * @throws XSLTransformException if it fails to construct this class
	 */
	public XSLTransformer(InputStream stylesheet) throws XSLTransformException {
		this(new StreamSource(stylesheet));
	}

	/**
	 * Constructs an XSL transformer from the XSLT stylesheet passed via a
	 * <tt>Reader</tt>.
	 * 
	 * @param stylesheet the stream containing the XSLT stylesheet
	 * @throws XSLTransformException if it fails to construct this class
	 */
	public XSLTransformer(Reader stylesheet) throws XSLTransformException {
		this(new StreamSource(stylesheet));
	}

	/**
	 * Constructs an XSL transformer from the XSLT stylesheet passed via a
	 * <tt>File</tt>.
	 * 
	 * @param stylesheet the file containing the XSLT stylesheet
	 * @throws XSLTransformException if it fails to construct this class
	 */
	public XSLTransformer(File stylesheet) throws XSLTransformException {
		this(new StreamSource(stylesheet));
	}

	/**
	 * Constructs an XSL transformer from the XSLT stylesheet passed via a
	 * document.
	 * 
	 * @param stylesheet the document containing an XSLT stylesheet
	 * @throws XSLTransformException if it fails to construct this class
	 */
	public XSLTransformer(Document stylesheet) throws XSLTransformException {
		this(new DOMSource(dom(stylesheet)));
	}

	/**
	 * Lowest level constructor that compiles the XSLT stylesheet from a JAXP
	 * source.
	 * 
	 * @param stylesheet the JAXP source containing an XSLT stylesheet
	 * @throws XSLTransformException if it fails to construct this class
	 */
	private XSLTransformer(Source stylesheet) throws XSLTransformException {
		try {
			templates = factory().newTemplates(stylesheet);
		} catch (TransformerException e) {
			throw new XSLTransformException(
					"Could not construct " + "XSLTransformer", e);
		}
	}
	
	private static TransformerFactory factory() throws TransformerException {
		TransformerFactory f = TransformerFactory.newInstance();
		
		f.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		try {
			f.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			f.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "file");
		}
		catch (IllegalArgumentException e) {
			//	the factory does not support these attributes,
			//	so suppress the exception
		}
		
		return f;
	}

	/**
	 * Performs an XSL transformation on the provided document and returns
	 * the transformation as a new document.
	 * 
	 * @param input the document to be transformed
	 * @return a new document containing the transformation
	 * @throws XSLTransformException if there is a problem with the
	 *         transformation
	 */
	public Document transform(Document input) throws XSLTransformException {
		// create a SAX handler to receive the transformation results
		SAXHandler handler = new SAXHandler();

		// create a JAXP SAXResult that redirects to the SAX
		// handler, including lexical events
		SAXResult result = new SAXResult(handler);
		result.setLexicalHandler(handler);

		// run the transformation
		try {
			templates.newTransformer().transform(new DOMSource(dom(input)), result);
		} catch (TransformerException e) {
			throw new XSLTransformException("Could not perform transformation", e);
		}

		// return the document with the transformation
		return handler.getDocument();

	}
	
	private static org.w3c.dom.Document dom(Document doc) throws XSLTransformException  {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			
			f.setNamespaceAware(true);
			
			org.w3c.dom.Document d = f.newDocumentBuilder().newDocument();
			
			for (Content c : doc.getContent()) {
				Node n = node(d, c);
				if (n != null) {
					d.appendChild(n);
				}
			}
			
			return d;
		}
		catch (ParserConfigurationException e) {
			throw new XSLTransformException("Could not convert the document", e);
		}
	}
	
	private static Node node(org.w3c.dom.Document d, Content c) {
		if (c instanceof Element) {
			Element e = (Element)c;
			String uri = e.getNamespaceURI();
			org.w3c.dom.Element x = d.createElementNS(uri.equals("") ? null : uri, 
					e.getQualifiedName());
			
			declare(x, e.getNamespace());
			for (Namespace ns: e.getAdditionalNamespaces()) {
				declare(x, ns);
			}
			for (Attribute a: e.getAttributes()) {
				String au = a.getNamespaceURI();
				x.setAttributeNS(au.equals("") ? null : au, a.getQualifiedName(), a.getValue());
			}
			for (Content child: e.getContent()) {
				Node n = node(d, child);
				if (n != null) {
					x.appendChild(n);
				}
			}
			
			return x;
		}
		// CDATA is checked before Text since it is a kind of text
		else if (c instanceof CDATA) {
			return d.createCDATASection(((CDATA)c).getText());
		}
		else if (c instanceof Text) {
			return d.createTextNode(((Text)c).getText());
		}
		else if (c instanceof Comment) {
			return d.createComment(((Comment)c).getText());
		}
		else if (c instanceof ProcessingInstruction) {
			return d.createProcessingInstruction(((ProcessingInstruction)c).getTarget(), 
					((ProcessingInstruction)c).getData());
		}
		return null;
	}
	
	private static void declare(org.w3c.dom.Element x, Namespace ns) {
		// the empty namespace and the implicit xml namespace need no declaration
		if (ns.getURI().equals("") || ns == Namespace.XML_NAMESPACE)
			return;
		x.setAttributeNS(javax.xml.XMLConstants.XMLNS_ATTRIBUTE_NS_URI, 
				ns.getPrefix().equals("") ? "xmlns" : "xmlns:" + ns.getPrefix(), 
						ns.getURI());
	}

} // end of XSLTransformer
