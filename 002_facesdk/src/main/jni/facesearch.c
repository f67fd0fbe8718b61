/*
 * The project's own native part of FaceSearch and BDFaceInstance, written here in place of the
 * shipped native library. One index, shared by the whole process, maps an int id to one feature:
 * 512 bytes, read as 128 float32 values in the machine's byte order. Scores are cosine similarities.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FEATURE_BYTES 512
#define FEATURE_DIM (FEATURE_BYTES / 4)
#define DEFAULT_INSTANCE 1

typedef struct {
    jint id;
    float values[FEATURE_DIM];
} Point;

typedef struct {
    jint id;
    float score;
} Hit;

static Point *points;
static int count;
static int capacity;

static int find(jint id) {
    for (int i = 0; i < count; i++) {
        if (points[i].id == id) {
            return i;
        }
    }
    return -1;
}

/* Copies the first 512 bytes of a feature into out; 0 when it is null or shorter. */
static int read_feature(JNIEnv *env, jbyteArray feature, float *out) {
    if (feature == NULL || (*env)->GetArrayLength(env, feature) < FEATURE_BYTES) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, feature, 0, FEATURE_BYTES, (jbyte *) out);
    return 1;
}

/* Adds the id, or replaces the feature it has; 0 on success. */
static int push(JNIEnv *env, jint id, jbyteArray feature) {
    float values[FEATURE_DIM];
    if (!read_feature(env, feature, values)) {
        return -1;
    }
    int i = find(id);
    if (i < 0) {
        if (count == capacity) {
            int grown = capacity > 0 ? capacity * 2 : 64;
            Point *moved = realloc(points, grown * sizeof(Point));
            if (moved == NULL) {
                return -1;
            }
            points = moved;
            capacity = grown;
        }
        i = count++;
        points[i].id = id;
    }
    memcpy(points[i].values, values, sizeof(values));
    return 0;
}

/* The cosine, as (1 + cosine) / 2 with isPercent, else with a negative value taken as 0; -1 for a zero feature. */
static float score(const float *a, const float *b, jboolean isPercent) {
    double dot = 0, normA = 0, normB = 0;
    for (int i = 0; i < FEATURE_DIM; i++) {
        dot += (double) a[i] * b[i];
        normA += (double) a[i] * a[i];
        normB += (double) b[i] * b[i];
    }
    if (normA == 0 || normB == 0) {
        return -1.0f;
    }
    double cosine = dot / sqrt(normA * normB);
    if (isPercent) {
        return (float) ((1 + cosine) / 2);
    }
    return cosine < 0 ? 0.0f : (float) cosine;
}

static int by_score_descending(const void *a, const void *b) {
    float left = ((const Hit *) a)->score;
    float right = ((const Hit *) b)->score;
    return left < right ? 1 : (left > right ? -1 : 0);
}

JNIEXPORT jlong JNICALL
Java_com_baidu_idl_main_facesdk_model_BDFaceInstance_nativeGetDefautlInstance(JNIEnv *env, jobject self) {
    return DEFAULT_INSTANCE;
}

JNIEXPORT jint JNICALL
Java_com_baidu_idl_main_facesdk_FaceSearch_nativePushPoint(JNIEnv *env, jobject self, jint id, jbyteArray point) {
    return push(env, id, point);
}

JNIEXPORT jint JNICALL
Java_com_baidu_idl_main_facesdk_FaceSearch_nativePushPointArry(JNIEnv *env, jobject self, jobject featureList) {
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jclass featureClass = (*env)->FindClass(env, "com/baidu/idl/main/facesdk/model/Feature");
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jmethodID getId = (*env)->GetMethodID(env, featureClass, "getId", "()I");
    jmethodID getFeature = (*env)->GetMethodID(env, featureClass, "getFeature", "()[B");

    count = 0;
    jint total = (*env)->CallIntMethod(env, featureList, size);
    for (jint i = 0; i < total; i++) {
        jobject item = (*env)->CallObjectMethod(env, featureList, get, i);
        jbyteArray feature = (*env)->CallObjectMethod(env, item, getFeature);
        int status = push(env, (*env)->CallIntMethod(env, item, getId), feature);
        (*env)->DeleteLocalRef(env, feature);
        (*env)->DeleteLocalRef(env, item);
        if (status != 0) {
            return status;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_baidu_idl_main_facesdk_FaceSearch_nativeDelPoint(JNIEnv *env, jobject self, jint id) {
    int i = find(id);
    if (i < 0) {
        return -1;
    }
    points[i] = points[--count];
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_baidu_idl_main_facesdk_FaceSearch_nativeGetSize(JNIEnv *env, jobject self) {
    return count;
}

JNIEXPORT jfloat JNICALL
Java_com_baidu_idl_main_facesdk_FaceSearch_nativeCompare(JNIEnv *env, jobject self, jlong index, jint featureType,
                                                         jbyteArray feature1, jbyteArray feature2, jboolean isPercent) {
    float a[FEATURE_DIM], b[FEATURE_DIM];
    if (!read_feature(env, feature1, a) || !read_feature(env, feature2, b)) {
        return -1.0f;
    }
    return score(a, b, isPercent);
}

JNIEXPORT jobject JNICALL
Java_com_baidu_idl_main_facesdk_FaceSearch_nativeSearch(JNIEnv *env, jobject self, jlong index, jint featureType,
                                                        jfloat threshold, jint topNum, jbyteArray feature,
                                                        jboolean isPercent) {
    if (index == 0) {
        return NULL;
    }
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jclass featureClass = (*env)->FindClass(env, "com/baidu/idl/main/facesdk/model/Feature");
    jmethodID newList = (*env)->GetMethodID(env, listClass, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jmethodID newFeature = (*env)->GetMethodID(env, featureClass, "<init>", "()V");
    jfieldID idField = (*env)->GetFieldID(env, featureClass, "id", "I");
    jfieldID scoreField = (*env)->GetFieldID(env, featureClass, "score", "F");
    jobject results = (*env)->NewObject(env, listClass, newList);

    float probe[FEATURE_DIM];
    if (!read_feature(env, feature, probe)) {
        return results;
    }
    Hit *hits = malloc((count + 1) * sizeof(Hit));
    if (hits == NULL) {
        return results;
    }
    int kept = 0;
    for (int i = 0; i < count; i++) {
        float value = score(points[i].values, probe, isPercent);
        if (value >= threshold) {
            hits[kept].id = points[i].id;
            hits[kept].score = value;
            kept++;
        }
    }
    qsort(hits, kept, sizeof(Hit), by_score_descending);
    if (topNum > 0 && kept > topNum) {
        kept = topNum;
    }
    for (int i = 0; i < kept; i++) {
        jobject hit = (*env)->NewObject(env, featureClass, newFeature);
        (*env)->SetIntField(env, hit, idField, hits[i].id);
        (*env)->SetFloatField(env, hit, scoreField, hits[i].score);
        (*env)->CallBooleanMethod(env, results, add, hit);
        (*env)->DeleteLocalRef(env, hit);
    }
    free(hits);
    return results;
}
