/*
 * Posts a 5000-character value through ReportingTask to an echoing HttpService and expects "v="
 * plus the value back; the timeout fails the test if the write stalls.
 */
package com.quadafen.android.util;

import static org.junit.Assert.assertEquals;

import com.quadafen.net.HttpService;

import java.util.Map;

import org.junit.Test;

public class ReportingTaskTest {

    @Test(timeout = 10000)
    public void postSendsAQueryLongerThanAPipeBuffer() throws Exception {
        String value = "x".repeat(5000);
        HttpService echo = new HttpService(request -> new HttpService.Response(request.body));

        assertEquals("v=" + value, new ReportingTask(echo, "POST", "http://localhost/report", Map.of("v", value)).call());
    }
}
