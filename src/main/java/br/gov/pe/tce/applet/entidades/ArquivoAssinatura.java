/*
 * Mutable holder for one record: two primitive long ids, several Strings, a LocalDateTime and a
 * raw byte array. Each field has a plain getter and setter pair with no validation or copying.
 */
package br.gov.pe.tce.applet.entidades;

import java.time.LocalDateTime;

public class ArquivoAssinatura {

	/**
	 * Both ids are primitive long, so an unset id reads as 0 rather than null, unlike the boxed
	 * Long ids in SolicitacaoArquivo.
	 */
	private long id;

	private long solicitacaoArquivoId;

	private String hashAssinado;

	private String hashLocalizacao;

	/**
	 * LocalDateTime carries no zone or offset, so any zone the caller had in mind is not recorded
	 * here.
	 */
	private LocalDateTime dataAssinatura;

	private String cnAssinatura1;

	private String cnAssinatura2;

	private String ouAssinatura;

	private String tipoCertificado;

	/**
	 * certChain is a single String, whereas FinalizarAssinaturaRequest holds cadeiaBase64 as a
	 * List of Strings; this class does no conversion between the two forms.
	 */
	private String certChain;

	private String tipoAssinatura;

	private byte[] arquivoAssinatura;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSolicitacaoArquivoId() {
		return solicitacaoArquivoId;
	}

	public void setSolicitacaoArquivoId(long solicitacaoArquivoId) {
		this.solicitacaoArquivoId = solicitacaoArquivoId;
	}

	public String getHashAssinado() {
		return hashAssinado;
	}

	public void setHashAssinado(String hashAssinado) {
		this.hashAssinado = hashAssinado;
	}

	public String getHashLocalizacao() {
		return hashLocalizacao;
	}

	public void setHashLocalizacao(String hashLocalizacao) {
		this.hashLocalizacao = hashLocalizacao;
	}

	public LocalDateTime getDataAssinatura() {
		return dataAssinatura;
	}

	public void setDataAssinatura(LocalDateTime dataAssinatura) {
		this.dataAssinatura = dataAssinatura;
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

	public String getTipoCertificado() {
		return tipoCertificado;
	}

	public void setTipoCertificado(String tipoCertificado) {
		this.tipoCertificado = tipoCertificado;
	}

	public String getCertChain() {
		return certChain;
	}

	public void setCertChain(String certChain) {
		this.certChain = certChain;
	}

	public String getTipoAssinatura() {
		return tipoAssinatura;
	}

	public void setTipoAssinatura(String tipoAssinatura) {
		this.tipoAssinatura = tipoAssinatura;
	}

	/**
	 * Returns the stored array itself, not a copy, so writes through the result change this
	 * object; the setter likewise keeps the caller's array.
	 */
	public byte[] getArquivoAssinatura() {
		return arquivoAssinatura;
	}

	public void setArquivoAssinatura(byte[] arquivoAssinatura) {
		this.arquivoAssinatura = arquivoAssinatura;
	}
}
