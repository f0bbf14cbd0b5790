/*
 * Represents one XML element: its tag name, text, attributes and children. The setters are
 * package-private, so only code in this package builds the tree; other code reads it. Each
 * accessor locks on the item itself. The attribute map and child list are created lazily, so an
 * element with no attributes or no children keeps them null.
 */
package com.hihonor.common.xmlparser;

import com.hihonor.idaptunnel.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Xml元素节点信息结构类
 */
public class XmlItem {
    private static final String TAG = "XmlItem";
    /**
     * 标签的名字
     */
    private String mTagName = null;
    /**
     * 标签结束前的文本
     */
    private String mText = null;
    /**
     * 标签的属性集合
     */
    private Map<String, String> mPropMap = null;
    /**
     * 标签的子元素
     */
    private List<XmlItem> mChildItemList = null;

    /**
     * 设置标签的名字
     *
     * @param name 名字
     */
    synchronized void setTagName(String name) {
        mTagName = name;
    }

    /**
     * 获取标签的名字
     *
     * @return 标签名称
     */
    public synchronized String getTagName() {
        return mTagName;
    }

    /**
     * 设置标签结束前的文本
     *
     * @param text 文本
     */
    synchronized void setText(String text) {
        mText = text;
    }

    /**
     * 获取标签的文本
     *
     * @return 标签文本
     */
    public synchronized String getText() {
        return mText;
    }

    /**
     * 设置标签的属性
     *
     * @param key key值
     * @param value value具体值
     */
    synchronized void setProp(String key, String value) {
        // A null key or value is logged and dropped, so getProp returns null both for a missing
        // attribute and for one that was never stored.
        if ((key != null) && (value != null)) {
            if (mPropMap == null) {
                mPropMap = new HashMap<>(16);
            }
            mPropMap.put(key, value);
        } else {
            Logger.error(TAG, "setProp, key or value is null");
        }
    }

    /**
     * 获取标签的属性
     *
     * @param key key值
     * @return value具体值
     */
    public synchronized String getProp(String key) {
        // Returns null when the element had no attributes at all.
        return (mPropMap == null) ? null : mPropMap.get(key);
    }

    /**
     * 设置子标签
     *
     * @param childItem 子标签item
     */
    synchronized void setChildItem(XmlItem childItem) {
        // Null children are rejected, so iterating the list never yields null.
        if (childItem == null) {
            Logger.error(TAG, "setChildItem, childItem is null");
        } else {
            if (mChildItemList == null) {
                mChildItemList = new ArrayList<>(16);
            }
            mChildItemList.add(childItem);
        }
    }

    /**
     * 获取子标签列表
     *
     * @return 子标签列表
     */
    public synchronized List<XmlItem> getChildItemList() {
        // Returns the internal list itself, or null when there are no children, so callers must
        // check for null as UrlConfigXmlParser does.
        return mChildItemList;
    }
}
