package lorlerix.analysis.utils;

public enum MessageCode {
    /**
     * A file failed to convert.
     */
    EUA110
}
