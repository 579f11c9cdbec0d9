/*
 * Turns a SearchTerm tree into the key arguments of an IMAP SEARCH command. render settles string
 * encoding once for the whole tree: a non-ASCII string adds a CHARSET UTF-8 prefix, unless utf8 is
 * set. The two resulting flags live on the instance for string() to use. keys dispatches on term
 * type recursively. AND is plain juxtaposition, while OR and NOT take single operands, so
 * operand() parenthesises terms that render as several keys. Any term that cannot be expressed
 * throws SearchException.
 */
package com.branevik.utils.mail.imap;

import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.search.AndTerm;
import com.branevik.utils.mail.search.BodyTerm;
import com.branevik.utils.mail.search.FlagTerm;
import com.branevik.utils.mail.search.FromStringTerm;
import com.branevik.utils.mail.search.HeaderTerm;
import com.branevik.utils.mail.search.NotTerm;
import com.branevik.utils.mail.search.OrTerm;
import com.branevik.utils.mail.search.RecipientStringTerm;
import com.branevik.utils.mail.search.SearchException;
import com.branevik.utils.mail.search.SearchTerm;
import com.branevik.utils.mail.search.SentDateTerm;
import com.branevik.utils.mail.search.SizeTerm;
import com.branevik.utils.mail.search.StringTerm;
import com.branevik.utils.mail.search.SubjectTerm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class SearchSequence {
    /**
     * charset is only true when utf8 is false, so at most one is set.
     */
    private final boolean utf8, charset;

    private SearchSequence(boolean utf8, boolean charset) {
        this.utf8=utf8; this.charset=charset;
    }

    static Argument render(SearchTerm term, boolean utf8) throws SearchException {
        // With utf8 false and a subject of "café", charset is true and the arguments start with
        // CHARSET UTF-8.
        boolean charset = !utf8 && !isAscii(term);
        SearchSequence s=new SearchSequence(utf8, charset);
        Argument a=new Argument();
        if(charset) a.atom("CHARSET").atom("UTF-8");
        a.append(s.keys(term));
        return a;
    }

    /**
     * Term types not listed here make the whole search fail with "Search too complex".
     */
    private Argument keys(SearchTerm term) throws SearchException {
        if(term instanceof AndTerm) return and((AndTerm)term);
        if(term instanceof OrTerm) return or((OrTerm)term);
        // NOT applies to one search key, so a multi-key operand is wrapped by operand().
        if(term instanceof NotTerm) return new Argument().atom("NOT").append(operand(((NotTerm)term).getTerm()));
        if(term instanceof FlagTerm) return flags((FlagTerm)term);
        if(term instanceof FromStringTerm) return text("FROM", ((StringTerm)term).getPattern());
        if(term instanceof RecipientStringTerm) return recipient((RecipientStringTerm)term);
        if(term instanceof SubjectTerm) return text("SUBJECT", ((StringTerm)term).getPattern());
        if(term instanceof BodyTerm) return text("BODY", ((StringTerm)term).getPattern());
        if(term instanceof HeaderTerm) {
            HeaderTerm h=(HeaderTerm)term;
            Argument a=new Argument().atom("HEADER");
            string(a, h.getHeaderName());
            string(a, h.getPattern());
            return a;
        }
        if(term instanceof SentDateTerm) return sentDate((SentDateTerm)term);
        if(term instanceof SizeTerm) return size((SizeTerm)term);
        throw new SearchException("Search too complex");
    }

    private Argument and(AndTerm t) throws SearchException {
        SearchTerm[] terms=t.getTerms();
        Argument a=new Argument();
        // Search keys side by side are ANDed by IMAP; an empty AndTerm renders nothing.
        for(int i=0;i<terms.length;i++) a.append(keys(terms[i]));
        return a;
    }

    private Argument or(OrTerm t) throws SearchException {
        SearchTerm[] terms=t.getTerms();
        if(terms.length==0) throw new SearchException("Search too complex");
        if(terms.length==1) return keys(terms[0]);
        if(terms.length>2) {
            // IMAP OR takes two operands, so nest the rest.
            SearchTerm acc=terms[0];
            // Folding a, b, c gives OrTerm(OrTerm(a,b),c), rendered as OR OR a b c.
            for(int i=1;i<terms.length;i++) acc=new OrTerm(acc, terms[i]);
            terms=((OrTerm)acc).getTerms();
        }
        return new Argument().atom("OR").append(operand(terms[0])).append(operand(terms[1]));
    }

    /**
     * Wraps terms that render as several keys in parentheses, so OR or NOT covers all of them. An
     * AndTerm or FlagTerm may yield many keys, and comparison 5 yields NOT SENTON d SENTSINCE d.
     */
    private Argument operand(SearchTerm t) throws SearchException {
        Argument a=keys(t);
        // comparison 5 renders as two search keys
        boolean several = t instanceof AndTerm || t instanceof FlagTerm || (t instanceof SentDateTerm && ((SentDateTerm)t).getComparison()==5);
        return several?new Argument().list(a):a;
    }

    /**
     * Each system flag maps to its key, or to the negated key when getTestSet is false; for
     * example, an unset SEEN gives UNSEEN. User flags become KEYWORD or UNKEYWORD plus the name.
     */
    private Argument flags(FlagTerm t) throws SearchException {
        Flags f=t.getFlags();
        boolean set=t.getTestSet();
        Argument a=new Argument();
        Flags.Flag[] sys=f.getSystemFlags();
        for(int i=0;i<sys.length;i++) {
            if(sys[i]==Flags.Flag.ANSWERED) a.atom(set?"ANSWERED":"UNANSWERED");
            else if(sys[i]==Flags.Flag.DELETED) a.atom(set?"DELETED":"UNDELETED");
            else if(sys[i]==Flags.Flag.DRAFT) a.atom(set?"DRAFT":"UNDRAFT");
            else if(sys[i]==Flags.Flag.FLAGGED) a.atom(set?"FLAGGED":"UNFLAGGED");
            else if(sys[i]==Flags.Flag.RECENT) a.atom(set?"RECENT":"OLD");
            else if(sys[i]==Flags.Flag.SEEN) a.atom(set?"SEEN":"UNSEEN");
        }
        String[] u=f.getUserFlags();
        for(int i=0;i<u.length;i++) {
            a.atom(set?"KEYWORD":"UNKEYWORD");
            a.atom(u[i]);
        }
        // A Flags with nothing renderable would produce an empty key, so it is rejected.
        if(a.isEmpty()) throw new SearchException("Search too complex");
        return a;
    }

    private Argument recipient(RecipientStringTerm t) throws SearchException {
        String keyword;
        Message.RecipientType type=t.getRecipientType();
        if(type==Message.RecipientType.TO) keyword="TO";
        else if(type==Message.RecipientType.CC) keyword="CC";
        else if(type==Message.RecipientType.BCC) keyword="BCC";
        else throw new SearchException("Illegal Recipient type");
        return text(keyword, t.getPattern());
    }

    private Argument text(String keyword, String v) {
        Argument a=new Argument().atom(keyword);
        string(a, v);
        return a;
    }

    private void string(Argument a, String s) {
        // A null pattern is sent as an empty string.
        if(s==null) s="";
        if(utf8) a.utf8String(s, true);
        else if(charset) a.utf8String(s, false);
        else a.string(s);
    }

    /**
     * Works at whole-day granularity. Comparison 1 gives OR SENTBEFORE d SENTON d (before or on),
     * 2 before, 3 on, 4 not on, 5 since but not on (strictly after), and 6 on or after.
     */
    private Argument sentDate(SentDateTerm t) throws SearchException {
        String d=day(t.getDate());
        switch(t.getComparison()) {
            case 1:
                return new Argument().atom("OR").atom("SENTBEFORE").atom(d).atom("SENTON").atom(d);
            case 2:
                return new Argument().atom("SENTBEFORE").atom(d);
            case 3:
                return new Argument().atom("SENTON").atom(d);
            case 4:
                return new Argument().atom("NOT").atom("SENTON").atom(d);
            case 5:
                return new Argument().atom("NOT").atom("SENTON").atom(d).atom("SENTSINCE").atom(d);
            case 6:
                return new Argument().atom("SENTSINCE").atom(d);
        }
        throw new SearchException("Cannot handle Date Comparison");
    }

    private Argument size(SizeTerm t) throws SearchException {
        // Only comparisons 5 and 2 render, as LARGER n and SMALLER n; any other comparison throws.
        if(t.getComparison()==5)
            return new Argument().atom("LARGER").number(t.getNumber());
        if(t.getComparison()==2)
            return new Argument().atom("SMALLER").number(t.getNumber());
        throw new SearchException("Cannot handle Comparison");
    }

    // An IMAP date, d-MMM-yyyy in English, whatever the locale.
    static String day(Date d) {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // the day has no leading zero.
        return new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH).format(d);
    }

    /**
     * Walks AND, OR and NOT down to the string terms; terms without strings count as ASCII.
     */
    private static boolean isAscii(SearchTerm t) {
        if(t instanceof AndTerm) {
            SearchTerm[] terms=((AndTerm)t).getTerms();
            for(int i=0;i<terms.length;i++) if(!isAscii(terms[i])) return false;
            return true;
        }
        if(t instanceof OrTerm) {
            SearchTerm[] terms=((OrTerm)t).getTerms();
            for(int i=0;i<terms.length;i++) if(!isAscii(terms[i])) return false;
            return true;
        }
        if(t instanceof NotTerm) return isAscii(((NotTerm)t).getTerm());
        if(t instanceof HeaderTerm) return isAscii(((HeaderTerm)t).getHeaderName()) && isAscii(((HeaderTerm)t).getPattern());
        if(t instanceof StringTerm) return isAscii(((StringTerm)t).getPattern());
        return true;
    }

    private static boolean isAscii(String s) {
        if(s==null) return true;
        for(int i=0;i<s.length();i++) if(s.charAt(i)>127) return false;
        return true;
    }
}
