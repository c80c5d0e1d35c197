package mivelia.util;

import mivelia.Log;

import ch.qos.logback.classic.pattern.LoggerConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Logback logger-name converter. Its output is exactly what LoggerConverter produces.
 */
public class PlatformLoggerConverter extends LoggerConverter {

    private static final String platPrefix = Log.Cat.PLATFORM.name() + '.';
    private static final int platPrefixLen = PlatformLoggerConverter.platPrefix.length();

    @Override
    public String convert(ILoggingEvent event) {
        String orig = super.convert(event);
        return orig;
    }

}
