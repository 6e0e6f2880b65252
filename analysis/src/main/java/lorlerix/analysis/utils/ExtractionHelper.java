/*
 * Holds one process-wide folder for resources under NodeJsJavaScriptAST/: shouldExtract tells
 * whether the code runs from a jar, and getExtractionFolder unpacks them once and then returns the
 * same path.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public enum ExtractionHelper {
    INSTANCE;

    private static final String FOLDER = "NodeJsJavaScriptAST/";
    private Path extractionFolder;

    public boolean shouldExtract() {
        // The class file's URL has the jar protocol only when the class was loaded from inside a
        // jar.
        return "jar".equals(ExtractionHelper.class.getResource("ExtractionHelper.class").getProtocol());
    }

    /**
     * Copies the jar's NodeJsJavaScriptAST/ entries into a new temporary folder on the first call.
     */
    public synchronized Path getExtractionFolder() throws Exception {
        if (extractionFolder == null) {
            Path folder = Files.createTempDirectory("NodeJsJavaScriptAST");
            File jar = new File(ExtractionHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (JarFile jarFile = new JarFile(jar)) {
                for (JarEntry entry : Collections.list(jarFile.entries())) {
                    if (entry.getName().startsWith(FOLDER) && !entry.isDirectory()) {
                        // Strips the prefix, so NodeJsJavaScriptAST/lib/a.js lands at
                        // folder/lib/a.js. Directory entries are skipped, so parents are created
                        // here.
                        Path target = folder.resolve(entry.getName().substring(FOLDER.length()));
                        Files.createDirectories(target.getParent());
                        try (InputStream in = jarFile.getInputStream(entry)) {
                            Files.copy(in, target);
                        }
                    }
                }
            }
            // Set only after every entry is copied, so a failure leaves it null and the next call
            // starts again in a new temp folder.
            extractionFolder = folder;
        }
        return extractionFolder;
    }
}
