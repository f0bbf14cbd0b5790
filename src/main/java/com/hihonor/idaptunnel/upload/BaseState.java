package com.hihonor.idaptunnel.upload;

import android.os.Message;

/**
 * Contract for a state: enter and exit hooks, and processMessage returns true when it handled the
 * message.
 */
public interface BaseState {

    void enter();

    void exit();

    /**
     * 状态名称
     *
     * @return 状态名称
     */
    String getName();

    /**
     * 处理消息
     *
     * @param msg 消息
     * @return true-已处理 false-不处理
     */
    boolean processMessage(Message msg);
}
