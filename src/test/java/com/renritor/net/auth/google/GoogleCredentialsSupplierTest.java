package com.renritor.net.auth.google;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.renritor.net.auth.google.ServiceAccountCredentialsFactoryTest.*;
import static org.junit.jupiter.api.Assertions.*;

class GoogleCredentialsSupplierTest {

    @Test
    void tokenWinsOverPathAndJson() throws Exception {
        assertEquals("token-1", new DBeaverGoogleCredentialsSupplier("missing.json", keyJson("json@x"), "token-1")
            .get().getAccessToken().getTokenValue());
    }

    @Test
    void emptyValuesAreAbsentAndKeyFileWinsOverJson(@TempDir Path dir) throws Exception {
        String json = keyJson("json@x");
        assertScopedServiceAccount("json@x", new DBeaverGoogleCredentialsSupplier("", json, "").get());
        String path = Files.writeString(dir.resolve("key.json"), keyJson("file@x")).toString();
        assertScopedServiceAccount("file@x", new DBeaverGoogleCredentialsSupplier(path, json, null).get());
    }

    @Test
    void missingKeyFileFails(@TempDir Path dir) {
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> new DBeaverGoogleCredentialsSupplier(dir.resolve("missing.json").toString(), null, null).get());
        assertEquals("Unable to obtain credentials to communicate with the Cloud SQL API", e.getMessage());
        assertInstanceOf(IOException.class, e.getCause());
    }
}
