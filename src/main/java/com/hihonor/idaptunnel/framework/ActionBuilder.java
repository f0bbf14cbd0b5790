package com.hihonor.idaptunnel.framework;

import com.hihonor.idaptunnel.data.LogUploadInfo;

/**
 * 所有流程的构造对象
 * ActionBuilder负责构建流程
 */
public abstract class ActionBuilder {
    /**
     * 根据命令字获取流程类
     * 不同命令字对应不同的流程
     *
     * @return UploadingProtocol流程类
     */
    public abstract UploadingProtocol build(LogUploadInfo logUploadInfo);
}
