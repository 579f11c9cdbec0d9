/*
 * Entry point of the test run. It sets process-wide properties, loads configuration Properties
 * from each argument path (or from the current folder when there are none) and hands them to
 * testServer one at a time, checking for a stop request before each. A failure inside one
 * configuration is logged, and the loop moves on to the next. At the end it waits a bounded time
 * for queued log lines to reach disk, then exits.
 */
package com.branevik.test;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class Start {
    public static final String version = "1.0.0";

    /**
     * Loads BraneVik Configurations from XMLs
     * Runs tests and logs the result
     */
    public static void main(String[] args){
        try {
            System.getProperties().put("branevik.max_threads", "20000");
            // Set only when absent, so a branevik.users value given on the command line is kept.
            if (System.getProperty("branevik.users")==null)
                System.getProperties().put("branevik.users", "./");
            System.getProperties().put("branevik.version", "11");
            System.getProperties().put("branevik.v12_beta", "true");
            Log.msg("=============================== Start Test. Version : "+version+" ===============================");

            Log.msg("Load configuration files.");
            Vector configs = new Vector();
            // With no arguments the current folder is searched; otherwise the configurations from
            // every argument are appended in argument order.
            if (args.length == 0) {
                configs = Utils.loadConfigs("./");
            } else
            for(int x=0;x<args.length;x++) {
                configs.addAll( Utils.loadConfigs(args[x]) );
            }

            if (configs != null)
                Log.msg("Found " + configs.size() + " configuration file");
            for (int x = 0; x < configs.size(); x ++) {
                // stop before the next configuration once a stop was requested
                if (isStopRequested()) {
                    Log.msg("Stop requested. Skipping the remaining configurations.");
                    break;
                }
                // run test with confiuration - one by one
                Properties p = (Properties) configs.get(x);
                // A null entry returns from main, and the finally block then exits with status 0,
                // so no later configuration runs.
                if (p == null || !(p instanceof Properties)) return;
                testServer(p);
            }
            Log.setCurrentConfig("");
            if (isStopRequested())
                Log.msg("Test stopped on request.");
            Log.msg("============================== End Test. Version : "+version+"   ================================");

            // give the queued log lines time to reach disk before exiting,
            // bounded so the exit can't hang
            for (int count = 0; Log.logDisk.size() != 0 && count < 1000; count++)
                Thread.sleep(100);
            
            System.exit(0);
        } catch (Exception e) {
            Log.msg(e);
            // The same bounded wait as on success, except an interrupt cuts it short, before
            // status 1 reports the failure.
            for (int count = 0; Log.logDisk.size() != 0 && count < 1000; count++)
                try { Thread.sleep(100); } catch (InterruptedException ie) { break; }
            System.exit(1);
        } finally {
            System.exit(0);
        }
    }

    /**
     * True once the file named by the branevik.test.stop_file property exists.
     */
    public static boolean isStopRequested() {
        // With the default empty value no stop is ever requested. The file is checked on every
        // call, so a file created mid-run is seen before the next configuration, step or item.
        String stop_file = System.getProperty("branevik.test.stop_file", "");
        return !stop_file.equals("") && new File(stop_file).exists();
    }

    public static void testServer(Properties config) {
        try {
            // we run tests for the configuration only if it's enabled
            if (config.getProperty("test_enabled","false").equals("true")) {
                Log.server_name = config.getProperty("server_name","");
                Log.msg("CONFIGURATION FILE : @@@@@ " + config.getProperty("server_name","") + " @@@@@");

                // An unnamed configuration leaves Log's current configuration unchanged.
                if (!config.getProperty("server_name","").equals(""))
                    Log.setCurrentConfig(config.getProperty("server_name",""));
                
                TestBraneVikServer test_server = new TestBraneVikServer(config);
                test_server.test();
                Log.setLogSection("");
            } else
                Log.msg("Test is not enabled for configuration: " + config.getProperty("server_name",""));
        } catch (Exception e) {
            // Catching here keeps one configuration's failure from ending the loop in main.
            Log.msg(e);
        }
    }
}
