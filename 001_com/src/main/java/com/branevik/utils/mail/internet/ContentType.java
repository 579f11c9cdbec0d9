package com.branevik.utils.mail.internet;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** a parsed Content-Type value: primary type, subtype and parameters. */
public class ContentType {
    private String primaryType;
    private String subType;
    private final Map<String, String> params = new LinkedHashMap<>();

    public ContentType(String s) throws ParseException {
        if (s == null)
            throw new ParseException("no content type");
        String[] parts = split(s);
        String base = parts[0].trim();
        int slash = base.indexOf('/');
        if (slash <= 0 || slash == base.length() - 1)
            throw new ParseException("In Content-Type string <" + s + ">, expected '/'");
        primaryType = base.substring(0, slash).trim();
        subType = base.substring(slash + 1).trim();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            int eq = p.indexOf('=');
            if (eq <= 0)
                continue;
            String name = p.substring(0, eq).trim().toLowerCase(Locale.ENGLISH);
            String value = p.substring(eq + 1).trim();
            if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
                value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
            params.put(name, value);
        }
    }

    /** Splits at the semicolons outside quoted strings; drops (comments). */
    static String[] split(String s) {
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false;
        int comment = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                b.append(c);
                if (c == '\\' && i + 1 < s.length())
                    b.append(s.charAt(++i));
                else if (c == '"')
                    quoted = false;
            } else if (comment > 0) {
                if (c == '(')
                    comment++;
                else if (c == ')')
                    comment--;
            } else if (c == '"') {
                quoted = true;
                b.append(c);
            } else if (c == '(') {
                comment++;
            } else if (c == ';') {
                out.add(b.toString());
                b.setLength(0);
            } else if (c != '\r' && c != '\n') {
                b.append(c);
            }
        }
        out.add(b.toString());
        return out.toArray(new String[0]);
    }

    public String getPrimaryType() {
        return primaryType;
    }

    public String getSubType() {
        return subType;
    }

    public String getBaseType() {
        return primaryType + "/" + subType;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase(Locale.ENGLISH));
    }

    public void setParameter(String name, String value) {
        params.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    /** Whether the base types agree; a subtype of "*" on either side matches any. */
    public boolean match(String s) {
        try {
            ContentType o = new ContentType(s);
            if (!primaryType.equalsIgnoreCase(o.primaryType))
                return false;
            return subType.equals("*") || o.subType.equals("*") || subType.equalsIgnoreCase(o.subType);
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(getBaseType());
        for (Map.Entry<String, String> e : params.entrySet()) {
            b.append("; ").append(e.getKey()).append('=');
            String v = e.getValue();
            if (v.matches("[A-Za-z0-9!#$%&'*+.^_`{|}~-]+"))
                b.append(v);
            else
                b.append('"').append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return b.toString();
    }
}
