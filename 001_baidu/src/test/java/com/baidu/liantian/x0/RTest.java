/*
 * Writes ids into the static string and drawable fields of com.baidu.secsdk.merge.R, then expects
 * R in this package to report the same three values.
 */
package com.baidu.liantian.x0;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTest {

    @Test
    public void readsTheIdsSetInMergeR() {
        com.baidu.secsdk.merge.R.string.start = 0x7f050001;
        com.baidu.secsdk.merge.R.string.init4 = 0x7f050007;
        com.baidu.secsdk.merge.R.drawable.ic_launcher = 0x7f020000;

        assertEquals(0x7f050001, R.string.start);
        assertEquals(0x7f050007, R.string.init4);
        assertEquals(0x7f020000, R.drawable.ic_launcher);
    }
}
