/*
 * Drives the program through its Swing windows as a user would: each test starts Main.main, finds
 * widgets by walking the container tree, and touches them only on the event dispatch thread.
 * Clicks are queued with invokeLater, and dialogs are read and closed by polling
 * Window.getWindows, so a modal dialog opened by a click never blocks the test thread. One test
 * checks the warning for a wrong argument count; the other runs a full sign-in and signing session
 * against a local signer server and a test token.
 */
package br.gov.pe.tce.applet.view;

import static br.gov.pe.tce.applet.Ambiente.HASH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.gov.pe.tce.applet.Ambiente;
import br.gov.pe.tce.applet.principal.Main;
import stubs.ServidorAssinadorStub;

/**
 * Drives the program's window as a user would (a display is needed: Xvfb in CI), with the
 * stand-ins running.
 */
class LoginFrameTest {

    @TempDir
    Path dados;

    /**
     * Depth-first search of the whole tree, so widgets nested in inner panels are found too;
     * results come in container order, which the test relies on when it picks password fields by
     * index.
     */
    private static <T extends Component> List<T> componentes(Container raiz, Class<T> tipo) {
        List<T> encontrados = new ArrayList<>();
        for (Component componente : raiz.getComponents()) {
            if (tipo.isInstance(componente)) {
                encontrados.add(tipo.cast(componente));
            }
            if (componente instanceof Container) {
                encontrados.addAll(componentes((Container) componente, tipo));
            }
        }
        return encontrados;
    }

    /**
     * Polls up to 300 times at 100 ms, so about 30 s, then asserts once more so that a timeout
     * fails the test.
     */
    private static void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 300 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condicao.getAsBoolean());
    }

    /** Lê a mensagem do diálogo aberto e o fecha, como o usuário ao clicar em OK. */
    private static String fecharDialogo() throws InterruptedException {
        // Same 30 s polling budget; the first showing JDialog is taken, and it is assumed to hold
        // a JOptionPane, since get(0) throws otherwise.
        for (int i = 0; i < 300; i++) {
            for (Window janela : Window.getWindows()) {
                if (janela instanceof JDialog && janela.isShowing()) {
                    String mensagem = String.valueOf(componentes((JDialog) janela, JOptionPane.class).get(0).getMessage());
                    SwingUtilities.invokeLater(janela::dispose);
                    // Waits until the dialog is really gone, so the next call to fecharDialogo
                    // cannot find this same dialog again.
                    esperar(() -> !janela.isShowing());
                    return mensagem;
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so this return is never reached; it only satisfies the compiler's String
        // return type.
        return fail("Nenhum diálogo foi aberto");
    }

    private static void digitar(JTextField campo, String texto) throws Exception {
        // invokeAndWait makes sure the text is in place before a following click is queued.
        SwingUtilities.invokeAndWait(() -> campo.setText(texto));
    }

    private static void clicar(LoginFrame tela, String texto) {
        JButton botao = componentes(tela.getContentPane(), JButton.class).stream()
                .filter(b -> b.getText().equals(texto)).findFirst().orElseThrow();
        // invokeLater, not invokeAndWait: if the click opens a modal dialog, the event thread
        // stays inside it until the dialog is closed, and only the test thread can close it.
        SwingUtilities.invokeLater(botao::doClick);
    }

    @Test
    void outroNumeroDeArgumentosSoMostraOAviso() throws Exception {
        // Run on its own thread so that, if main waits on the warning dialog, the test thread is
        // still free to read and close it.
        new Thread(() -> Main.main(new String[] { HASH, "http://localhost:1" })).start();
        assertEquals("Parâmetros inválidos!", fecharDialogo());
        // After the warning is closed, no login window may be on screen.
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(j -> j instanceof LoginFrame && j.isShowing()));
    }

    @Test
    void doLoginAosDocumentosAssinados() throws Exception {
        ServidorAssinadorStub assinador = Ambiente.iniciarAssinador(dados);
        Ambiente.usarToken(dados, Ambiente.certificadoValido("CN=MARIA SILVA:12345678909,OU=TCE,O=ICP-Brasil,C=BR"));
        String url = "http://localhost:" + assinador.getPorta();
        // Called directly: this thread must get control back while the login window is still open.
        Main.main(new String[] { HASH, url, url + "/token" });
        LoginFrame tela = (LoginFrame) Arrays.stream(Window.getWindows())
                .filter(j -> j instanceof LoginFrame && j.isShowing()).findFirst().orElseThrow();
        try {
            // In container order, index 0 is the user's password and index 1 the certificate PIN,
            // as the steps below use them.
            List<JPasswordField> senhas = componentes(tela.getContentPane(), JPasswordField.class);
            JTextField usuario = componentes(tela.getContentPane(), JTextField.class).stream()
                    .filter(c -> !(c instanceof JPasswordField)).findFirst().orElseThrow();
            JTable tabela = componentes(tela.getContentPane(), JTable.class).get(0);

            // Both fields are still empty here.
            clicar(tela, "Entrar");
            assertEquals("Informe o usuário e a senha!", fecharDialogo());

            digitar(usuario, "joao");
            digitar(senhas.get(0), "senha456");
            clicar(tela, "Entrar");
            assertEquals("Somente o usuário que solicitou a assinatura pode assinar os documentos!", fecharDialogo());

            digitar(usuario, "maria");
            digitar(senhas.get(0), "senha123");
            clicar(tela, "Entrar");
            // The three documents of the request must be listed before their names are checked.
            esperar(() -> tabela.isShowing() && tabela.getRowCount() == 3);
            assertEquals("oficio.txt", tabela.getValueAt(0, 0));
            assertEquals("contrato.txt", tabela.getValueAt(2, 0));

            clicar(tela, "Assinar");
            assertEquals("Informe o PIN do certificado!", fecharDialogo());

            // Um PIN errado é dito ao usuário, e o certo ainda pode ser digitado.
            digitar(senhas.get(1), "000000");
            clicar(tela, "Assinar");
            // The message comes from the PKCS#12 load failing on the wrong PIN.
            assertEquals("keystore password was incorrect", fecharDialogo());

            digitar(senhas.get(1), Ambiente.PIN);
            clicar(tela, "Assinar");
            // Waits for the last row, then requires every row to show a 64-digit hex value, the
            // length of a SHA-256 digest.
            esperar(() -> String.valueOf(tabela.getValueAt(2, 1)).startsWith("Assinado: "));
            for (int linha = 0; linha < 3; linha++) {
                assertTrue(String.valueOf(tabela.getValueAt(linha, 1)).matches("Assinado: [0-9a-f]{64}"), tabela.getValueAt(linha, 1).toString());
            }
        } finally {
            // Runs even when an assertion fails, so the window and the server's port do not
            // outlive the test.
            SwingUtilities.invokeAndWait(tela::dispose);
            assinador.parar();
        }
    }
}
