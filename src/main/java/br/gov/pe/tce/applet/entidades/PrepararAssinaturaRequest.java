/*
 * Mutable pair of a boxed id and a Base64 String, built empty and filled by setters, or filled at
 * once through the two-argument constructor.
 */
package br.gov.pe.tce.applet.entidades;

public class PrepararAssinaturaRequest {

    private Long solicitacaoArquivoId;
    private String certificadoBase64;

    /**
     * Leaves both fields null, so the getters return null until the setters are called.
     */
    public PrepararAssinaturaRequest() {
    }

    public PrepararAssinaturaRequest(Long solicitacaoArquivoId, String certificadoBase64) {
        this.solicitacaoArquivoId = solicitacaoArquivoId;
        this.certificadoBase64 = certificadoBase64;
    }

    public Long getSolicitacaoArquivoId() {
        return solicitacaoArquivoId;
    }

    public void setSolicitacaoArquivoId(Long solicitacaoArquivoId) {
        this.solicitacaoArquivoId = solicitacaoArquivoId;
    }

    public String getCertificadoBase64() {
        return certificadoBase64;
    }

    public void setCertificadoBase64(String certificadoBase64) {
        this.certificadoBase64 = certificadoBase64;
    }
}
