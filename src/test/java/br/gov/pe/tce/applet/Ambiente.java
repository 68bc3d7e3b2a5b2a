package br.gov.pe.tce.applet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.ServidorAssinadorStub;

/**
 * Apoio dos testes: certificados feitos com BouncyCastle, arquivos de token PKCS#12 e o
 * substituto do assinador sobre uma cópia da pasta de dados de exemplo (stubs/dados).
 */
public final class Ambiente {

    public static final String HASH = "abc123";
    public static final String CPF_SOLICITANTE = "12345678909";
    public static final String PIN = "123456";
    public static final long DIA = 24L * 60 * 60 * 1000;

    private static KeyPair parDeChaves;

    private Ambiente() {
    }

    /** Uma chave só para todos os certificados: gerar RSA a cada teste é lento. */
    public static synchronized KeyPair parDeChaves() throws Exception {
        if (parDeChaves == null) {
            KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
            gerador.initialize(2048);
            parDeChaves = gerador.generateKeyPair();
        }
        return parDeChaves;
    }

    public static X509Certificate certificado(String dn, long inicio, long fim, GeneralName... nomesAlternativos) throws Exception {
        // Pela X500Principal, para que o DN saia na ordem em que o JDK o escreve.
        X500Name nome = X500Name.getInstance(new X500Principal(dn).getEncoded());
        JcaX509v3CertificateBuilder construtor = new JcaX509v3CertificateBuilder(nome, BigInteger.valueOf(System.nanoTime()),
                new Date(inicio), new Date(fim), nome, parDeChaves().getPublic());
        if (nomesAlternativos.length > 0) {
            construtor.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(nomesAlternativos));
        }
        return new JcaX509CertificateConverter().getCertificate(
                construtor.build(new JcaContentSignerBuilder("SHA256withRSA").build(parDeChaves().getPrivate())));
    }

    public static X509Certificate certificadoValido(String dn) throws Exception {
        return certificado(dn, System.currentTimeMillis() - DIA, System.currentTimeMillis() + 365 * DIA);
    }

    /** otherName ICP-Brasil: o OID e o valor numa OCTET STRING marcada [0]. */
    public static GeneralName outroNome(ASN1ObjectIdentifier oid, String valor) {
        return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] { oid,
                new DERTaggedObject(true, 0, new DEROctetString(valor.getBytes())) }));
    }

    /**
     * Grava o token e o aponta ao substituto do repositório Windows-MY. Com uma AC confiável, o
     * token é JKS: ele lista "ac-raiz" antes de "assinante", e o PKCS#12 põe sempre a chave primeiro.
     */
    public static void usarToken(Path pasta, X509Certificate certificado, X509Certificate... confiaveis) throws Exception {
        KeyStore token = KeyStore.getInstance(confiaveis.length == 0 ? "PKCS12" : "JKS");
        token.load(null, null);
        for (X509Certificate confiavel : confiaveis) {
            token.setCertificateEntry("ac-raiz", confiavel);
        }
        token.setKeyEntry("assinante", parDeChaves().getPrivate(), PIN.toCharArray(), new Certificate[] { certificado });
        File arquivo = Files.createTempFile(pasta, "token", ".p12").toFile();
        try (OutputStream out = new FileOutputStream(arquivo)) {
            token.store(out, PIN.toCharArray());
        }
        System.setProperty("token.arquivo", arquivo.getPath());
    }

    /** Copia stubs/dados para a pasta e inicia ali o substituto do assinador, numa porta livre. */
    public static ServidorAssinadorStub iniciarAssinador(Path pasta) throws Exception {
        Path origem = Path.of("stubs", "dados");
        try (Stream<Path> arquivos = Files.walk(origem)) {
            for (Path arquivo : (Iterable<Path>) arquivos::iterator) {
                Path destino = pasta.resolve(origem.relativize(arquivo).toString());
                if (Files.isDirectory(arquivo)) {
                    Files.createDirectories(destino);
                } else {
                    Files.copy(arquivo, destino);
                }
            }
        }
        return new ServidorAssinadorStub(0, pasta.toFile());
    }

    public static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
