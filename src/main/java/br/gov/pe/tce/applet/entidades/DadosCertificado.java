/*
 * Plain holder for the personal and company data that CardSignerInformation reads from a
 * certificate's subject alternative names and DN, with one getter and setter per field and a
 * toString that prints them all. CardSignerInformation fills it in one pass over the certificate,
 * and callers then read the fields back. The tests show the fixed-width layout each field comes
 * from and the cases where a field stays null.
 */
package br.gov.pe.tce.applet.entidades;

import java.util.Date;

/**
 * Holder data read from a certificate by CardSignerInformation. Every field is null until it is
 * found in the certificate.
 */
public class DadosCertificado {

	/**
	 * Birth date, taken from the first eight characters (ddMMyyyy) of the holder or
	 * responsible-person data; for example "01021980" gives 1 February 1980.
	 */
	private Date dataNascimento;

	/**
	 * The CPF from the alternative-name data wins; when that data is absent, the CPF falls back to
	 * the digits in the DN's common name, with the part after a colon preferred.
	 */
	private String cpf;

	private String nis;

	private String rg;

	/**
	 * Stays null when the RG read alongside it is all zeros, even though the RG itself is kept.
	 */
	private String ufExp;

	private String inss;

	private String tituloEleitor;

	private String zonaEleitoral;

	private String secao;

	/**
	 * Kept exactly as read, trailing spaces included; stays null when the voter title is all
	 * zeros.
	 */
	private String municipio;

	private String responsavel;

	private String cnpj;

	private String nomeEmpresarial;

	private String internalName;

	private String rfc822Name;

	public Date getDataNascimento() {
		return dataNascimento;
	}

	public void setDataNascimento(Date dataNascimento) {
		this.dataNascimento = dataNascimento;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getNis() {
		return nis;
	}

	public void setNis(String nis) {
		this.nis = nis;
	}

	public String getRg() {
		return rg;
	}

	public void setRg(String rg) {
		this.rg = rg;
	}

	public String getUfExp() {
		return ufExp;
	}

	public void setUfExp(String ufExp) {
		this.ufExp = ufExp;
	}

	public String getInss() {
		return inss;
	}

	public void setInss(String inss) {
		this.inss = inss;
	}

	public String getTituloEleitor() {
		return tituloEleitor;
	}

	public void setTituloEleitor(String tituloEleitor) {
		this.tituloEleitor = tituloEleitor;
	}

	public String getZonaEleitoral() {
		return zonaEleitoral;
	}

	public void setZonaEleitoral(String zonaEleitoral) {
		this.zonaEleitoral = zonaEleitoral;
	}

	public String getSecao() {
		return secao;
	}

	public void setSecao(String secao) {
		this.secao = secao;
	}

	public String getMunicipio() {
		return municipio;
	}

	public void setMunicipio(String municipio) {
		this.municipio = municipio;
	}

	public String getResponsavel() {
		return responsavel;
	}

	public void setResponsavel(String responsavel) {
		this.responsavel = responsavel;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getNomeEmpresarial() {
		return nomeEmpresarial;
	}

	public void setNomeEmpresarial(String nomeEmpresarial) {
		this.nomeEmpresarial = nomeEmpresarial;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public String getRfc822Name() {
		return rfc822Name;
	}

	public void setRfc822Name(String rfc822Name) {
		this.rfc822Name = rfc822Name;
	}

	@Override
	public String toString() {
		// Built by plain concatenation, so any field never found prints as "null".
		return "DadosCertificado [dataNascimento=" + dataNascimento + ", cpf=" + cpf + ", nis=" + nis + ", rg=" + rg
				+ ", ufExp=" + ufExp + ", inss=" + inss + ", tituloEleitor=" + tituloEleitor + ", zonaEleitoral="
				+ zonaEleitoral + ", secao=" + secao + ", municipio=" + municipio + ", responsavel=" + responsavel
				+ ", cnpj=" + cnpj + ", nomeEmpresarial=" + nomeEmpresarial + ", internalName=" + internalName
				+ ", rfc822Name=" + rfc822Name + "]";
	}
}
