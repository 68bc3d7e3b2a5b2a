/*
 * The whole interaction runs in one window with two cards: credentials first, then a table of the
 * request's documents with a PIN field. preInit stores the three start values and builds both
 * cards. The Entrar button, through entrar, checks the login with ServiceNovo, keeps the
 * AssinadorRequest and the list of files, fills the table and switches cards. The Assinar button,
 * through assinar, opens the token once through ComunicacaoToken and signs each file in list
 * order, writing each outcome into the table row with the same index. assinar depends on the
 * fields that entrar set, and its button sits only on the card that entrar reveals.
 */
package br.gov.pe.tce.applet.view;

import br.gov.pe.tce.applet.entidades.AssinadorRequest;
import br.gov.pe.tce.applet.entidades.SolicitacaoArquivo;
import br.gov.pe.tce.applet.service.ServiceNovo;
import br.gov.pe.tce.applet.token.ComunicacaoToken;
import br.gov.pe.tce.applet.token.SmartCardKeyStore;
import br.gov.pe.tce.applet.util.CryptoLogger;
import br.gov.pe.tce.applet.util.Util;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.security.Provider;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * The program's window: login first, then the request's documents, the PIN and the signature of
 * every document. Every failure is shown in a dialog and the window stays usable.
 */
public class LoginFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * The three start values, copied into every AssinadorRequest that entrar builds.
	 */
	private String hashSolicitacao;
	private String urlAssinador;
	private String keycloakTokenUrl;

	/**
	 * Replaced on each login attempt, before the requester check runs; assinar uses the one from
	 * the last successful login.
	 */
	private AssinadorRequest assinadorRequest;
	/**
	 * Row i of the table always describes arquivos.get(i); assinar writes statuses by that index.
	 */
	private List<SolicitacaoArquivo> arquivos;

	private final ServiceNovo service = new ServiceNovo();

	private final CardLayout cartoes = new CardLayout();
	private final JTextField campoUsuario = new JTextField(20);
	private final JPasswordField campoSenha = new JPasswordField(20);
	private final JPasswordField campoPin = new JPasswordField(10);
	/**
	 * Cells cannot be edited, so the "Situação" column (column 1) changes only through setValueAt
	 * in assinar.
	 */
	private final DefaultTableModel modeloDocumentos = new DefaultTableModel(new Object[] { "Documento", "Situação" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int linha, int coluna) {
			return false;
		}
	};

	/**
	 * Only the title is set here; nothing is shown until preInit runs.
	 */
	public LoginFrame() {
		super("Assinador de documentos");
	}

	/**
	 * Keeps the three start values and shows the login form.
	 */
	public void preInit(String hashSolicitacao, String urlAssinador, String keycloakTokenUrl) {
		this.hashSolicitacao = hashSolicitacao;
		this.urlAssinador = urlAssinador;
		this.keycloakTokenUrl = keycloakTokenUrl;

		// A 3x2 grid holds the labels and fields; the empty label fills the first cell of the last
		// row, so the button lines up under the fields.
		JPanel login = new JPanel(new GridLayout(3, 2, 5, 5));
		login.add(new JLabel("Usuário:"));
		login.add(campoUsuario);
		login.add(new JLabel("Senha:"));
		login.add(campoSenha);
		JButton botaoEntrar = new JButton("Entrar");
		botaoEntrar.addActionListener(e -> entrar());
		login.add(new JLabel());
		login.add(botaoEntrar);
		// GridBagLayout with a single child keeps the form centred at its preferred size.
		JPanel centroLogin = new JPanel(new GridBagLayout());
		centroLogin.add(login);

		JPanel documentos = new JPanel(new BorderLayout(5, 5));
		JTable tabelaDocumentos = new JTable(modeloDocumentos);
		tabelaDocumentos.setPreferredScrollableViewportSize(new Dimension(900, 150));
		documentos.add(new JScrollPane(tabelaDocumentos), BorderLayout.CENTER);
		JPanel assinatura = new JPanel();
		assinatura.add(new JLabel("PIN do certificado:"));
		assinatura.add(campoPin);
		JButton botaoAssinar = new JButton("Assinar");
		botaoAssinar.addActionListener(e -> assinar());
		assinatura.add(botaoAssinar);
		documentos.add(assinatura, BorderLayout.SOUTH);

		// CardLayout shows the first card added, "login", until entrar switches to "documentos".
		getContentPane().setLayout(cartoes);
		getContentPane().add(centroLogin, "login");
		getContentPane().add(documentos, "documentos");

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Checks that the user is the requester and lists the request's documents.
	 */
	private void entrar() {
		String usuario = campoUsuario.getText();
		String senha = new String(campoSenha.getPassword());
		if (Util.isNullOrEmpty(usuario) || Util.isNullOrEmpty(senha)) {
			mostrarMensagem("Informe o usuário e a senha!");
			return;
		}

		// The same request object, carrying the user's name and password, is passed to both
		// service calls below and later to the token and signing calls.
		assinadorRequest = new AssinadorRequest(hashSolicitacao, urlAssinador, keycloakTokenUrl, usuario, senha);
		try {
			if (!service.verificarSeUsuarioLogadoEoMesmoSolicitacao(assinadorRequest)) {
				mostrarMensagem("Somente o usuário que solicitou a assinatura pode assinar os documentos!");
				return;
			}
			arquivos = service.getArquivosSolicitacaoAssinatura(assinadorRequest);
		} catch (Exception e) {
			// Any failure in either service call ends here with its message shown, and the login
			// card stays visible.
			mostrarMensagem(e.getMessage());
			return;
		}

		// Old rows are cleared, so a second successful login does not add to the earlier list.
		modeloDocumentos.setRowCount(0);
		for (SolicitacaoArquivo arquivo : arquivos) {
			modeloDocumentos.addRow(new Object[] { arquivo.getNomeArquivo(), "Aguardando assinatura" });
		}
		cartoes.show(getContentPane(), "documentos");
		// pack runs again because the documents card, with its 900x150 table viewport, is larger
		// than the login form.
		pack();
	}

	/**
	 * Opens the token with the PIN and signs every listed document; each one shows what the
	 * signer answered.
	 */
	private void assinar() {
		String pin = new String(campoPin.getPassword());
		if (Util.isNullOrEmpty(pin)) {
			mostrarMensagem("Informe o PIN do certificado!");
			return;
		}

		SmartCardKeyStore keyStore;
		try {
			ComunicacaoToken comunicacaoToken = new ComunicacaoToken();
			// The provider is passed on as returned; the token tests show it can be null, in which
			// case abrirConexaoToken falls back to the Windows-MY store.
			Provider provider = comunicacaoToken.loadSmartCardDLL();
			// Rejections of the certificate, such as an expired one or one with another person's
			// CPF, arrive as exceptions and are shown by the catch below.
			keyStore = comunicacaoToken.abrirConexaoToken(provider, pin, assinadorRequest);
		} catch (Exception e) {
			mostrarMensagem(e.getMessage());
			return;
		}

		// Each document is signed on its own, so a failure on one document marks only its row and
		// the loop continues with the next.
		for (int i = 0; i < arquivos.size(); i++) {
			String situacao;
			try {
				String hashLocalizacao = service.assinarDocumento(assinadorRequest, arquivos.get(i), keyStore);
				// For example, a returned hash "ab12" shows "Assinado: ab12"; a null return shows
				// "Não assinado" without any reason.
				situacao = hashLocalizacao == null ? "Não assinado" : "Assinado: " + hashLocalizacao;
			} catch (Exception e) {
				CryptoLogger.err("Erro ao assinar o documento: " + e.getMessage());
				situacao = "Não assinado: " + e.getMessage();
			}
			modeloDocumentos.setValueAt(situacao, i, 1);
		}
	}

	private void mostrarMensagem(String mensagem) {
		JOptionPane.showMessageDialog(this, mensagem);
	}
}
