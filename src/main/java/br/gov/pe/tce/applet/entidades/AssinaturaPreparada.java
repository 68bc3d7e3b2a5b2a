/*
 * Mutable holder of an id, a fieldName and a Base64 String, exposed through getters and setters;
 * all three start null because the id is a boxed Long.
 */
package br.gov.pe.tce.applet.entidades;

public class AssinaturaPreparada {

    private Long solicitacaoArquivoId;
    private String fieldName;
    private String atributosAssinadosBase64;

    public Long getSolicitacaoArquivoId() {
        return solicitacaoArquivoId;
    }

    public void setSolicitacaoArquivoId(Long solicitacaoArquivoId) {
        this.solicitacaoArquivoId = solicitacaoArquivoId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Stored as the Base64 text itself; nothing here decodes or checks it.
     */
    public String getAtributosAssinadosBase64() {
        return atributosAssinadosBase64;
    }

    public void setAtributosAssinadosBase64(String atributosAssinadosBase64) {
        this.atributosAssinadosBase64 = atributosAssinadosBase64;
    }
}
