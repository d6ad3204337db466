/*
 * Checks that Moshi's adapter for TokenData reads and writes the iss, exp and
 * email_confirmation_required claims. It checks that a missing confirmation flag defaults to false
 * and that unknown keys are skipped. It also checks that a missing exp or a null iss is rejected
 * with JsonDataException.
 */
package io.piano.android.id.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import org.junit.Test;

/** Piano token claims, through the adapter Moshi finds for @JsonClass(generateAdapter = true). */
public class TokenDataJsonAdapterTest {
    private final JsonAdapter<TokenData> adapter = new Moshi.Builder().build().adapter(TokenData.class);

    @Test
    public void readsAndWritesClaims() throws Exception {
        String json = "{\"iss\":\"https://id.example\",\"exp\":1700000000,\"email_confirmation_required\":true}";
        TokenData data = adapter.fromJson(json);
        assertEquals("https://id.example", data.getIss());
        assertEquals(1700000000L, data.getExp());
        assertTrue(data.getEmailConfirmationRequired());
        // The round trip must give back the exact input string, so the adapter writes the same key
        // names, in the same order, as the input.
        assertEquals(json, adapter.toJson(data));
        assertTrue(adapter.toString().startsWith("GeneratedJsonAdapter(TokenData)"));
    }

    @Test
    public void absentConfirmationDefaultsToFalseAndUnknownKeysAreSkipped() throws Exception {
        // "sub" holds a nested object, which the adapter has to skip whole before it reaches exp.
        TokenData data = adapter.fromJson("{\"iss\":\"a\",\"sub\":{\"x\":1},\"exp\":5}");
        assertEquals(5L, data.getExp());
        assertFalse(data.getEmailConfirmationRequired());
    }

    @Test
    public void missingExpFails() {
        JsonDataException e = assertThrows(JsonDataException.class, () -> adapter.fromJson("{\"iss\":\"a\"}"));
        assertEquals("Required value 'exp' missing at $", e.getMessage());
        // A null iss fails as well, so a present but null value is rejected, not only an absent
        // exp.
        assertThrows(JsonDataException.class, () -> adapter.fromJson("{\"iss\":null,\"exp\":1}"));
    }
}
