package com.hihonor.idaptunnel.userview.view;

/**
 * Implemented by the file-content screen; DataShowPresenter delivers the text through it.
 */
public interface DataShow {
    /**
     * 显示文件内容
     *
     * @param showString 要显示的内容
     */
    void updateView(String showString);
}
