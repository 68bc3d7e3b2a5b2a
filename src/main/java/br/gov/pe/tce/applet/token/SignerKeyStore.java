/*
 * Contract for a source of a signing private key, its certificate and chain, and their JCA
 * provider.
 */
package br.gov.pe.tce.applet.token;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;

public interface SignerKeyStore {

	public PrivateKey getPrivateKey();
	public Certificate[] getCertChain();
	public Certificate getCertificate();
	public Provider getProvider();
	
}
