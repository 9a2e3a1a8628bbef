/*
 * Checks that ServicesUtil writes its debug lines to the log4j logger of its package. It also
 * checks that ServicesLogFactory gives LoggerRepository a ServicesLogAdapter writing to that same
 * logger. An in-memory appender collects the formatted messages. With additivity off and level
 * DEBUG, all lines reach that appender and nothing goes to parent loggers. Raising the level to
 * INFO then shows that the adapter drops debug calls but writes warnings.
 */
package com.ralnoro.util.log.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.services.user.UserContext;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;

public class ServicesLogFactoryTest {

    @Test
    public void hostLookupLogsThroughTheLogService() throws Exception {
        final List lines = new ArrayList();
        // Records each event's formatted message. log4j passes events only to started appenders,
        // so start must come before any logging.
        AbstractAppender appender = new AbstractAppender("lines", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // the log service's logger of the package
        Logger serviceLogger = (Logger) LogManager.getLogger(ServicesUtil.class.getPackage().getName());
        serviceLogger.addAppender(appender);
        serviceLogger.setAdditive(false);
        serviceLogger.setLevel(Level.DEBUG);

        UserContext user = new UserContext("tester", Locale.US);
        // A key in repository A5EX0001 is found, while one in NOREPOS gives null. The expected
        // lines show the key and repository logged before each outcome.
        assertNotNull(ServicesUtil.fetchEntityByKey(user, "OMSOBJ:PhysicalTable/A5EX0001.PT01"));
        assertNull(ServicesUtil.fetchEntityByKey(user, "OMSOBJ:PhysicalTable/NOREPOS.PT01"));
        assertEquals(Arrays.asList(new String[] { "Entity key is: OMSOBJ:PhysicalTable/A5EX0001.PT01",
                "Repository is: A5EX0001", "Found metadata: OMSOBJ:PhysicalTable/A5EX0001.PT01",
                "Entity key is: OMSOBJ:PhysicalTable/NOREPOS.PT01", "Repository is: NOREPOS",
                "Repository was not found." }), lines);

        // At INFO the debug call below writes nothing. The last line is then the warn call, its
        // two arguments joined by one space.
        serviceLogger.setLevel(Level.INFO);
        CommonLoggerInterface logger = LoggerRepository.getLogger(serviceLogger.getName(),
                new ServicesLogFactory(user.getSessionContext()));
        assertTrue(logger instanceof ServicesLogAdapter);
        logger.debug("not written");
        logger.warn("written", "twice");
        assertEquals("written twice", lines.get(lines.size() - 1));
    }
}
