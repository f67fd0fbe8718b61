/*
 * Exercises FaceSearch against synthetic 512-byte features: gallery push, count, export, delete
 * and clear; similarity scores; search that learns update features and appends records to the
 * featureType file; and setter range checks. featureClear runs before each test, so every gallery
 * count starts from an empty index.
 */
package com.baidu.idl.main.facesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.idl.main.facesdk.model.BDFaceInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;
import com.baidu.idl.main.facesdk.model.Feature;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class FaceSearchTest {
    private static final BDFaceSDKCommon.FeatureType LIVE = BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO;

    private final FaceSearch faceSearch = new FaceSearch();

    /** A feature whose first float values are the given ones and the rest 0. */
    private static byte[] feature(float... values) {
        // Each feature is 128 native-order floats in 512 bytes. Values past the given ones stay 0,
        // so feature(0, 1) is the unit vector on axis 1.
        ByteBuffer buffer = ByteBuffer.allocate(512).order(ByteOrder.nativeOrder());
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    private static byte[] concat(byte[]... chunks) {
        // Expects every chunk to be exactly 512 bytes: a longer chunk overflows the buffer and a
        // shorter one leaves trailing zeros.
        ByteBuffer buffer = ByteBuffer.allocate(chunks.length * 512);
        for (byte[] chunk : chunks) {
            buffer.put(chunk);
        }
        return buffer.array();
    }

    private static List<String> featureTypeLines() throws Exception {
        Path path = Paths.get("featureType");
        // A missing file counts as no lines, so linesBefore is 0 on a first run.
        return Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    @Before
    public void clearTheSharedIndex() {
        faceSearch.featureClear();
    }

    @Test
    public void galleryPushesCountsDeletesAndClears() {
        byte[] register = feature(1);
        byte[] update1 = feature(0, 1);
        byte[] update2 = feature(0, 0, 1);
        assertEquals(0, faceSearch.pushPersonById(1, register));
        // One 1536-byte buffer carries three features for person 2: the registration feature plus
        // two update features.
        faceSearch.pushPersonById(2, concat(register, update1, update2));
        // Person 2's registration feature and its first update feature, under the masked id.
        assertEquals(3, faceSearch.getSize());

        // The export reads back through pushPersonById as the same registration and update features.
        faceSearch.pushPersonById(2, faceSearch.getFeatureMap().get(2));
        assertArrayEquals(concat(register, update1, update2), faceSearch.getFeatureMap().get(2));

        try {
            // 513 bytes is not a multiple of 512, and the push must throw
            // IllegalArgumentException.
            faceSearch.pushPersonById(3, new byte[513]);
            fail("a feature of 513 bytes was taken");
        } catch (IllegalArgumentException expected) {
        }

        assertEquals(0, faceSearch.delPersonById(1));
        // Deleting the same id a second time must return nonzero, so the count drops from 3 to 2
        // only once.
        assertTrue(faceSearch.delPersonById(1) != 0);
        assertEquals(2, faceSearch.getSize());

        Feature person = new Feature();
        person.setId(4);
        person.setFeature(feature(1, 1));
        // Adding person 4 through a list raises the count back to 3.
        assertEquals(0, faceSearch.pushPersonFeatureList(Arrays.asList(person)));
        assertEquals(3, faceSearch.getSize());

        assertEquals(0, faceSearch.featureClear());
        assertEquals(0, faceSearch.getSize());
        assertTrue(faceSearch.getFeatureMap().isEmpty());
    }

    @Test
    public void compareScoresTheSameFeatureHigher() {
        byte[] a = feature(1, 0.2f);
        float same = faceSearch.compare(LIVE, a, a, true);
        // feature(0.2f, 1) is a with its two values swapped; the test only requires a lower score
        // than the identical pair.
        float other = faceSearch.compare(LIVE, a, feature(0.2f, 1), true);
        assertEquals(1.0f, same, 1e-5f);
        assertTrue(other < same);

        // Null, a 100-byte feature, and an instance whose index was never set (0, no instance)
        // must each give -1.
        assertEquals(-1.0f, faceSearch.compare(LIVE, a, null, true), 0);
        assertEquals(-1.0f, faceSearch.compare(LIVE, a, new byte[100], true), 0);
        assertEquals(-1.0f, new FaceSearch(new BDFaceInstance()).compare(LIVE, a, a, true), 0);
    }

    @Test
    public void searchFindsThePersonAndLearnsAnUpdateFeature() throws Exception {
        final List<Integer> inputIds = new ArrayList<>();
        // The listener records every id passed to onInputDB, so the test can check that exactly
        // one input happened, for person 1.
        faceSearch.setNeedJoinDB(true);
        faceSearch.setInputDBListener(new FaceSearch.InputDBListener() {
            @Override
            public void onInputDB(int curId, int lastIndex) {
                inputIds.add(curId);
            }
        });
        faceSearch.pushPersonById(1, feature(1));
        faceSearch.pushPersonById(2, feature(0, 1));
        // Counted before the search because the file keeps lines from earlier tests and runs.
        int linesBefore = featureTypeLines().size();

        // Scores 0.947 against person 1, above the input threshold of 0.92.
        byte[] probe = feature(1, 0, 0.5f);
        List<? extends Feature> result = faceSearch.search(LIVE, 0.8f, probe, true);
        assertEquals(1, result.size());
        assertEquals(1, result.get(0).getId());
        assertEquals(Arrays.asList(1), inputIds);
        // Person 1 now holds two 512-byte features: the registration feature and the probe learnt
        // as an update.
        assertEquals(2, faceSearch.getFeatureMap().get(1).length / 512);
        List<String> lines = featureTypeLines();
        assertEquals(linesBefore + 1, lines.size());
        assertEquals("1 注册照识别", lines.get(lines.size() - 1));

        // Closest to the update feature (0.92) and far from the registration feature (0.76).
        result = faceSearch.search(LIVE, 3, feature(0.6f, 0, 1), true);
        assertEquals(1, result.get(0).getId());
        // The second appended line, at linesBefore + 1, records the match against the update
        // feature.
        assertEquals("1 更新照识别", featureTypeLines().get(linesBefore + 1));
    }

    @Test
    public void searchRejectsAMatchThatNeitherRuleAccepts() {
        faceSearch.pushPersonById(1, feature(1));
        faceSearch.pushPersonById(2, feature(0, 1));
        byte[] probe = feature(0, 0, 1);
        // Probe (0,0,1) is orthogonal to both persons, and this search must return null rather
        // than an empty list.
        assertNull(faceSearch.search(LIVE, 2, probe, true));

        faceSearch.setMaxUpdateSize(0);
        // With maxUpdateSize 0, the same probe must come back as one hit scoring 0.5. The 0.947,
        // 0.92 and 0.76 figures above all fit (1 + cosine) / 2, and cosine 0 gives 0.5.
        List<? extends Feature> result = faceSearch.search(LIVE, 1, probe, true);
        assertNotNull(result);
        assertEquals(1, result.size());
        assertEquals(0.5f, result.get(0).getScore(), 1e-5f);
    }

    @Test
    public void settersRefuseValuesOutOfRange() {
        // Thresholds just above 1 or below 0, and negative sizes and times, must each be refused.
        Runnable[] calls = {
            () -> faceSearch.setRegisterCompareThreshold(1.1f),
            () -> faceSearch.setUpdateCompareThreshold(-0.1f),
            () -> faceSearch.setInputDBThreshold(2f),
            () -> faceSearch.setMaxUpdateSize(-1),
            () -> faceSearch.setInputDBIntervalTime(-1),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                // fail throws AssertionError, which the catch below does not take, so any call
                // that returns normally ends the test.
                fail("an out-of-range value was taken");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
