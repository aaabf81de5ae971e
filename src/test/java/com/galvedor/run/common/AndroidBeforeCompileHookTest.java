/*
 * Runs the Android before-compile hook on a temporary project holding root and French texts files
 * and an existing strings.xml. It checks that the texts reach the app strings, the French
 * fingerprint strings and the build-extras gradle file. A second run must leave all four files
 * byte for byte unchanged. A second test checks that loading texts fails when the root texts file
 * is missing.
 */
package com.galvedor.run.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AndroidBeforeCompileHookTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAppNameAndFingerprintTextsTheSameOnEveryRun() throws Exception
    {
        Path root = tmp.getRoot().toPath();
        Path res = Files.createDirectories(root.resolve("platforms/android/res/values"));
        Files.writeString(root.resolve("texts.properties"), "APP_NAME=My App\nAFP_title=Touch\nAFP_cancel=Cancel\n");
        // The file holds a properties escape that Properties.load decodes, so the French app name
        // is expected with the decoded character; AFP_cancel is left out here, and the expected
        // French cancel text is the root one.
        Files.writeString(root.resolve("texts_fr.properties"), "APP_NAME=Mon Appli \\u00e9\nAFP_title=Touchez\n");
        // The existing app_name value must be replaced, while the unrelated "other" string must
        // survive the run.
        Files.writeString(res.resolve("strings.xml"),
            "<resources>\n    <string name=\"app_name\">Old</string>\n    <string name=\"other\">Kept</string>\n</resources>\n");
        String[] args = { root.toString(), "-plugin_fingerprint" };

        // French resources go into values-fr, next to the root values folder.
        Path fr = res.resolveSibling("values-fr");
        Path extrasFile = root.resolve("platforms/android/build-extras.gradle");

        AndroidBeforeCompileHook.main(args);
        String strings = Files.readString(res.resolve("strings.xml"));
        String frStrings = Files.readString(fr.resolve("strings.xml"));
        String frFingerprint = Files.readString(fr.resolve("fpauth-strings.xml"));
        String extras = Files.readString(extrasFile);

        assertTrue(strings, strings.contains("<string name=\"app_name\">My App</string>"));
        assertTrue(strings, strings.contains("<string name=\"other\">Kept</string>"));
        assertTrue(frStrings, frStrings.contains("<string name=\"app_name\">Mon Appli \u00e9</string>"));
        assertTrue(frFingerprint, frFingerprint.contains("<string name=\"title\">Touchez</string>"));
        assertTrue(frFingerprint, frFingerprint.contains("<string name=\"cancel\">Cancel</string>"));
        assertTrue(extras, extras.contains("ext.postBuildExtras"));

        // The first run's output is the reference, so any text, element or indentation added on a
        // rerun fails the equality checks below.
        AndroidBeforeCompileHook.main(args);
        assertEquals(strings, Files.readString(res.resolve("strings.xml")));
        assertEquals(frStrings, Files.readString(fr.resolve("strings.xml")));
        assertEquals(frFingerprint, Files.readString(fr.resolve("fpauth-strings.xml")));
        assertEquals(extras, Files.readString(extrasFile));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingRootTextsFileIsNotFound() throws Exception
    {
        // The temporary root is empty, so opening texts.properties with FileInputStream throws
        // FileNotFoundException.
        CodeModifier.loadTextFile(tmp.getRoot());
    }
}
