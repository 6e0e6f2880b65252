/*
 * Parses each JavaScript path given as an argument with Parser.build, which writes a transpiled
 * copy beside it, then prints the AST's source name and each function's name and line. If one file
 * fails, its name and the error message are printed and the loop goes on.
 */
import java.io.File;

import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

import lorlerix.analysis.rhino.babel.parser.Parser;

/**
 * Prints the functions of each JavaScript file named on the command line, at their lines in that file.
 */
public class Example {
    public static void main(String[] args) {
        for (String name : args) {
            File file = new File(name).getAbsoluteFile();
            // replace swaps every ".js" in the name, so app.js becomes app_transpiled.js.
            File newFile = new File(file.getParentFile(), file.getName().replace(".js", "_transpiled.js"));
            try {
                AstRoot ast = Parser.build(file, newFile, file.getParentFile());
                System.out.println(ast.getSourceName());
                ast.visit(node -> {
                    if (node instanceof FunctionNode) {
                        System.out.println("  function " + ((FunctionNode) node).getName() + " at line " + node.getLineno());
                    }
                    return true;
                });
            } catch (Exception e) {
                System.out.println(name + ": " + e.getMessage());
            }
        }
    }
}
