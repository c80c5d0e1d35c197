package mivelia.util;

import mivelia.Log;

import ch.qos.logback.classic.pattern.LoggerConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Logback logger-name converter that prints what LoggerConverter produces, less the "PLATFORM."
 * prefix of the PLATFORM category's loggers.
 */
public class PlatformLoggerConverter extends LoggerConverter {

    private static final String platPrefix = Log.Cat.PLATFORM.name() + '.';
    private static final int platPrefixLen = PlatformLoggerConverter.platPrefix.length();

    @Override
    public String convert(ILoggingEvent event) {
        String orig = super.convert(event);
        return orig.startsWith(platPrefix) ? orig.substring(platPrefixLen) : orig;
    }

}
