/*
 * Mutable request object carrying an id, a fieldName, two Base64 Strings, a list of Base64 Strings
 * and three further Strings. Every field starts null, and each setter stores its argument
 * unchecked.
 */
package br.gov.pe.tce.applet.entidades;

import java.util.List;

public class FinalizarAssinaturaRequest {

    private Long solicitacaoArquivoId;
    private String fieldName;
    private String assinaturaBase64;
    private String certificadoBase64;
    /**
     * Starts null, not empty, unlike the assinaturas list in SolicitacaoArquivo, so readers must
     * check for null before iterating.
     */
    private List<String> cadeiaBase64;

    /**
     * These three share their names and types with fields of ArquivoAssinatura, which has matching
     * getters and setters.
     */
    private String cnAssinatura1;
    private String cnAssinatura2;
    private String ouAssinatura;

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

    public String getAssinaturaBase64() {
        return assinaturaBase64;
    }

    public void setAssinaturaBase64(String assinaturaBase64) {
        this.assinaturaBase64 = assinaturaBase64;
    }

    public String getCertificadoBase64() {
        return certificadoBase64;
    }

    public void setCertificadoBase64(String certificadoBase64) {
        this.certificadoBase64 = certificadoBase64;
    }

    /**
     * Returns the stored list itself, so adding to or clearing the result changes this request;
     * setCadeiaBase64 keeps the caller's list rather than copying it.
     */
    public List<String> getCadeiaBase64() {
        return cadeiaBase64;
    }

    public void setCadeiaBase64(List<String> cadeiaBase64) {
        this.cadeiaBase64 = cadeiaBase64;
    }

	public String getCnAssinatura1() {
		return cnAssinatura1;
	}

	public void setCnAssinatura1(String cnAssinatura1) {
		this.cnAssinatura1 = cnAssinatura1;
	}

	public String getCnAssinatura2() {
		return cnAssinatura2;
	}

	public void setCnAssinatura2(String cnAssinatura2) {
		this.cnAssinatura2 = cnAssinatura2;
	}

	public String getOuAssinatura() {
		return ouAssinatura;
	}

	public void setOuAssinatura(String ouAssinatura) {
		this.ouAssinatura = ouAssinatura;
	}
    
}
