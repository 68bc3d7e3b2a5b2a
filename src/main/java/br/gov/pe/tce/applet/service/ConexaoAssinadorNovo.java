/*
 * HTTP client for a remote signing service that lists a request's files, checks who asked for the
 * signature, submits signatures and runs a two-step prepare/finalize signature exchange. Each
 * public call first gets a bearer token through AuthUtil from the credentials in AssinadorRequest,
 * then calls a path under that request's signer base URL. Reads are GETs over HttpURLConnection;
 * writes are JSON POSTs through the shared Apache client, serialized with Gson and a LocalDateTime
 * adapter. Non-200 responses and I/O failures become AssinadorException with user-facing
 * Portuguese messages. The prepare and finalize calls are independent here: each fetches its own
 * token, and the caller carries data between them.
 */
package br.gov.pe.tce.applet.service;

import br.gov.pe.tce.applet.entidades.ArquivoAssinatura;
import br.gov.pe.tce.applet.entidades.AssinadorRequest;
import br.gov.pe.tce.applet.entidades.AssinaturaPreparada;
import br.gov.pe.tce.applet.entidades.FinalizarAssinaturaRequest;
import br.gov.pe.tce.applet.entidades.PrepararAssinaturaRequest;
import br.gov.pe.tce.applet.entidades.SolicitacaoArquivo;
import br.gov.pe.tce.applet.util.AssinadorException;
import br.gov.pe.tce.applet.util.AuthUtil;
import br.gov.pe.tce.applet.util.LocalDateTimeAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ConexaoAssinadorNovo {
    
    /**
     * One client per instance is reused by assinarDocumento and executarPost; each response is
     * closed after use so its connection goes back to the client's pool instead of being held.
     */
    CloseableHttpClient client = HttpClientBuilder.create().build();
    
    /**
     * Static, so it is shared by every instance; it stays null until a file list loads
     * successfully and is replaced on each later successful, non-empty load.
     */
    public static List<SolicitacaoArquivo> listaTotal;
    
    /**
     * Joins the error body's lines with no separators; it yields an empty string both when there
     * is no error body and when reading it fails, so callers never get an exception from here.
     */
    private String lerErrorStream(HttpURLConnection urlConnection) {
        try {
            // HttpURLConnection returns null here when the server sent no error body, so this
            // guard keeps the reader below from being built on null.
            if (urlConnection.getErrorStream() == null) {
                return "";
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), StandardCharsets.UTF_8))) {
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            }
        } catch (IOException ex) {
            return "";
        }
    }
    
    /**
     * Only builds the exception; callers throw it. A 403 always gets the fixed access-denied
     * message instead of the caller's text, and in both cases the raw error body becomes the
     * cause's message.
     */
    private AssinadorException tratarErroResponse(int responseCode, HttpURLConnection urlConnection, String mensagemPadrao) {
        String errorBody = lerErrorStream(urlConnection);
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            return new AssinadorException("Acesso negado!", new Exception(errorBody));
        }
        return new AssinadorException(mensagemPadrao, new Exception(errorBody));
    }
    
    /**
     * AuthUtil signals a failed login with null, which is turned into an exception here so no
     * request is ever sent with "Bearer null".
     */
    private String getAccessToken(AssinadorRequest assinadorRequest) throws AssinadorException {
        String accessToken = AuthUtil.getAccessToken(assinadorRequest.getKeycloakTokenUrl(), assinadorRequest.getUsername(), assinadorRequest.getPassword());
        if (accessToken == null) {
            throw new AssinadorException("Não foi possível autenticar seu usuário neste momento!");
        }
        return accessToken;
    }
    
    /**
     * Token, then GET, then the whole body is read and parsed as a collection of
     * SolicitacaoArquivo; the non-200 branch throws, so the returned list is always the parsed
     * one.
     */
    public List<SolicitacaoArquivo> getArquivosSolicitacaoAssinatura(AssinadorRequest assinadorRequest) throws AssinadorException {
        List<SolicitacaoArquivo> arquivos = new ArrayList<>();
        try {
            String accessToken = getAccessToken(assinadorRequest);
            // The request hash is appended to the path as is, without encoding.
            URL url = new URL(assinadorRequest.getUrlAssinador() + "/api/assinador/solicitacao-arquivos/" + assinadorRequest.getHashSolicitacao());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            // Reading the status code is what actually sends the GET; an unreachable host fails
            // here with an IOException.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder jsonBuilder = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        jsonBuilder.append(inputLine);
                    }
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe())
                            .disableHtmlEscaping()
                            .create();
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds SolicitacaoArquivo objects rather than untyped maps.
                    Type collectionType = new TypeToken<Collection<SolicitacaoArquivo>>() {}.getType();
                    arquivos = gson.fromJson(jsonBuilder.toString(), collectionType);
                    // An empty JSON array counts as a failure, and the static list keeps its
                    // previous value.
                    if (arquivos.isEmpty()) {
                        throw new AssinadorException("Não foram encontrados documentos para esta solicitação de assinatura!");
                    }
                    listaTotal = arquivos;
                }
            } else {
                throw tratarErroResponse(responseCode, urlConnection, "Não foi possível carregar os documentos!");
            }
        } catch (IOException ex) {
            // Every IOException, including a malformed base URL, ends in the same
            // unavailable-service message; the original exception is not attached.
            throw new AssinadorException("Serviço do assinador não está disponível!");
        }
        return arquivos;
    }
    
    /**
     * Returns the hashLocalizacao from the server's echoed ArquivoAssinatura on 200, and null on
     * any other status, without reading the error body or raising an exception.
     */
    public String assinarDocumento(ArquivoAssinatura arquivoAssinatura, AssinadorRequest assinadorRequest) throws Exception {
        String accessToken = getAccessToken(assinadorRequest);
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe())
                .disableHtmlEscaping()
                .create();
        String jsonString = gson.toJson(arquivoAssinatura);
        HttpPost httpPost = new HttpPost(assinadorRequest.getUrlAssinador() + "/api/assinador/arquivo-assinatura");
        StringEntity stringEntity = new StringEntity(jsonString, StandardCharsets.UTF_8);
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        httpPost.setHeader("Authorization", "Bearer " + accessToken);
        // Try-with-resources releases the connection even when the body is not read.
        try (CloseableHttpResponse response = client.execute(httpPost)) {
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }
                    // Rebinds the parameter to the parsed response; the caller's own object is
                    // left as it was.
                    arquivoAssinatura = gson.fromJson(result.toString(), ArquivoAssinatura.class);
                    return arquivoAssinatura.getHashLocalizacao();
                }
            }
        }
        return null;
    }

    /**
     * The token is fetched outside the try, so an authentication failure reaches the caller with
     * its own message rather than the unavailable-service one.
     */
    public String obterCpfSolicitante(AssinadorRequest assinadorRequest) throws Exception {
        String accessToken = getAccessToken(assinadorRequest);
        try {
            URL url = new URL(assinadorRequest.getUrlAssinador() + "/api/assinador/usuario-solicitacao/" + assinadorRequest.getHashSolicitacao());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
                    String inputLine;
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe())
                            .disableHtmlEscaping()
                            .create();
                    String cpfSolicitante = null;
                    while ((inputLine = in.readLine()) != null) {
                        // Each line is parsed as a JSON string and only the last one is kept, so a
                        // body of "12345678901" in quotes gives the 11-character value
                        // 12345678901.
                        cpfSolicitante = gson.fromJson(inputLine, String.class);
                    }
                    // The length test alone already rejects the empty string; a value of 10 or 12
                    // characters also fails with the same message.
                    if (cpfSolicitante == null || cpfSolicitante.isEmpty() || cpfSolicitante.length() != 11) {
                        throw new AssinadorException("Não foi possível obter o CPF do usuário que solicitou esta assinatura!");
                    }
                    return cpfSolicitante;
                }
            } else {
                throw tratarErroResponse(responseCode, urlConnection, "Ocorreu um erro ao tentar obter o CPF do usuário que solicitou esta assinatura!");
            }
        } catch (IOException ex) {
            throw new AssinadorException("Serviço do assinador não está disponível!");
        }
    }
    
    public Boolean verificarSeUsuarioLogadoEoMesmoSolicitacao(AssinadorRequest assinadorRequest) throws Exception {
        String accessToken = getAccessToken(assinadorRequest);
        try {
            // Same endpoint as the CPF lookup with the username added as an extra path segment;
            // the server answers whether that user matches the requester.
            URL url = new URL(assinadorRequest.getUrlAssinador() + "/api/assinador/usuario-solicitacao/" + assinadorRequest.getHashSolicitacao() + "/" + assinadorRequest.getUsername());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
                    String inputLine;
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe())
                            .disableHtmlEscaping()
                            .create();
                    Boolean usuarioLogadoIgualSolicitacao = null;
                    while ((inputLine = in.readLine()) != null) {
                        // A line of true or false becomes a Boolean; as with the CPF lookup, only
                        // the last line's value counts.
                        usuarioLogadoIgualSolicitacao = gson.fromJson(inputLine, Boolean.class);
                    }
                    if (usuarioLogadoIgualSolicitacao == null) {
                        throw new AssinadorException("Não foi possível verificar o usuário que solicitou esta assinatura!");
                    }
                    return usuarioLogadoIgualSolicitacao;
                }
            } else {
                throw tratarErroResponse(responseCode, urlConnection, "Ocorreu um erro ao tentar verificar o usuário que solicitou esta assinatura!");
            }
        } catch (IOException ex) {
            throw new AssinadorException("Serviço do assinador não está disponível!");
        }
    }
    
    // ===== Métodos auxiliares para fluxo do modo envelopado (A3) =====
    
    private String executarPost(String url, Object corpo, String accessToken, String mensagemErro) throws Exception {
        // Shared POST helper for the prepare/finalize steps: it sends the body as JSON and returns
        // the raw response text on 200, otherwise it throws.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe())
                .disableHtmlEscaping()
                .create();
        HttpPost httpPost = new HttpPost(url);
        StringEntity stringEntity = new StringEntity(gson.toJson(corpo), StandardCharsets.UTF_8);
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        httpPost.setHeader("Authorization", "Bearer " + accessToken);
        try (CloseableHttpResponse response = client.execute(httpPost)) {
            // The body is read before the status is checked so that the server's error text can be
            // attached as the cause; unlike the GET methods, a 403 gets no special message here.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    throw new AssinadorException(mensagemErro, new Exception(result.toString()));
                }
                return result.toString();
            }
        }
    }
    
    public AssinaturaPreparada prepararAssinaturaEnvelopada(PrepararAssinaturaRequest request, AssinadorRequest assinadorRequest) throws Exception {
        String accessToken = getAccessToken(assinadorRequest);
        String url = assinadorRequest.getUrlAssinador() + "/api/assinador/a3/preparar-assinatura";
        String json = executarPost(url, request, accessToken, "Nao foi possivel preparar o documento para assinatura!");
        // This parser registers no LocalDateTime adapter, unlike the other Gson instances in this
        // class.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        AssinaturaPreparada preparada = gson.fromJson(json, AssinaturaPreparada.class);
        // The field name and the Base64 signed attributes are both required for the response to be
        // usable, so a response missing either one is rejected as invalid.
        if (preparada == null || preparada.getFieldName() == null || preparada.getAtributosAssinadosBase64() == null) {
            throw new AssinadorException("Resposta invalida do servidor ao preparar a assinatura!");
        }
        return preparada;
    }
    
    public String finalizarAssinaturaEnvelopada(FinalizarAssinaturaRequest request, AssinadorRequest assinadorRequest) throws Exception {
        String accessToken = getAccessToken(assinadorRequest);
        String url = assinadorRequest.getUrlAssinador() + "/api/assinador/a3/finalizar-assinatura";
        String json = executarPost(url, request, accessToken, "Nao foi possivel finalizar a assinatura do documento!");
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe())
                .disableHtmlEscaping()
                .create();
        // The finalize response is parsed as an ArquivoAssinatura, as in assinarDocumento, and
        // only its location hash is returned.
        ArquivoAssinatura resposta = gson.fromJson(json, ArquivoAssinatura.class);
        return resposta.getHashLocalizacao();
    }
    
}
