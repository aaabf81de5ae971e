/*
 * Writes the localized app name into the Android string resources under platforms/android/res, one
 * values folder per locale, and adds a Gradle block that turns off the lint checks for missing and
 * extra translations. main resolves the project root, sets the static fingerprintMode flag from
 * the arguments, loads the localized texts and passes them to patchAppNameResources. That method
 * writes the default values folder from the first list entry and then one folder for each further
 * locale. writeStringResources sets or adds the app_name string and, in fingerprint mode, also
 * rewrites fpauth-strings.xml from the AFP_ keys. Any exception ends the process with exit code 1.
 */
package com.galvedor.run.common;

import com.galvedor.Utilities;
import com.galvedor.XMLUtilities;
import com.galvedor.run.common.CodeModifier.LocalizedTexts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Before-compile hook: Update the Android specific resource files with the current native language files.
 */
public class AndroidBeforeCompileHook
{
    /**
     * Set by main before any resources are written, and read by writeStringResources to decide
     * whether fpauth-strings.xml is also produced; being static, it keeps its value for the whole
     * process run.
     */
    private static boolean fingerprintMode = false;

    public static void main(String[] args ) 
    {
        //   0      1    
        // <root> <args>

        try {
            // The first argument is the project root, and with no arguments the current directory
            // is used; the canonical form gives an absolute path for the messages and for the res
            // lookup.
            File rootDir = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();

            for (String arg : args) {
                // The flag is matched case-insensitively at any position among the arguments,
                // including the first.
                if (arg.equalsIgnoreCase("-plugin_fingerprint")) {
                    fingerprintMode = true;
                    break;
                }
            }
            
            System.out.println("\nAndroidBeforeCompileHook: processing Android localizations in project " + rootDir.getPath());
            List<LocalizedTexts> locList = CodeModifier.loadTextFile(rootDir);
            AndroidBeforeCompileHook.patchAppNameResources(rootDir, locList);

            System.out.println("AndroidBeforeCompileHook completed successfully!\n");
        } catch (Exception x) {
            // The nonzero exit code lets the calling build step detect the failure.
            x.printStackTrace(System.err);
            System.exit(1);
        }

    }

    private static void  patchAppNameResources(File rootDir, List<LocalizedTexts> locList) throws IOException, SAXException, TransformerException
    {
        int n = locList.size();
        // The first entry is treated as the default language: its texts fill the unqualified
        // values folder and supply the fallbacks for every other locale.
        LocalizedTexts root = locList.get(0);
        String rootName = root.texts.get("APP_NAME");   

        // Only the default APP_NAME is mandatory; a locale without its own APP_NAME reuses this
        // one.
        if (rootName == null) {
            throw new IOException("No entry APP_NAME for the app name exists in the texts");
        } 

        File resDir = new File(rootDir, "platforms/android/res").getCanonicalFile();

        if (!resDir.isDirectory()) {
            throw new FileNotFoundException("Android 'res' directory not found: " + resDir.getPath());
        } 

        AndroidBeforeCompileHook.writeStringResources(resDir, root, null, rootName, true);

        for (int i = 1; i < n; i++) {
            LocalizedTexts lt = locList.get(i);                
            String name = lt.texts.get("APP_NAME");
            // root is passed along with lt so that each fingerprint string can fall back, key by
            // key, to the default texts.
            AndroidBeforeCompileHook.writeStringResources(resDir, root, lt, name != null ? name : rootName, false);
        }

        // Disable the lint checks for missing and extra translations
        File buildExtras = new File(rootDir, "platforms/android/build-extras.gradle");
        Path target = buildExtras.toPath();

        try {
            Charset encoding = Utilities.UTF8;
            String current = buildExtras.isFile() ? Files.readString(target, encoding) : "";

            // The marker check keeps the block from being appended again on repeated runs; an
            // existing file keeps its content, and a missing file is created holding only a
            // newline and the block.
            if (current.indexOf("ext.postBuildExtras") < 0)
            {
                current += "\n" + "ext.postBuildExtras = {\n" +
                           "  println ''\n" +
                           "  println '*** Applying additional IIZI and Dojo requirements to build process (platforms/android/build-extras.gradle) ***'\n" +
                           "  println ''\n" +
                           "  android { lintOptions { disable 'MissingTranslation', 'ExtraTranslation' } }\n" +
                           "}";
                           
                Files.write(target, current.getBytes(encoding));
            }
        } catch (Exception x) {
            // Wraps any read or write failure so the caller sees a single IOException that names
            // the file.
            throw new IOException("Failed modifying " + target, x);
        }

    }

    /**
     * Writes one strings.xml, and in fingerprint mode also fpauth-strings.xml, into values or
     * values-<locale>. lt may be null only when defaultValues is true, because only then is the
     * folder name built without it. Existing files are edited in place and keep their other
     * entries, while missing ones are created with a bare resources root.
     */
    private static void writeStringResources(
        File resDir, LocalizedTexts root, LocalizedTexts lt, String nativeName, boolean defaultValues) 
            throws IOException, SAXException, TransformerException
    {
        File valuesDir = new File(resDir, defaultValues ? "values" : "values-" + lt.locale);

        if (!valuesDir.isDirectory()) {
            // createDirectory makes only one level, so res must already exist, which
            // patchAppNameResources checks beforehand.
            Files.createDirectory(valuesDir.toPath());        
        }

        File    stringsFile = new File(valuesDir, "strings.xml");
        Document doc = null;
        Element  rootElem = null;

        if (stringsFile.isFile()) {
            doc = XMLUtilities.loadXMLDocument(stringsFile);
            rootElem = doc.getDocumentElement();  // Root Node Tag

            String rootTag = rootElem.getTagName();

            // Stops with an error rather than rewriting a file whose root is not a resources
            // element.
            if (!rootTag.equals("resources")) {
                throw new IOException("Expected document tag to be 'resources', found '" + rootTag + "' in " + stringsFile.getPath());
            }   
        } else {
            doc = XMLUtilities.createDocument();     // Create DOM structure  
            rootElem = doc.createElement("resources");   // Root Node Tag
            doc.appendChild(rootElem);
        }

        boolean modified = false;

        NodeList strings = rootElem.getElementsByTagName("string");
        for (int j = 0, nm = strings.getLength(); j < nm; j++) {
            Element elem = (Element)strings.item(j);

            // Only the first app_name element is replaced; the break stops the search at the first
            // match.
            if (elem.getAttribute("name").equals("app_name")) {   // Replace the existing app name
                // The first child is read again after each removal, so all existing children are
                // cleared before the new name is added.
                for (Node child = elem.getFirstChild(); child != null; child = elem.getFirstChild()) {
                    elem.removeChild(child);
                }
                
                elem.appendChild(doc.createTextNode(nativeName));

                modified = true;
                break;
            }
        }

        // The file is saved whether app_name was replaced or added, so a newly created document
        // always ends up with the app_name entry.
        if (!modified) {  // app_name not found above, add
            Element newElem = doc.createElement("string");
            newElem.setAttribute("name", "app_name");
            newElem.appendChild(doc.createTextNode(nativeName));
            rootElem.appendChild(newElem);
        }

        // Write the XML back to disk
        XMLUtilities.saveXMLDocument(doc, stringsFile);

        if (fingerprintMode) {
            LinkedHashMap<String,String> fpReplaceEntries = new LinkedHashMap<>();
            String tk;

            // Keys are taken from the default texts only, so an AFP_ key that exists only in a
            // locale is ignored. For each key the locale value is preferred, then the default
            // value; for the default folder lt is null, so the default value is always used.
            for (String key : root.texts.keySet()) {
                if (key.startsWith("AFP_"))
                {
                    tk = lt != null ? lt.texts.get(key) : null;
                    if (tk == null) {
                        tk = root.texts.get(key);
                    }

                    // Drops the four-character AFP_ prefix, so AFP_title becomes the resource name
                    // title.
                    fpReplaceEntries.put(key.substring(4), tk);
                }
            }

            File fpauthFile = new File(valuesDir, "fpauth-strings.xml");

            if (fpauthFile.isFile()) {
                doc = XMLUtilities.loadXMLDocument(fpauthFile);
                rootElem = doc.getDocumentElement();  // Root Node Tag

                String rootTag = rootElem.getTagName();

                if (!rootTag.equals("resources")) {
                    throw new IOException("Expected document tag to be 'resources', found '" + rootTag + "' in " + fpauthFile.getPath());
                }   

                String key;

                NodeList fpStrings = rootElem.getElementsByTagName("string");
                for (int j = 0, nm = fpStrings.getLength(); j < nm; j++) {
                    Element elem = (Element)fpStrings.item(j);    // <string name="KEY">VALUE</string>
                    key = elem.getAttribute("name");
                    if ((tk = fpReplaceEntries.get(key)) != null)
                    {
                        for (Node child = elem.getFirstChild(); child != null; child = elem.getFirstChild()) {
                            elem.removeChild(child);
                        }
                        
                        elem.appendChild(doc.createTextNode(tk));
                        // Removing each applied key leaves only the keys with no matching element,
                        // and the following loop appends those as new string elements.
                        fpReplaceEntries.remove(key);             // Make sure we applied it
                    }
                }
            } else {
                doc = XMLUtilities.createDocument();            // Create DOM structure  
                rootElem = doc.createElement("resources");        // Root Node Tag
                doc.appendChild(rootElem);
            }
                  
            //  <string name="KEY">VALUE</string>
            for (Map.Entry<String,String> entry : fpReplaceEntries.entrySet()) {
                Element elem = doc.createElement("string");
                elem.setAttribute("name", entry.getKey());
                elem.appendChild(doc.createTextNode(entry.getValue()));
                rootElem.appendChild(elem);
            }

            XMLUtilities.saveXMLDocument(doc, fpauthFile);
        }
    }

}
