package com.branevik.test;

import java.util.Properties;

public class TestBraneVik {

    Properties config = null;

    public TestBraneVik(Properties p) throws Exception {
        this.config = p;
    }

    /**
     * Testing starts from here; subclasses run the actual tests.
     */
    public String test() throws Exception {
        return "";
    }
}
