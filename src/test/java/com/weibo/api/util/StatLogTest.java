/*
 * Captures log4j output from the stat loggers with an in-memory appender. It checks where
 * StatLogUtil sends a request line for each API version, and how a chain of StatLogger records is
 * written to the op log. Each captured line is "logger|message". release detaches the appender and
 * clears the thread's current record and intranet override, so tests do not affect each other.
 */
package com.weibo.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weibo.api.util.statlog.LogRecord;
import com.weibo.api.util.statlog.StatLogger;

import com.weibo.api.ApiEnv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

public class StatLogTest {

    private final List<String> lines = new ArrayList<String>();
    /**
     * Stores each event as the logger name, '|' and the rendered message; no layout is needed
     * because nothing is formatted.
     */
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            lines.add(event.getLoggerName() + "|" + event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    private void capture(String... loggers) {
        for (String logger : loggers) {
            Logger.getLogger(logger).addAppender(appender);
        }
    }

    @After
    public void release() {
        for (String logger : new String[] {"apistat", "localapistat", "mblogstat", "op"}) {
            Logger.getLogger(logger).removeAppender(appender);
        }
        StatLogger.clearCurrRecord();
        ApiEnv.removeThreadLocalIntranetMode();
    }

    @Test
    public void v1UriGoesToMblogstatAndV2ToApistatAndLocal() {
        capture("apistat", "localapistat", "mblogstat");
        // Turns intranet mode off for this thread only, so the expected lines do not depend on the
        // global setting.
        ApiEnv.setThreadLocalIntranetMode(false);
        StatLogUtil.log("/1/statuses/show.json", "app", "ps", 7L, null, 12, null, "", "10.0.0.1", null);
        // The spaces around the path are trimmed in the output. A V1 path yields one mblogstat
        // line and a V2 path yields both an apistat and a localapistat line, three lines in all.
        StatLogUtil.log(" /2/statuses/show.json ", "app", "ps", 7L, "1.2.3.4", 12, "oauth", "h", "", "x");
        assertEquals(3, lines.size());
        // The null IP in the V1 call prints as NONE where the V2 call shows 1.2.3.4.
        assertEquals("mblogstat|/1/statuses/show.json,app,7,NONE|o,12,null", lines.get(0));
        assertEquals("apistat|/2/statuses/show.json,app,7,1.2.3.4|o,12,null", lines.get(1));
        assertEquals("localapistat|/2/statuses/show.json as app ps ps 7 oauth 1.2.3.4|o h NONE x null", lines.get(2));
    }

    @Test
    public void chainedRecordBorrowsUnsetFieldsAndIsLoggedOnlyWithId() {
        capture("op");
        LogRecord head = StatLogger.getCurrRecord();
        head.setId("statuses/update");
        head.setIp("1.2.3.4");
        head.setUid(100L);
        head.setSource(55);
        head.getExtAttr().put("client", "a\tb");
        LogRecord second = head.next();
        second.setId("statuses/repost");
        second.setTargetId("999");
        // Records without an id are not logged, so only head and second produce lines.
        head.next().next();
        StatLogger.doLog();

        assertEquals(2, lines.size());
        String[] first = lines.get(0).split("\t", -1);
        String[] next = lines.get(1).split("\t", -1);
        // Each op line has ten tab-separated fields with the extra attributes last, and the tab in
        // "a\tb" became a space.
        assertEquals(10, first.length);
        assertEquals("client=a b", first[9]);
        // Both lines share the same first field once the "op|" prefix is stripped.
        assertEquals("op|" + first[0].substring(3), next[0]);
        // second borrows ip, uid and source from head but not its extra attributes; fields neither
        // set nor borrowed are empty.
        assertEquals("1.2.3.4|100|statuses/repost|55|||999||", String.join("|", Arrays.copyOfRange(next, 1, 10)));
        assertTrue(lines.get(0).contains("\tstatuses/update\t"));
    }
}
