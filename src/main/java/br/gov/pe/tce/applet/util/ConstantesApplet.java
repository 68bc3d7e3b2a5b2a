/*
 * Holds shared key strings, separators, flag strings and certificate object identifiers as static
 * fields, with no methods. Loading the class reads the temp-directory property once and builds
 * nine BouncyCastle object identifiers.
 */
package br.gov.pe.tce.applet.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ConstantesApplet {
    
    public static final String NUM_PIN = "numPin";
    public static final String STR_HEXA_CONTEUDO = "strHexaConteudo";
    public static final String STR_HEXA_DOCUMENTO = "strHexaDocumento";
    public static final String STR_HEXA_DOCUMENTO_ASSINADO = "strHexaDocumentoAssinado";
    public static final String STR_HEXA_HASH = "strHexaHash";
    public static final String STR_HEXA_PUB_KEY = "strHexaPubKey";
    public static final String KEY_STORE = "keyStore";
    public static final String URL_RETORNO_APPLET = "URL_RETORNO_APPLET";
    public static final String NM_TEMP_FILE = "signed.pdf";

    /**
     * These flag values are spelled so that Boolean.parseBoolean reads CD_VERDADEIRO as true and
     * CD_FALSO as false.
     */
    public static final String CD_VERDADEIRO = "true";
    public static final String CD_FALSO = "false";

    public static final String DS_AGUARDANDO_ASSINATURA = "aguardando_assinatura";
    /**
     * There are two separators, ';' for general strings and ',' for document ids, so a joined list
     * must be split with the one it was joined with.
     */
    public static final String SEPARADOR_STRING = ";";
    public static final String SEPARADOR_ID_DOCUMENTO = ",";
    
    public static final String LISTA_DOCUMENTOS_ASSINADO = "listaDocumentosAssinados";
    public static final String STR_URL_ARQUIVOS = "urlsArquivos";

	
	/**
	 * This field is not final and is read once when the class loads, so later changes to
	 * java.io.tmpdir are not seen here, while any code may reassign the field.
	 */
	public static String TMP_DIR = System.getProperty("java.io.tmpdir");

    public static String LINK_SEPARATOR = "/";
    public static String MSG_ERRO = "msgErro";
    public static String PARAM1 = "param1";
    public static String CAMINHO_SERVLET = "caminhoServlet";

    public static String MATRICULA_USUARIO = "matriculaUsuario";
    
    public static final String ASSINATURA_REASON 	   = "ASSINATURA.REASON";
    public static final String DATA_CERTIFICADO_EXPIRADA = "dataCertificadoExpirada";
    public static String ID_DOCUMENTO = "idDocumento";
	public static final String SITE_CONSULTA = "siteConsulta";
	public static final String DADOS_ASSINADOR = "dadosAssinador";
	public static final String DADOS_DOCUMENTO = "dadosDocumento";
	
	/**
	 * The ASN1ObjectIdentifier constructor checks each dotted string when the class loads. The
	 * first eight identifiers share the arc 2.16.76.1.3 and differ only in the last number, 1 to
	 * 8.
	 */
	public static final ASN1ObjectIdentifier OID_PF_DADOS_TITULAR = new ASN1ObjectIdentifier("2.16.76.1.3.1");
	public static final ASN1ObjectIdentifier OID_PJ_RESPONSAVEL = new ASN1ObjectIdentifier("2.16.76.1.3.2");
	public static final ASN1ObjectIdentifier OID_PJ_CNPJ = new ASN1ObjectIdentifier("2.16.76.1.3.3");
	public static final ASN1ObjectIdentifier OID_PJ_DADOS_RESPONSAVEL = new ASN1ObjectIdentifier("2.16.76.1.3.4");
	public static	final ASN1ObjectIdentifier OID_PF_ELEITORAL = new ASN1ObjectIdentifier("2.16.76.1.3.5");
	public static final ASN1ObjectIdentifier OID_PF_INSS = new ASN1ObjectIdentifier("2.16.76.1.3.6");
	public static final ASN1ObjectIdentifier OID_PJ_INSS = new ASN1ObjectIdentifier("2.16.76.1.3.7");
	public static final ASN1ObjectIdentifier OID_PJ_NOME_EMPRESARIAL = new ASN1ObjectIdentifier("2.16.76.1.3.8");
	/**
	 * This is the object identifier of the user principal name otherName found in subject
	 * alternative names.
	 */
	public static final ASN1ObjectIdentifier OID_NT_PRINCIPAL_NAME = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3");
	
	public static final String MN001 = "MN001";

	public static final String TOKEN_NAME = "access_token";
	public static final String TOKEN_HEADER = "Authorization";
	/**
	 * The value ends in a space so a token can be appended directly: "Bearer " + "abc" gives
	 * "Bearer abc" for the Authorization header.
	 */
	public static final String TOKEN_HEADER_BEARER = "Bearer ";
	public static final String KEYCLOAK_CLIENT_ID = "CLIENT_ID";
	public static final String KEYCLOAK_CLIENT_SECRET = "";
	/**
	 * "password" is the OAuth 2.0 resource owner password grant type value.
	 */
	public static final String KEYCLOAK_GRANT_TYPE = "password";
	
}
