/*
 * Parses one IMAP server response, together with any literals it announces, and lets callers walk
 * its data as atoms, strings, lists and FETCH items. read() takes a line from the socket. While
 * that line ends in a {n} announcement, read() pulls n bytes as a literal, keeps the literal
 * beside the text, and reads the next line. The constructor classifies the joined text and, for
 * status responses, pulls out the rest and the bracketed code. A single cursor, pos, is shared by
 * the read methods, and resetData rewinds it to the data. getFetchItems caches a map that also
 * covers merged responses, and release() frees their spools.
 */
package com.branevik.utils.mail.imap;

import com.branevik.utils.mail.net.MailSocket;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Response {
    /**
     * The kind values: tagged, untagged ("*"), or continuation ("+").
     */
    static final int TAGGED = 0, UNTAGGED = 1, CONTINUATION = 2;
    /**
     * Limits parenthesised nesting in readValue, which recurses once per level and throws past
     * this depth.
     */
    static final int MAX_DEPTH = 256;
    final int kind;
    final String tag;
    final String keyword;
    final long number;
    private final byte[] text;
    /**
     * Paired by index with literalAt; the literal bytes themselves never appear in text.
     */
    private final List<Object> literals; // each a byte[] or a Spool
    /**
     * Each entry is the offset in text just after the "}" that announced literal y, which
     * literalHere matches against.
     */
    private final List<Integer> literalAt;
    private final Charset cs;
    /**
     * Single read cursor shared by every parsing method, so calls advance it in turn.
     */
    private int pos;
    private String rest, code;
    private Map<String,Object> items;
    private Map<String,Long> origins; // <n> partial origins, per item
    private java.io.IOException itemsError; // a bad parse of the data, replayed
    private List<Response> merged; // other responses folded in via merge()

    private Response(byte[] text, List<Object> literals, List<Integer> literalAt, boolean utf) {
        this.text = text;
        this.literals = literals;
        this.literalAt = literalAt;
        cs = utf ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        pos = 0;
        // A continuation has no tag or keyword; its rest is everything after "+" and one optional
        // space.
        if (text.length > 0 && text[0] == '+') {
            kind = CONTINUATION; tag = "+"; keyword = ""; number = -1; pos = 1;
            if(pos<text.length && text[pos]==' ') pos++;
            rest = new String(text, pos, text.length - pos, cs);
            return;
        }
        String atom = readAtom();
        String second;
        long num = -1;
        if (atom.equals("*")) {
            kind = UNTAGGED;
            skipSpaces();
            second = readAtom();
            // For "* 12 FETCH ..." the 12 becomes number and FETCH the keyword; isDigits keeps
            // parseLong from overflowing.
            if(second.length()>0 && isDigits(second)) { num = Long.parseLong(second); skipSpaces(); second = readAtom(); }
        } else {
            kind = TAGGED;
            skipSpaces();
            second = readAtom();
        }
        tag = atom;
        number = num;
        // Locale.ROOT keeps case mapping independent of the default locale, so "ok" always
        // compares equal to "OK".
        keyword = second.toUpperCase(java.util.Locale.ROOT);
        // The response code only carries meaning for status responses.
        if(isStatus()) {
            if(pos<text.length && text[pos]==' ') pos++;
            rest = new String(text, pos, text.length - pos, cs);
            // For "* OK [UIDNEXT 932] Predicted" the code is "UIDNEXT 932"; without a closing "]"
            // the code stays null.
            if (rest.startsWith("[")) {
                int end = rest.indexOf(']');
                if(end>0) code = rest.substring(1, end);
            }
        }
    }

    static Response bye(String why) {
        // A synthetic untagged BYE carrying the given reason and no literals.
        return new Response(("* BYE "+why).getBytes(StandardCharsets.UTF_8), new java.util.ArrayList<Object>(), new java.util.ArrayList<Integer>(), true);
    }

    static Response read(MailSocket s, boolean utf) throws java.io.IOException {
        byte[] line = s.readLineBytes();
        if(line==null) throw new java.io.IOException("Connection dropped by server?");
        java.io.ByteArrayOutputStream joined = null;
        List<Object> lits = new java.util.ArrayList<Object>(0);
        List<Integer> at = new java.util.ArrayList<Integer>(0);
        try {
            while(true) {
                long n = literalLength(line);
                // With no literal announced, the line is used as is, without copying.
                if(n<0 && joined==null) return new Response(line, lits, at, utf);
                if(joined==null) joined = new java.io.ByteArrayOutputStream(line.length+64);
                joined.write(line);
                if(n<0) break;
                // Large literals stream into a Spool so they need not fit in memory; close()
                // flushes its file before it is read.
                if(n>Spool.MEMORY_LIMIT) {
                    Spool spool = new Spool();
                    lits.add(spool);
                    s.readExact(spool, n);
                    spool.close();
                } else {
                    // The int cast is exact, because n is at most MEMORY_LIMIT here.
                    lits.add(s.readExact((int)n));
                }
                at.add(joined.size()); // where the literal sits in the text
                line = s.readLineBytes();
                if(line==null) throw new java.io.IOException("Connection dropped by server?");
            }
        } catch(java.io.IOException e) {
            // On any failure the spools already read are discarded, so their temp files do not
            // linger; byte arrays are simply dropped.
            for (int i = 0; i < lits.size(); i++)
                if(lits.get(i) instanceof Spool) ((Spool)lits.get(i)).discard();
            throw e;
        }
        return new Response(joined.toByteArray(), lits, at, utf);
    }

    // The size in a trailing "{n}" or "{n+}" announcement, else -1.
    private static long literalLength(byte[] line) {
        // "A1 {12}" gives 12 and "{5+}" gives 5, while "{}" or more than 18 digits gives -1, so
        // parseLong cannot overflow.
        int len=line.length;
        if(len<3 || line[len-1]!='}') return -1;
        int end=len-1;
        if(line[end-1]=='+') end--; // LITERAL+
        int i=end-1;
        while(i>=0 && line[i]>='0' && line[i]<='9') i--;
        if(i<0 || line[i]!='{' || i==end-1 || end-1-i>18) return -1; // no digits, or too many
        return Long.parseLong(new String(line, i+1, end-1-i, StandardCharsets.ISO_8859_1));
    }

    // Only digits that fit in a long, or parsing one would throw.
    private static boolean isDigits(String s) {
        for(int i=0;i<s.length();i++) if(s.charAt(i)<'0' || s.charAt(i)>'9') return false;
        // At most 18 digits, so Long.parseLong never overflows.
        return s.length()>0 && s.length()<19;
    }

    boolean isStatus() { return keyword.equals("OK") || keyword.equals("NO") || keyword.equals("BAD") || keyword.equals("BYE") || keyword.equals("PREAUTH"); }
    boolean isTagged() { return kind==TAGGED; }
    boolean isUntagged() { return kind==UNTAGGED; }
    boolean isContinuation() { return kind==CONTINUATION; }
    boolean isOK() { return keyword.equals("OK"); }
    boolean isNO() { return keyword.equals("NO"); }
    boolean isBAD() { return keyword.equals("BAD"); }
    /**
     * Unlike isOK and the others, a tagged BYE does not count.
     */
    boolean isBYE() { return kind==UNTAGGED && keyword.equals("BYE"); }

    /**
     * The server's response code, e.g. "UIDNEXT 932" in "* OK [UIDNEXT 932]".
     */
    String getCode() { return code; }

    /**
     * The text after the tag and keyword, response code included.
     */
    String getRest() { return rest==null?"":rest; }

    /**
     * Shows the joined lines only; literal contents are not in text.
     */
    public String toString() { return new String(text, cs); }

    /**
     * Deletes spooled literal files for this response and, recursively, for every merged one.
     */
    void release() {
        for(int i=0;i<literals.size();i++)
            if(literals.get(i) instanceof Spool) ((Spool)literals.get(i)).discard();
        if(merged!=null) for(int i=0;i<merged.size();i++) merged.get(i).release();
    }

    /**
     * Take another response in, so one set of items covers both.
     */
    void merge(Response more) {
        if(merged==null) merged = new java.util.ArrayList<Response>(1);
        merged.add(more);
        // Clearing the caches and the saved error makes the next getFetchItems parse again and
        // include the new response.
        items = null;
        origins = null;
        itemsError = null;
    }

    /**
     * Moves the cursor past the tag and keyword and, for "* n KEYWORD", past the real keyword too;
     * trailing spaces are left for the caller.
     */
    void resetData() {
        pos=0;
        readAtom(); skipSpaces(); // tag
        String kw = readAtom(); // keyword
        if(kind==UNTAGGED && isDigits(kw)) { skipSpaces(); readAtom(); }
    }

    /**
     * Skips spaces as a side effect, so the cursor moves even when the result is false.
     */
    boolean atEnd() {
        skipSpaces();
        return pos>=text.length;
    }

    void skipSpaces() {
        while(pos<text.length && text[pos]==' ') pos++;
    }

    /**
     * Returns the unsigned byte value, or -1 past the end.
     */
    int peek() { return pos<text.length?text[pos]&0xff:-1; }

    /**
     * Stops at a space, parenthesis or quote; a "[" runs to its matching "]", so
     * "BODY[HEADER.FIELDS (FROM)]<0>" is one atom. At a delimiter it returns an empty string.
     */
    String readAtom() {
        int start=pos;
        while(pos<text.length) {
            int b=text[pos];
            if(b==' ' || b=='(' || b==')' || b=='\"') break;
            if(b=='[') { // body section names run to the closing ]
                int depth=0;
                while(pos<text.length) {
                    if(text[pos]=='[') depth++;
                    else if(text[pos]==']') { depth--; if(depth==0) break; }
                    pos++;
                }
            }
            // After a bracket run, this step moves past the closing "]".
            if(pos<text.length) pos++;
        }
        // ISO-8859-1 maps each byte to one char, so no input fails to decode.
        return new String(text, start, pos-start, StandardCharsets.ISO_8859_1);
    }

    /**
     * One value: a List for a parenthesised list, a byte[] or Spool for a
     * string (quoted or literal), a String for an atom, or null for NIL.
     */
    Object readValue() throws java.io.IOException { return readValue(0); }

    private Object readValue(int depth) throws java.io.IOException {
        skipSpaces();
        // Running out of text gives null, the same as NIL.
        if(pos>=text.length) return null;
        int b=text[pos];
        if(b=='(') {
            if(depth>=MAX_DEPTH) throw new java.io.IOException("response nested deeper than "+MAX_DEPTH+" levels");
            pos++;
            List<Object> list=new java.util.ArrayList<Object>();
            while(true) {
                skipSpaces();
                if(pos>=text.length) throw new java.io.IOException("unterminated list in response: "+this);
                if(text[pos]==')') { pos++; break; }
                list.add(readValue(depth+1));
            }
            return list;
        }
        if(b=='\"') return readQuoted();
        if(b=='{') {
            // A "{" counts as a literal only at a recorded offset; otherwise it falls through and
            // is read as an atom.
            Object lit=literalHere();
            if(lit!=null) return lit;
        }
        String atom=readAtom();
        if(atom.length()==0) { pos++; return ""; } // stray closing delimiter
        if(atom.equalsIgnoreCase("NIL")) return null;
        return atom;
    }

    // The {n} here is the literal the prepared text stands for, if it is one.
    private Object literalHere() {
        // Scans "{digits}" or "{digits+}" at pos. If the offset after "}" is in literalAt, the
        // cursor jumps there and the stored literal is returned.
        int i=pos+1;
        while(i<text.length && text[i]>='0' && text[i]<='9') i++;
        if(i<text.length && text[i]=='+') i++;
        if(i>=text.length || text[i]!='}') return null;
        int after=i+1;
        for(int y=0;y<literalAt.size();y++)
            if(literalAt.get(y)==after) { pos=after; return literals.get(y); }
        return null;
    }

    /**
     * A backslash takes the next byte literally, so "a\"b" yields the bytes a"b. The raw bytes are
     * decoded later by string().
     */
    private byte[] readQuoted() throws java.io.IOException {
        pos++;
        java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();
        while(true) {
            if(pos>=text.length) throw new java.io.IOException("unterminated quoted string in response: "+this);
            int c=text[pos++];
            if(c=='\"') break;
            if(c=='\\' && pos<text.length) c=text[pos++];
            out.write(c);
        }
        return out.toByteArray();
    }

    /**
     * Read the next value as a string, whether it came quoted or as a literal.
     */
    String readString() throws java.io.IOException {
        return string(readValue());
    }

    String string(Object v) throws java.io.IOException {
        // Strings decode as UTF-8 or ISO-8859-1, as chosen at construction; lists and NIL give
        // null.
        if(v instanceof byte[]) return new String((byte[])v, cs);
        if(v instanceof String) return (String)v;
        if(v instanceof Spool) {
            Spool spool=(Spool)v;
            byte[] b=spool.toByteArray();
            // A spool whose data moved to a file has no byte array, so its file is read in full.
            if(b==null) try(java.io.InputStream in=spool.open()) { b=in.readAllBytes(); }
            return new String(b, cs);
        }
        return null;
    }

    /**
     * Collects atoms up to the end, stepping past delimiters that yield empty atoms; "(\Seen
     * \Draft)" gives \Seen and \Draft.
     */
    List<String> readAtoms() {
        List<String> atoms=new java.util.ArrayList<String>();
        while(!atEnd()) {
            String a=readAtom();
            if(a.length()==0) { pos++; continue; }
            atoms.add(a);
        }
        return atoms;
    }

    /**
     * The first response's FETCH items as a map from (uppercased) item name
     * to its value, having the responses from merge() called into it too.
     */
    Map<String,Object> getFetchItems() throws java.io.IOException {
        if(itemsError!=null) throw itemsError; // no half-built map after a bad parse
        if(items!=null) return items;
        Map<String,Object> out=new LinkedHashMap<String,Object>();
        Map<String,Long> orig=new LinkedHashMap<String,Long>();
        try {
            readItems(out, orig);
            // Each merged response parses its own items; same-named items from later responses
            // overwrite earlier ones.
            if(merged!=null) for(int i=0;i<merged.size();i++) {
                Response m=merged.get(i);
                Map<String,Object> more=m.getFetchItems();
                out.putAll(more);
                for(String k:more.keySet()) orig.remove(k); // a later full value replaces a partial one
                // m.origins is non-null here, because m.getFetchItems() above has just set it.
                orig.putAll(m.origins);
            }
        } catch(java.io.IOException e) {
            itemsError=e;
            throw e;
        }
        items=out;
        origins=orig;
        return items;
    }

    /**
     * Returns -1 when the item was not a partial fetch or does not exist.
     */
    long getOrigin(String name) throws java.io.IOException {
        getFetchItems();
        Long o=origins.get(name);
        return o==null?-1:o.longValue();
    }

    /**
     * Expects "(name value ...)" after the keyword, as in "* 3 FETCH (UID 7 FLAGS ())"; with no
     * "(" the map stays empty.
     */
    private void readItems(Map<String,Object> out, Map<String,Long> orig) throws java.io.IOException {
        resetData();
        skipSpaces();
        if(peek()!='(') return;
        pos++;
        while(true) {
            skipSpaces();
            if(pos>=text.length || text[pos]==')') break;
            String item=readAtom().toUpperCase(java.util.Locale.ROOT);
            Long origin=null;
            int lt=item.indexOf('<');
            if(lt>0 && item.endsWith(">")) { // e.g. "BODY[]<0>": the origin of a partial fetch
                String digits=item.substring(lt+1,item.length()-1);
                // For "<100.50>" the origin is 100.
                if(digits.indexOf('.')>0) digits=digits.substring(0,digits.indexOf('.')); // "<n.count>"
                // A non-numeric origin is ignored, but the item is still stored under its name
                // without the suffix.
                try { origin=Long.valueOf(digits); } catch(NumberFormatException e) {}
                item=item.substring(0,lt);
            }
            if(item.length()==0) { pos++; continue; }
            out.put(item, readValue());
            // Removing the entry makes a repeated item with no origin clear an origin recorded
            // earlier.
            if(origin!=null) orig.put(item, origin); else orig.remove(item);
        }
    }
}
