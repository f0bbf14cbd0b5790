package com.hihonor.idaptunnel.userview.parser;

/**
 * Parse progress callbacks. LogFileParserProvider implements this to relay events from the parsers
 * it creates.
 */
public interface ParserListener {
    /**
     * Invoked by parser when begining parse file
     *
     * @param parsingFile parsing file
     */
    public void onBegin(java.io.File parsingFile);

    /**
     * Invoked by parser when parsing file sucessfully
     *
     * @param parsingFile parsing file
     */
    public void onEnd(java.io.File parsingFile);

    /**
     * Invoked by parser when failed to parse the file
     *
     * @param parsingFile parsing file
     * @param errorInfo error information
     */
    public void onFailed(java.io.File parsingFile, String errorInfo);
}
