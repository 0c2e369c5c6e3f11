/*
 * Supplies the Cloud SQL library, through its CredentialFactory interface, with an HTTP request
 * initializer that carries Google credentials. The credential sources live in static fields set
 * through synchronized accessors, so they are shared by all instances and must be set before
 * create() runs. create() picks one source in a fixed order, adds the SQL admin and cloud-platform
 * scopes when needed, and wraps the result in an HttpCredentialsAdapter.
 */
package com.renritor.net.auth.google;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.sql.CredentialFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class ServiceAccountCredentialsFactory implements CredentialFactory {
    /**
     * Only null marks a source as unset here, and an empty string is still used as given.
     */
    private static volatile String staticCredentialsPath;
    private static volatile String staticCredentials;
    private static volatile String staticToken;

    public static synchronized String getStaticCredentialsPath() {
        return staticCredentialsPath;
    }

    public static synchronized String getStaticCredentials() {
        return staticCredentials;
    }

    public static synchronized void setStaticCredentialsPath(String staticCredentialsPath) {
        ServiceAccountCredentialsFactory.staticCredentialsPath = staticCredentialsPath;
    }

    public static synchronized void setStaticCredentials(String staticCredentials) {
        ServiceAccountCredentialsFactory.staticCredentials = staticCredentials;
    }
    
    public static synchronized String getStaticToken() {
        return staticToken;
    }

    public static synchronized void setStaticToken(String staticToken) {
        ServiceAccountCredentialsFactory.staticToken = staticToken;
    }

    @Override
    public HttpRequestInitializer create() {
        GoogleCredentials credentials = null;

        try {
            // Each field is read once into a local, so the checks below work on the values seen at
            // this point even if a setter runs later in the call.
            String token = staticToken, path = staticCredentialsPath, json = staticCredentials;
            if (token != null) {
                credentials = GoogleCredentials.create(new AccessToken(token, null));
            }
            
            // The order is token, then path, then inline JSON, then the application default, so a
            // set token means the file and JSON are ignored.
            if (credentials == null) {
                if (path != null) {
                    try (InputStream is = Files.newInputStream(Path.of(path))){
                        credentials = GoogleCredentials.fromStream(is);
                    }
                } else if (json != null) {
                    credentials = GoogleCredentials.fromStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
                } else {
                    credentials = GoogleCredentials.getApplicationDefault();
                }
            }
        } catch (IOException err) {
            throw new RuntimeException(
                "Unable to obtain credentials to communicate with the Cloud SQL API", err);
        }

        // Scoping needs no I/O, so it runs after the try, and credentials that report no scope
        // requirement are used unchanged.
        if (credentials.createScopedRequired()) {
            credentials = credentials.createScoped(Arrays.asList(
                "https://www.googleapis.com/auth/sqlservice.admin",
                "https://www.googleapis.com/auth/cloud-platform"
            ));
        }

        return new HttpCredentialsAdapter(credentials);
    }
}
