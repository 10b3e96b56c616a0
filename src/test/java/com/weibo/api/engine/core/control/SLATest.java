/*
 * Exercises @SLA fields processed by SLAPostBeanProcess in a Spring context. A call within its
 * timeout returns its value, and a slower call returns null once the timeout passes. An exception
 * from the target is rethrown, and a forked call returns null without waiting. Calls still running
 * past their timeout count against threshold.
 */
package com.weibo.api.engine.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SLATest {

    public interface Lookup {
        String find(long millis) throws InterruptedException;
    }

    /**
     * Sleeps for the requested time and reports it. A negative wait throws, which gives the
     * rethrow test an exception with a known message.
     */
    public static class SleepingLookup implements Lookup {
        @Override
        public String find(long millis) throws InterruptedException {
            if (millis < 0) {
                throw new IllegalArgumentException("negative wait");
            }
            Thread.sleep(millis);
            return "found after " + millis;
        }
    }

    public static class SingleLookup extends SleepingLookup {
    }

    public static class Caller {
        @SLA(timeout = 300)
        Lookup lookup = new SleepingLookup();

        @SLA(timeout = 300, fork = true)
        Lookup forked = new SleepingLookup();

        @SLA(timeout = 300, threshold = 1)
        Lookup single = new SingleLookup();
    }

    private static AnnotationConfigApplicationContext context;
    private static Caller caller;

    @BeforeClass
    public static void start() {
        // Registering the processor alongside Caller lets it handle Caller's @SLA fields when that
        // bean is created.
        context = new AnnotationConfigApplicationContext(SLAPostBeanProcess.class, Caller.class);
        caller = context.getBean(Caller.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void fastCallReturnsItsValue() throws Exception {
        assertEquals("found after 10", caller.lookup.find(10));
    }

    @Test
    public void slowCallReturnsNullAfterTheTimeout() throws Exception {
        long start = System.currentTimeMillis();
        assertNull(caller.lookup.find(2000));
        long waited = System.currentTimeMillis() - start;
        // The call comes back near the 300 ms timeout, well short of the 2000 ms sleep; the bounds
        // allow for timer slack.
        assertTrue("waited " + waited, waited >= 290 && waited < 1500);
    }

    @Test
    public void throwingCallRethrowsItsException() throws Exception {
        try {
            caller.lookup.find(-1);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("negative wait", e.getMessage());
        }
    }

    @Test
    public void callStillRunningAfterItsTimeoutCountsAgainstTheThreshold() throws Exception {
        // This 1000 ms call times out at 300 ms but keeps running and fills the single allowed
        // slot. The next 10 ms call therefore returns null at once, and after the sleep the slot
        // is free again.
        assertNull(caller.single.find(1000));
        assertNull(caller.single.find(10));
        Thread.sleep(1000);
        assertEquals("found after 10", caller.single.find(10));
    }

    @Test
    public void forkedCallReturnsNullAtOnce() throws Exception {
        long start = System.currentTimeMillis();
        // A forked call returns null immediately rather than waiting; 250 ms is below the 300 ms
        // timeout.
        assertNull(caller.forked.find(1000));
        assertTrue(System.currentTimeMillis() - start < 250);
    }
}
