package br.gov.pe.tce.applet.entidades;

/**
 * Configuration of the enveloped PDF signature, as the signer sends it with each file. Nothing on
 * this side reads it.
 */
public class ConfiguracaoAssinaturaPdfEnvelopado {
}
