package com.renritor.net.auth.google;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import static com.renritor.net.auth.google.ServiceAccountCredentialsFactory.*;
import static org.junit.jupiter.api.Assertions.*;

class ServiceAccountCredentialsFactoryTest {

    static String keyJson(String email) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        return "{\"type\": \"service_account\", \"client_email\": \"" + email + "\", \"client_id\": \"1\", \"private_key_id\": \"1\","
            + " \"private_key\": \"-----BEGIN PRIVATE KEY-----\\n" + key + "\\n-----END PRIVATE KEY-----\\n\"}";
    }

    static void assertScopedServiceAccount(String email, GoogleCredentials credentials) {
        ServiceAccountCredentials account = (ServiceAccountCredentials) credentials;
        assertEquals(email, account.getClientEmail());
        assertEquals(List.of("https://www.googleapis.com/auth/sqlservice.admin", "https://www.googleapis.com/auth/cloud-platform"),
            List.copyOf(account.getScopes()));
    }

    @AfterEach
    void clear() {
        setStaticToken(null);
        setStaticCredentialsPath(null);
        setStaticCredentials(null);
    }

    @Test
    void tokenWinsAndOnlyNullCountsAsAbsent() throws Exception {
        setStaticCredentialsPath("missing.json");
        setStaticCredentials(keyJson("json@x"));
        for (String token : new String[] {"token-1", ""}) {
            setStaticToken(token);
            assertEquals("Bearer " + token, new MockHttpTransport().createRequestFactory(new ServiceAccountCredentialsFactory().create())
                .buildGetRequest(new GenericUrl("http://127.0.0.1/")).getHeaders().getAuthorization());
        }
    }

    @Test
    void keyFileWinsOverKeyJsonAndBothAreScoped(@TempDir Path dir) throws Exception {
        setStaticCredentialsPath(Files.writeString(dir.resolve("key.json"), keyJson("file@x")).toString());
        setStaticCredentials(keyJson("json@x"));
        assertScopedServiceAccount("file@x", new ServiceAccountCredentialsFactory().getCredentials());
        setStaticCredentialsPath(null);
        assertScopedServiceAccount("json@x", new ServiceAccountCredentialsFactory().getCredentials());
    }

    @Test
    void nothingSetFallsToApplicationDefaultCredentials() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> new ServiceAccountCredentialsFactory().create());
        assertEquals("Unable to obtain credentials to communicate with the Cloud SQL API", e.getMessage());
    }
}
