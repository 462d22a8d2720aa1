package com.lorredor.device;

/*
 * 远程控制事件监听
 */
public interface RemoteCommandListener {
    /*
     * 成功回调
     * @param data 返回数据
     */
    public void onSuccess(String data);


    /*
     * 执行失败回调
     * @param status 错误信息
     */
    public void onFailed(String status);

    /*
     * 取消执行
     */
    public void onCanceled();
}
