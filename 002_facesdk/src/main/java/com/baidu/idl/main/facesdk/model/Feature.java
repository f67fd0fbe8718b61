/*
 * Plain holder for one person's id, raw feature bytes and search score. The id and feature have
 * setters, while the score has only a getter.
 */
package com.baidu.idl.main.facesdk.model;

/**
 * 人脸特征：ID、特征值与检索得分
 */
public class Feature {
    private int id;

    /**
     * The setter and getter pass the array reference through without copying, so later changes to
     * the caller's array show here.
     */
    private byte[] feature;

    /**
     * Set by the native search on the results it creates.
     */
    private float score;

    /**
     * 获取 ID
     *
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * 设置 ID
     *
     * @param id id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 获取特征值
     *
     * @return 特征值
     */
    public byte[] getFeature() {
        return feature;
    }

    /**
     * 设置特征值
     *
     * @param feature 特征值
     */
    public void setFeature(byte[] feature) {
        this.feature = feature;
    }

    /**
     * 获取检索得分
     *
     * @return 相似度
     */
    public float getScore() {
        return score;
    }
}
