/*
 * Groups shared types; FeatureType has a single constant, BDFACE_FEATURE_TYPE_LIVE_PHOTO.
 */
package com.baidu.idl.main.facesdk.model;

/**
 * 公共类型定义
 */
public class BDFaceSDKCommon {

    /**
     * 特征类型，其序号传给 native 层
     */
    public enum FeatureType {
        BDFACE_FEATURE_TYPE_LIVE_PHOTO
    }
}
