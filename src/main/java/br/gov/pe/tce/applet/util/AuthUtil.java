/*
 * Gets an access token with the password grant: it posts a URL-encoded form to the given token URL
 * and reads the token field from the JSON reply. A single static method does all the work, and the
 * class holds no state between calls. Every failure, whether an HTTP error, a network error or a
 * bad body, ends in a null return instead of an exception.
 */
package br.gov.pe.tce.applet.util;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Obtém o token de acesso no servidor de autenticação (grant do tipo password).
 */
public final class AuthUtil {

    /**
     * Only the static method is used, so no instance is ever made.
     */
    private AuthUtil() {
    }

    /**
     * Returns the access token, or null on any status other than 200 and on any failure, so the
     * caller reports every case as a failed authentication.
     */
    public static String getAccessToken(String keycloakTokenUrl, String username, String password) {
        // The grant type and the client id and secret come from ConstantesApplet; only the user's
        // name and password change from one call to the next.
        List<NameValuePair> parametros = new ArrayList<>();
        parametros.add(new BasicNameValuePair("grant_type", ConstantesApplet.KEYCLOAK_GRANT_TYPE));
        parametros.add(new BasicNameValuePair("client_id", ConstantesApplet.KEYCLOAK_CLIENT_ID));
        parametros.add(new BasicNameValuePair("client_secret", ConstantesApplet.KEYCLOAK_CLIENT_SECRET));
        parametros.add(new BasicNameValuePair("username", username));
        parametros.add(new BasicNameValuePair("password", password));

        // The client and the response are both opened in try-with-resources, so they are closed on
        // every return path, including the early null return.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost httpPost = new HttpPost(keycloakTokenUrl);
            httpPost.setEntity(new UrlEncodedFormEntity(parametros, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                // The body is read in full before the status is checked; on any status other than
                // 200 it is discarded unparsed.
                String corpo = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // A body that is not a JSON object throws here. A missing token field makes get
                // return null and getAsString throw. The catch below turns both cases into a null
                // result.
                JsonObject json = JsonParser.parseString(corpo).getAsJsonObject();
                return json.get(ConstantesApplet.TOKEN_NAME).getAsString();
            }
        } catch (Exception e) {
            // Only the exception message is logged, through CryptoLogger, and the token URL is not
            // included.
            CryptoLogger.err("Erro ao obter o token de acesso: " + e.getMessage());
            return null;
        }
    }
}
