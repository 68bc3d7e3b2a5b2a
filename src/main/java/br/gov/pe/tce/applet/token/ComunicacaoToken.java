/*
 * Opens the smart-card key store and accepts it only after checks on the first certificate of its
 * chain: it must be within its validity dates now, it must yield a CPF, and, when a request is
 * given, that CPF must match the requester CPF returned by ServiceNovo. loadSmartCardDLL supplies
 * the provider that abrirConexaoToken expects.
 */
package br.gov.pe.tce.applet.token;

import br.gov.pe.tce.applet.entidades.AssinadorRequest;
import br.gov.pe.tce.applet.entidades.DadosCertificado;
import br.gov.pe.tce.applet.service.ServiceNovo;
import br.gov.pe.tce.applet.util.AssinadorException;
import br.gov.pe.tce.applet.util.CryptoLogger;
import br.gov.pe.tce.applet.util.Util;

import java.io.IOException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class ComunicacaoToken {

	public Provider loadSmartCardDLL() throws IOException {
		SmartCardKeyStore scks = SmartCardKeyStore.getInstance();
		return scks.openDLL();
	}

	/**
	 * Returns the opened store only when every check passes. Any failure is rethrown, including
	 * the AssinadorException for a CPF mismatch, and a null request skips the CPF comparison.
	 */
	public SmartCardKeyStore abrirConexaoToken(Provider pkcsProvider, String numPin, AssinadorRequest assinadorRequest)
	        throws Exception {

	    SmartCardKeyStore keyStore = null;

	    try {
	        keyStore = loadSmartCard(pkcsProvider, numPin);

	        validarCertificado(keyStore, assinadorRequest);

	        return keyStore;

	    } catch (Exception e) {
	        keyStore = null;
	        throw e;
	    }
	}

	/**
	 * Carregar cartao inteligente usando PIN
	 */
	private SmartCardKeyStore loadSmartCard(Provider pkcsProvider, String password) throws Exception {

		SmartCardKeyStore scks = SmartCardKeyStore.getInstance();

		try {
			scks.open(pkcsProvider, password.toCharArray());
		} catch (Exception e) {
			throw e;
		}

		return scks;
	}

	/**
	 * Validar certificado - CPF e Validade
	 */
	private void validarCertificado(SmartCardKeyStore keyStore, AssinadorRequest assinadorRequest) throws Exception {

		Certificate[] certificados = keyStore.getCertChain();

		if (certificados == null || certificados.length == 0) {

			throw new Exception("Certificado não identificado!");

		}

		// Only the first chain entry is checked, taken as the signer's certificate.
		X509Certificate certificado = verificarValidadeCertificado(certificados[0]);

		DadosCertificado dadosCertificado = validarDadosCertificado(certificado);

		if (assinadorRequest != null) {

			String cpfSolicitante = new ServiceNovo().obterCpfSolicitante(assinadorRequest);

			// A null requester CPF counts as a mismatch. Otherwise the two strings are compared
			// ignoring case, so "12345678901" matches only the same eleven digits.
			boolean cpfSaoIguais = cpfSolicitante == null ? false
					: cpfSolicitante.equalsIgnoreCase(dadosCertificado.getCpf());

			if (!cpfSaoIguais) {
				throw new AssinadorException("Você não pode assinar um documento de outra pessoa!");
			}

		}

	}

	/**
	 * Verificar validade do certificado
	 */
	private X509Certificate verificarValidadeCertificado(Certificate certificado) throws Exception {
	    X509Certificate cert = null;
	    try {
	        // A certificate that is not X.509 throws a cast exception here. Neither catch handles
	        // it, so it propagates unchanged.
	        cert = (X509Certificate) certificado;
	        // Validação estrita: Verifica se o certificado é válido agora (Data Atual)
	        cert.checkValidity();

	    } catch (CertificateExpiredException e) {
	        throw new Exception("Certificado está expirado!");
	    } catch (CertificateNotYetValidException e) {
	        throw new Exception("Certificado ainda não está válido!");
	    }
	    
	    return cert;
	}

	/**
	 * Validar dados do certificado
	 */
	private DadosCertificado validarDadosCertificado(X509Certificate certificado) throws Exception {

		// Obter dados do certificado
		DadosCertificado dadosCertificado = CardSignerInformation.getDadosCertificado(certificado);

		CryptoLogger.info(dadosCertificado.toString());

		// Validar CPF
		if (Util.isNullOrEmpty(dadosCertificado.getCpf())) {
			throw new Exception("Não foi possível obter o CPF do certificado!");
		}

		return dadosCertificado;
	}

}
