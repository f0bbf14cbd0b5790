package com.hihonor.idaptunnel.framework;

import com.hihonor.idaptunnel.data.ConnInfo;

import java.util.HashMap;

/**
 * 连接类接口
 * 包含连接类具有的方法
 */
@SuppressWarnings("PMD.SignatureDeclareThrowsException")
public abstract class Conn {
    /**
     * 连接成功
     */
    public static final int CONNECT_SUCCESS = 100;

    /**
     * 连接失败
     */
    public static final int CONNECT_FAIL = 101;

    /**
     * 连接异常
     */
    public static final int CONNECT_FAIL_IOEXCEPTION = 102;

    // Post Method
    public static final String METHOD_POST = "POST";

    /**
     * 连接
     *
     * @return 错误码
     */
    public abstract int connect(ConnInfo connInfo);

    /**
     * 写数据
     *
     * @param data 待写数据
     * @return 是否成功
     */
    public abstract boolean write(byte[] data);

    /**
     * 写数据
     *
     * @param data   待写数据
     * @param offset 起始位置
     * @param len    长度
     * @return 是否成功
     */
    public abstract boolean write(byte[] data, int offset, int len);

    /**
     * 发送请求，默认实现直接返回0
     */
    public int sendRequest(String request) {
        // The base version ignores the request and always returns 0, so a subclass that does not
        // override it never reports a send failure.
        return 0;
    }

    /**
     * 发送数据
     */
    public abstract void sendOut();

    public abstract String getResponse();

    /**
     * Values are untyped Objects, so callers must cast each entry to the type they expect.
     */
    public abstract HashMap<String, Object> getErrorInfo();
}
