/*
 * Decides whether logs may be uploaded. It first refreshes a shared model of device country,
 * language, both SIM countries, build type, cust version and country code, then tests that model
 * against sections of the server protocol XML. isAllowUpload must run the refresh before the
 * strategy, because the single model object is reused across calls. The checks run in a fixed
 * order, and every return from the strategy methods reports a status and reason through
 * CommonsUtils. A device with country code 999 whose whitelist item has needExcluded equal to "1"
 * goes on to a second stage: it is rejected for a prohibited locale, a prohibited SIM country, or
 * when both SIM countries are empty.
 */
package com.hihonor.common.controller;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.common.constants.CommonConstant;
import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.common.xmlparser.XmlItem;
import com.hihonor.common.xmlparser.XmlParserGenerator;
import com.hihonor.idaptunnel.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传策略的总控制类
 *
 */
public class HiViewUploadTacticsController {
    private static final String TAG = "HiViewUploadTacticsController";

    private static HiViewUploadTacticsController instance;

    /**
     * Marker compared with an item's needExcluded attribute using equals, so "1" matches but " 1"
     * does not.
     */
    private String needExcluded = "1";

    /**
     * Single model shared by all calls; each refresh overwrites its fields in place.
     */
    private UploadTacticsModel uploadTacticsModel = new UploadTacticsModel();

    private HiViewUploadTacticsController() {
    }

    public static synchronized HiViewUploadTacticsController getInstance() {
        if (instance == null) {
            instance = new HiViewUploadTacticsController();
        }
        return instance;
    }

    /**
     * 更新模型参数，执行上传策略
     *
     */
    public boolean isAllowUpload() {
        // The refresh must come first so the strategy sees current device data. When no context is
        // set the refresh is skipped, and the previous values, or nulls on a first call, are
        // evaluated.
        updateTacticsModel();
        return uploadStrategy();
    }

    private String getVersion() {
        // Any version type other than VERSION_COMMERCIAL, including VERSION_BETA, maps to the Beta
        // tag. That tag names the XML section that holds the whitelist.
        return CommonsUtils.getVersionType() == CommonConstant.VERSION_COMMERCIAL ? CommonConstant.COMMERCIAL_TAG
            : CommonConstant.BETA_TAG;
    }

    private void updateTacticsModel() {
        // 更新模型打参数
        Context appContext = CommonsUtils.getCommonContext();
        // Returning here leaves every model field as set by the last successful refresh.
        if (appContext == null) {
            Logger.error(TAG, "appContext is null,please set context");
            return;
        }

        uploadTacticsModel.setLocalCountry(CommonsUtils.getDeviceCountry(appContext));
        uploadTacticsModel.setLocalLanguage(CommonsUtils.getDeviceLanguage(appContext));
        uploadTacticsModel.setPrimarySimCardCountry(CommonsUtils.getSimCountryIso(appContext, CommonConstant.SIM1));
        uploadTacticsModel.setSecondarySimCardCountry(CommonsUtils.getSimCountryIso(appContext, CommonConstant.SIM2));
        uploadTacticsModel.setVersion(getVersion());
        uploadTacticsModel.setCustVersion(CommonsUtils.getCustVersion());
        // The country code is stored as optbVersion; the strategy compares it with ERROR_VERSION
        // ("-1") and GENERAL_VERSION ("999").
        uploadTacticsModel.setOptbVersion(CommonsUtils.getCountryCode());
    }

    /**
     *
     * 上传策略
     *
     * @return true 或 false
     */
    private boolean uploadStrategy() {
        if (this.uploadTacticsModel == null) {
            Logger.error(TAG, "uploadTacticsModel not init");
            CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_UNUSUAL,
                CommonsUtils.ALLOW_UPLOAD_REASON_NOT_INIT);
            return false;
        }
        Logger.info(TAG, uploadTacticsModel.toString());

        // 条件1 判断国家码是否合法
        if (CommonConstant.ERROR_VERSION.equals(uploadTacticsModel.getOptbVersion())) {
            Logger.error(TAG, "optbCode is ", CommonConstant.ERROR_VERSION);
            CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_UNUSUAL,
                CommonsUtils.ALLOW_UPLOAD_REASON_ERROR_VERSION);
            return false;
        }

        // The whitelist is the child list of the Commercial or Beta element. A missing element
        // yields an empty list, which the next check rejects.
        List<XmlItem> xmlItemList = getConfigFromXmlWithFlag(this.uploadTacticsModel.getVersion());

        // 判断xml文件，从白名单中获取对应的国家码或custVersionCode
        if (xmlItemList == null || xmlItemList.size() < 1) {
            Logger.error(TAG, "not find the tag from xml,tag:", uploadTacticsModel.getVersion());
            CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_UNUSUAL,
                CommonsUtils.ALLOW_UPLOAD_REASON_VERSION_NOT_FIND);
            return false;
        }
        // For code 999 the cust version is matched against each item's locale attribute; any other
        // code is matched against the code attribute. For example, code "123" needs an item with
        // code="123", while code 999 with cust version "xx" needs locale="xx", case-insensitively.
        boolean isDefaultVersion = CommonConstant.GENERAL_VERSION.equals(uploadTacticsModel.getOptbVersion());
        // 通常版本
        XmlItem countryItem = (!isDefaultVersion)
            ? getItemFromXml(xmlItemList, CommonConstant.CODE, uploadTacticsModel.getOptbVersion())
            : getItemFromXml(xmlItemList, CommonConstant.LOCALE, uploadTacticsModel.getCustVersion());
        // 条件2 判断国家码或者custcver是否在白名单列表中
        if (countryItem == null) {
            Logger.error(TAG, "countryCode or custCVersionCode is not in white list");
            CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_UNUSUAL,
                CommonsUtils.ALLOW_UPLOAD_REASON_NOT_IN_WHITE_LIST);
            return false;
        }

        // Only a 999 device whose matched item has needExcluded="1" faces the prohibited checks.
        // Every other whitelisted device is allowed here.
        if (isDefaultVersion && needExcluded.equals(countryItem.getProp(CommonConstant.NEED_EXCLUDED))) {
            // optbVersion是999且排除项为1
            return uploadStrategyByProhibited();
        }
        Logger.info(TAG, "optb and custVersion are suitable,allow upload");
        CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_NORMAL,
            CommonsUtils.ALLOW_UPLOAD_REASON_OPTB_CUSTVERSION_ALLOW);
        return true;
    }

    private boolean uploadStrategyByProhibited() {
        // 从ProhibitedxmlItemList中获取到对应的语言和国家的条件
        List<XmlItem> prohibitedxmlItemList = getConfigFromXmlWithFlag(CommonConstant.PROHIBITED);
        // With no Prohibited section there is nothing to exclude, so upload is allowed.
        if (prohibitedxmlItemList == null || prohibitedxmlItemList.size() == 0) {
            Logger.info(TAG, "the prohibited list is null, allow upload");
            CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_NORMAL,
                CommonsUtils.ALLOW_UPLOAD_REASON_PROHIBITED_LIST_NULL);
            return true;
        }

        // Checks run in this order: locale, SIM1, SIM2, then both SIMs empty. The first failing
        // check decides the reported reason.
        if (isLocaleInProhibited(prohibitedxmlItemList)) {
            Logger.error(TAG, "the isoLang and isoCountry are in Prohibited list");
            CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_UNUSUAL,
                CommonsUtils.ALLOW_UPLOAD_REASON_ISO_LAN_COUNTRY_PROHIBITED);
            return false;
        }
        // 判断sim卡index1所在国家是否在禁止名单内
        if (isSimCardCountryInProhibited(prohibitedxmlItemList, uploadTacticsModel.getPrimarySimCardCountry())) {
            Logger.error(TAG, "the isoCountry1 is in Prohibited list");
            CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_UNUSUAL,
                CommonsUtils.ALLOW_UPLOAD_REASON_ISO_COUNTRY_ONE_PROHIBITED);
            return false;
        }
        // 判断sim卡index2所在国家是否在禁止名单内
        if (isSimCardCountryInProhibited(prohibitedxmlItemList, uploadTacticsModel.getSecondarySimCardCountry())) {
            Logger.error(TAG, "the isoCountry2 is in Prohibited list");
            CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_UNUSUAL,
                CommonsUtils.ALLOW_UPLOAD_REASON_ISO_COUNTRY_TWO_PROHIBITED);
            return false;
        }
        // 条件3 双卡所在国家都为空
        if (TextUtils.isEmpty(uploadTacticsModel.getPrimarySimCardCountry())
            && TextUtils.isEmpty(uploadTacticsModel.getSecondarySimCardCountry())) {
            Logger.error(TAG, "the isoCountry1 and isoCountry2 are null");
            CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_UNUSUAL,
                CommonsUtils.ALLOW_UPLOAD_REASON_ISO_COUNTRY_NULL);
            return false;
        }
        // Reached only when nothing matched the prohibited list and at least one SIM country is
        // known.
        CommonsUtils.reportAllowUploadStatusEvent(CommonsUtils.ALLOW_UPLOAD_STATUS_NORMAL,
            CommonsUtils.ALLOW_UPLOAD_REASON_ALL_CONDITION_SUITABLE);
        Logger.info(TAG, "all condition is suitable,allow upload");
        return true;
    }

    private List<XmlItem> getConfigFromXmlWithFlag(String tag) {
        // A new parser is built on each call, so one strategy run that reaches the prohibited
        // stage parses the file twice.
        String serverConfigFile = CommonsUtils.getConfigXmlByName(CommonConstant.XML_SERVER_PROTOCOL);
        XmlParserGenerator serverProp = new XmlParserGenerator(serverConfigFile);
        XmlItem xmlItem = serverProp.getChildItem(tag);
        List<XmlItem> childItemList;
        if (xmlItem == null) {
            Logger.error(TAG, "xmlItem of TAG = ", tag, ", is empty");
            childItemList = new ArrayList<>(0);
        } else {
            // The child list is returned as the parser holds it; both callers check for null and
            // empty before use.
            childItemList = xmlItem.getChildItemList();
        }
        return childItemList;
    }

    private XmlItem getItemFromXml(List<XmlItem> xmlItemList, String xmlTag, String paramValue) {
        // An empty tag or value never matches, so a missing country code or cust version fails the
        // whitelist check.
        if (TextUtils.isEmpty(xmlTag) || TextUtils.isEmpty(paramValue)) {
            return null;
        }
        for (XmlItem xmlItem : xmlItemList) {
            // The first item whose attribute equals paramValue, ignoring case, is returned and
            // later items are skipped. An item lacking the attribute yields null, which
            // equalsIgnoreCase treats as no match.
            if (paramValue.equalsIgnoreCase(xmlItem.getProp(xmlTag))) {
                return xmlItem;
            }
        }
        return null;
    }

    private boolean isLocaleInProhibited(List<XmlItem> prohibitedxmlItemList) {
        boolean result = false;
        // Without both a language and a country, the locale rule cannot match.
        if (TextUtils.isEmpty(uploadTacticsModel.getLocalLanguage())
            || TextUtils.isEmpty(uploadTacticsModel.getLocalCountry())) {
            return false;
        }

        // 语言和国家都匹配的话才为true
        for (XmlItem xmlItem : prohibitedxmlItemList) {
            // Both attributes must match on the same item: language "en" with country "XX" is
            // prohibited only if a single item lists both.
            if (uploadTacticsModel.getLocalLanguage().equalsIgnoreCase(xmlItem.getProp(CommonConstant.ISOLANG))
                && uploadTacticsModel.getLocalCountry().equalsIgnoreCase(xmlItem.getProp(CommonConstant.ISOCOUNTRY))) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isSimCardCountryInProhibited(List<XmlItem> itemList, String simCardCountry) {
        // 判断各自sim卡对应的国家是否在禁止名单内
        boolean result = false;
        // An empty SIM country never matches here; the caller handles the case where both are
        // empty separately.
        if (TextUtils.isEmpty(simCardCountry)) {
            return false;
        }
        for (XmlItem xmlItem : itemList) {
            if (simCardCountry.equalsIgnoreCase(xmlItem.getProp(CommonConstant.ISOCOUNTRY))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Non-static inner class holding whatever the CommonsUtils calls returned during a refresh,
     * nulls included, with no validation.
     */
    private class UploadTacticsModel {
        /**
         * 当前的运行时的版本标识,Commercial or Beta
         */
        private String version;
        /**
         * 国家码
         */
        private String optbVersion;

        /**
         * 定制版本号
         */
        private String custVersion;

        /**
         * 当前所在的国家
         */
        private String localCountry;

        /**
         * 当前设备语言
         */
        private String localLanguage;

        /**
         * sim1所在国家
         */
        private String primarySimCardCountry;

        /**
         * sim2所在国家
         */
        private String secondarySimCardCountry;

        public String getVersion() {
            return version;
        }

        public String getOptbVersion() {
            return optbVersion;
        }

        public String getCustVersion() {
            return custVersion;
        }

        public String getLocalCountry() {
            return localCountry;
        }

        public String getLocalLanguage() {
            return localLanguage;
        }

        public String getPrimarySimCardCountry() {
            return primarySimCardCountry;
        }

        public String getSecondarySimCardCountry() {
            return secondarySimCardCountry;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setOptbVersion(String optbVersion) {
            this.optbVersion = optbVersion;
        }

        public void setCustVersion(String custVersion) {
            this.custVersion = custVersion;
        }

        public void setLocalCountry(String localCountry) {
            this.localCountry = localCountry;
        }

        public void setLocalLanguage(String localLanguage) {
            this.localLanguage = localLanguage;
        }

        public void setPrimarySimCardCountry(String primarySimCardCountry) {
            this.primarySimCardCountry = primarySimCardCountry;
        }

        public void setSecondarySimCardCountry(String secondarySimCardCountry) {
            this.secondarySimCardCountry = secondarySimCardCountry;
        }

        @Override
        public String toString() {
            // Called when the model is logged at the start of each strategy run.
            final StringBuilder sb = new StringBuilder();
            sb.append("UploadTacticsModel{");
            sb.append("version='").append(version).append('\'');
            sb.append(", optbVersion='").append(optbVersion).append('\'');
            sb.append(", custCVersion='").append(custVersion).append('\'');
            sb.append(", localCountry='").append(localCountry).append('\'');
            sb.append(", localLanguage='").append(localLanguage).append('\'');
            sb.append(", primarySimCardCountry='").append(primarySimCardCountry).append('\'');
            sb.append(", secondarySimCardCountry='").append(secondarySimCardCountry).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
