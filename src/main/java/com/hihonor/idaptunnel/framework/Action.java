package com.hihonor.idaptunnel.framework;

import com.hihonor.idaptunnel.data.LogUploadInfo;

/**
 * 动作类抽象类
 * 每个Action是一系列的动作(请求+解析)
 * 每个Action是独立的动作
 */
public abstract class Action {
    /**
     * 失败重试次数
     */
    protected static final int MAX_RETRY_TIMES = 3;

    /**
     * 默认编码格式
     */
    protected static final String URL_ENCODE_FORMAT = "UTF-8";

    /**
     * 连接对象
     */
    protected Conn mConn;

    /**
     * Starts at 0. Nothing in this class ever writes it, so getResult returns 0 unless a subclass
     * stores its own outcome here.
     */
    protected int result = 0;

    /**
     * 构造方法
     *
     * @param conn Conn对象
     */
    public Action(Conn conn) {
        mConn = conn;
    }

    /**
     * 抽象方法:获取名称
     *
     * @return 名称
     */
    public abstract String getName();

    /**
     * 抽象方法:执行步骤
     *
     * @return 错误码
     */
    public abstract int execute(LogUploadInfo logUploadInfo);

    public int getResult() {
        return result;
    }
}
