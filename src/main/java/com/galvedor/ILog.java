package com.galvedor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through {@code java.util.logging}, under the name of the class that logs.
 * Levels: 0 error, 1 warning, 2 info, 3 debug.
 */
public interface ILog
{
    static void WARNING(Class<?> source, String message)
    {
        log(1, source, message);
    }

    static void INFO(Class<?> source, String message)
    {
        log(2, source, message);
    }

    /**
     * level indexes the array below: 0 SEVERE, 1 WARNING, 2 INFO, 3 FINE. Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    static void log(int level, Class<?> source, String message)
    {
        Level[] levels = { Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE };
        Logger.getLogger(source.getName()).logp(levels[level], source.getName(), null, message);
    }
}
