/*
 * Builds Google credentials for the Cloud SQL API from whichever of three constructor values is
 * set, and hands them out through get(). get() relies on getGoogleCredentials to pick one source
 * in a fixed order. It then adds the SQL admin and cloud-platform scopes when the credentials
 * report needing them, and a failed read surfaces as an unchecked exception.
 */
package com.renritor.net.auth.google;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;

public class DBeaverGoogleCredentialsSupplier implements Supplier<GoogleCredentials> {
    
    private final String serviceAccountConfigPath;
    private final String serviceAccountConfig;
    private final String token;

    public DBeaverGoogleCredentialsSupplier(String serviceAccountConfigPath,
                                             String serviceAccountConfig,
                                             String token) {
        this.serviceAccountConfigPath = serviceAccountConfigPath;
        this.serviceAccountConfig = serviceAccountConfig;
        this.token = token;
    }
    
    @Override
    public GoogleCredentials get() {
        try {
            GoogleCredentials credentials = getGoogleCredentials();
            if (credentials.createScopedRequired()) {
                credentials = credentials.createScoped(Arrays.asList(
                    "https://www.googleapis.com/auth/sqlservice.admin",
                    "https://www.googleapis.com/auth/cloud-platform"
                ));
            }
            return credentials;
        } catch (IOException e) {
            // Supplier.get cannot throw checked exceptions, so I/O failures from reading the file
            // or the default credentials are rethrown unchecked.
            throw new RuntimeException("Unable to obtain credentials to communicate with the Cloud SQL API", e);
        }
    }

    /**
     * The order is token, then file path, then inline JSON, then the application default. For
     * example, with both a token and a path set, the file is never opened. Null and empty strings
     * both count as unset.
     */
    private GoogleCredentials getGoogleCredentials() throws IOException {
        if (isNotEmpty(token)) {
            return GoogleCredentials.create(new AccessToken(token, null));
        } else if (isNotEmpty(serviceAccountConfigPath)) {
            // Try-with-resources closes the file stream once fromStream has parsed it.
            try (InputStream inputStream = Files.newInputStream(Path.of(serviceAccountConfigPath))) {
                return GoogleCredentials.fromStream(inputStream);
            }
        } else if (isNotEmpty(serviceAccountConfig)) {
            return GoogleCredentials.fromStream(new ByteArrayInputStream(serviceAccountConfig.getBytes(StandardCharsets.UTF_8)));
        } else {
            return GoogleCredentials.getApplicationDefault();
        }
    }

    private static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
