/*
 * Loads the facesdk native library when the class is first initialized and wraps one native
 * instance as a long index, which stays 0 until getDefautlInstance stores the native result.
 */
package com.baidu.idl.main.facesdk.model;

/**
 * native 实例的封装，以 long 索引标识
 */
public class BDFaceInstance {
    static {
        System.loadLibrary("facesdk");
    }

    /**
     * 0 表示没有可用的实例
     */
    private long index;

    /**
     * 获取实例索引
     *
     * @return 索引，0 表示没有可用的实例
     */
    public long getIndex() {
        return index;
    }

    /**
     * 绑定到 native 层的默认实例
     */
    public void getDefautlInstance() {
        index = nativeGetDefautlInstance();
    }

    /**
     * 获取默认实例的索引
     *
     * @return 索引，不为 0
     */
    private native long nativeGetDefautlInstance();
}
