package com.alvavia.app;

import com.alvavia.util.BuildInfo;
import com.alvavia.util.Logging;
import com.alvavia.util.SpringFramework;

public class Application {    
    
    /**
     * BUILD_INFO is only constructed here; its file is read later by init().
     */
    public static String BUILD_INFO_FILE = "/svn-info.txt";
    public static BuildInfo BUILD_INFO = new BuildInfo(BUILD_INFO_FILE);
    public static String OS = System.getProperty("os.name");
    
    /**
     * Initializes internal structures and parts of application that need to be
     * initialized at first.
     */
    public static void init() {
        // Start-up order: the framework first, then logging, then the build info.
        SpringFramework.init();
        Logging.init();
        loadBuildInfo();
    }

    public static void loadBuildInfo() {
        BUILD_INFO.init();
    }
}
