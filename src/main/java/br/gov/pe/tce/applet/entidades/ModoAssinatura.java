/*
 * Four constants, chosen per SolicitacaoArquivo through its modoAssinatura field.
 */
package br.gov.pe.tce.applet.entidades;

public enum ModoAssinatura {
    HASH,
    PDF_ENVELOPADO,
    PDF_STAMP, P7S
}
