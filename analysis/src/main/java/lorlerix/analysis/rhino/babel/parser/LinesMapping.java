package lorlerix.analysis.rhino.babel.parser;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.ast.AstRoot;

/**
 * Sets each node of the AST to its line in the original file, read from the transpiled file's
 * version 3 source map. Nodes on lines with no mapping keep their line.
 */
public class LinesMapping {
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public LinesMapping(AstRoot ast, File mapFile, int offset, File rootDir) throws IOException {
        String mappings;
        try (Reader reader = Files.newBufferedReader(mapFile.toPath())) {
            mappings = JsonParser.parseReader(reader).getAsJsonObject().get("mappings").getAsString();
        }
        String[] lines = mappings.split(";", -1);
        // Transpiled line to original line, both counted from 1.
        Map<Integer, Integer> originalLines = new HashMap<>();
        // The original line is relative to the previous segment's, across all lines. A transpiled line
        // takes the line of its last segment: Babel's own code (a class's property keys) comes first.
        int originalLine = 0;
        for (int line = 0; line < lines.length; line++) {
            for (String segment : lines[line].split(",")) {
                List<Integer> fields = decode(segment);
                if (fields.size() >= 4) {
                    originalLine += fields.get(2);
                    originalLines.put(line + 1, originalLine + 1);
                }
            }
        }
        ast.visit(node -> {
            Integer mapped = originalLines.get(node.getLineno() - offset);
            if (mapped != null) {
                node.setLineno(mapped);
            }
            return true;
        });
    }

    /**
     * Decodes one segment's Base64 VLQ fields.
     */
    private static List<Integer> decode(String segment) {
        List<Integer> fields = new ArrayList<>();
        int value = 0;
        int shift = 0;
        for (char c : segment.toCharArray()) {
            int digit = BASE64.indexOf(c);
            value += (digit & 31) << shift;
            shift += 5;
            if ((digit & 32) == 0) {
                fields.add((value & 1) == 1 ? -(value >> 1) : value >> 1);
                value = 0;
                shift = 0;
            }
        }
        return fields;
    }
}
