/*
 * Pins down how Utils.parseBralavikResultJson reads a device.cfm reply. success true with
 * result.data gives the rows as JSON objects. A false success, or a non-empty errorMsg without
 * success, is a failure that carries errorMsg as the user message. Each malformed stage adds its
 * own code to the message: empty text 1, text that is not JSON 2, no result 3, no data 4, a data
 * entry that is not an object 5.
 */
package com.bralavik.core.utils;

import static org.junit.Assert.*;

import com.bralavik.core.utilType.ABParsedJsonResult;

import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;

/** The reply format of device.cfm, as Utils.parseBralavikResultJson reads it. */
public class ParseResultJsonTest extends AppTestBase {

    @Test
    public void successGivesTheRows() {
        // With success true, errorMsg is ignored.
        ABParsedJsonResult r = Utils.parseBralavikResultJson("{\"success\":true,\"errorMsg\":\"ignored\",\"result\":{\"data\":[{\"a\":1},{\"a\":2}]}}");
        assertTrue(r.isSuccess());
        assertEquals(2, r.getData().size());
        assertEquals(2, r.getData().get(1).optInt("a"));
    }

    @Test
    public void serverFailureShowsItsMessage() {
        ABParsedJsonResult r = Utils.parseBralavikResultJson("{\"success\":false,\"errorMsg\":\"Voting closed\",\"result\":{\"data\":[]}}");
        assertFalse(r.isSuccess());
        assertEquals("Voting closed", r.getUserMsg());
        // without "success", a non-empty errorMsg is a failure too
        assertFalse(Utils.parseBralavikResultJson("{\"errorMsg\":\"No app\",\"result\":{\"data\":[]}}").isSuccess());
    }

    @Test
    public void parseFailuresCarryTheirCode() {
        assertTrue(Utils.parseBralavikResultJson("").getUserMsg().contains("(error 1)"));
        assertTrue(Utils.parseBralavikResultJson("not json").getUserMsg().contains("(error 2)"));
        assertTrue(Utils.parseBralavikResultJson("{\"success\":true}").getUserMsg().contains("(error 3)"));
        assertTrue(Utils.parseBralavikResultJson("{\"success\":true,\"result\":{}}").getUserMsg().contains("(error 4)"));
        ABParsedJsonResult r = Utils.parseBralavikResultJson("{\"success\":true,\"result\":{\"data\":[1]}}");
        assertFalse(r.isSuccess());
        assertTrue(r.getUserMsg().contains("(error 5)"));
    }
}
