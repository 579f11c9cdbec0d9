/*
 * Converts nested Properties, Vector, byte[] and scalar values to and from a small XML dialect,
 * and reads them back. In this dialect a "type" attribute marks properties, vector or base64
 * elements, and a "name" attribute carries keys that are not valid tag names. writeObject emits
 * the dialect recursively through a StAX writer; writeXMLObject uses it for files or streams, and
 * getXMLString uses it for strings that may then pass through an XSLT stylesheet. readXMLStAX
 * parses documents with parseElement, which recurses once per element and charges node, text and
 * base64 counts to one shared XmlReadContext, so the limits apply to the whole document.
 */
package com.branevik.xml;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.File_S;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XmlStreamHandler {

    /**
     * indents[d] is a newline followed by d tabs; for example, indents[2] is "\n\t\t". The 101
     * slots cover every depth writeObject accepts, because it throws once depth exceeds 100.
     */
    private static final String[] indents = new String[101];
    
    static {
        indents[0] = "\n";
        // Each entry extends the previous one by a single tab, so the table is built once when the
        // class loads.
        for (int x = 1; x <= 100; x++) {
            indents[x] = indents[x - 1] + "\t";
        }
    }

    /**
     * Any failure is logged and turned into a null return instead of an exception, so a null
     * result covers both a failed read and a document with no elements.
     */
    public static Object readXMLObject(URL url) {
        Object result = null;
        InputStream in = null;
        try {
            in = url.openStream();
            result = readXMLStAX(in);
        } catch (Exception e) {
            Common.log("SERVER", 0, e);
        } finally {
            // The stream is closed whether or not parsing succeeded; a failure while closing is
            // only logged.
            if (in != null) {
                try { in.close(); } catch (Exception e) {
                    Common.log("SERVER", 2, e);
                }
            }
        }
        return result;
    }

    /**
     * Returns the value that parseElement builds from the top-level element, or null if no start
     * element is seen. It throws on a DTD event, on any parseElement limit, or on malformed XML.
     */
    public static Object readXMLStAX(InputStream in) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
        
        // Harden factory against XXE
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);

        // Entity size limits (0 means no limit in JAXP; DTDs are rejected below)
        factory.setProperty("http://www.oracle.com/xml/jaxp/properties/maxGeneralEntitySizeLimit", 0);
        factory.setProperty("http://www.oracle.com/xml/jaxp/properties/totalEntitySizeLimit", 0);

        // Never fetch external entities from disk or network
        factory.setXMLResolver(new XMLResolver() {
            public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) {
                // Return an empty stream instead of letting the parser fetch from SYSTEM/PUBLIC paths
                return new ByteArrayInputStream(new byte[0]);
            }
        });
        
        // Every call builds a new factory and a new XmlReadContext, so the node, text and base64
        // limits count per document, not across calls.
        XMLStreamReader reader = factory.createXMLStreamReader(in);
        Object result = null;
        XmlReadContext ct = new XmlReadContext();

        while (reader.hasNext()) {
            int event = reader.next();
            
            // Explicitly block DTD elements
            if (event == XMLStreamConstants.DTD) {
                // Any DOCTYPE that reaches this loop as a DTD event fails the whole read instead
                // of being skipped.
                throw new Exception("Error: XML syntax (DTD/ENTITY) not allowed.");
            }

            if (event == XMLStreamConstants.START_ELEMENT) {
                // parseElement consumes events up to and including this element's END_ELEMENT, so
                // the loop resumes after it; the value of the last top-level element parsed is the
                // one returned.
                result = parseElement(reader, 0, ct);
            }
        }
        reader.close();
        return result;
    }

    /**
     * Must be called with the reader on a START_ELEMENT, and it consumes through the matching
     * END_ELEMENT. It returns a Properties, Vector, byte[] or String, chosen by the type attribute
     * or, when there is none, by whether child elements appear. Every branch returns a non-null
     * value, so an empty element yields an empty container or "".
     */
    public static Object parseElement(XMLStreamReader reader, int depth, XmlReadContext ct) throws Exception {
        // Fast-reject check for global document limits
        if (++ct.globalNodeCount > 10000000) {
            throw new Exception("Error: Global XML node limit exceeded:" + 10000000 + " nodes.");
        }
        
        // Security limit: stop deeply nested / recursive structures
        if (depth > 100) {
            throw new Exception("Error: XML structure too deep. Potential Billion Laughs or recursion attack:" + depth + " depth");
        }
        
        // Attributes must be read now, while the reader is still on this start element; after
        // next() they belong to other events.
        String type = reader.getAttributeValue(null, "type");
        if (type != null && type.equals("properties")) {
            Properties props = new Properties();
            int childCount = 0;
            while (reader.hasNext()) {
                int eventType = reader.next();
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    if (++childCount > 10000) throw new Exception("Error: XML properties limit exceeded. Potential DoS attack:10000");
                    String key = reader.getLocalName();
                    // A non-empty name attribute overrides the tag name as the key, which undoes
                    // the "item" substitution in writeObject; for example, <item
                    // name="1st">x</item> stores key "1st" with value "x".
                    String attrName = reader.getAttributeValue(null, "name");
                    if (attrName != null && !attrName.isEmpty()) {
                        key = attrName;
                    }
                    // Properties.put replaces any earlier value, so among duplicate keys the last
                    // child wins.
                    props.put(key, parseElement(reader, depth + 1, ct));
                } else if (eventType == XMLStreamConstants.END_ELEMENT) {
                    // Each child is consumed by the recursive call, so the first END_ELEMENT seen
                    // here closes this element; text between children is ignored.
                    break;
                }
            }
            return props;
        } else if (type != null && type.equals("vector")) {
            Vector vector = new Vector<>();
            int childCount = 0;
            while (reader.hasNext()) {
                int eventType = reader.next();
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    if (++childCount > 10000) throw new Exception("Error: XML properties limit exceeded. Potential DoS attack.");
                    // Child tag names and name attributes are ignored here; only document order
                    // decides the position in the Vector.
                    vector.add(parseElement(reader, depth + 1, ct));
                } else if (eventType == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            return vector;
        } else if (type != null && type.equals("base64")) {
            // Base64 text can arrive in several CHARACTERS or CDATA chunks, so the chunks are
            // joined before decoding.
            StringBuilder base64Text = new StringBuilder();
            while (reader.hasNext()) {
                int eventType = reader.next();
                if (eventType == XMLStreamConstants.CHARACTERS || eventType == XMLStreamConstants.CDATA) {
                    String textData = reader.getText();
                    // currentBase64Bytes is shared by all base64 elements in the document, so the
                    // 104857600-character cap applies to their total, not to each element.
                    ct.currentBase64Bytes += textData.length();
                    if (ct.currentBase64Bytes > 104857600L) {
                        throw new Exception("Error: Global Base64 payload exceeds character limit:" + 104857600L);
                    }
                    base64Text.append(textData);
                } else if (eventType == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            
            // Check decoded size estimate out of the hot loop
            long estimatedDecoded = (ct.currentBase64Bytes * 3L) / 4L;
            if (estimatedDecoded > 524288000L) {
                throw new Exception("Error: Base64 payload exceeds " + 524288000L + "bytes decoded limit.");
            }
            // The MIME decoder skips characters outside the base64 alphabet, such as line breaks
            // and tabs, and trim removes surrounding whitespace; for example, "\n\taGk=\n" decodes
            // to the two bytes of "hi".
            return java.util.Base64.getMimeDecoder().decode(base64Text.toString().trim());
        } else {
            // Check if it contains children elements
            StringBuilder text = new StringBuilder();
            boolean hasChildren = false;
            Vector keys = new Vector();
            Vector vals = new Vector();
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    hasChildren = true;
                    String key = reader.getLocalName();
                    String attrName = reader.getAttributeValue(null, "name");
                    if (attrName != null && !attrName.isEmpty()) {
                        key = attrName;
                    }
                    keys.addElement(key);
                    vals.addElement(parseElement(reader, depth + 1, ct));
                } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                    // Text is kept only until the first child element appears; after that,
                    // whitespace or other text between children is dropped, so mixed content
                    // returns only its child values.
                    if (!hasChildren) {
                        String textData = reader.getText();
                        
                        // Hot-path check before appending to prevent large chunks going through
                        if ((long)text.length() + textData.length() > 1073741824L) {
                            throw new Exception("Error: Standard text payload exceeds " + 1073741824L + "bytes local limit.");
                        }
                        
                        // This counter adds up characters from all text elements in the document,
                        // so many small strings can also reach the 1073741824 limit.
                        ct.currentTextBytes += textData.length();
                        if (ct.currentTextBytes > 1073741824L) {
                            throw new Exception("Error: Global text payload exceeds " + 1073741824L + "bytes limit. Potential DoS.");
                        }
                        text.append(textData);
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            if (hasChildren) {
                boolean isVector = false;
                for (int x = 0; x < keys.size(); x++) {
                    // A child named type, by tag or by name attribute, whose text is "vector"
                    // turns this element into a Vector. For example,
                    // <list><type>vector</type><a>1</a><b>2</b></list> yields the Vector ["1",
                    // "2"] and discards the keys.
                    if (keys.elementAt(x).equals("type") && vals.elementAt(x) != null && vals.elementAt(x).equals("vector")) {
                        isVector = true;
                        break;
                    }
                }
                if (isVector) {
                    Vector vector = new Vector();
                    for (int x = 0; x < keys.size(); x++) {
                        // Every "type" entry is dropped here, whatever its value, so only the
                        // remaining values keep their order.
                        if (!keys.elementAt(x).equals("type")) {
                            vector.addElement(vals.elementAt(x));
                        }
                    }
                    return vector;
                } else {
                    Properties props = new Properties();
                    for (int x = 0; x < keys.size(); x++) {
                        // Only a "type" child whose value is "properties" is dropped; a type child
                        // with any other value, such as <type>user</type>, stays as an ordinary
                        // key.
                        if (!keys.elementAt(x).equals("type") || vals.elementAt(x) == null || !vals.elementAt(x).equals("properties")) {
                            props.put(keys.elementAt(x), vals.elementAt(x));
                        }
                    }
                    return props;
                }
            } else {
                // Without children the collected text is returned untrimmed, and an empty element
                // gives "".
                return text.toString();
            }
        }
    }

    /**
     * Reduces a name to one file-name component. For example, "..\\docs\\con.txt" becomes
     * "../docs/con.txt", then "con.txt" after the last slash; "CON.TXT" starts with "CON.", so the
     * result is "_con.txt". Null, blank and fully filtered names become "unnamed".
     */
    public static String safe_xss_filename(String file_name) {
        if (file_name == null || file_name.trim().isEmpty()) {
            return "unnamed";
        }

        // Normalize path separators to forward slash to strip relative pathing cross-platform
        file_name = file_name.replace('\\', '/');
        
        // Extract base filename (strip leading directory traversal paths)
        int lastSlash = file_name.lastIndexOf('/');
        // Everything up to the last separator is dropped, so "a/../../b.txt" becomes "b.txt", and
        // a name ending in a separator becomes empty and later "unnamed".
        if (lastSlash != -1) {
            file_name = file_name.substring(lastSlash + 1);
        }

        // Remove control characters and undefined characters (prevents Null Byte injection)
        StringBuilder sb = new StringBuilder(file_name.length());
        for (int i = 0; i < file_name.length(); i++) {
            char c = file_name.charAt(i);
            // Undefined and ISO control characters such as '\0' or '\n' are removed entirely,
            // while '*', ':' and '?' become '_'; for example, "a:b?\0.txt" becomes "a_b_.txt".
            if (Character.isDefined(c) && !Character.isISOControl(c)) {
                // Filter out OS-specific illegal filename characters
                if (c == '\\' || c == '/' || c == '*' || c == ':' || c == '?') {
                    sb.append('_');
                } else {
                    sb.append(c);
                }
            }
        }
        file_name = sb.toString();

        // Prefix Windows reserved device names (e.g., CON, NUL, PRN, COM1, etc.)
        String upper = file_name.toUpperCase();
        String[] reserved = {"CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"};
        for (int x = 0; x < reserved.length; x++) {
            String r = reserved[x];
            // Matching is case-insensitive and covers the bare name or the name followed by a dot,
            // so "nul.log" is prefixed while "console.txt" and "com10.txt" are not.
            if (upper.equals(r) || upper.startsWith(r + ".")) {
                file_name = "_" + file_name;
                break;
            }
        }

        // Fallback if string is left empty or only whitespace
        if (file_name.trim().isEmpty()) {
            return "unnamed";
        }

        // Cap file name length
        if (file_name.length() > 200) {
            file_name = file_name.substring(0, 200);
        }

        return file_name;
    }

    /**
     * Writes to the sanitized name inside the canonical parent directory of f. Returns the text of
     * the last caught exception, which is cleared when a written file exists, is non-empty and has
     * a length on disk equal to the counted bytes.
     */
    public static String writeXMLObject(File_B f, Object obj, String root) throws Exception {
        // Resolve the canonical parent directory of f
        String canonical = f.getCanonicalPath();
        // Resolving the canonical path first collapses ".." segments in f's directory before the
        // sanitized name is appended.
        File_B validatedParent = new File_B(new File_B(canonical).getParentFile());
        
        // Sanitize filename and prevent traversal
        String sanitizedName = XmlStreamHandler.safe_xss_filename(f.getName());
        String parentPath = validatedParent.getCanonicalPath();
        // The separator is added only when missing, so a root directory path that already ends in
        // one is not doubled.
        if (!parentPath.endsWith(File.separator)) {
            parentPath = parentPath + File.separator;
        }
        String file_path = parentPath + sanitizedName;
        long bytesWrote = 0;
        String error_message = "";
        for (int x = 0; x < 10; x++) {
            try {
                // Each of up to 10 attempts reopens the file, truncating whatever an earlier
                // attempt left.
                FileOutputStream fos = new FileOutputStream(file_path);
                CountingOutputStream cos = new CountingOutputStream(new BufferedOutputStream(fos));
                try {
                    writeXMLObject(cos, obj, root);
                    cos.flush();
                    bytesWrote = cos.getCount();
                } finally {
                    cos.close();
                }
                File written = new File(file_path);
                // The length check compares what CountingOutputStream counted with what the file
                // system reports after close.
                if (written.exists() && written.length() == bytesWrote && bytesWrote > 0) {
                    error_message = "";
                    break;
                }
            } catch (Exception e) {
                error_message = e.toString();
                Common.log("SERVER", 1, "XML write attempt " + (x + 1) + " failed: " + error_message);
            }
            // After attempt x the thread sleeps x*100 ms, that is 0, 100 and so on up to 900 ms,
            // or 4.5 s in total if every attempt runs.
            Thread.sleep(x * 100);
        }
        return error_message;
    }

    /**
     * Writes a declaration, the value under root, and a trailing newline. It flushes but does not
     * close out, so the caller owns the stream; the File_B overload closes it through cos.
     */
    public static void writeXMLObject(OutputStream out, Object obj, String root) throws Exception {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = factory.createXMLStreamWriter(out, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        writeObject(writer, root, obj, 0);
        writer.writeCharacters("\n");
        writer.writeEndDocument();
        writer.flush();
    }

    /**
     * Writes one value as an element, preceded by a newline and depth tabs. A null value writes
     * nothing, so a null Vector item is absent on read-back; a type outside the four handled
     * groups writes only the indentation.
     */
    private static void writeObject(XMLStreamWriter writer, String name, Object obj, int depth) throws Exception {
        if (obj == null) {
            return;
        }
        if (depth > 100) {
            throw new Exception("Error: Structure too deep for XML write.");
        }
        
        writer.writeCharacters(indents[depth]);
        
        String safeName = replaceInvalidXmlChars(name);
        // Sanitize XML tag names (must start with letter/underscore)
        String tagName = safeName;
        boolean useNameAttribute = false;
        // A name that fails the check, such as "1st" or "a b", is written as <item name="...">,
        // and parseElement restores the key from that attribute.
        if (!isValidXmlTagName(tagName)) {
            tagName = "item";
            useNameAttribute = true;
        }

        try {
            if (obj instanceof Properties) {
                writer.writeStartElement(tagName);
                if (useNameAttribute) {
                    // Attributes must be written right after writeStartElement, before any child
                    // content.
                    writer.writeAttribute("name", safeName);
                }
                writer.writeAttribute("type", "properties");
                Properties p = (Properties) obj;
                Iterator it = p.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Entries follow the entry set's unspecified order, and keys are converted
                    // with toString, so non-String keys come back as Strings.
                    String key = entry.getKey().toString();
                    writeObject(writer, key, entry.getValue(), depth + 1);
                }
                // Indenting before the end tag puts the closing tag at the same depth as the
                // opening one.
                writer.writeCharacters(indents[depth]);
                writer.writeEndElement();
            } else if (obj instanceof Vector) {
                writer.writeStartElement(tagName);
                if (useNameAttribute) writer.writeAttribute("name", safeName);
                writer.writeAttribute("type", "vector");
                Vector v = (Vector) obj;
                // Items are named after the vector's tag; a vector named "users" writes
                // <users_subitem> children, and nested vectors write users_subitem_subitem. The
                // reader ignores these names.
                String subItemName = tagName + "_subitem";
                for (int x = 0; x < v.size(); x++) {
                    Object item = v.get(x);
                    writeObject(writer, subItemName, item, depth + 1);
                }
                writer.writeCharacters(indents[depth]);
                writer.writeEndElement();
            } else if (obj instanceof byte[]) {
                writer.writeStartElement(tagName);
                if (useNameAttribute) writer.writeAttribute("name", safeName);
                writer.writeAttribute("type", "base64");
                String base64String = java.util.Base64.getEncoder().encodeToString((byte[]) obj);
                // The encoder emits a single line with no breaks, which the reader's MIME decoder
                // accepts.
                writer.writeCharacters(base64String);
                writer.writeEndElement();
            } else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean || obj instanceof Character) {
                writer.writeStartElement(tagName);
                if (useNameAttribute) writer.writeAttribute("name", safeName);
                // Scalars are trimmed and cleaned, so " a " reads back as "a", and numbers,
                // booleans and characters return as Strings.
                String value = replaceInvalidXmlChars(obj.toString().trim());
                writer.writeCharacters(value);
                writer.writeEndElement();
            }
        } catch (Exception e) {
            // Every enclosing writeObject level logs and rethrows, so one nested failure produces
            // a log line for each level it passes through.
            Common.log("SERVER", 1, "Error writing " + name + ": " + e.toString());
            throw e;
        }
    }

    /**
     * Only ASCII is accepted; names such as "näme" or "a:b" fail and are written as item with a
     * name attribute.
     */
    private static boolean isValidXmlTagName(String name) {
        if (name == null || name.isEmpty()) return false;
        char first = name.charAt(0);
        if (!((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z') || first == '_')) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
            if (!allowed) return false;
        }
        return true;
    }

    public static String replaceInvalidXmlChars(String in) {
        if (in == null) return "";
        char[] chars = null;
        int length = in.length();
        for (int x = 0; x < length; x++) {
            char c = in.charAt(x);
            // Each char is tested on its own, so surrogate halves also become '_', and a character
            // outside the Basic Multilingual Plane turns into "__".
            boolean isValid = (c == '\t' || c == '\n' || c == '\r') ||
                              (c >= 0x20 && c <= 0xD7FF) ||
                              (c >= 0xE000 && c <= 0xFFFD);
            if (!isValid) {
                // The array copy is made only at the first invalid char; when none is found, the
                // input String itself is returned.
                if (chars == null) {
                    chars = in.toCharArray();
                }
                chars[x] = '_';
            }
        }
        return chars == null ? in : new String(chars);
    }

    public static String getXMLString(Object obj, String root, boolean pretty) throws Exception {
        // Without a stylesheet, pretty has no effect; the output is still indented by writeObject.
        return getXMLString(obj, root, null, pretty);
    }

    /**
     * Builds the same XML as writeXMLObject and, if a stylesheet path survives the checks below,
     * returns the transform result instead.
     */
    public static String getXMLString(Object obj, String root, String xslt, boolean pretty) throws Exception {
        // XSLT Hardening Hook for system Properties
        if (obj instanceof Properties) {
            // For Properties, the stylesheet is kept only when the "export" property is exactly
            // "true"; other object types keep xslt as passed.
            if (!((Properties) obj).getProperty("export", "").equals("true")) {
                xslt = null; // Prevent XSLT execution without explicit server export property
            }
        }

        // Harden XSLT template file path
        if (xslt != null && xslt.length() > 0) {
            // The path is placed under the branevik.web system property after Common.dots; if no
            // file exists there, xslt is cleared and the untransformed XML is returned.
            xslt = System.getProperty("branevik.web") + Common.dots(xslt);
            if (new File_S(xslt).exists()) {
                xslt = new File_S(xslt).getAbsolutePath();
            } else {
                xslt = null;
            }
        }

        StringWriter stringWriter = new StringWriter();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        // No encoding argument is given because the output is characters; the declared UTF-8
        // describes the string only once it is encoded.
        XMLStreamWriter writer = factory.createXMLStreamWriter(stringWriter);
        writer.writeStartDocument("UTF-8", "1.0");
        writeObject(writer, root, obj, 0);
        writer.writeCharacters("\n");
        writer.writeEndDocument();
        writer.flush();
        writer.close();

        String xmlContent = stringWriter.toString();

        if (xslt != null && xslt.length() > 0) {
            InputStream in = null;
            try {
                in = new FileInputStream(new File_S(xslt));
                TransformerFactory tFactory = TransformerFactory.newInstance();
                
                // Harden TransformerFactory against XXE / RCE within XSLT
                try {
                    // Empty strings for these access attributes allow no protocol at all for
                    // external DTDs and stylesheet imports.
                    tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                    tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                    tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                } catch (Exception e) {
                    Common.log("SERVER", 0, "Error: Unable to secure XSLT Transformer. Aborting to prevent RCE.");
                    throw new Exception("Insecure XML Transformer environment.", e);
                }
                
                // newTransformer parses the stylesheet, so the restrictions above have to be set
                // first to govern it.
                Transformer transformer = tFactory.newTransformer(new StreamSource(in));
                if (pretty) {
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    // This Apache XSLT output key sets four spaces per nesting level when
                    // indenting.
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                }
                StringWriter transformedWriter = new StringWriter();
                transformer.transform(new StreamSource(new StringReader(xmlContent)), new StreamResult(transformedWriter));
                return transformedWriter.toString();
            } finally {
                // The stylesheet stream is closed on every path, including a failed transform.
                if (in != null) {
                    in.close();
                }
            }
        }
        return xmlContent;
    }
}
