package com.galvedor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Common utilities.
 */
public class Utilities
{
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * @return the canonical form of the file, with '.' and '..' resolved.
     */
    public static File getCanonicalFile(File file) throws IOException
    {
        // Throws IOException when the path cannot be resolved, because canonicalizing may query
        // the file system.
        return file.getCanonicalFile();
    }
}
