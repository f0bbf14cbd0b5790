/*
 * Runs a set of states on the thread of one Looper: sendMessage goes through the Handler, whose
 * handleMessage passes each message to dispatchToState and so to the current state. A subclass
 * registers states with addState and picks one with setInitialState before calling start; start
 * posts the move into that state, reading mInitialState only when the task runs. transitionTo
 * accepts only registered states and runs on the caller's thread, so states that call it from
 * processMessage stay on the looper thread.
 */
package com.hihonor.idaptunnel.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.idaptunnel.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单状态机: 消息在指定Looper的线程上交给当前状态处理, 状态切换时先退出旧状态再进入新状态。
 * 状态机本身不会退出Looper, 由子类决定。
 */
public class SimpleStateMachine {
    private static final String TAG = "SimpleStateMachine";

    private final String mName;

    private final Handler mHandler;

    private final List<State> mStates = new ArrayList<>();

    private State mInitialState;

    private State mCurrentState;

    protected SimpleStateMachine(String name, Looper looper) {
        mName = name;
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                dispatchToState(msg);
            }
        };
    }

    /**
     * 添加状态
     *
     * @param state 状态
     */
    protected void addState(State state) {
        // Null and already added states are ignored; contains compares with equals.
        if (state != null && !mStates.contains(state)) {
            mStates.add(state);
        }
    }

    /**
     * 设置初始状态
     *
     * @param state 初始状态
     */
    protected void setInitialState(State state) {
        mInitialState = state;
    }

    /**
     * 在Looper线程上进入初始状态
     */
    public void start() {
        Logger.info(TAG, mName, " start");
        // Posted, not called directly, so the initial enter runs on the looper thread after any
        // messages already queued.
        mHandler.post(() -> transitionTo(mInitialState));
    }

    /**
     * 切换状态: 退出当前状态, 进入新状态
     *
     * @param state 新状态
     */
    protected void transitionTo(State state) {
        // A null or unregistered state is only logged; the current state stays as it was.
        if (state == null || !mStates.contains(state)) {
            Logger.error(TAG, mName, " unknown state");
            return;
        }
        State oldState = mCurrentState;
        if (oldState != null) {
            // The old state exits before the new one enters; moving to the current state again
            // runs its exit and then its enter.
            oldState.exit();
        }
        mCurrentState = state;
        Logger.info(TAG, mName, " enter ", state.getName());
        state.enter();
    }

    /**
     * 获取消息
     *
     * @param what 消息码
     * @return 消息
     */
    protected Message obtainMessage(int what) {
        return mHandler.obtainMessage(what);
    }

    /**
     * 发送消息, 由当前状态处理
     *
     * @param msg 消息
     */
    protected void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    private void dispatchToState(Message msg) {
        State state = mCurrentState;
        // Before the posted start task has run, mCurrentState is null; that case and a false from
        // processMessage both only log, and the message is dropped.
        if (state == null || !state.processMessage(msg)) {
            Logger.warn(TAG, mName, " message not handled: ", msg.what);
        }
    }
}
