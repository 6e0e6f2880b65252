/*
 * Parses a JavaScript source file into a Rhino AST. It first runs a Node script on the original
 * file and reads the resulting source through WalaUtil, then parses a temporary copy of that
 * source with Rhino under the original file's name and hands the tree to LinesMapping. Finished
 * trees are cached per original file. Rhino syntax errors are not thrown; they are gathered in a
 * static map keyed by thread name and then source name, guarded by the Parser class lock.
 */
package lorlerix.analysis.rhino.babel.parser;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.ibm.wala.classLoader.ModuleEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.ExtractionHelper;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class Parser {
    private static final int DEFAULT_WALA_OFFSET = 7;

    /**
     * Thread name maps to source name, which maps to the error messages from that thread's parses.
     * Writes made in buildRhinoAst take the same class lock as the two static synchronized
     * accessors below.
     */
    public static Map<String, Map<String, Set<String>>> errors = new HashMap<>();
    /**
     * Keyed by the original file, holding at most 1000 trees. The loader in build runs only on a
     * miss, so a cached file is not converted again.
     */
    private static Cache<File, AstRoot> astCache = CacheBuilder.newBuilder().maximumSize(1000).build();
    private static ExtractionHelper extractionHelper = ExtractionHelper.INSTANCE;

    public static synchronized void errorstPut(String key, Map<String, Set<String>> value) {
        errors.put(key, value);
    }

    public static synchronized Map<String, Set<String>> errorsGet(String key) {
        return errors.get(key);
    }

    /**
     * Guava wraps a checked exception from the loader in an ExecutionException. The temporary copy
     * and newFile are always deleted afterwards. The map file is deleted only once its path has
     * been computed, which happens after a successful parse.
     */
    public static AstRoot build(File file, File newFile, File rootDir) throws Exception {
        return astCache.get(file, () -> {
            AstRoot build = null;

            Parser.run(file);

            ModuleEntry newSource = WalaUtil.getNodejsRequiredSourceModule(rootDir, newFile);
            Reader newSourceReader = new InputStreamReader(newSource.getInputStream());
            StringBuilder buffer = new StringBuilder();
            int ch;
            while ((ch = newSourceReader.read()) != -1) {
                // Reads one char at a time from the stream, using the platform's default charset.
                buffer.append((char) ch);
            }
            newSourceReader.close();

            // Temporary copy of the transpiled source, parsed by Rhino and removed afterwards
            File tempFile = File.createTempFile("______", "__EUA__" + newFile.getName(), newFile.getParentFile());
            String outmapping = null;

            try {
                try (BufferedWriter writer = Files.newBufferedWriter(tempFile.toPath())) {
                    writer.write(buffer.toString());
                }
                build = buildRhinoAst(tempFile.getCanonicalPath(), file.getName());
                // The map path is the original path without its extension plus "_transpiled.map",
                // e.g. /a/app.js becomes /a/app_transpiled.map.
                outmapping = file.getCanonicalPath().substring(0,  file.getCanonicalPath().lastIndexOf(".")) + "_transpiled.map";
                new LinesMapping(build, new File(outmapping), DEFAULT_WALA_OFFSET, rootDir);
            } catch (Exception ex) {
                LoggerQueueSingleton.getInstance().error(MessageCode.EUA110, "", file.toString() + " failed to convert", Parser.class);
                throw ex;
            } finally {
                tempFile.delete();
                newFile.delete();
                if (outmapping != null) {
                    new File(outmapping).delete();
                }
            }
            return build;
        });
    }

    /**
     * The source is passed in as joined lines, with shebangs already turned into comments. The
     * tree's source name is set to the file's directory plus sourceName with ".js" appended, so
     * the temporary file name does not show.
     */
    public static AstRoot buildRhinoAst(String file, String sourceName) throws IOException {
        String fileContent = String.join(System.lineSeparator(), getFileLines(file));

        AstRoot top = null;
        Reporter reporter = new Reporter();
        CompilerEnvirons compilerEnv = new CompilerEnvirons();
        compilerEnv.setErrorReporter(reporter);
        compilerEnv.setReservedKeywordAsIdentifier(true);
        // IDE mode lets Rhino record syntax errors through the reporter instead of stopping at the
        // first one.
        compilerEnv.setIdeMode(true);

        org.mozilla.javascript.Parser rhino = new org.mozilla.javascript.Parser(compilerEnv, compilerEnv.getErrorReporter());
        // Line numbering starts at 1.
        top = rhino.parse(fileContent, file, 1);
        if (sourceName.endsWith(".js")) {
            // "app.js" becomes "app"; a name not ending in ".js" is kept unchanged.
            sourceName = sourceName.split("\\.js")[0];
        }

        top.setSourceName(new File(new File(file).getParent(), sourceName + ".js").getCanonicalPath());

        new SourceNameChanger(top, sourceName);

        if (reporter.getErrors().size() > 0) {
            synchronized (Parser.class) {
                if (!errors.containsKey(Thread.currentThread().getName())) {
                    errors.put(Thread.currentThread().getName(), new HashMap<>());
                }
                if (!errors.get(Thread.currentThread().getName()).containsKey(sourceName)) {
                    errors.get(Thread.currentThread().getName()).put(sourceName, new HashSet<>());
                }

                errors.get(Thread.currentThread().getName()).get(sourceName).addAll(reporter.getErrors());
            }
        }
        return top;
    }

    /**
     * The Node script comes from the extraction folder when extraction is on, and otherwise from a
     * sibling directory resolved against the working directory. A non-zero exit throws with the
     * arguments as JSON, and on success the same file is returned.
     */
    public static File run(File file) throws Exception {
        String appdir = System.getProperty("user.dir");
        String javascriptParser;
        if(extractionHelper.shouldExtract()){
            javascriptParser = Paths.get(extractionHelper.getExtractionFolder().toString(),"javaScriptParser.js").toString();
        }else {
            javascriptParser = Paths.get("../NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath();
        }
        String[] args = {"node", javascriptParser, file.getCanonicalPath()};
        CommandLineProcess buildProcess = new CommandLineProcess(Paths.get(appdir).toAbsolutePath().toString(), args);

        int exitCode = buildProcess.execute();
        if (exitCode != 0) {
            throw new Exception("Can not run: " + new Gson().toJson(args));
        } else {
            return file;
        }
    }

    private static List<String> getFileLines(String file) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(file))
                .stream()
                .map(x -> commentShebangs(x))
                .collect(Collectors.toList());
        return lines;
    }

    /**
     * Prefixing "//" keeps a line such as "#!/usr/bin/env node" parseable by Rhino without
     * changing the line count.
     */
    private static String commentShebangs(String line) {
        if (line.startsWith("#!")) {
            return "//" + line;
        } else {
            return line;
        }
    }
}
