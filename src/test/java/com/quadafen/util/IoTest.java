/*
 * Round-trips text containing \n and \r\n through Io.toInputStream and Io.drainStream and expects
 * it unchanged.
 */
package com.quadafen.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IoTest {

    @Test
    public void drainStreamKeepsLineBreaks() {
        String text = "{\n  \"a\": 1\r\n}\n";
        assertEquals(text, Io.drainStream(Io.toInputStream(text)));
    }
}
