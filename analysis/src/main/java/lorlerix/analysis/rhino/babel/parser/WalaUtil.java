/*
 * Builds a WALA source module whose content is the file wrapped like a Node.js module: a stub
 * module, __filename and __dirname, a require that returns an empty object, and a call that passes
 * them in. The wrapped text is read and built once, when the module is made, and then served from
 * memory.
 */
package lorlerix.analysis.rhino.babel.parser;

import com.google.gson.Gson;
import com.ibm.wala.classLoader.ModuleEntry;
import com.ibm.wala.classLoader.SourceFileModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class WalaUtil {

    /**
     * The file wrapped as a Node.js module: seven lines before the file's first line (Parser's
     * offset), then the file unchanged, then the closing line.
     */
    public static ModuleEntry getNodejsRequiredSourceModule(File rootDir, File file) throws IOException {
        Gson gson = new Gson();
        // Both paths are canonical, so links and ".." resolve the same way. For example, root /a
        // and file /a/lib/x.js give lib/x.js with parent lib. A file directly in the root has no
        // parent and gets an empty __dirname.
        Path relative = rootDir.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath());
        Path parent = relative.getParent();
        // Gson writes each path as a quoted, escaped string literal.
        String wrapped = "var module = {exports: {}};\n"
                + "var __filename = " + gson.toJson(relative.toString()) + ";\n"
                + "var __dirname = " + gson.toJson(parent == null ? "" : parent.toString()) + ";\n"
                + "function require(id) {\n"
                + "    return {};\n"
                + "}\n"
                + "(function (exports, require, module, __filename, __dirname) {\n"
                + Files.readString(file.toPath())
                + "\n}).call(module.exports, module.exports, require, module, __filename, __dirname);\n";
        byte[] bytes = wrapped.getBytes(StandardCharsets.UTF_8);
        return new SourceFileModule(file, file.getName(), null) {
            @Override
            public InputStream getInputStream() {
                // Each call returns a new stream over the same bytes, so the module can be read
                // again.
                return new ByteArrayInputStream(bytes);
            }
        };
    }
}
