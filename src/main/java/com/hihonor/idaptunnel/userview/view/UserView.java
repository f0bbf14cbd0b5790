package com.hihonor.idaptunnel.userview.view;

import com.hihonor.idaptunnel.userview.bean.LogFile;

/**
 * Implemented by the browsing screen. The presenter calls updateView and deleteResultNotify from
 * its own Handler.
 */
public interface UserView {
    /**
     * 页面显示更新
     *
     * @param logFile 当前显示的文件
     * @param rootFile 根目录
     */
    void updateView(LogFile logFile, LogFile rootFile);

    /**
     * 删除结果通知接口
     */
    void deleteResultNotify(boolean isSuccess);

    /**
     * activity执行回退接口，由presenter统一处理后，进行调用
     */
    void onBackPressedView();
}
