package com.galvedor.run.common;

import com.galvedor.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Access to the project's native language texts files: {@code texts.properties} in the project root holds
 * the root language, each {@code texts_<qualifier>.properties} one other language, where the qualifier is the
 * one of the Android {@code values-<qualifier>} resource folder.
 */
public class CodeModifier
{
    /**
     * The texts of one language.
     */
    public static class LocalizedTexts
    {
        /** The Android resource qualifier, empty for the root language. */
        public final String locale;
        /**
         * Sorted by key, since load fills a TreeMap.
         */
        public final Map<String,String> texts;

        public LocalizedTexts(String locale, Map<String,String> texts)
        {
            this.locale = locale;
            this.texts = texts;
        }
    }

    /**
     * @return the root language first, then the other languages by qualifier.
     * @throws java.io.FileNotFoundException when {@code texts.properties} is missing.
     */
    public static List<LocalizedTexts> loadTextFile(File rootDir) throws IOException
    {
        List<LocalizedTexts> list = new ArrayList<>();
        list.add(new LocalizedTexts("", load(new File(rootDir, "texts.properties"))));

        String[] names = rootDir.list((dir, name) -> name.startsWith("texts_") && name.endsWith(".properties"));
        // Sorted so that the languages come in the same order on every run.
        Arrays.sort(names);

        for (String name : names) {
            // Strips "texts_" (6 chars) and ".properties" (11 chars), so texts_fr.properties gives
            // "fr".
            String locale = name.substring(6, name.length() - 11);
            list.add(new LocalizedTexts(locale, load(new File(rootDir, name))));
        }
        return list;
    }

    private static Map<String,String> load(File file) throws IOException
    {
        Properties props = new Properties();

        // Read as UTF-8, whereas Properties.load(InputStream) would read ISO-8859-1.
        try (Reader in = new InputStreamReader(new FileInputStream(file), Utilities.UTF8)) {
            props.load(in);
        }

        Map<String,String> texts = new TreeMap<>();
        for (String key : props.stringPropertyNames()) {
            texts.put(key, props.getProperty(key));
        }
        return texts;
    }
}
