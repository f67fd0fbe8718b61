/*
 * Wraps the native face library for 1:N search, keeping beside the native index a per-id list of
 * features: a fixed registration feature plus a bounded queue of newer update features.
 * pushPersonById loads an id's registration feature into the native index under its plain id and
 * keeps its update features in the Java list, registering the first of them natively under the id
 * with bit 31 set. search runs the native search and maps a hit on an update feature back to its
 * plain id. It then re-checks the query against the registration feature or by a vote over all
 * stored features, and may append the query as a new update feature through inputDB. getFeatureMap
 * exports the lists in the byte layout pushPersonById accepts, so a saved map can be pushed back.
 * The setters should run before features are pushed, since mMaxSize decides whether lists are kept
 * at all.
 */
package com.baidu.idl.main.facesdk;

import com.baidu.idl.main.facesdk.model.BDFaceInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;
import com.baidu.idl.main.facesdk.model.Feature;
import com.baidu.idl.main.facesdk.utils.FileUitls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 1:N 人脸检索实现
 */

public class FaceSearch {
    static {
        // The native methods below fail with UnsatisfiedLinkError unless this library is loaded,
        // so it is loaded once when the class initializes.
        System.loadLibrary("facesdk");
    }

    /**
     * Marks ids of update features in the native index; as an int it equals Integer.MIN_VALUE, so
     * any id carrying it is negative, which search tests with (id & ID_MASK_HIGH) < 0. Adding it
     * to a nonnegative pointID sets bit 31, e.g. 5 becomes 0x80000005.
     */
    public static final int ID_MASK_HIGH = 0x80000000;
    /**
     * Keeps the low 16 bits to recover the plain id from a masked one: 0x80000005 & 0xFFFF is 5.
     * Ids above 65535 do not survive this round trip.
     */
    public static final int ID_MASK_LOW = 0x0000ffff;
    public static final int ID_MASK = 0x0000001F;

    /**
     * 默认动态底库序循环队列序列的大小
     */
    private int mMaxSize = 10;

    /**
     * Per id: update features oldest first at the front, with the registration feature kept as the
     * last element; each insertion removes it and re-adds it after the new entry.
     */
    private final Map<Integer, List<Feature>> dynamicFaceFeaturesMap = new HashMap<>();

    /**
     * Epoch milliseconds of the last inputDB addition for each id, used to rate-limit additions.
     */
    private final Map<Integer, Long> dynamicTimeMap = new HashMap<>();

    /**
     * 86,400,000 ms, one day: an id gains at most one update feature per interval.
     */
    private long mInputDBIntervalTime = 60 * 24 * 60 * 1000;

    /**
     * Registration score above which the query is also added as an update feature; it sits above
     * the other two thresholds, so only strong matches grow the list.
     */
    private float mInputDBThreshold = 0.92f;

    /**
     * Minimum score against the registration feature for a hit to be accepted directly; in
     * voteFeatures it is also the bar for counting a vote.
     */
    private float mRegisterCompareThreshold = 0.80f;

    /**
     * A single stored feature scoring above this makes voteFeatures accept at once.
     */
    private float mUpdateCompareThreshold = 0.90f;

    /**
     * Off by default, so inputDB does nothing until setNeedJoinDB(true) is called.
     */
    private boolean mNeedJoinDB = false;

    private BDFaceInstance bdFaceInstance;

    private InputDBListener mInputDBListener;


    /**
     * With null the field stays null, while compare and search read bdFaceInstance.getIndex() and
     * so need an instance.
     */
    public FaceSearch(BDFaceInstance thisBdFaceInstance) {
        if (thisBdFaceInstance == null) {
            return;
        }

        bdFaceInstance = thisBdFaceInstance;

    }

    /**
     * 使用默认配置初始化实例
     *
     */
    public FaceSearch() {
        bdFaceInstance = new BDFaceInstance();
        bdFaceInstance.getDefautlInstance();
    }

    /**
     * 设置是否自动注册到底库
     *
     * @param needJoinDB true 是, false 否
     */
    public void setNeedJoinDB(boolean needJoinDB) {
        this.mNeedJoinDB = needJoinDB;
    }

    /**
     * 设置在动态库中注册特征值的阈值
     *
     * @param registerCompareThreshold 阈值，range [0 - 1]
     */
    public void setRegisterCompareThreshold(float registerCompareThreshold) {
        if (registerCompareThreshold < 0 || registerCompareThreshold > 1) {
            throw new IllegalArgumentException("the value range of registerCompareThreshold 0 to 1");
        }
        mRegisterCompareThreshold = registerCompareThreshold;
    }

    /**
     * 设置进入更新队列的比较阈值
     *
     * @param updateCompareThreshold 阈值，range [0 - 1]
     */
    public void setUpdateCompareThreshold(float updateCompareThreshold) {
        if (updateCompareThreshold < 0 || updateCompareThreshold > 1) {
            throw new IllegalArgumentException("the value range of updateCompareThreshold 0 to 1");
        }
        mUpdateCompareThreshold = updateCompareThreshold;
    }

    /**
     * 设置注册时入库动态底库的阈值，大于这个值时会入底库
     *
     * @param inputDBThreshold 阈值，range [0 - 1]
     */
    public void setInputDBThreshold(float inputDBThreshold) {
        if (inputDBThreshold < 0 || inputDBThreshold > 1) {
            throw new IllegalArgumentException("the value range of inputDBThreshold 0 to 1");
        }
        mInputDBThreshold = inputDBThreshold;
    }

    /**
     * 设置动态底库的大小
     *
     * @param maxUpdateSize size
     */
    public void setMaxUpdateSize(int maxUpdateSize) {
        if (maxUpdateSize < 0) {
            throw new IllegalArgumentException("the value of maxUpdateSize must >= 0");
        }
        // Adds one slot for the registration feature, e.g. 4 gives mMaxSize 5. A value of 0 gives
        // 1, which turns dynamic lists off in pushPersonById and search.
        mMaxSize = maxUpdateSize + 1;
    }

    /**
     * 动态库注册间隔时间
     *
     * @param intervalTime 间隔时间
     */
    public void setInputDBIntervalTime(long intervalTime) {
        if (intervalTime < 0) {
            throw new IllegalArgumentException("the value of intervalTime must >= 0");
        }
        // With 0, every accepted strong match can add an update feature, provided mNeedJoinDB is
        // set.
        mInputDBIntervalTime = intervalTime;
    }

    public void setInputDBListener(InputDBListener inputDBListener) {
        // Called from inputDB just before a feature is added; may be null.
        mInputDBListener = inputDBListener;
    }

    /**
     * 获取特征map
     * @return Map
     */
    public Map<Integer, byte[]> getFeatureMap() {

        Map<Integer, byte[]> map = new HashMap<>();

        // Only ids pushed while mMaxSize > 1 appear here, because only then does pushPersonById
        // keep a list.
        for (Map.Entry<Integer, List<Feature>> entry : dynamicFaceFeaturesMap.entrySet()) {
            List<Feature> featureList = entry.getValue();

            // Concatenates an id's features at 512 bytes each in the layout pushPersonById reads:
            // the registration feature first, then the update features oldest first. For example,
            // 3 features give 1536 bytes, with the registration feature at offset 0. Each feature
            // must be at least 512 bytes, or arraycopy throws.
            byte[] buffer = new byte[featureList.size() * 512];
            for (int i = featureList.size() - 1; i >= 0; --i) {
                System.arraycopy(featureList.get(i).getFeature(), 0, buffer, (i + 1) % featureList.size() * 512, 512);
            }
            map.put(entry.getKey(), buffer);
        }
        return map;
    }

    /**
     * 清除所有的数据
     *
     * @return 是否成功
     */
    public int featureClear() {
        // Only the Java lists and timestamps are cleared here; the native side is handed an empty
        // list through nativePushPointArry, and its status is returned.
        if (dynamicFaceFeaturesMap.size() > 0) {
            dynamicFaceFeaturesMap.clear();
        }

        if (dynamicTimeMap.size() > 0) {
            dynamicTimeMap.clear();
        }

        List<Feature> features = new ArrayList<>();
        return nativePushPointArry(features);
    }

    /**
     * 增加多个特征值
     *
     * @param pointID 此特征值对应的 ID
     * @param feature 特征值
     * @return 是否成功
     */
    public int pushPersonById(int pointID, byte[] feature) {
        if (feature == null) {
            throw new IllegalArgumentException("the feature arg must not be null !");
        }

        // Accepts exactly 512 bytes or any multiple of 512, e.g. 1536 is three features; 700 or
        // 300 throws.
        if (feature.length < 512 || (feature.length > 512 && feature.length % 512 != 0)) {
            throw new IllegalArgumentException("the feature length is not an integer multiple of 512 !");
        }

        // With dynamic lists off, only the first 512 bytes, the registration feature, reach the
        // native index, and nothing is recorded in dynamicFaceFeaturesMap.
        if (mMaxSize <= 1) {
            if (feature.length > 512) {
                byte[] buffer = new byte[512];
                System.arraycopy(feature, 0, buffer, 0, 512);
                return nativePushPoint(pointID, buffer);
            } else {
                return nativePushPoint(pointID, feature);
            }
        }

        int status = 0;
        // A single feature becomes a new list holding just the registration entry, replacing any
        // earlier list for the id; it is recorded only when the native push returns 0.
        if (feature.length == 512) {
            status = nativePushPoint(pointID, feature);
            if (status == 0) {
                Feature curFeature = new Feature();
                curFeature.setId(pointID);
                curFeature.setFeature(feature);
                List<Feature> featureList = new ArrayList<>();
                featureList.add(curFeature);
                dynamicFaceFeaturesMap.put(pointID, featureList);
            }
        } else {
            // Chunk 0 is the registration feature; later chunks are update features in the order
            // getFeatureMap writes them.
            int len = feature.length / 512;
            for (int i = 0; i < len; i++) {
                byte[] curByteFeature = new byte[512];
                System.arraycopy(feature, i * 512, curByteFeature, 0, 512);
                if (i == 0) {
                    status = nativePushPoint(pointID, curByteFeature);
                    // A failed registration push returns here, before any list is created for the
                    // id.
                    if (status != 0) {
                        return status;
                    }
                    Feature curFeature = new Feature();
                    curFeature.setId(pointID);
                    curFeature.setFeature(curByteFeature);
                    List<Feature> featureList = new ArrayList<>();
                    featureList.add(curFeature);
                    dynamicFaceFeaturesMap.put(pointID, featureList);
                } else {
                    List<Feature> features = dynamicFaceFeaturesMap.get(pointID);
                    // Each update chunk is inserted just before the registration entry, and when
                    // the list is at mMaxSize the oldest entry at index 0 is dropped first. With
                    // mMaxSize 3 and chunks reg,a,b,c the list goes [reg], [a,reg], [a,b,reg],
                    // [b,c,reg].
                    if (features.size() < mMaxSize) {
                        Feature curFeature = new Feature();
                        curFeature.setId(pointID);
                        curFeature.setFeature(curByteFeature);
                        Feature registerFeature = features.remove(features.size() - 1);
                        features.add(curFeature);
                        features.add(registerFeature);
                    } else {
                        features.remove(0);
                        Feature curFeature = new Feature();
                        curFeature.setId(pointID);
                        curFeature.setFeature(curByteFeature);
                        Feature registerFeature = features.remove(features.size() - 1);
                        features.add(curFeature);
                        features.add(registerFeature);
                    }
                    // Of the update chunks only the first, at i == 1, goes into the native index,
                    // under the masked id; its status is not checked, and the method returns the
                    // registration push status.
                    if (i == 1) {
                        nativePushPoint(ID_MASK_HIGH + pointID, curByteFeature);
                    }

                }
            }
        }
        return status;
    }

    /**
     * 人脸特征入库
     *
     * @param features 人脸特征列表
     * @return 是否成功
     */
    public int pushPersonFeatureList(List<? extends Feature> features) {
        // Each entry goes through pushPersonById, so its length checks and exceptions apply;
        // per-entry statuses are not collected, and 0 is returned whatever they were.
        if (features != null && features.size() > 0) {
            for (Feature feature : features) {
                pushPersonById(feature.getId(), feature.getFeature());
            }
        }

        return 0;
    }

    /**
     * 根据 ID 删除特征值
     *
     * @param pointID id
     * @return 是否成功
     */
    public int delPersonById(int pointID) {
        return nativeDelPoint(pointID);
    }

    /**
     * 1:1人脸比较
     *
     * @param featureType FeatureType,与特征检测阶段保持一致
     * @param feature1    人脸图像的特征
     * @param feature2    人脸图像的特征
     * @param isPercent   是否以百分比返回相似度
     * @return 相似度 0-1 ， 如果返回值<b>＜</b>0，表示比较失败
     */
    public float compare(BDFaceSDKCommon.FeatureType featureType, byte[] feature1, byte[] feature2, boolean isPercent) {
        // Returns -1 for a null argument or, below, when the native instance index is 0; otherwise
        // returns the native score.
        if (featureType == null || feature1 == null || feature2 == null) {
            return -1.0f;
        }

        long instanceIndex = bdFaceInstance.getIndex();
        if (instanceIndex == 0) {
            return -1.0f;
        }

        return nativeCompare(instanceIndex, featureType.ordinal(), feature1, feature2, isPercent);
    }

    /**
     * 获取当前底库中总数
     *
     * @return int
     */
    public int getSize() {
        return nativeGetSize();
    }

    /**
     * 多数投票法匹配
     *
     * @param curId 传入的id
     * @param feature 特征值
     * @return bool
     */
    private boolean voteFeatures(int curId, byte[] feature) {
        // get returns null for an id without a list, and the loop below needs one, so curId must
        // have been pushed while mMaxSize > 1.
        long instanceIndex = bdFaceInstance.getIndex();

        List<Feature> features = dynamicFaceFeaturesMap.get(curId);

        int totalSize = features.size();
        int matchSize = 0;
        float score;
        // Compares the query with every stored feature, the registration entry included.
        for (Feature curFeature : features) {
            score = nativeCompare(instanceIndex, BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO.ordinal(),
                    curFeature.getFeature(), feature, true);
            if (score > mUpdateCompareThreshold) {
                return true;
            } else if (score > mRegisterCompareThreshold) {
                matchSize += 1;
            }
        }

        // Otherwise accepts when at least 30% of the features pass the registration bar, e.g. 3 of
        // 10 gives 0.3 and passes, while 2 of 10 fails.
        return matchSize * 1.0f / totalSize >= 0.3;
    }

    /**
     * 入动态底库
     *
     * @param curId 传入的id
     * @param feature 特征值
     */
    private void inputDB(int curId, byte[] feature) {
        if (!mNeedJoinDB) {
            return;
        }

        // Proceeds on the first call for an id or after more than mInputDBIntervalTime has passed;
        // the time is stored before the list changes.
        Long lastTime = dynamicTimeMap.get(curId);
        if (lastTime == null || System.currentTimeMillis() - lastTime > mInputDBIntervalTime) {
            dynamicTimeMap.put(curId, System.currentTimeMillis());

            List<Feature> featureList = dynamicFaceFeaturesMap.get(curId);
            if (mInputDBListener != null) {
                // Reports the number of update features before this one is added, i.e. the list
                // size minus the registration entry.
                mInputDBListener.onInputDB(curId, featureList.size() - 1);
            }

            // Same insertion as in pushPersonById: drop the oldest entry at index 0 when full,
            // then place the new feature before the registration entry. The stored id here carries
            // ID_MASK_HIGH, unlike the plain ids pushPersonById stores.
            if (featureList.size() >= mMaxSize) {
                // 删除首张
                featureList.remove(0);
                Feature registerFeature = featureList.remove(featureList.size() - 1);
                final Feature curFeature = new Feature();
                curFeature.setFeature(feature);
                curFeature.setId(FaceSearch.ID_MASK_HIGH + curId);
                featureList.add(curFeature);
                featureList.add(registerFeature);

            } else {
                Feature registerFeature = featureList.remove(featureList.size() - 1);
                final Feature curFeature = new Feature();
                curFeature.setFeature(feature);
                curFeature.setId(FaceSearch.ID_MASK_HIGH + curId);
                featureList.add(curFeature);
                featureList.add(registerFeature);

            }
            // The query enters the native index under the masked id, so later searches can hit it
            // as an update feature.
            nativePushPoint(FaceSearch.ID_MASK_HIGH + curId, feature);
        }
    }

    /**
     * 人脸检索
     *
     * @param featureType 特征类型
     * @param threshold   相似度阈值
     * @param topNum      最大返回检索条数
     * @param feature     人脸特征
     * @param isPercent   是否以百分比返回相似度
     * @return List
     */
    public List<? extends Feature> search(BDFaceSDKCommon.FeatureType featureType,
                                          float threshold, int topNum, byte[] feature, boolean isPercent) {

        long instanceIndex = bdFaceInstance.getIndex();
        List<? extends Feature> features = nativeSearch(instanceIndex, featureType.ordinal(),
                threshold, topNum, feature, isPercent);

        // With dynamic lists off, the native result is returned unchanged.
        if (mMaxSize <= 1) {
            return features;
        }

        // The dynamic checks below need percent scores and at least one hit; only the top hit
        // decides acceptance.
        if (!isPercent || features == null || features.isEmpty()) {
            return features;
        }

        int curId = features.get(0).getId();

        // A negative top id means the hit was an update feature; its plain id is rebuilt with
        // ID_MASK_LOW, and the query is re-scored against that id's registration feature, the
        // list's last element.
        if ((curId & ID_MASK_HIGH) < 0) {
            curId = features.get(0).getId() & ID_MASK_LOW;
            final List<Feature> featureList = dynamicFaceFeaturesMap.get(curId);
            Feature registerFeature = featureList.get(featureList.size() - 1);
            final float registerScore = nativeCompare(instanceIndex, BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO.ordinal(),
                    registerFeature.getFeature(), feature, true);
            // Accepted on the registration score; above mInputDBThreshold the query may also join
            // the list through inputDB.
            if (registerScore > mRegisterCompareThreshold) {
                // 入动态底库
                if (registerScore > mInputDBThreshold) {
                    inputDB(curId, feature);
                }

                // Masks every result id with ID_MASK_LOW, so callers see plain ids.
                for (Feature result : features) {
                    result.setId(result.getId() & ID_MASK_LOW);
                }

                // Passes a label naming the accepting path, the registration match here, to
                // FileUitls.saveFeatureType.
                FileUitls.saveFeatureType(curId, "注册照识别", "featureType");
                return features;
            } else {
                // Below the registration bar the match stands only if voteFeatures accepts it;
                // otherwise null is returned even though the native search had hits.
                if (voteFeatures(curId, feature)) {
                    for (Feature result : features) {
                        result.setId(result.getId() & ID_MASK_LOW);
                    }

                    FileUitls.saveFeatureType(curId, "更新照识别", "featureType");
                    return features;
                } else {
                    return null;
                }
            }
        } else {
            // The top hit is a registration feature, so its native score serves as the
            // registration score with no extra compare; result ids are left as nativeSearch
            // returned them.
            final float registerScore = features.get(0).getScore();
            if (registerScore > mRegisterCompareThreshold) {
                if (registerScore > mInputDBThreshold) {
                    inputDB(curId, feature);
                }

                FileUitls.saveFeatureType(curId, "注册照识别", "featureType");
                return features;
            } else {
                if (voteFeatures(curId, feature)) {
                    FileUitls.saveFeatureType(curId, "更新照识别", "featureType");
                    return features;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * 人脸检索
     *
     * @param featureType 特征类型
     * @param threshold   相似度阈值
     * @param feature     人脸特征
     * @param isPercent   是否以百分比返回相似度
     * @return List
     */
    public List<? extends Feature>
    search(BDFaceSDKCommon.FeatureType featureType, float threshold, byte[] feature, boolean isPercent) {
        // topNum 0 is passed through unchanged to nativeSearch.
        return search(featureType, threshold, 0, feature, isPercent);
    }

    /**
     * 人脸检索
     *
     * @param featureType 特征类型
     * @param topNum      最大返回检索条数
     * @param feature     人脸特征
     * @param isPercent   是否以百分比返回相似度
     * @return List
     */
    public List<? extends Feature> search(BDFaceSDKCommon.FeatureType featureType, int topNum, byte[] feature, boolean isPercent) {
        // A threshold of -0.1 lies below the 0 to 1 similarity range, so the threshold does not
        // exclude any score in that range.
        return search(featureType, -0.1f, topNum, feature, isPercent);
    }

    /**
     * 批量 push 人的 id，以及对应的 ID 特征
     *
     * @param featureList id and feature List
     * @return 是否成功
     */
    private native int nativePushPointArry(List<? extends Feature> featureList);

    /**
     * 增加单个特征值
     *
     * @param pointID 此特征值对应的 ID
     * @param point   特征值
     * @return 是否成功
     */
    private native int nativePushPoint(int pointID, byte[] point);

    /**
     * 根据 ID 删除特征值
     *
     * @param pointID id
     * @return 是否成功
     */
    private native int nativeDelPoint(int pointID);

    /**
     * 获取当前底库中总数
     *
     * @return int
     */
    private native int nativeGetSize();

    /**
     * 人脸检索
     *
     * @param index       索引
     * @param featureType 特征类型
     * @param threshold   相似度阈值
     * @param topNum      最大返回检索条数
     * @param feature     人脸特征
     * @param isPercent   是否以百分比返回相似度
     * @return List
     */
    private native List<? extends Feature> nativeSearch(long index,
                                                        int featureType, float threshold,
                                                        int topNum, byte[] feature, boolean isPercent);

    /**
     * 1:1 特征比较
     *
     * @param index       索引
     * @param featureType 特征类型
     * @param feature1    人脸图像的特征
     * @param feature2    人脸图像的特征
     * @param isPercent   是否以百分比返回相似度
     * @return 相似度 0-1 ， 如果返回值＜0，表示比较失败
     */
    private native float nativeCompare(long index, int featureType, byte[] feature1, byte[] feature2, boolean isPercent);

    /**
     * Implemented by callers to observe additions to an id's dynamic list; inputDB fires it only
     * when mNeedJoinDB is set and the interval has passed.
     */
    public interface InputDBListener {

        /**
         * 特征加入动态底库时回调
         *
         * @param curId 当前id
         * @param lastIndex 最后索引
         */
        void onInputDB(int curId, int lastIndex);
    }

}
