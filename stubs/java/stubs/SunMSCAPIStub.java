/*
 * Stand-in (substituto) for the Windows certificate store and the A3 token behind it: a JCA
 * provider named SunMSCAPI whose KeyStore "Windows-MY" reads a PKCS#12 file. It is not part of
 * the program; stubs/java.security registers it when the JVM starts.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

/**
 * Provider SunMSCAPI com o repositório Windows-MY sobre o arquivo PKCS#12 da propriedade
 * token.arquivo; o PIN dado a load é a senha do arquivo e da chave.
 */
public class SunMSCAPIStub extends Provider {

    private static final long serialVersionUID = 1L;

    public SunMSCAPIStub() {
        super("SunMSCAPI", "1.0", "Substituto do repositório Windows-MY sobre um arquivo PKCS#12");
        putService(new Service(this, "KeyStore", "Windows-MY", RepositorioWindowsMy.class.getName(), null, null));
    }

    public static class RepositorioWindowsMy extends KeyStoreSpi {

        private KeyStore pkcs12;

        @Override
        public void engineLoad(InputStream stream, char[] pin) throws IOException, NoSuchAlgorithmException, CertificateException {
            String arquivo = System.getProperty("token.arquivo");
            if (arquivo == null) {
                throw new IOException("Token não encontrado: informe o arquivo PKCS#12 em -Dtoken.arquivo");
            }
            try (InputStream in = new FileInputStream(arquivo)) {
                KeyStore repositorio = KeyStore.getInstance("PKCS12");
                // A wrong PIN fails here, with PKCS12's own IOException, whereas SunMSCAPI does
                // not use the password passed to load for Windows-MY.
                repositorio.load(in, pin);
                pkcs12 = repositorio;
            } catch (KeyStoreException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] pin) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return pkcs12.getKey(alias, pin);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Como o repositório do Windows, devolve a cadeia como X509Certificate[]. */
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            try {
                Certificate[] cadeia = pkcs12.getCertificateChain(alias);
                return cadeia == null ? null : Arrays.copyOf(cadeia, cadeia.length, X509Certificate[].class);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return pkcs12.getCertificate(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return pkcs12.aliases();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        // O programa só abre o repositório e lê a chave, o certificado e a cadeia: o resto não
        // existe neste substituto.

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] senha, Certificate[] cadeia) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] cadeia) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificado) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] senha) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificado) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }
    }
}
