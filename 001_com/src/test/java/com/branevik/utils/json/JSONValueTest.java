package com.branevik.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** JSON written by the tree and parsed back; the escapes it writes; strict parse errors. */
class JSONValueTest {

    @Test
    void roundTripWithEscapes() throws Exception {
        JSONObject o = new JSONObject();
        o.put("url", "https://host/a?b=\"c\"\n\u0001");
        o.put("n", 42L);
        o.put("nan", Double.NaN);
        o.put("list", List.of(1L, true, "x"));
        String text = o.toJSONString();
        assertTrue(text.contains("https:\\/\\/host\\/a?b=\\\"c\\\"\\n\\u0001"), text);
        assertTrue(text.contains("\"nan\":null"), text);
        JSONObject back = (JSONObject) JSONValue.parseStrict(text);
        assertEquals(o.get("url"), back.get("url"));
        assertEquals(42L, ((Number) back.get("n")).longValue());
        assertNull(back.get("nan"));
        assertEquals(List.of(1L, true, "x"), back.get("list"));
        assertEquals(text, back.toJSONString());
    }

    @Test
    void malformedInput() {
        JSONParseException e = assertThrows(JSONParseException.class, () -> JSONValue.parseStrict("{\"a\":01}"));
        assertEquals(7, e.getPosition());
        assertNull(JSONValue.parse("[1,"));
    }
}
