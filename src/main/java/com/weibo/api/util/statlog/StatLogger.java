/*
 * Holds one LogRecord chain per thread and writes it at info level to the "op" log4j logger, one
 * line per record. A thread keeps the same chain until clearCurrRecord removes it, and the next
 * getCurrRecord then starts a new one.
 */
package com.weibo.api.util.statlog;

import org.apache.log4j.Logger;

public class StatLogger {

    private static Logger log = Logger.getLogger("op");

    private static ThreadLocal<LogRecord> record = new ThreadLocal<LogRecord>() {

        @Override
        protected LogRecord initialValue() {
            return new LogRecord();
        }

    };

    public static LogRecord getCurrRecord() {
        return record.get();
    }

    public static void doLog() {
        doLog(getCurrRecord());
    }

    /**
     * The first record is always written. Later records are written only when their own id is set,
     * because id is never inherited.
     */
    public static void doLog(LogRecord _record) {
        if (_record == null) {
            return;
        }
        log.info(_record.toString());
        while (_record.hasNext()) {
            _record = _record.next();
            if (_record.getId() != null) {
                log.info(_record.toString());
            }

        }
    }

    public static void clearCurrRecord() {
        record.remove();
    }

}
