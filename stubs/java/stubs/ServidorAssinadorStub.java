/*
 * Stand-in (substituto) for the two services the program talks to and that can't be had here:
 * the sign-in service (a plain Keycloak-style token endpoint at /token) and the signer's REST API
 * under /api/assinador/. It works on the files of a data folder (see README): hashes are computed
 * from the documents' bytes, signatures are checked and recorded beside the documents. It is not
 * part of the program.
 */
package stubs;

import br.gov.pe.tce.applet.entidades.ArquivoAssinatura;
import br.gov.pe.tce.applet.entidades.AssinaturaPreparada;
import br.gov.pe.tce.applet.entidades.FinalizarAssinaturaRequest;
import br.gov.pe.tce.applet.entidades.ModoAssinatura;
import br.gov.pe.tce.applet.entidades.PrepararAssinaturaRequest;
import br.gov.pe.tce.applet.entidades.SolicitacaoArquivo;
import br.gov.pe.tce.applet.util.LocalDateTimeAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Uso: ServidorAssinadorStub &lt;porta&gt; &lt;pastaDados&gt;
 */
public class ServidorAssinadorStub {

    private static final String PREFIXO = "/api/assinador/";

    private final File pastaDados;
    private final HttpServer servidor;
    /** Token de acesso emitido -> usuário. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** solicitacaoArquivoId -> preparo do modo envelopado, à espera da finalização. */
    private final Map<Long, Preparo> preparos = new ConcurrentHashMap<>();
    private final AtomicLong sequencia = new AtomicLong(System.currentTimeMillis());
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe())
            .disableHtmlEscaping()
            .create();

    private record Preparo(String fieldName, byte[] atributos) {
    }

    private static class ErroHttp extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;

        ErroHttp(int status, String mensagem) {
            super(mensagem);
            this.status = status;
        }
    }

    public ServidorAssinadorStub(int porta, File pastaDados) throws IOException {
        this.pastaDados = pastaDados;
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/token", troca -> atender(troca, this::emitirToken));
        servidor.createContext(PREFIXO, troca -> atender(troca, this::assinador));
        servidor.start();
    }

    public static void main(String[] args) throws IOException {
        ServidorAssinadorStub stub = new ServidorAssinadorStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Assinador em http://localhost:" + stub.getPorta() + " e token em http://localhost:" + stub.getPorta() + "/token");
    }

    public int getPorta() {
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private interface Rota {
        String responder(HttpExchange troca, String corpo) throws Exception;
    }

    private void atender(HttpExchange troca, Rota rota) throws IOException {
        int status = 200;
        String resposta;
        try {
            resposta = rota.responder(troca, new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (ErroHttp e) {
            status = e.status;
            resposta = gson.toJson(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            status = 400;
            resposta = gson.toJson(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ===== Serviço de autenticação (grant do tipo password) =====

    private String emitirToken(HttpExchange troca, String corpo) throws Exception {
        Map<String, String> formulario = new HashMap<>();
        for (String par : corpo.split("&")) {
            String[] campo = par.split("=", 2);
            formulario.put(URLDecoder.decode(campo[0], StandardCharsets.UTF_8),
                    campo.length > 1 ? URLDecoder.decode(campo[1], StandardCharsets.UTF_8) : "");
        }
        String usuario = formulario.get("username");
        String senha = ler(new File(pastaDados, "usuarios.properties")).getProperty(String.valueOf(usuario));
        // Only grant_type, username and password are checked here: client_id and client_secret are
        // ignored, whereas Keycloak rejects a request that does not name a known client.
        if (!"POST".equals(troca.getRequestMethod()) || !"password".equals(formulario.get("grant_type"))
                || senha == null || !senha.equals(formulario.get("password"))) {
            throw new ErroHttp(401, "invalid_grant");
        }
        String token = UUID.randomUUID().toString();
        // Tokens stay in this map until the server stops and never expire, unlike Keycloak access
        // tokens.
        tokens.put(token, usuario);
        // Only access_token and token_type are returned, without the expires_in and refresh_token
        // that Keycloak also sends.
        return gson.toJson(Map.of("access_token", token, "token_type", "Bearer"));
    }

    // ===== API do assinador =====

    private String assinador(HttpExchange troca, String corpo) throws Exception {
        String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
        String usuario = autorizacao == null || !autorizacao.startsWith("Bearer ") ? null : tokens.get(autorizacao.substring(7));
        if (usuario == null) {
            throw new ErroHttp(401, "Token de acesso ausente ou inválido");
        }
        String[] partes = troca.getRequestURI().getPath().substring(PREFIXO.length()).split("/");
        String rota = troca.getRequestMethod() + " " + partes[0] + (partes.length > 1 && partes[0].equals("a3") ? "/" + partes[1] : "");

        if (rota.equals("GET solicitacao-arquivos") && partes.length == 2) {
            return gson.toJson(listarArquivos(partes[1], usuario));
        } else if (rota.equals("GET usuario-solicitacao") && partes.length == 2) {
            return gson.toJson(solicitacao(partes[1]).getProperty("cpf"));
        } else if (rota.equals("GET usuario-solicitacao") && partes.length == 3) {
            return gson.toJson(partes[2].equals(solicitacao(partes[1]).getProperty("solicitante")));
        } else if (rota.equals("POST arquivo-assinatura")) {
            return registrarAssinatura(gson.fromJson(corpo, ArquivoAssinatura.class));
        } else if (rota.equals("POST a3/preparar-assinatura")) {
            return preparar(gson.fromJson(corpo, PrepararAssinaturaRequest.class));
        } else if (rota.equals("POST a3/finalizar-assinatura")) {
            return finalizar(gson.fromJson(corpo, FinalizarAssinaturaRequest.class));
        }
        throw new ErroHttp(404, "Recurso não encontrado");
    }

    private List<SolicitacaoArquivo> listarArquivos(String hash, String usuario) throws Exception {
        Properties solicitacao = solicitacao(hash);
        if (!usuario.equals(solicitacao.getProperty("solicitante"))) {
            throw new ErroHttp(403, "Somente o solicitante pode ver os documentos");
        }
        List<SolicitacaoArquivo> arquivos = new ArrayList<>();
        for (String chave : solicitacao.stringPropertyNames()) {
            if (!chave.startsWith("documento.")) {
                continue;
            }
            String[] valor = solicitacao.getProperty(chave).split(";");
            SolicitacaoArquivo arquivo = new SolicitacaoArquivo();
            arquivo.setId(Long.valueOf(chave.substring("documento.".length())));
            arquivo.setSolicitacaoId(Long.valueOf(solicitacao.getProperty("id")));
            arquivo.setNomeArquivo(valor[0]);
            arquivo.setExtensaoArquivo(valor[0].substring(valor[0].lastIndexOf('.') + 1));
            arquivo.setModoAssinatura(valor.length > 1 ? ModoAssinatura.valueOf(valor[1]) : null);
            arquivo.setHashOriginal(sha256(Files.readAllBytes(new File(new File(pastaDados, hash), valor[0]).toPath())));
            arquivos.add(arquivo);
        }
        arquivos.sort(Comparator.comparing(SolicitacaoArquivo::getId));
        return arquivos;
    }

    /**
     * P7S (arquivoAssinatura): a CMS que confere com o certificado que leva e cujo conteúdo é o
     * hashOriginal do documento. Sem ela, basta o hashAssinado.
     */
    private String registrarAssinatura(ArquivoAssinatura assinatura) throws Exception {
        File documento = documento(assinatura.getSolicitacaoArquivoId());
        if (assinatura.getArquivoAssinatura() != null) {
            CMSSignedData cms = new CMSSignedData(assinatura.getArquivoAssinatura());
            String hashOriginal = sha256(Files.readAllBytes(documento.toPath()));
            if (cms.getSignedContent() == null
                    || !hashOriginal.equals(new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8))) {
                throw new ErroHttp(400, "O conteúdo assinado não é o hash do documento");
            }
            Collection<SignerInformation> assinantes = cms.getSignerInfos().getSigners();
            for (SignerInformation assinante : assinantes) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> certificados = cms.getCertificates().getMatches(assinante.getSID());
                if (certificados.isEmpty() || !assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificados.iterator().next()))) {
                    throw new ErroHttp(400, "Assinatura P7S inválida");
                }
            }
            if (assinantes.isEmpty()) {
                throw new ErroHttp(400, "Assinatura P7S sem assinante");
            }
        } else if (assinatura.getHashAssinado() == null || assinatura.getHashAssinado().isEmpty()) {
            throw new ErroHttp(400, "Assinatura ausente");
        }
        return gravar(documento, assinatura);
    }

    /**
     * Monta os atributos assinados da CMS (tipo de conteúdo, resumo SHA-256 do documento e hora
     * da assinatura) e os guarda até a finalização.
     */
    private String preparar(PrepararAssinaturaRequest request) throws Exception {
        File documento = documento(request.getSolicitacaoArquivoId());
        certificado(request.getCertificadoBase64());
        byte[] resumo = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(documento.toPath()));
        ASN1EncodableVector atributos = new ASN1EncodableVector();
        atributos.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        atributos.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(resumo))));
        atributos.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
        Preparo preparo = new Preparo("Assinatura" + sequencia.incrementAndGet(), new DERSet(atributos).getEncoded(ASN1Encoding.DER));
        preparos.put(request.getSolicitacaoArquivoId(), preparo);

        AssinaturaPreparada preparada = new AssinaturaPreparada();
        preparada.setSolicitacaoArquivoId(request.getSolicitacaoArquivoId());
        preparada.setFieldName(preparo.fieldName());
        preparada.setAtributosAssinadosBase64(Base64.getEncoder().encodeToString(preparo.atributos()));
        return gson.toJson(preparada);
    }

    private String finalizar(FinalizarAssinaturaRequest request) throws Exception {
        File documento = documento(request.getSolicitacaoArquivoId());
        Preparo preparo = preparos.get(request.getSolicitacaoArquivoId());
        if (preparo == null || !preparo.fieldName().equals(request.getFieldName())) {
            throw new ErroHttp(400, "Campo de assinatura não preparado");
        }
        Signature verificador = Signature.getInstance("SHA256withRSA");
        verificador.initVerify(certificado(request.getCertificadoBase64()).getPublicKey());
        verificador.update(preparo.atributos());
        if (!verificador.verify(Base64.getDecoder().decode(request.getAssinaturaBase64()))) {
            throw new ErroHttp(400, "Assinatura dos atributos inválida");
        }
        preparos.remove(request.getSolicitacaoArquivoId());

        ArquivoAssinatura assinatura = new ArquivoAssinatura();
        assinatura.setSolicitacaoArquivoId(request.getSolicitacaoArquivoId());
        assinatura.setHashAssinado(request.getAssinaturaBase64());
        assinatura.setCertChain(request.getCertificadoBase64());
        assinatura.setTipoAssinatura(ModoAssinatura.PDF_ENVELOPADO.toString());
        assinatura.setCnAssinatura1(request.getCnAssinatura1());
        assinatura.setCnAssinatura2(request.getCnAssinatura2());
        assinatura.setOuAssinatura(request.getOuAssinatura());
        return gravar(documento, assinatura);
    }

    /**
     * Grava a assinatura ao lado do documento; o hashLocalizacao é o SHA-256 do que foi gravado.
     */
    private String gravar(File documento, ArquivoAssinatura assinatura) throws Exception {
        assinatura.setId(sequencia.incrementAndGet());
        assinatura.setDataAssinatura(LocalDateTime.now().withNano(0));
        byte[] registro = gson.toJson(assinatura).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(documento.getParentFile(), documento.getName() + ".assinatura-" + assinatura.getId() + ".json").toPath(), registro);
        assinatura.setHashLocalizacao(sha256(registro));
        return gson.toJson(assinatura);
    }

    // ===== Pasta de dados =====

    private Properties solicitacao(String hash) throws Exception {
        File arquivo = new File(new File(pastaDados, hash), "solicitacao.properties");
        if (!arquivo.isFile()) {
            throw new ErroHttp(404, "Solicitação não encontrada");
        }
        return ler(arquivo);
    }

    private File documento(Long solicitacaoArquivoId) throws Exception {
        File[] pastas = pastaDados.listFiles(File::isDirectory);
        for (File pasta : pastas == null ? new File[0] : pastas) {
            String valor = ler(new File(pasta, "solicitacao.properties")).getProperty("documento." + solicitacaoArquivoId);
            if (valor != null) {
                return new File(pasta, valor.split(";")[0]);
            }
        }
        throw new ErroHttp(404, "Documento não encontrado");
    }

    private static Properties ler(File arquivo) throws IOException {
        Properties propriedades = new Properties();
        if (arquivo.isFile()) {
            try (Reader leitor = Files.newBufferedReader(arquivo.toPath(), StandardCharsets.UTF_8)) {
                propriedades.load(leitor);
            }
        }
        return propriedades;
    }

    private static X509Certificate certificado(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
