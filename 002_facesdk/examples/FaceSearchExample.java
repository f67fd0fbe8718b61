/*
 * Builds synthetic 512-byte features and registers persons 1 to 3, each along its own axis. It
 * then searches with a probe on axis 2 that carries three times the noise and prints each hit.
 * Last, it rebuilds person 1's deterministic feature and compares it with that probe.
 */
import com.baidu.idl.main.facesdk.FaceSearch;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;
import com.baidu.idl.main.facesdk.model.Feature;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Registers three persons, searches with a probe close to one of them and compares two features.
 */
public class FaceSearchExample {
    private static final BDFaceSDKCommon.FeatureType LIVE = BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO;

    /** A feature of 128 float32 values, in the machine's byte order, pointing mostly along one axis. */
    private static byte[] feature(int axis, float noise) {
        // 512 bytes hold 128 four-byte floats.
        ByteBuffer buffer = ByteBuffer.allocate(512).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 128; i++) {
            // Off-axis values are noise times (i*7%5)-2, which runs from -2 to 2. With noise 0.01,
            // i=0 gives -0.02 and i=1 gives 0.
            buffer.putFloat(i == axis ? 1f : noise * ((i * 7 % 5) - 2));
        }
        return buffer.array();
    }

    public static void main(String[] args) {
        FaceSearch faceSearch = new FaceSearch();
        for (int id = 1; id <= 3; id++) {
            faceSearch.pushPersonById(id, feature(id, 0.01f));
        }
        System.out.println("persons registered: " + faceSearch.getSize());

        byte[] probe = feature(2, 0.03f);
        List<? extends Feature> result = faceSearch.search(LIVE, 0.6f, 3, probe, true);
        for (Feature hit : result) {
            System.out.printf("search: id %d, score %.3f%n", hit.getId(), hit.getScore());
        }

        System.out.printf("compare person 1 with the probe: %.3f%n",
                faceSearch.compare(LIVE, feature(1, 0.01f), probe, true));
    }
}
