/*
 * Reads one XML file with a pull parser into a tree of XmlItem nodes when the object is built,
 * then keeps only the root. While parsing, a stack holds the elements still open: each start tag
 * becomes an item, is added as a child of the item on top of the stack (or becomes the root when
 * the stack is empty), and is pushed; its end tag pops it. Trimmed, non-blank text goes to the
 * item on top. Any read, parse or runtime failure is logged by exception class name and leaves a
 * null root, so getXmlItem and getChildItem then return null.
 */
package com.hihonor.common.xmlparser;

import android.util.Xml;

import com.hihonor.idaptunnel.common.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Xml文件解析类, 将整个文件读成XmlItem树
 */
public class XmlParserGenerator {
    private static final String TAG = "XmlParserGenerator";

    private final XmlItem mRootItem;

    /**
     * 构造方法, 解析指定路径的xml文件
     *
     * @param absolutePath xml文件的绝对路径
     */
    public XmlParserGenerator(String absolutePath) {
        // The file is parsed only once, here, so later changes to it are not seen by this object.
        mRootItem = parse(absolutePath);
    }

    /**
     * 获取根标签
     *
     * @return 根标签, 文件不存在或格式错误时为null
     */
    public XmlItem getXmlItem() {
        return mRootItem;
    }

    /**
     * 深度优先查找第一个指定名字的标签
     *
     * @param tag 标签名字
     * @return 找到的标签, 没有时为null
     */
    public XmlItem getChildItem(String tag) {
        if (tag == null) {
            return null;
        }
        // When parsing failed, mRootItem is null and findItem returns null at once.
        return findItem(mRootItem, tag);
    }

    /**
     * Searches pre-order: an item is tested before its children, and children in list order, so
     * the first match in document order wins, including the root itself.
     */
    private static XmlItem findItem(XmlItem item, String tag) {
        if (item == null) {
            return null;
        }
        if (tag.equals(item.getTagName())) {
            return item;
        }
        List<XmlItem> children = item.getChildItemList();
        if (children != null) {
            for (XmlItem child : children) {
                XmlItem found = findItem(child, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static XmlItem parse(String absolutePath) {
        if (absolutePath == null) {
            return null;
        }
        // try-with-resources closes the stream on every path, including the catch branch below.
        try (InputStream in = new FileInputStream(absolutePath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            Deque<XmlItem> openItems = new ArrayDeque<>();
            XmlItem root = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    XmlItem item = new XmlItem();
                    item.setTagName(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        item.setProp(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // The stack is empty only before the first start tag, so that tag becomes the
                    // root.
                    if (openItems.isEmpty()) {
                        root = item;
                    } else {
                        openItems.peek().setChildItem(item);
                    }
                    openItems.push(item);
                } else if (event == XmlPullParser.TEXT && !openItems.isEmpty()) {
                    String text = parser.getText().trim();
                    if (!text.isEmpty()) {
                        openItems.peek().setText(text);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // For input the parser accepts, every end tag matches an item pushed by its
                    // start tag, so the stack is not empty here.
                    openItems.pop();
                }
                event = parser.next();
            }
            return root;
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            Logger.error(TAG, "parse xml failed: ", e.getClass().getSimpleName());
            return null;
        }
    }
}
