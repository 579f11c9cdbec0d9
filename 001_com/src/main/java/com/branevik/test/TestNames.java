package com.branevik.test;

/**
*  Every server object a test creates carries the same marker, so a run that
*  dies in the middle can still be found and taken back down.
*/
public class TestNames {
    /** Every object the tool creates starts with this. */
    public static final String MARKER = "BraneVikTest_";
    /** Separator between the parts of a name. */
    public static final String SEP = "_";
    /** The id used when no test id is set. */
    public static final String ID_FALLBACK = "00000";
    /** Length of the id inside every name. */
    public static final int ID_LENGTH = 5;
    /** The id of the current test run, for use in a user or group name. */
    public static String testId() {
        return pad(System.getProperty("branevik.test.id", ""));
    }
    /**
    *  A name id is always ID_LENGTH (5) characters: codes shorter than 5 are
    *  padded to the right with '_', codes longer than 5 are cut to the right
    *  (the left-most characters are kept).
    *
    *  @param id the id to normalize
    *  @return ID_FALLBACK if null or empty, otherwise padded or cut to ID_LENGTH (5)
    */
    public static String pad(String id) {
        String s = (id == null) ? "" : id.trim();
        if (s.equals("")) return ID_FALLBACK;
        if (s.length() > ID_LENGTH) return s.substring(0, ID_LENGTH);  //cut (keep leftmost)
        while (s.length() < ID_LENGTH) s = s + "_";                    //pad to the right with '_'
        return s;
    }
    /**
    *  The name for test user number /index/.
    *
    *  @param index the user number (0-based); small numbers get padded with zeros
    *  @return the full BraneVik user name
    */
    public static String user(int index) {
        return user(userId(index));
    }
    /**
    *  The name for a test user carrying the id of the current test run.
    *  The id itself is cut/padded to 5 characters first.
    *
    *  @param user_id the id to use (will be normalized to 5 chars)
    *  @return the full BraneVik user name
    */
    public static String user(String user_id) {
        return MARKER + testId() + SEP + pad(user_id);
    }
    /**
    *  The (ID_LENGTH-digit = 5) zero-padded id of user number /index/.
    *  Always exactly ID_LENGTH characters; longer numbers keep their lowest digits.
    *
    *  @param index the user number
    *  @return a 5-digit id
    */
    public static String userId(int index) {
        String id = "" + index;
        while (id.length() < ID_LENGTH) id = "0" + id;
        if (id.length() > ID_LENGTH) id = id.substring(id.length() - ID_LENGTH);
        return id;
    }
    /**
    *  The prefix every user of the current test run starts with.
    *
    *  @return the full prefix string
    */
    public static String userPrefix() {
        return MARKER + testId() + SEP;
    }
    /**
    *  @param name a user name read off the server
    *  @return true if the name belongs to a test user
    */
    public static boolean isTestUser(String name) {
        return name != null && name.startsWith(MARKER);
    }
    /**
    *  @param name a user name read off the server
    *  @return true if the user was created by /this/ run
    */
    public static boolean isOwnTestUser(String name) {
        return name != null && name.startsWith(userPrefix());
    }
    /**
    *  Pulls the user id out of a name built by user().
    *  Returns the part of the name after the run id.
    *
    *  @param name a user name read off the server
    *  @return the id part, or empty string if not a test user
    */
    public static String userIdOf(String name) {
        if (!isTestUser(name)) return "";
        int i = name.indexOf(SEP, MARKER.length() + ID_LENGTH);
        return (i < 0) ? "" : name.substring(i + SEP.length());
    }
    /**
    *  Refuses a name the server would not take literally as a login name:
    *  a leading ~ is read as a share login and a leading ! as "kick my other
    *  sessions", and both are stripped. Reserved names and characters that
    *  do not survive the login path are refused too.
    *
    *  @param name a test user name
    *  @throws Exception if the name is not safe to use as a login name
    */
    public static void validate(String name) throws Exception {
        if (name == null || name.equals("")) {
            throw new Exception("Empty test user name.");
        }
        char first = name.charAt(0);
        if (first == '~') {
            throw new Exception("Test user name \"" + name + "\" starts with '~': the server reads that as a share login and strips it.");
        }
        if (first == '!') {
            throw new Exception("Test user name \"" + name + "\" starts with '!': the server reads that as \"kick my other sessions\" and strips it.");
        }
        //must begin with a letter
        if ((first < 'a' || first > 'z') && (first < 'A' || first > 'Z')) {
            throw new Exception("Test user name \"" + name + "\" has to start with a letter.");
        }
        //$ASCII$ is read as a transfer mode
        if (name.toUpperCase().startsWith("$ASCII$")) {
            throw new Exception("Test user name \"" + name + "\" starts with $ASCII$, which the server reads as a transfer mode.");
        }
        //only letters, digits, underscore and dash survive the login path and the admin API unchanged.
        for (int x = 0; x < name.length(); x++) {
            char c = name.charAt(x);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '-';
            if (!ok) {
                throw new Exception("Test user name \"" + name + "\" holds '" + c
                        + "'. Only letters, digits, '_' and '-' survive the login path and the admin API unchanged.");
            }
        }
        //names the server gives special meaning to
        if (name.equalsIgnoreCase("default") || name.equalsIgnoreCase("TempAccount")
                || name.equalsIgnoreCase("template") || name.equalsIgnoreCase("system")) {
            throw new Exception("Test user name \"" + name + "\" is reserved by the server.");
        }
    }
    /**
    *  The test group of the current test run.
    *
    *  @return the full BraneVik group name
    */
    public static String group() {
        return MARKER + testId() + SEP + "group";
    }
    /**
    *  The limited admin user of the current test run.
    *
    *  @return the full BraneVik user name
    */
    public static String limitedAdmin() {
        return MARKER + testId() + SEP + "ladmin";
    }
    /**
    *  A user outside what the limited admin manages.
    *
    *  @return the full BraneVik user name
    */
    public static String outsider() {
        return MARKER + testId() + SEP + "outsider";
    }
    /**
    *  A folder name for a test, with the given date and the id of the test
    *  run in it.
    *  @param what   "test_writable", "test_read_only" or similar
    *  @param date   the date part of the name
    *
    *  @return a folder name like what_BraneVikTest_id_date
    */
    public static String folder(String what, String date) {
        return what + SEP + MARKER + testId() + SEP + date;
    }
}
