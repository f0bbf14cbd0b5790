/*
 * Maps log file names to parser classes listed in an XML file on the system partition, builds a
 * parser by reflection and relays that parser's progress callbacks. The static entry list is
 * filled by init, which the private constructor runs when getInstance first creates the singleton.
 * Each entry holds a file name regex, a class name and a native library name. isBinFile and
 * createLogFileParser test a name against the entries in file order and use the first full match.
 * A created parser gets this provider as its listener, so its begin, end and failure events, and
 * the provider's own lookup failures, reach each listener in mParserListeners.
 */
package com.hihonor.idaptunnel.userview.parser;

import android.util.Xml;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogFileParserProvider implements ParserListener {
    private static final String TAG = "LogFileParserProvider";
    private static final String XML_TAG_BINPARSER = "BinParser";
    private static final String XML_ATTR_FILENAME = "fileName";
    private static final String XML_ATTR_NATIVELIB = "nativeLib";
    private static final String PATH_BIN_FILE_PARSER = "/system/etc/hiview/binary_file_parser.xml";
    private static LogFileParserProvider sInstance = null;
    /**
     * Shared by all callers and appended to by each init call, so calling init twice lists the
     * file twice; because lookups stop at the first match, repeated entries do not change which
     * one is chosen.
     */
    private static List<ParserParam> sParserParams = new ArrayList<ParserParam>(16);
    /**
     * Iteration works on a snapshot, so a listener added or removed while a callback is running
     * does not break the dispatch loops below.
     */
    private List<ParserListener> mParserListeners = new CopyOnWriteArrayList<ParserListener>();

    private LogFileParserProvider() {
        init();
    }

    /**
     * Synchronized so that two threads calling this first at the same time create one instance and
     * read the configuration once.
     */
    public static synchronized LogFileParserProvider getInstance() {
        if (sInstance == null) {
            sInstance = new LogFileParserProvider();
        }
        return sInstance;
    }

    public static void init() {
        initParsersConfigFromXml();
    }

    /**
     * Uses matches(), so the pattern must cover the whole name: with a pattern of ".*\.bin",
     * "a.bin" is a binary file but "a.bin.gz" is not. Each pattern is compiled again on every
     * call.
     */
    public boolean isBinFile(String fileName)  {
        if (fileName == null || fileName.length() < 1) {
            return false;
        }

        for (ParserParam param : sParserParams) {
            Pattern pattern = Pattern.compile(param.getFileName());
            // subSequence(0, length()) is the whole name, so this matches the full string.
            Matcher matcher = pattern.matcher(fileName.subSequence(0, fileName.length()));
            if (matcher.matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null or empty names are reported with a null file, and unmatched names with a File built
     * from the name. When loading the class fails, null is returned and the failure is only
     * logged, with no onFailed call.
     */
    public LogFileParser createLogFileParser(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            onFailed(null, "file name is invalid");
            return null;
        }
        ParserParam parserParam = findParserParam(fileName);
        if (parserParam == null) {
            onFailed(new File(fileName), "file name not matched");
            return null;
        }
        return loadLogFileParser(parserParam);
    }

    /**
     * Same test as isBinFile but returns the entry itself, so when several patterns match, the one
     * listed first in the XML decides the parser class.
     */
    private ParserParam findParserParam(String fileName) {
        if (fileName == null || fileName.length() < 1) {
            return null;
        }

        for (ParserParam param : sParserParams) {
            Pattern pattern = Pattern.compile(param.getFileName());
            Matcher matcher = pattern.matcher(fileName.subSequence(0, fileName.length()));
            if (matcher.matches()) {
                return param;
            }
        }

        return null;
    }

    /**
     * Loads the class with this class's loader, creates it through a public no-argument
     * constructor, and accepts it only if it is a LogFileParser. Each failure is logged and gives
     * null.
     */
    private LogFileParser loadLogFileParser(ParserParam parserParam) {
        LogFileParser logFileParser = null;
        Object objectParser = null;
        ClassLoader loader = LogFileParserProvider.class.getClassLoader();
        if (parserParam == null || loader == null) {
            return null;
        }
        String parserClassName = parserParam.getClassName();
        Class<?> classObject = null;
        try {
            classObject = loader.loadClass(parserClassName);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "ClassNotFoundException.");
            return null;
        }
        Constructor<?> constructor = null;
        // getConstructors lists only public constructors, so a class whose no-argument constructor
        // is not public is rejected here.
        for (Constructor<?> c : classObject.getConstructors()) {
            if (c.getParameterTypes().length == 0) {
                constructor = c;
                break;
            }
        }
        if (constructor == null) {
            Logger.error(TAG, "No zero-arg constructor found for " + parserClassName);
            return null;
        }
        try {
            objectParser = constructor.newInstance();
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "IllegalAccessException.");
            return null;
        } catch (InstantiationException e) {
            Logger.error(TAG, "InstantiationException.");
            return null;
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "InvocationTargetException.");
            return null;
        }
        if (!(objectParser instanceof LogFileParser)) {
            Logger.error(TAG, "Not a LogFileParser class.");
            return null;
        }
        logFileParser = (LogFileParser) objectParser;
        // Routes the parser's callbacks through onBegin, onEnd and onFailed below.
        logFileParser.setListener(this);
        // Only native parsers receive the library name. It is null when the XML element has no
        // nativeLib attribute.
        if (logFileParser instanceof LogFileNativeParser) {
            ((LogFileNativeParser) logFileParser).setNativeLib(parserParam.getNativeLib());
        }
        return logFileParser;
    }

    /**
     * Reads the file as UTF-8. Every BinParser start tag adds one entry: its fileName and
     * nativeLib attributes, with the element text as the class name. A missing file only logs and
     * leaves the list as it was.
     */
    private static void initParsersConfigFromXml() {
        InputStreamReader inReader = null;
        FileInputStream inStream = null;
        File configFile = new File(PATH_BIN_FILE_PARSER);

        if (!configFile.exists()) {
            Logger.error(TAG, "binary_file_parser.xml isn't exist");
            return;
        }

        try {
            inStream = new FileInputStream(configFile);
            inReader = new InputStreamReader(inStream, "UTF-8");
            XmlPullParser parser = Xml.newPullParser();
            if (parser == null) {
                Logger.error(TAG, "newPullParser null");
                return;
            }
            parser.setInput(inReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals(XML_TAG_BINPARSER)) {
                            String fileName = parser.getAttributeValue(null, XML_ATTR_FILENAME);
                            String nativeLib = parser.getAttributeValue(null, XML_ATTR_NATIVELIB);
                            // nextText leaves the parser on the element's end tag, so the next()
                            // below moves past the whole element.
                            String className = parser.nextText();
                            sParserParams.add(new ParserParam(fileName, className, nativeLib));
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException ex) {
            Logger.error(TAG, "XmlPullParserException in initParsersConfigFromXml.");
        } catch (IOException ex) {
            Logger.error(TAG, "IOException in initParsersConfigFromXml.");
        } finally {
            // Entries added before a parse or IO error stay in the list, so a broken file can
            // leave a partial configuration.
            FileUtils.safeClose(inStream);
            FileUtils.safeClose(inReader);
        }
    }

    @Override
    public void onBegin(File parsingFile) {
        // Locking on this delivers events from parsers running on different threads one at a time.
        synchronized (this) {
            for (ParserListener listener : mParserListeners) {
                listener.onBegin(parsingFile);
            }
        }
    }

    @Override
    public void onEnd(File parsingFile) {
        synchronized (this) {
            for (ParserListener listener : mParserListeners) {
                listener.onEnd(parsingFile);
            }
        }
    }

    @Override
    public void onFailed(File parsingFile, String failedInfo) {
        synchronized (this) {
            for (ParserListener listener : mParserListeners) {
                listener.onFailed(parsingFile, failedInfo);
            }
        }
    }

    /**
     * One configuration entry. The "" defaults are always replaced by the constructor arguments,
     * which can be null when an XML attribute is missing.
     */
    static class ParserParam {
        private String mFileName = "";
        private String mClassName = "";
        private String mNativeLib = "";
        ParserParam(String fileName, String className, String nativeLib) {
            mFileName = fileName;
            mClassName = className;
            mNativeLib = nativeLib;
        }

        public String getFileName() {
            return mFileName;
        }

        public String getClassName() {
            return mClassName;
        }

        public String getNativeLib() {
            return mNativeLib;
        }
    }
}
