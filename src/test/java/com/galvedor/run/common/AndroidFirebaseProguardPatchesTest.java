/*
 * Applies the Firebase ProGuard patches to a temporary Cordova Android layout and checks the
 * gradle file, the written rules file and the reported messages. It covers an appended entry, an
 * entry already present, a gradle file without the expected pattern, and a folder with no
 * platforms/android at all.
 */
package com.galvedor.run.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AndroidFirebaseProguardPatchesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so both message lists start empty in every test
     * and then collect messages across that test's patch calls.
     */
    private final List<String> infos = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    private void patch(File workBase) throws Exception
    {
        AndroidFirebaseProguardPatches.applyFirebaseProguardPatches(workBase, infos::add, warnings::add);
    }

    /**
     * Creates platforms/android/app, where the rules file is written, and the plugin's
     * app-build.gradle with the given content.
     */
    private Path gradleFile(String content) throws Exception
    {
        Path root = tmp.getRoot().toPath();
        Files.createDirectories(root.resolve("platforms/android/app"));
        Path gradle = Files.createDirectories(root.resolve("platforms/android/cordova-plugin-proguard")).resolve("app-build.gradle");
        Files.writeString(gradle, content);
        return gradle;
    }

    @Test
    public void addsTheRulesFileAfterTheCustomOne() throws Exception
    {
        Path gradle = gradleFile("proguardFiles 'src/main/assets/www/proguard-custom.txt'\n");

        patch(tmp.getRoot());

        // The rules file name is appended to the existing proguardFiles entry, and the rules file
        // itself lands in the app folder.
        assertEquals("proguardFiles 'src/main/assets/www/proguard-custom.txt', 'proguard-iizi.txt'\n", Files.readString(gradle));
        String rules = Files.readString(tmp.getRoot().toPath().resolve("platforms/android/app/proguard-iizi.txt"));
        assertTrue(rules.contains("-dontwarn com.google.firebase.ktx.**"));
        assertTrue(warnings.isEmpty());
    }

    @Test
    public void alreadyPresentMissingPatternAndMissingPlatformChangeNothing() throws Exception
    {
        Path gradle = gradleFile("proguardFiles 'proguard-iizi.txt'\n");
        patch(tmp.getRoot());
        // Index 1 is the second info message of this first call, so the check depends on the order
        // in which messages are reported.
        assertTrue(infos.get(1).contains("already present"));
        assertEquals("proguardFiles 'proguard-iizi.txt'\n", Files.readString(gradle));

        // The warning lists keep growing across the three calls, so this call's warning is at
        // index 0 and the next one at index 1.
        Files.writeString(gradle, "proguardFiles 'other.txt'\n");
        patch(tmp.getRoot());
        assertTrue(warnings.get(0).contains("not found"));
        assertEquals("proguardFiles 'other.txt'\n", Files.readString(gradle));

        // A folder without platforms/android must only produce a warning and must not create any
        // folders.
        File empty = tmp.newFolder("empty");
        patch(empty);
        assertTrue(warnings.get(1).contains("platforms/android directory not found"));
        assertFalse(new File(empty, "platforms").exists());
    }
}
