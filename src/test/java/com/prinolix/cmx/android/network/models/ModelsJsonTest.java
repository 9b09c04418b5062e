/*
 * Checks how model classes are mapped from JSON. The error body is read with Utility.parseJson and
 * then given a conflict header. The folder listing and the OAuth token are read through Spring's
 * MappingJacksonHttpMessageConverter with a JSON content type, as a RestTemplate reads an answer.
 */
package com.prinolix.cmx.android.network.models;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import com.prinolix.cmx.android.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;

@RunWith(RobolectricTestRunner.class)
public class ModelsJsonTest {

    // as the requests' RestTemplates read a JSON answer
    private static <T> T readAnswer(final Class<T> clazz, final String json) throws Exception {
        // The converter reads the body only when the message declares a JSON content type.
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return clazz.cast(new MappingJacksonHttpMessageConverter().read(clazz, new HttpInputMessage() {
            public InputStream getBody() {
                // The body is a new stream over the JSON bytes in the platform's default charset.
                return new ByteArrayInputStream(json.getBytes());
            }

            public HttpHeaders getHeaders() {
                return headers;
            }
        }));
    }

    @Test
    public void errorBodyGivesItsMessageCodeAndTheConflictHeaders() throws Exception {
        // The body also carries a traceId, and parsing still succeeds.
        final SimpleErrorResponse error = Utility.parseJson(
                "{\"messageCode\":\"PENDING_DELETE_DEVICE\",\"errorMsg\":\"gone\",\"traceId\":\"x\"}", SimpleErrorResponse.class);
        final HttpHeaders headers = new HttpHeaders();
        headers.set("Lynx-Conflicting-AssetId", "a7");
        // The conflicting asset id is taken from the Lynx-Conflicting-AssetId header, not from the
        // body.
        SimpleErrorResponse.readConflictingHeaders(error, headers);

        // The messageCode string maps to the enum constant of the same name.
        assertEquals(SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE, error.getMsgCode());
        assertEquals("gone", error.getErrorMsg());
        assertEquals("a7", error.getConflictingAssetId());
    }

    @Test
    public void folderListingGivesAssets() throws Exception {
        // The entry also has sysCreatedWhen set to "x", and reading still succeeds.
        final AssetChildrenReponse listing = readAnswer(AssetChildrenReponse.class, "{\"entries\":[{\"assetId\":\"f1\",\"revId\":\"3\","
                + "\"name\":\"Docs\",\"parentId\":\"0\",\"type\":\"FOLDER\",\"size\":0,\"modifiedWhen\":\"2026-12-10T17:30:00.000Z\","
                + "\"workspaceType\":\"SYNC\",\"sysCreatedWhen\":\"x\"}]}");

        final Asset asset = listing.getEntries()[0];
        assertEquals("f1", asset.getAssetId());
        // revId stays a string, and here it parses to 3.
        assertEquals(3L, Long.parseLong(asset.getRevId()));
        assertEquals("FOLDER", asset.getType());
        assertEquals("0", asset.getParentId());
    }

    @Test
    public void snakeCaseTokenBodyGivesTheTokens() throws Exception {
        // The snake_case keys access_token and refresh_token map to the token's getters.
        final OAuthToken token = readAnswer(OAuthToken.class,
                "{\"access_token\":\"at1\",\"refresh_token\":\"rt1\",\"token_type\":\"Bearer\",\"expires_in\":3600}");

        assertEquals("at1", token.getAccessToken());
        assertEquals("rt1", token.getRefreshToken());
    }
}
