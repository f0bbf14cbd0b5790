/*
 * Runs a list of Actions in the order they were added, passing the same LogUploadInfo to each, and
 * stops at the first non-zero result code. After start, getErrorInfo names the last action that
 * ran: the failing one on error, or the final one when all succeed.
 */
package com.hihonor.idaptunnel.framework;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 整体流程是由多个Action组成
 * 每个Action是通过请求+解析获取到的
 * 执行每个流程就是执行每个Action，各个Action具有不同的结果
 */
public class UploadingProtocol {
    private static final String TAG = "UploadingProtocol";

    /**
     * 动作列表
     */
    private List<Action> mActionList;

    /**
     * 出错的动作
     */
    private String mErrorActionName;

    /**
     * 构造方法
     */
    public UploadingProtocol() {
        // 初始化ArrayList动作列表大小
        mActionList = new ArrayList<>(16);
    }

    /**
     * 添加动作
     *
     * @param action 动作
     */
    public void addAction(Action action) {
        mActionList.add(action);
    }

    /**
     * 开始流程
     *
     * @return 结果码，0表示成功
     */
    public int start(LogUploadInfo logUploadInfo) {
        // Reset so a name from an earlier run doesn't carry over; with no actions, start returns 0
        // and the name stays null.
        mErrorActionName = null;
        int result = 0;
        for (Action action : mActionList) {
            result = action.execute(logUploadInfo);
            // Recorded before the check so that, on a break, it names the action that failed.
            mErrorActionName = action.getName();
            Logger.info(TAG, "action:", getErrorInfo(), ",resultCode:", result);
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * 获取出错的动作
     *
     * @return 出错的动作
     */
    public String getErrorInfo() {
        return mErrorActionName;
    }

    /**
     * 获取所有的动作列表
     *
     * @return 所有动作列表
     */
    public List<Action> getActionList() {
        // Returns the live list, so changes to it affect later start calls.
        return mActionList;
    }
}
