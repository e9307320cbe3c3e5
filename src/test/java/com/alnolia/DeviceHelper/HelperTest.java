package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void hashesToThirtyTwoHexDigits() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Helper.calculateMD5Hash(""));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Helper.calculateMD5Hash("hello"));
    }
}
