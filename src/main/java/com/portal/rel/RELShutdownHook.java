/*
 * A shutdown-hook thread that, while registered with the runtime, logs and prints an abnormal-exit
 * notice when the JVM shuts down.
 */
package com.portal.rel;

public class RELShutdownHook extends Thread {

        public void register() {
                Runtime.getRuntime().addShutdownHook(this);
        }
        
        public void unregister() {
                // Throws IllegalStateException if shutdown has already begun.
                Runtime.getRuntime().removeShutdownHook(this);
        }
        
        public void run() {
                try {
                        RELLog.log(8, "IREL process is getting terminated abnormally",
                                        RELLog.ALL_LOGS);
                        System.err.println("Exiting abnormally. . .");
                } catch (Exception e) {
                        RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
                        System.err.println("Exiting abnormally without clean-up.");
                }
        }

}
