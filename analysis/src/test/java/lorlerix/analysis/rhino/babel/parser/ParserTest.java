/*
 * Tests Parser on small files in a JUnit temporary folder. It covers buildRhinoAst on plain
 * scripts with its per-thread error record, build with node transpiling and lines mapped back to
 * the original, and build's failure message. functionLines also checks that every function carries
 * the root's source name.
 */
package lorlerix.analysis.rhino.babel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

public class ParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String... lines) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    private static Map<String, Integer> functionLines(AstRoot ast) {
        Map<String, Integer> lines = new HashMap<>();
        ast.visit(node -> {
            if (node instanceof FunctionNode) {
                FunctionNode function = (FunctionNode) node;
                assertEquals(ast.getSourceName(), function.getSourceName());
                // If two functions share a name, the one visited last keeps the entry.
                lines.put(function.getName(), function.getLineno());
            }
            return true;
        });
        return lines;
    }

    @Test
    public void buildRhinoAstNamesTheAstAndKeepsSyntaxErrors() throws Exception {
        File good = write("nodejs-good.js", "#!/usr/bin/env node", "function f() {}");
        AstRoot ast = Parser.buildRhinoAst(good.getPath(), "nodejs-good.js");
        assertEquals(good.getCanonicalPath(), ast.getSourceName());
        assertEquals(Integer.valueOf(2), functionLines(ast).get("f"));
        String thread = Thread.currentThread().getName();
        assertTrue(Parser.errorsGet(thread) == null || !Parser.errorsGet(thread).containsKey("nodejs-good"));

        // A syntax error still yields an AST. The error is recorded under the current thread's
        // name and the name passed in, as a list of "message at line N" strings.
        File bad = write("bad.js", "var x = ;");
        assertNotNull(Parser.buildRhinoAst(bad.getPath(), "bad"));
        assertEquals("[syntax error at line 1]", Parser.errorsGet(thread).get("bad").toString());

        // Each of 20000 tasks gives its pool thread a unique name before parsing, so the errors
        // map should end with exactly 20000 parse- keys. A lost concurrent write, or a run past
        // the one-minute wait, lowers the count. Exceptions stay in the unread Futures and show
        // only as missing keys.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        for (int i = 0; i < 20000; i++) {
            String name = "parse-" + i;
            pool.submit(() -> {
                Thread.currentThread().setName(name);
                return Parser.buildRhinoAst(bad.getPath(), "bad");
            });
        }
        pool.shutdown();
        pool.awaitTermination(1, TimeUnit.MINUTES);
        assertEquals(20000, Parser.errors.keySet().stream().filter(name -> name.startsWith("parse-")).count());
    }

    @Test
    public void buildSetsTheOriginalLinesAndCachesTheAst() throws Exception {
        File file = write("app.js",
                "#!/usr/bin/env node",
                "import { readFile } from \"fs\";",
                "",
                "export class Greeter {",
                "    greet(name) {",
                "        const parts = [1, 2].map((n) => n * 2);",
                "        return `Hello ${name},",
                "you have ${parts.length}`;",
                "    }",
                "}",
                "",
                "function helper() {",
                "    let x = () => 1;",
                "    return x();",
                "}",
                "export default helper;");
        File newFile = new File(folder.getRoot(), "app_transpiled.js");
        AstRoot ast = Parser.build(file, newFile, folder.getRoot());
        assertEquals(file.getCanonicalPath(), ast.getSourceName());
        Map<String, Integer> lines = functionLines(ast);
        assertEquals(Integer.valueOf(5), lines.get("greet"));
        assertEquals(Integer.valueOf(12), lines.get("helper"));
        // Neither the transpiled file nor its map is left on disk.
        assertFalse(newFile.exists());
        assertFalse(new File(folder.getRoot(), "app_transpiled.map").exists());
        // A second build of the same file returns the very same AST object.
        assertSame(ast, Parser.build(file, newFile, folder.getRoot()));
    }

    @Test
    public void buildThrowsNamingTheNodeCommandOnASyntaxError() throws IOException {
        File file = write("broken.js", "let = ;");
        Exception error = assertThrows(Exception.class,
                () -> Parser.build(file, new File(folder.getRoot(), "broken_transpiled.js"), folder.getRoot()));
        // The message should quote the failed command as a JSON array starting with node.
        assertTrue(error.getMessage(), error.getMessage().contains("Can not run: [\"node\""));
    }
}
