/*
 * With exactly three arguments it keeps them in static fields and passes them in order to a new
 * LoginFrame through preInit; with any other count it shows a message dialog instead.
 */
package br.gov.pe.tce.applet.principal;

import br.gov.pe.tce.applet.view.LoginFrame;

import javax.swing.JOptionPane;

public class Main {

	static String hashSolicitacao;
	static String urlAssinador;
	static String keycloakTokenUrl;

	public static void main(String[] args) {

		if (args != null && args.length == 3) {
			hashSolicitacao = args[0];
			urlAssinador = args[1];
			keycloakTokenUrl = args[2];

			LoginFrame tela = new LoginFrame();
			tela.preInit(hashSolicitacao, urlAssinador, keycloakTokenUrl);
		} else {
			JOptionPane.showMessageDialog(null, "Parâmetros inválidos!");
		}
	}
}
