package com.hihonor.idaptunnel.userview.parser;

import java.io.File;

/**
 * Implement this interface when you want to write your new Parser
 */
public interface LogFileParser {
    /**
     * These are the values getStatus returns. An implementation may report STATUS_PARSE_FAILED
     * before any parse has run, and both implementations here report STATUS_PARSE_END at the end
     * of a parse that returns an empty builder.
     */
    int STATUS_PARSE_BEGIN = 1;
    int STATUS_PARSE_END = 3;
    int STATUS_PARSE_FAILED = 4;

    /**
     * Parse binFile, and return a StringBuilder, whose inside need adding to-be-show strings.
     *
     * @param binFile bin LogFile
     * @return StringBuilder who append a serial of data
     */
    StringBuilder convertTo(File binFile);

    /**
     * While parse, get status, such as {@link #STATUS_PARSE_BEGIN
     * STATUS_PARSE_BEGIN}, {@link #STATUS_PARSE_END STATUS_PARSE_END}, or {@link #STATUS_PARSE_FAILED STATUS_PARSE_FAILED}.
     *
     * @return current status
     */
    int getStatus();

    /**
     * Set Listener, can ignore.
     *
     * @param parserListener Listener
     */
    void setListener(ParserListener parserListener);
}
