/*
 * Loads region entries from the XML config file area_config.xml into a list of AreaInfo objects
 * and looks them up by code or locale. One shared instance, created lazily by getInstance, holds
 * the list. getAreaInfoList parses the file on first use through getAreaInfos, which walks the
 * pull-parser events and hands each start tag to parseStartTag. findAreaInfo then searches that
 * cached list.
 */
package com.hihonor.idaptunnel.userview.model;

import android.text.TextUtils;
import android.util.Xml;

import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.bean.AreaInfo;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * provides methods of operating area_config.xml
 *
 */
public class AreaConfigGenerator {

    private static final String TAG = AreaConfigGenerator.class.getSimpleName();

    /**
     * Lazily created shared instance; getInstance is synchronized, so concurrent first calls build
     * only one.
     */
    private static AreaConfigGenerator areaConfigGenerator;

    /**
     * Stays null until getAreaInfoList first runs, then is reused by every later call, even when
     * parsing produced an empty or partial list.
     */
    private List<AreaInfo> areaInfoList;

    private AreaConfigGenerator() {
    }

    public static synchronized AreaConfigGenerator getInstance() {
        if (areaConfigGenerator == null) {
            areaConfigGenerator = new AreaConfigGenerator();
        }
        return areaConfigGenerator;
    }

    /**
     * Gets InfoList of Area
     *
     * @return List
     */
    public List<AreaInfo> getAreaInfoList() {
        if (areaInfoList == null) {
            // If this path names no existing file, getAreaInfos returns an empty list, and that
            // list is still cached, so the file is not retried.
            File file = new File(CommonsUtils.getConfigXmlByName("area_config.xml"));
            areaInfoList = getAreaInfos(file);
        }
        return areaInfoList;
    }

    /**
     * construct List<AreaInfo> from XmlPullParser
     *
     * @param file file
     * @return list
     */
    public List<AreaInfo> getAreaInfos(File file) {
        // Entries are appended in document order, so findAreaInfo returns the first match in file
        // order.
        List<AreaInfo> list = new ArrayList<>(16);
        FileInputStream inputStream = null;
        InputStreamReader reader = null;
        try {
            // A null or absent file gives an empty list rather than null, so callers can iterate
            // without a null check.
            if (file == null || !file.exists()) {
                Logger.error(TAG, "getAreaInfos file isn't exist");
                return new ArrayList<>(0);
            }

            inputStream = new FileInputStream(file);
            reader = new InputStreamReader(inputStream, "UTF-8");
            XmlPullParser xmlParser = Xml.newPullParser();

            // 从pull中获取节点
            if (xmlParser == null) {
                Logger.error(TAG, "getAreaInfos pullParser == null");
                return new ArrayList<>(0);
            }

            xmlParser.setInput(reader);
            int event = xmlParser.getEventType();
            // START_DOCUMENT and END_TAG are skipped, each START_TAG goes to parseStartTag, and
            // text and other events just advance with next() until END_DOCUMENT.
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xmlParser.getName();
                if ((event == XmlPullParser.START_DOCUMENT) || (event == XmlPullParser.END_TAG)) {
                    event = xmlParser.next();
                    continue;
                }
                if (event == XmlPullParser.START_TAG) {
                    parseStartTag(name, list, xmlParser);
                }
                event = xmlParser.next();
            }
        } catch (IOException exception) {
            Logger.error(TAG, "getAreaInfos in getAreaInfos.");
        } catch (XmlPullParserException ex) {
            Logger.error(TAG, "getAreaInfos in getAreaInfos.");
        } finally {
            FileUtils.safeClose(inputStream);
            FileUtils.safeClose(reader);
        }
        return list;
    }

    /**
     * Only start tags named exactly Region produce an entry, and other elements are ignored. A
     * missing attribute leaves its field null, because getAttributeValue returns null when the
     * attribute is absent.
     */
    private void parseStartTag(String startTagName, List<AreaInfo> list, XmlPullParser xmlParser) {
        if ("Region".equals(startTagName)) {
            AreaInfo areaInfo = new AreaInfo();
            // xml文件中是属性，通过getAttributeValue获得属性值
            areaInfo.setName(xmlParser.getAttributeValue(null, "name"));
            areaInfo.setLocale(xmlParser.getAttributeValue(null, "locale"));
            areaInfo.setCode(xmlParser.getAttributeValue(null, "code"));
            areaInfo.setMcc(xmlParser.getAttributeValue(null, "mcc"));
            areaInfo.setContinent(xmlParser.getAttributeValue(null, "continent"));
            areaInfo.setIsoLang(xmlParser.getAttributeValue(null, "isoLang"));
            areaInfo.setIsoCountry(xmlParser.getAttributeValue(null, "isoCountry"));
            areaInfo.setCfgServerDomain(xmlParser.getAttributeValue(null, "cfgServerDomain"));
            list.add(areaInfo);
        }
    }

    /**
     * Finds the area info matching the given code or locale
     *
     * @param param         code or locale to look for
     * @param isCountryCode true to match the code, false to match the locale
     * @return AreaInfo, or null if none matches
     */
    public AreaInfo findAreaInfo(String param, boolean isCountryCode) {
        if (TextUtils.isEmpty(param)) {
            return null;
        }

        List<AreaInfo> entityList = getAreaInfoList();
        if (entityList == null || entityList.size() < 1) {
            return null;
        }

        // Linear, case-sensitive scan that returns the first exact match. Example: with entries
        // coded A then B, findAreaInfo("B", true) skips A and returns B, while passing false
        // compares locales instead.
        for (AreaInfo entity : entityList) {
            if (isCountryCode) {
                if (param.equals(entity.getCode())) {
                    return entity;
                }
                continue;
            }
            if (param.equals(entity.getLocale())) {
                return entity;
            }
        }

        return null;
    }

}
