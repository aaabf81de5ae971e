/*
 * Makes Android release builds tolerate missing Firebase KTX and related classes by writing a
 * ProGuard rules file and linking it into the build file in the cordova-plugin-proguard folder.
 * main runs applyFirebaseProguardPatches on the current directory, sends info and warning messages
 * to standard output, and exits with 0 on success or 1 on any throwable. The patch method works
 * only after the Android platform has been added. It rewrites the rules file on every run and
 * edits the Gradle file at most once, which it detects by the rules file name already being
 * present.
 */
package com.galvedor.run.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Android Firebase ProGuard / Gradle patches.
 * <p>
 * Writes {@code platforms/android/app/proguard-iizi.txt} (including the
 * {@code -dontwarn com.google.firebase.ktx.**} rules) and patches the {@code *-build.gradle}
 * reference inside {@code cordova-plugin-proguard/}. The ProGuard file is always rewritten from scratch.
 */
public class AndroidFirebaseProguardPatches
{
    public static void main(String[] args)
    {
        try {

            applyFirebaseProguardPatches(new File(".").getCanonicalFile(), (s) -> System.out.println("[INFO] : [AndroidFirebaseProguardPatches] : " + s), (s) -> System.out.println("[WARNING] : [AndroidFirebaseProguardPatches] : " + s));
            
            // Explicit exit codes let a calling script tell success from failure.
            System.exit(0);
        } catch (Throwable t) {
            System.err.println("[ERROR] : AndroidFirebaseProguardPatches : " + t);
            t.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * @param workBase           the root directory of the iizi project
     * @param info               receives informational messages
     * @param warn               receives warning messages
     */
    static void applyFirebaseProguardPatches(final File workBase,
                                                                   final Consumer<String> info,
                                                                   final Consumer<String> warn)
        throws IOException
    {
        // ── 1. Resolve platforms/android ──────────────────────────────────
        final File androidPlatform = new File(workBase, "platforms/android");
        // A missing platform folder is not treated as an error: the method warns and returns
        // without writing anything.
        if (!androidPlatform.isDirectory())
        {
            warn.accept("[PATCH] platforms/android directory not found at " + androidPlatform +
                                 " — 'cordova platform add android' must be run before applying ProGuard patches. Skipping.");
            return;
        }

        // ── 2. (Re)create proguard-iizi.txt ───────────────────────────────
        final File proguardIizi = new File(androidPlatform, "app/proguard-iizi.txt");

        // Overwrites any existing file on each run, so the rules always match this text; the app
        // directory must already exist, otherwise the write throws and the IOException propagates
        // to the caller.
        Files.writeString(
            proguardIizi.toPath(), 
             "# IIZI: Suppress R8 errors caused by deprecated Firebase KTX classes.\n" +
             "#\n" + 
             "# Google deprecated firebase-common-ktx and removed it from newer Firebase\n" + 
             "# BOMs, but firebase-installations and other libraries still reference\n" + 
             "# com.google.firebase.ktx.Firebase internally. Without these -dontwarn rules,\n" + 
             "# R8 fails Release builds with \"Missing class\" errors. Affects every iiziApp\n" + 
             "# that enables any Firebase feature (Analytics, Crashlytics, Messaging, Perf).\n" + 
             "-dontwarn com.google.firebase.ktx.**\n" +
             "-dontwarn com.google.firebase.installations.ktx.**\n" +
             "-dontwarn com.google.firebase.analytics.ktx.**\n" +
             "-dontwarn com.google.firebase.crashlytics.ktx.**\n" +
             "-dontwarn com.google.firebase.messaging.ktx.**\n" +
             "-dontwarn com.google.firebase.perf.ktx.**\n" +
             "-dontwarn com.google.protobuf.**\n" +
             "-dontwarn kotlin.jvm.internal.**\n",
                StandardCharsets.UTF_8)
        ;

        info.accept("[PATCH] (Re)created " + proguardIizi);

        // ── 3. Patch the cordova-plugin-proguard *-build.gradle reference ─
        final File proguardPlugin = new File(androidPlatform, "cordova-plugin-proguard");
        File buildGradle = null;

        if (proguardPlugin.isDirectory())
        {
            // Matches by suffix, for example app-build.gradle; File.listFiles does not guarantee
            // an order, so when several files match, which one comes first can vary.
            File[] candidates = proguardPlugin.listFiles((File dir, String name) -> name.endsWith("-build.gradle"));

            // listFiles returns null on an I/O error, and that case is handled the same as finding
            // no match.
            if (candidates != null && candidates.length > 0)
            {
                // Warn if there are multiple candidates; the first one is patched
                if (candidates.length > 1)
                {
                    StringBuilder names = new StringBuilder();
                    for (File c : candidates) names.append("\n  - ").append(c.getName());
                    warn.accept("[PATCH] Multiple *-build.gradle files found in " + proguardPlugin +
                                         " — patching first one (" + candidates[0].getName() +
                                         "), but R8 may use a different one:" + names);
                }
                buildGradle = candidates[0];
            }
        }

        if (buildGradle == null || !buildGradle.isFile())
        {
            warn.accept("[PATCH] cordova-plugin-proguard *-build.gradle file not found in " + proguardPlugin +
                                                      " -- proguard-iizi.txt will NOT be applied and R8 may fail!");
        }
        else
        {
            String content = Files.readString(buildGradle.toPath(), StandardCharsets.UTF_8);

            // A file that already names proguard-iizi.txt is left untouched, so running the patch
            // twice adds no second reference.
            if (content.contains("proguard-iizi.txt"))
            {
                info.accept("[PATCH] proguard-iizi.txt reference already present in " + buildGradle);
            }
            else
            {
                final String search =
                        "'src/main/assets/www/proguard-custom.txt'";

                final String replace =
                        "'src/main/assets/www/proguard-custom.txt', 'proguard-iizi.txt'";

                // String.replace changes every occurrence of the quoted path, appending the new
                // file name after each one.
                String patched = content.replace(search, replace);

                // Equal content means the anchor string was absent, so nothing is written and only
                // a warning is emitted.
                if (patched.equals(content))
                {
                    // Pattern not found
                    warn.accept("[PATCH] pattern '" + search +
                                         "' not found in " + buildGradle +
                                         " — proguard-iizi.txt will NOT be applied and R8 may fail!");
                }
                else
                {
                    Files.writeString(buildGradle.toPath(), patched, StandardCharsets.UTF_8);
                    info.accept("[PATCH] Added proguard-iizi.txt reference to " + buildGradle);
                }
            }
        }
    }
}
