package br.gov.pe.tce.applet.token;

import static br.gov.pe.tce.applet.Ambiente.DIA;
import static br.gov.pe.tce.applet.Ambiente.HASH;
import static br.gov.pe.tce.applet.Ambiente.PIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import br.gov.pe.tce.applet.Ambiente;
import br.gov.pe.tce.applet.entidades.AssinadorRequest;
import br.gov.pe.tce.applet.entidades.SolicitacaoArquivo;
import br.gov.pe.tce.applet.service.ServiceNovo;
import stubs.ServidorAssinadorStub;
import stubs.SunMSCAPIStub;

/**
 * Opens the token (the Windows-MY stand-in, registered by stubs/java.security) and signs every
 * document of the sample request with the signer stand-in running.
 */
class ComunicacaoTokenTest {

    /**
     * The CN holds the name and, after the colon, the requester's CPF. The signed records split
     * these into cnAssinatura1 and cnAssinatura2, and keep the remaining DN parts as ouAssinatura.
     */
    private static final String DN_SOLICITANTE = "CN=MARIA SILVA:12345678909,OU=TCE,O=ICP-Brasil,C=BR";

    /**
     * Holds both the copy of the sample data and the token files that usarToken writes.
     */
    @TempDir
    Path dados;

    private ServidorAssinadorStub assinador;
    private AssinadorRequest request;
    private final ComunicacaoToken comunicacaoToken = new ComunicacaoToken();

    @BeforeEach
    void iniciar() throws Exception {
        assinador = Ambiente.iniciarAssinador(dados);
        String url = "http://localhost:" + assinador.getPorta();
        request = new AssinadorRequest(HASH, url, url + "/token", "maria", "senha123");
    }

    @AfterEach
    void parar() {
        assinador.parar();
    }

    private SmartCardKeyStore abrir(X509Certificate certificado) throws Exception {
        Ambiente.usarToken(dados, certificado);
        Provider provider = comunicacaoToken.loadSmartCardDLL();
        // Nenhuma biblioteca PKCS#11 carrega aqui: o repositório Windows-MY é o usado.
        assertNull(provider);
        return comunicacaoToken.abrirConexaoToken(provider, PIN, request);
    }

    /**
     * Accepts any exception type and returns only its message, so each rejection is identified by
     * its text.
     */
    private String mensagem(X509Certificate certificado) {
        return assertThrows(Exception.class, () -> abrir(certificado)).getMessage();
    }

    @Test
    void aceitaSoOCertificadoValidoComOCpfDoSolicitante() throws Exception {
        long agora = System.currentTimeMillis();
        // Three rejections in turn: a valid certificate with another CPF, the requester's DN
        // expired since yesterday, and a DN with no CPF at all.
        assertEquals("Você não pode assinar um documento de outra pessoa!", mensagem(Ambiente.certificadoValido("CN=JOAO:98765432100")));
        assertEquals("Certificado está expirado!", mensagem(Ambiente.certificado(DN_SOLICITANTE, agora - 30 * DIA, agora - DIA)));
        assertEquals("Não foi possível obter o CPF do certificado!", mensagem(Ambiente.certificadoValido("CN=MARIA SILVA,OU=TCE")));

        X509Certificate certificado = Ambiente.certificadoValido(DN_SOLICITANTE);
        // The opened keystore exposes the same certificate that was written to the token.
        assertEquals(certificado, abrir(certificado).getCertificate());
    }

    @Test
    void repositorioWindowsMyPulaOsCertificadosSemChave() throws Exception {
        X509Certificate certificado = Ambiente.certificadoValido(DN_SOLICITANTE);
        Ambiente.usarToken(dados, certificado, Ambiente.certificadoValido("CN=AC RAIZ"));
        // The added trusted entry has no private key, so opening must skip it and still return the
        // signer's certificate.
        assertEquals(certificado, comunicacaoToken.abrirConexaoToken(null, PIN, request).getCertificate());
    }

    /** Abre pelo provider recebido, sem deixar o PIN nem um repositório de confiança inexistente na JVM. */
    @Test
    void tokenPkcs11AbrePeloProviderRecebido() throws Exception {
        X509Certificate certificado = Ambiente.certificadoValido(DN_SOLICITANTE);
        Ambiente.usarToken(dados, certificado);
        Provider token = new Provider("TokenTeste", "1.0", "Token PKCS#11 sobre o arquivo do substituto") {
            private static final long serialVersionUID = 1L;
            {
                putService(new Service(this, "KeyStore", "PKCS11", SunMSCAPIStub.RepositorioWindowsMy.class.getName(), null, null));
            }
        };

        assertEquals(certificado, comunicacaoToken.abrirConexaoToken(token, PIN, request).getCertificate());
        assertNull(System.getProperty("javax.net.ssl.keyStorePassword"));
        assertNull(System.getProperty("javax.net.ssl.trustStore"));
    }

    @Test
    void pinErradoTrazAMensagemDoRepositorio() throws Exception {
        Ambiente.usarToken(dados, Ambiente.certificadoValido(DN_SOLICITANTE));
        // The message is the one the keystore gives when the PIN is wrong, passed through without
        // translation.
        assertEquals("keystore password was incorrect",
                assertThrows(Exception.class, () -> comunicacaoToken.abrirConexaoToken(null, "000000", request)).getMessage());
    }

    @Test
    void assinaCadaDocumentoNoSeuModo() throws Exception {
        SmartCardKeyStore keyStore = abrir(Ambiente.certificadoValido(DN_SOLICITANTE));
        ServiceNovo service = new ServiceNovo();

        // Documents are signed in the order they are listed, each on the same open keystore.
        for (SolicitacaoArquivo arquivo : service.getArquivosSolicitacaoAssinatura(request)) {
            String hashLocalizacao = service.assinarDocumento(request, arquivo, keyStore);

            // O substituto grava a assinatura ao lado do documento; o hashLocalizacao é o do registro.
            List<Path> registros;
            try (Stream<Path> arquivos = Files.list(dados.resolve(HASH))) {
                registros = arquivos.filter(p -> p.getFileName().toString().startsWith(arquivo.getNomeArquivo() + ".assinatura-")).toList();
            }
            assertEquals(1, registros.size(), arquivo.getNomeArquivo());
            byte[] registro = Files.readAllBytes(registros.get(0));
            // The returned hash is the hex SHA-256 of the whole stored record file.
            assertEquals(Ambiente.sha256(registro), hashLocalizacao, arquivo.getNomeArquivo());

            JsonObject gravada = JsonParser.parseString(new String(registro, StandardCharsets.UTF_8)).getAsJsonObject();
            // The record links back to the document through its id and stores the signer's DN
            // already split.
            assertEquals(arquivo.getId(), gravada.get("solicitacaoArquivoId").getAsLong());
            assertEquals("MARIA SILVA", gravada.get("cnAssinatura1").getAsString());
            assertEquals("12345678909", gravada.get("cnAssinatura2").getAsString());
            assertEquals("OU=TCE,O=ICP-Brasil,C=BR", gravada.get("ouAssinatura").getAsString());
        }
    }
}
