/*
 * Signs one requested file with the private key and certificate taken from an open smart-card key
 * store, then hands the result to ConexaoAssinadorNovo, which the inline comments describe as a
 * REST service. assinarDocumento picks the path from the file's mode. PDF_ENVELOPADO runs a
 * three-step exchange: the server prepares the attributes, the client signs them and the server
 * finalizes. A null mode or PDF_STAMP gets a raw SHA256withRSA signature of the hash text, and any
 * other mode gets a CMS (P7S) envelope. Every path sends the certificate's CN parts and the rest
 * of its subject DN, truncated to fixed lengths.
 */
package br.gov.pe.tce.applet.service;

import br.gov.pe.tce.applet.entidades.ArquivoAssinatura;
import br.gov.pe.tce.applet.entidades.AssinadorRequest;
import br.gov.pe.tce.applet.entidades.AssinaturaPreparada;
import br.gov.pe.tce.applet.entidades.FinalizarAssinaturaRequest;
import br.gov.pe.tce.applet.entidades.ModoAssinatura;
import br.gov.pe.tce.applet.entidades.PrepararAssinaturaRequest;
import br.gov.pe.tce.applet.entidades.SolicitacaoArquivo;
import br.gov.pe.tce.applet.token.SmartCardKeyStore;
import br.gov.pe.tce.applet.util.AssinadorException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class ServiceNovo {

    /**
     * One connection object per ServiceNovo instance; every remote call in this class goes through
     * it, so callers that build a new ServiceNovo also get a new connection.
     */
    ConexaoAssinadorNovo assinadorNovo = new ConexaoAssinadorNovo();

    public List<SolicitacaoArquivo> getArquivosSolicitacaoAssinatura(AssinadorRequest assinadorRequest) throws AssinadorException {
        return assinadorNovo.getArquivosSolicitacaoAssinatura(assinadorRequest);

    }
    public String obterCpfSolicitante(AssinadorRequest assinadorRequest) throws Exception {
        return assinadorNovo.obterCpfSolicitante(assinadorRequest);

    }

    /**
     * The key store must already be open, since the key and certificate are read from it first.
     * The returned string is whatever the remote call for the chosen path returns.
     */
    public String assinarDocumento(AssinadorRequest assinadorRequest, SolicitacaoArquivo arquivo, SmartCardKeyStore keyStore) throws Exception {
        // Obtém a chave privada e o certificado do token
        PrivateKey pkey = keyStore.getPrivateKey();
        X509Certificate certificado = (X509Certificate) keyStore.getCertificate();

        // Extrai dados do subject do certificado (usados em todas as vias de assinatura)
        DadosSubject dados = extrairDadosSubject(certificado);

        // Documento em PDF envelopado: fluxo especifico de preparo, assinatura e finalizacao
        if (arquivo.getModoAssinatura() == ModoAssinatura.PDF_ENVELOPADO) {
            return assinarPdfEnvelopado(assinadorRequest, arquivo, pkey, certificado, keyStore, dados);
        }

        // Stays null only until one of the two branches below fills it; both static signers return
        // a new object or throw.
        ArquivoAssinatura assinatura = null;

        // PDF_ENVELOPADO has already returned above, so this test only separates null or PDF_STAMP
        // (raw signature) from every other mode, for example P7S, which gets a CMS envelope.
        if (arquivo.getModoAssinatura()==null||arquivo.getModoAssinatura()==ModoAssinatura.PDF_STAMP) {
            assinatura=signHash(arquivo.getHashOriginal(), pkey);
        }else {
            assinatura = signP7s(pkey, keyStore, certificado, arquivo.getHashOriginal());
        }

        assinatura.setSolicitacaoArquivoId(arquivo.getId());

        String certChain = pkey.toString();
        assinatura.setCertChain(certChain.length() > 128 ? certChain.substring(0, 128) : certChain);

        // Limits are 255 characters for each CN part and 400 for the DN remainder; a 300-character
        // cn1 keeps only its first 255 characters.
        assinatura.setCnAssinatura1(truncar(dados.cn1, 255));
        assinatura.setCnAssinatura2(truncar(dados.cn2, 255));
        assinatura.setOuAssinatura(truncar(dados.ou, 400));
        assinatura.setTipoCertificado("A3");

        // Chama o servico REST para processar a assinatura
        return assinadorNovo.assinarDocumento(assinatura, assinadorRequest);
    }

    /**
     * Fluxo de assinatura PDF envelopado.
     * Passo 1: o servidor prepara os atributos a serem assinados
     * Passo 2: assina localmente os atributos com SHA256withRSA
     * Passo 3: envia a assinatura de volta ao servidor para finalizacao
     */
    private String assinarPdfEnvelopado(AssinadorRequest assinadorRequest, SolicitacaoArquivo arquivo,
            PrivateKey pkey, X509Certificate certificado, SmartCardKeyStore keyStore, DadosSubject dados) throws Exception {

        // Passo 1: Preparar assinatura (servidor devolve os atributos assinados e o campo)
        String certificadoBase64 = Base64.getEncoder().encodeToString(certificado.getEncoded());
        // The same Base64 DER certificate string is sent again in step 3, so the server receives
        // identical certificate bytes in both requests.
        PrepararAssinaturaRequest requestPreparo = new PrepararAssinaturaRequest(arquivo.getId(), certificadoBase64);

        AssinaturaPreparada preparada = assinadorNovo.prepararAssinaturaEnvelopada(requestPreparo, assinadorRequest);

        // Passo 2: Decodificar atributos assinados e assinar localmente
        byte[] atributos = Base64.getDecoder().decode(preparada.getAtributosAssinadosBase64());

        // Signs exactly the decoded attribute bytes the server returned. The JCA algorithm hashes
        // them with SHA-256 itself, so the private key must be an RSA key.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pkey);
        signature.update(atributos);
        byte[] assinaturaBytes = signature.sign();

        // Passo 3: Enviar assinatura ao servidor (com a cadeia do token)
        FinalizarAssinaturaRequest requestFinal = new FinalizarAssinaturaRequest();
        requestFinal.setSolicitacaoArquivoId(arquivo.getId());
        // The field name from the preparation response is echoed back so the finalization refers
        // to the same signature field.
        requestFinal.setFieldName(preparada.getFieldName());
        requestFinal.setAssinaturaBase64(Base64.getEncoder().encodeToString(assinaturaBytes));
        requestFinal.setCertificadoBase64(certificadoBase64);
        // Intermediate certificates from the token, never the signer's own; the list is empty when
        // the token has no chain or reading it fails.
        requestFinal.setCadeiaBase64(extrairCadeiaDoToken(keyStore, certificado));
        requestFinal.setCnAssinatura1(truncar(dados.cn1, 255));
        requestFinal.setCnAssinatura2(truncar(dados.cn2, 255));
        requestFinal.setOuAssinatura(truncar(dados.ou, 400));

        return assinadorNovo.finalizarAssinaturaEnvelopada(requestFinal, assinadorRequest);
    }

    /**
     * Extrai a cadeia de certificados do token (exceto o proprio).
     * Retorna lista de certificados em Base64 DER para enviar ao servidor.
     */
    private List<String> extrairCadeiaDoToken(SmartCardKeyStore keyStore, X509Certificate certificado) {
        // Never returns null: a missing chain or any error yields an empty list.
        List<String> cadeia = new ArrayList<String>();
        try {
            Certificate[] doToken = keyStore.getCertChain();
            if (doToken != null) {
                for (Certificate atual : doToken) {
                    // Certificate.equals compares encoded forms, so the signer certificate is left
                    // out even when the chain holds a separate object for it; entries that are not
                    // X.509 are skipped.
                    if (atual instanceof X509Certificate && !atual.equals(certificado)) {
                        cadeia.add(Base64.getEncoder().encodeToString(atual.getEncoded()));
                    }
                }
            }
        } catch (Throwable ignored) {
            // Em caso de falha, envia a cadeia vazia
            cadeia.clear();
        }
        return cadeia;
    }

    /**
     * Holds the parts of the subject DN. The fields start as empty strings so truncar never gets
     * null, even when the DN is missing or has no CN.
     */
    private static class DadosSubject {
        private String cn1 = "";
        private String cn2 = "";
        private String ou = "";
    }
    private DadosSubject extrairDadosSubject(X509Certificate certificado) {
        DadosSubject dados = new DadosSubject();
        String subjectDN = extrairSubjectDN(certificado);
        if (subjectDN != null) {
            // Removes every CN attribute and then a leading comma. For
            // "CN=NOME:12345678901,OU=X,O=Y" the first step gives ",OU=X,O=Y" and the second gives
            // "OU=X,O=Y", attribute labels included.
            dados.ou = subjectDN.replaceAll("(^|,)\\s*CN=[^,]+", "").replaceAll("^,\\s*", "");
            // Only the first CN is used. It is split at its first colon, so "NOME:12345678901"
            // gives cn1 "NOME" and cn2 "12345678901"; with no colon the whole CN goes to cn1 and
            // cn2 stays empty.
            Matcher cnMatcher = Pattern.compile("CN=([^,]+)").matcher(subjectDN);
            if (cnMatcher.find()) {
                String cnCompleto = cnMatcher.group(1).trim();
                int separador = cnCompleto.indexOf(':');
                if (separador >= 0) {
                    dados.cn1 = cnCompleto.substring(0, separador);
                    dados.cn2 = cnCompleto.substring(separador + 1);
                } else {
                    dados.cn1 = cnCompleto;
                }
            }
        }
        return dados;
    }

    /**
     * Requires a non-null value; it returns the first limit characters, or the value unchanged
     * when it is not longer than that.
     */
    private static String truncar(String valor, int limite) {
        return valor.length() > limite ? valor.substring(0, limite) : valor;
    }

    /**
     * Returns null when either the certificate or its principal is null. Otherwise it returns the
     * RFC 2253 form from getName(), with no spaces after commas.
     */
    private String extrairSubjectDN(X509Certificate certificado) {
        if (certificado == null) return null;
        X500Principal principal = certificado.getSubjectX500Principal();
        if (principal == null) return null;
        return principal.getName();
    }
    /**
     * Builds an attached CMS SignedData over the bytes of the hash text, using the platform
     * default charset. It holds one SignerInfo and only the signer's certificate, not the chain.
     */
    public static ArquivoAssinatura signP7s(PrivateKey pkey, SmartCardKeyStore keyStore, X509Certificate certificado,String hashOriginal)
        throws OperatorCreationException, CertificateEncodingException, CMSException, FileNotFoundException, IOException {

        ArquivoAssinatura assinatura=new ArquivoAssinatura();
        String signatureInstance = "SHA256withRSA"; 
    
        try {
            // Configurar o gerador de assinatura CMS
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            
            // Configuração do algoritmo de assinatura
            JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signatureInstance);
    
            // The SignerInfo pairs a SHA256withRSA content signer on the private key with the
            // signer certificate; the default digest provider computes the content digest.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                                             new JcaDigestCalculatorProviderBuilder().build())
                                            .build(signerBuilder.build(pkey),
                                                   new JcaX509CertificateHolder(certificado)));
            
            generator.addCertificate(new JcaX509CertificateHolder(certificado));
    
            // Conteúdo a ser assinado
            CMSProcessableByteArray byteArray = new CMSProcessableByteArray(hashOriginal.getBytes());
    
            // Gerar o P7S (True para anexar o conteúdo original)
            CMSSignedData signedData = generator.generate(byteArray, true);
           
            // The stored bytes are the whole encoded CMS structure, content included, because
            // generate was called with encapsulation on.
            assinatura.setArquivoAssinatura(signedData.getEncoded());
    
        } catch (Throwable e) {
            e.printStackTrace();
            // Rethrows the same throwable after printing, so callers still see the CMS or encoding
            // failure.
            throw e;
        }
        assinatura.setTipoAssinatura(signatureInstance);
        assinatura.setHashAssinado(ModoAssinatura.P7S.toString());
        return assinatura;
    }
    /**
     * Signs the hash string's default-charset bytes as they are, without decoding them. The
     * signature is returned in Base64 in hashAssinado.
     */
    public static ArquivoAssinatura signHash(String hashOriginal, PrivateKey pkey) 
        throws Exception {
        ArquivoAssinatura assinatura=new ArquivoAssinatura();
        String signedString = null;

        // obtain the signature instance. Here we specify SHA256withRSA
        String signatureInstance = "SHA256withRSA";
        // Created outside the try, so an unavailable algorithm propagates without a printed stack
        // trace.
        Signature signature = Signature.getInstance(signatureInstance);

        try {
            //sign the string with the supplied keyinfo
            signature.initSign(pkey);
            signature.update(hashOriginal.getBytes());
            byte[] signatureBytes = signature.sign();
            //encode to base64
            signedString = Base64.getEncoder().encodeToString(signatureBytes);
        }
        catch (SignatureException e) {
            // A SignatureException is rethrown without printing; any other exception is printed
            // first and then rethrown.
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Define o tipo de assinatura e o valor assinado
        assinatura.setTipoAssinatura(signatureInstance);
        assinatura.setHashAssinado(signedString);
        return assinatura;
    }

    public Boolean verificarSeUsuarioLogadoEoMesmoSolicitacao(AssinadorRequest assinadorRequest) throws Exception{
        return assinadorNovo.verificarSeUsuarioLogadoEoMesmoSolicitacao(assinadorRequest);
    }
}
