/*
 * Checks that JSONStringer gives its text only once the object is closed: toString returns null
 * while endObject has not been called.
 */
package com.tencent.wlxsdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JSONStringerTest {

    @Test
    public void givesTextOnlyWhenBalanced() {
        assertEquals("{\"a\":1}", new JSONStringer().object().key("a").value(1).endObject().toString());
        assertNull(new JSONStringer().object().key("a").value(1).toString());
    }
}
