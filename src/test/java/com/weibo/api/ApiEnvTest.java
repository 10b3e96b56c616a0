/*
 * Checks the ApiEnv flags read from global properties, and checks that a thread-local intranet
 * override affects only the thread that set it.
 */
package com.weibo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApiEnvTest {

    @Test
    public void flagsComeFromGlobalPropertiesAndThreadOverrideWins() throws Exception {
        assertTrue(ApiEnv.isStressTestMode());
        assertEquals(3, ApiEnv.getVersion());
        assertTrue(ApiEnv.isIntranetMode());
        ApiEnv.setThreadLocalIntranetMode(false);
        try {
            assertFalse(ApiEnv.isIntranetMode());
            final boolean[] otherThread = new boolean[1];
            // A new thread does not see this thread's override, so it still reads the global true.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    otherThread[0] = ApiEnv.isIntranetMode();
                }
            };
            thread.start();
            thread.join();
            assertTrue(otherThread[0]);
        } finally {
            // Removing the override in finally stops it leaking into later tests on this thread;
            // after removal the global value applies again.
            ApiEnv.removeThreadLocalIntranetMode();
        }
        assertTrue(ApiEnv.isIntranetMode());
    }
}
