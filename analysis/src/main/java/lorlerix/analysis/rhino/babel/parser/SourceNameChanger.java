package lorlerix.analysis.rhino.babel.parser;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

/**
 * Gives every function node the source name of its root, in place of the parsed temp file's name.
 */
public class SourceNameChanger implements NodeVisitor {
    private final String sourceName;

    public SourceNameChanger(AstRoot top, String sourceName) {
        this.sourceName = top.getSourceName();
        top.visit(this);
    }

    @Override
    public boolean visit(AstNode node) {
        if (node instanceof FunctionNode) {
            ((FunctionNode) node).setSourceName(sourceName);
        }
        return true;
    }
}
