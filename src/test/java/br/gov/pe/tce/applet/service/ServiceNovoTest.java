package br.gov.pe.tce.applet.service;

import static br.gov.pe.tce.applet.Ambiente.HASH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.gov.pe.tce.applet.Ambiente;
import br.gov.pe.tce.applet.entidades.AssinadorRequest;
import br.gov.pe.tce.applet.entidades.ModoAssinatura;
import br.gov.pe.tce.applet.entidades.SolicitacaoArquivo;
import br.gov.pe.tce.applet.util.AssinadorException;
import stubs.ServidorAssinadorStub;

/**
 * Login and the request's documents, through ServiceNovo against the signer stand-in.
 */
class ServiceNovoTest {

    @TempDir
    Path dados;

    private ServidorAssinadorStub assinador;
    private String url;
    private final ServiceNovo service = new ServiceNovo();

    @BeforeEach
    void iniciar() throws Exception {
        assinador = Ambiente.iniciarAssinador(dados);
        // The same base URL serves as the signer address and, with "/token" added, as the token
        // URL.
        url = "http://localhost:" + assinador.getPorta();
    }

    @AfterEach
    void parar() {
        assinador.parar();
    }

    private AssinadorRequest request(String hash, String usuario, String senha) {
        return new AssinadorRequest(hash, url, url + "/token", usuario, senha);
    }

    @Test
    void loginDizSeOUsuarioEOSolicitante() throws Exception {
        // maria is the requester and joao is a valid user who is not, so the check returns false
        // for him. A wrong password is not a false result: it fails authentication and surfaces as
        // an AssinadorException.
        assertTrue(service.verificarSeUsuarioLogadoEoMesmoSolicitacao(request(HASH, "maria", "senha123")));
        assertFalse(service.verificarSeUsuarioLogadoEoMesmoSolicitacao(request(HASH, "joao", "senha456")));
        AssinadorException erro = assertThrows(AssinadorException.class,
                () -> service.verificarSeUsuarioLogadoEoMesmoSolicitacao(request(HASH, "maria", "errada")));
        assertEquals("Não foi possível autenticar seu usuário neste momento!", erro.getMessage());
    }

    @Test
    void listaOsDocumentosComOHashDosSeusBytes() throws Exception {
        List<SolicitacaoArquivo> arquivos = service.getArquivosSolicitacaoAssinatura(request(HASH, "maria", "senha123"));

        assertEquals(List.of("oficio.txt", "parecer.txt", "contrato.txt"), arquivos.stream().map(SolicitacaoArquivo::getNomeArquivo).toList());
        assertEquals(List.of(ModoAssinatura.PDF_STAMP, ModoAssinatura.P7S, ModoAssinatura.PDF_ENVELOPADO),
                arquivos.stream().map(SolicitacaoArquivo::getModoAssinatura).toList());
        for (SolicitacaoArquivo arquivo : arquivos) {
            // The hash reported for each document must equal the hex SHA-256 of that file's bytes
            // under dados/abc123/.
            assertEquals(Ambiente.sha256(Files.readAllBytes(dados.resolve(HASH).resolve(arquivo.getNomeArquivo()))), arquivo.getHashOriginal());
        }
    }

    @Test
    void falhasAoListarViramMensagensAoUsuario() throws Exception {
        // Each failure maps to its own message: the "vazia" request has no documents, joao is
        // refused access, and an unknown hash gets the generic load error.
        assertEquals("Não foram encontrados documentos para esta solicitação de assinatura!", assertThrows(AssinadorException.class,
                () -> service.getArquivosSolicitacaoAssinatura(request("vazia", "maria", "senha123"))).getMessage());
        assertEquals("Acesso negado!", assertThrows(AssinadorException.class,
                () -> service.getArquivosSolicitacaoAssinatura(request(HASH, "joao", "senha456"))).getMessage());
        assertEquals("Não foi possível carregar os documentos!", assertThrows(AssinadorException.class,
                () -> service.getArquivosSolicitacaoAssinatura(request("inexistente", "maria", "senha123"))).getMessage());

        // Binding port 0 and closing the socket right away yields a port that nobody is listening
        // on.
        int portaFechada;
        try (ServerSocket socket = new ServerSocket(0)) {
            portaFechada = socket.getLocalPort();
        }
        AssinadorRequest foraDoAr = new AssinadorRequest(HASH, "http://localhost:" + portaFechada, url + "/token", "maria", "senha123");
        assertEquals("Serviço do assinador não está disponível!", assertThrows(AssinadorException.class,
                () -> service.getArquivosSolicitacaoAssinatura(foraDoAr)).getMessage());
    }
}
