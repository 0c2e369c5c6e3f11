// A plain stand-in for the Cloud SQL Admin API and Google's OAuth token endpoint, not a rebuild of either.
// Run: java stubs/CloudSqlAdminStandIn.java PORT KEYFILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudSqlAdminStandIn {
    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        Files.writeString(Path.of(args[1]), "{\"type\": \"service_account\", \"client_email\": \"stand-in@example.com\", \"client_id\": \"1\","
            + " \"private_key_id\": \"1\", \"private_key\": \"-----BEGIN PRIVATE KEY-----\\n" + key + "\\n-----END PRIVATE KEY-----\\n\","
            + " \"token_uri\": \"http://127.0.0.1:" + args[0] + "/token\"}");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            boolean tokenRequest = exchange.getRequestURI().getPath().equals("/token");
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (tokenRequest
                ? " claims: " + new String(Base64.getUrlDecoder().decode(body.replaceAll(".*assertion=[^.]*\\.([^.]*).*", "$1")), UTF_8)
                : " Authorization: " + authorization));
            byte[] answer = (tokenRequest
                ? "{\"access_token\": \"stand-in-" + UUID.randomUUID() + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600}"
                : "{\"error\": {\"code\": 403, \"message\": \"The stand-in holds no Cloud SQL instances; it was given Authorization: "
                    + authorization + "\"}}").getBytes(UTF_8);
            exchange.sendResponseHeaders(tokenRequest ? 200 : 403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
