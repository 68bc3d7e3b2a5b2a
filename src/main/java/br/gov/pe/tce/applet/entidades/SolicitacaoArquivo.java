/*
 * Mutable holder combining boxed ids, several Strings, a ModoAssinatura, a
 * ConfiguracaoAssinaturaPdfEnvelopado, a list of ArquivoAssinatura records, a sigiloso flag and
 * the raw file bytes. Getters and setters pass values through unchecked. Only assinaturas and
 * sigiloso have non-null defaults.
 */
package br.gov.pe.tce.applet.entidades;

import java.util.ArrayList;
import java.util.List;

public class SolicitacaoArquivo {

	/**
	 * Boxed Long ids stay null until set, so callers that unbox them must set them first.
	 */
	private Long id;

	private Long solicitacaoId;

	private String hashOriginal;

	private String nomeArquivo;

	private String codigoArquivo;

	private String extensaoArquivo;

	private String mimeTypeArquivo;

	/**
	 * Null until set; it is set independently of configuracaoPdfEnvelopado below, which this class
	 * neither requires nor clears.
	 */
	private ModoAssinatura modoAssinatura;

	private ConfiguracaoAssinaturaPdfEnvelopado configuracaoPdfEnvelopado;

	/**
	 * Starts as an empty ArrayList so getAssinaturas is non-null by default; setAssinaturas(null)
	 * removes that guarantee.
	 */
	private List<ArquivoAssinatura> assinaturas = new ArrayList<>();

	/**
	 * Defaults to FALSE, but the setter accepts null, after which unboxing getSigiloso() in a
	 * condition throws NullPointerException.
	 */
	private Boolean sigiloso = Boolean.FALSE;

	private String detalhes;

	private String tipoSolicitacao;

	private String tipoArquivo;

    private byte[] arquivo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSolicitacaoId() {
		return solicitacaoId;
	}

	public void setSolicitacaoId(Long solicitacaoId) {
		this.solicitacaoId = solicitacaoId;
	}

	public String getHashOriginal() {
		return hashOriginal;
	}

	public void setHashOriginal(String hashOriginal) {
		this.hashOriginal = hashOriginal;
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public String getCodigoArquivo() {
		return codigoArquivo;
	}

	public void setCodigoArquivo(String codigoArquivo) {
		this.codigoArquivo = codigoArquivo;
	}

	public String getExtensaoArquivo() {
		return extensaoArquivo;
	}

	public void setExtensaoArquivo(String extensaoArquivo) {
		this.extensaoArquivo = extensaoArquivo;
	}

	public String getMimeTypeArquivo() {
		return mimeTypeArquivo;
	}

	public void setMimeTypeArquivo(String mimeTypeArquivo) {
		this.mimeTypeArquivo = mimeTypeArquivo;
	}

	public ModoAssinatura getModoAssinatura() {
		return modoAssinatura;
	}

	public void setModoAssinatura(ModoAssinatura modoAssinatura) {
		this.modoAssinatura = modoAssinatura;
	}

	public ConfiguracaoAssinaturaPdfEnvelopado getConfiguracaoPdfEnvelopado() {
		return configuracaoPdfEnvelopado;
	}

	public void setConfiguracaoPdfEnvelopado(ConfiguracaoAssinaturaPdfEnvelopado configuracaoPdfEnvelopado) {
		this.configuracaoPdfEnvelopado = configuracaoPdfEnvelopado;
	}

	/**
	 * Returns the live list, so adding an ArquivoAssinatura through the result records it on this
	 * object.
	 */
	public List<ArquivoAssinatura> getAssinaturas() {
		return assinaturas;
	}

	public void setAssinaturas(List<ArquivoAssinatura> assinaturas) {
		this.assinaturas = assinaturas;
	}

	public Boolean getSigiloso() {
		return sigiloso;
	}

	public void setSigiloso(Boolean sigiloso) {
		this.sigiloso = sigiloso;
	}

	public String getDetalhes() {
		return detalhes;
	}

	public void setDetalhes(String detalhes) {
		this.detalhes = detalhes;
	}

	public String getTipoSolicitacao() {
		return tipoSolicitacao;
	}

	public void setTipoSolicitacao(String tipoSolicitacao) {
		this.tipoSolicitacao = tipoSolicitacao;
	}

	public String getTipoArquivo() {
		return tipoArquivo;
	}

	public void setTipoArquivo(String tipoArquivo) {
		this.tipoArquivo = tipoArquivo;
	}

	/**
	 * Returns the stored byte array itself, so changes made through it, or through the array given
	 * to setArquivo, show up here.
	 */
	public byte[] getArquivo() {
		return arquivo;
	}

	public void setArquivo(byte[] arquivo) {
		this.arquivo = arquivo;
	}
}
