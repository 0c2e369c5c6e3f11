package com.renritor.net.auth.google;

import com.google.cloud.sql.ConnectorConfig;
import com.google.cloud.sql.ConnectorRegistry;
import com.google.cloud.sql.CredentialFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.Callable;

/** Connects through each hook; see the README. */
public class ConnectorExample {
    public static void main(String[] args) {
        String token = System.getProperty("token");
        String keyFile = System.getProperty("keyFile");
        String keyJson = System.getProperty("keyJson");
        String url = "jdbc:postgresql:///postgres?socketFactory=com.google.cloud.sql.postgres.SocketFactory"
            + "&cloudSqlInstance=" + args[1] + "&cloudSqlAdminRootUrl=" + args[0];

        ServiceAccountCredentialsFactory.setStaticToken(token);
        ServiceAccountCredentialsFactory.setStaticCredentialsPath(keyFile);
        ServiceAccountCredentialsFactory.setStaticCredentials(keyJson);
        System.setProperty(CredentialFactory.CREDENTIAL_FACTORY_PROPERTY, ServiceAccountCredentialsFactory.class.getName());
        connect("connector-wide factory", () -> DriverManager.getConnection(url));

        connect("per-connection supplier", () -> {
            ConnectorRegistry.register("supplier", new ConnectorConfig.Builder().withAdminRootUrl(args[0])
                .withGoogleCredentialsSupplier(new DBeaverGoogleCredentialsSupplier(keyFile, keyJson, token)).build());
            Properties properties = new Properties();
            properties.setProperty("cloudSqlNamedConnector", "supplier");
            return DriverManager.getConnection(url, properties);
        });
        ConnectorRegistry.shutdown();
    }

    private static void connect(String hook, Callable<Connection> opening) {
        try (Connection connection = opening.call()) {
            System.out.println(hook + ": connected");
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            System.out.println(hook + ": " + cause.getMessage());
        }
    }
}
