/*
 * Base state: entering and leaving do nothing, every message is reported as unhandled, and the
 * name is the class's simple name.
 */
package com.hihonor.idaptunnel.upload;

import android.os.Message;

/**
 * 状态基类: 默认进入和退出不做任何事, 也不处理任何消息
 */
public class State implements BaseState {

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean processMessage(Message msg) {
        return false;
    }
}
