/*
 * Result codes for a build step, ranging from success and cancellation through environment checks
 * for Java, Node.js, npm, Gradle, Cordova, Android, Xcode and certificates to app preparation and
 * build failures.
 */
package com.galvedor.run.common;

public enum BuildRC
{
    OK, 
        Canceled, 
        Output_NotFound,

    EnvironmentError,
         Java_NotFound, Java_NotJDK, JDK_VersionError,

         NodeJS_NotFound, NodeJS_DownloadInstallError, NodeJS_CleanupError, 
         NPM_NotFound,

         Gradle_NotFound, Gradle_DownloadInstallError, Gradle_CleanupError,

         Cordova_InstallError, Cordova_iOSDeployError, Cordova_VersionError, Cordova_InitializeError, 

         Android_Error, Accept_LicenseAgreement,

         Cert_CreateFailure,

    XCODE_Path, 

    App_PrepareError, App_BuildError 
}
