package br.gov.pe.tce.applet.token;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessControlException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton holding the key, certificate and chain of one token per alias. The getters return the
 * entry for selectedAlias, or null before a successful open.
 */
public class SmartCardKeyStore implements SignerKeyStore, Serializable {

    private static final long serialVersionUID = -4170463404098163261L;

    private static SmartCardKeyStore instance;

    private Provider pkcsProvider;

    private ArrayList<String> aliases;

    private Hashtable privateKeys;

    private Hashtable certificates;

    private Hashtable certChains;

    private String selectedAlias;

    private static final String ERRO_INICIALIZACAO_SMARTCARD = "Erro para inicializar o smartcard.";

    private static final String ERRO_PIN_INCORRETO = "Pin incorreto.";

    private static final String ERRO_SMARTCARD_REMOVIDO = "Smartcard removido.";

    private static final String ERRO_LEITURA_SMARTCARD = "Erro na leitura do smartcard.";

    private static final String ERRO_SMARTCARD_SEM_CERTIFICADO = "Smartcard sem certificado.";
    
    private static final String ERRO_POLITICA_SEGURANCA = "Erro política de segurança";
    
    private static final String ERRO_PIN_BLOQUEADO = "Pin bloqueado";

    private SmartCardKeyStore() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SmartCardKeyStore getInstance() {

        if (instance == null) {
            instance = new SmartCardKeyStore();
        }

        return instance;
    }

    /**
     * The config text is written unchanged to a temporary file, in the platform default charset,
     * and handed to SunPKCS11.configure; the inline "--" form would turn a "\n" inside a Windows
     * path into a line break. configure throws ProviderException when the library cannot be
     * loaded, and InvalidParameterException when this system cannot take the config at all. In
     * either case nothing is registered and the field is left as it was.
     */
    private Provider createProvider(SmartCardType type) throws IOException {
        Path config = Files.createTempFile("pkcs11", ".cfg");
        Provider provider;
        try {
            Files.write(config, type.config.getBytes());
            provider = Security.getProvider("SunPKCS11").configure(config.toString());
        } finally {
            Files.deleteIfExists(config);
        }
        pkcsProvider = provider;
        // addProvider ignores a provider whose name is already installed. A second load of the
        // same config therefore leaves the first instance as the one found by name.
        Security.addProvider(pkcsProvider);
        return pkcsProvider;
    }

    /**
     * Carrega o keystore PKCS11 com o pin e guarda o primeiro alias que
     * possui cadeia de certificados.
     */
    private void initializeSmartCard(
            Provider pkcsProvider,
            char[] pin)
            throws KeyStoreException,
            NoSuchAlgorithmException,
            IOException,
            CertificateException,
            UnrecoverableKeyException {
        // The store comes from the provider that open received, not from the first one registered.
        // Loading with a null stream logs in with the pin. A wrong pin arrives as an IOException
        // whose cause carries the CKR_ code, which open translates.
        final KeyStore smartCardKS = KeyStore.getInstance("PKCS11", pkcsProvider);
        smartCardKS.load(null, pin);

        // The maps are replaced only after load succeeds. A failed login keeps the entries from a
        // previous open.
        privateKeys = new Hashtable();
        certChains = new Hashtable();
        certificates = new Hashtable();
        aliases = new ArrayList<String>();

        final Enumeration<String> enumAliases = smartCardKS.aliases();

        // JVM-wide settings read when the default SSL context is built. They point its key manager
        // at this PKCS11 store, so they only affect contexts created after this call. The pin is
        // not among them: the token stays logged in after load, and that context loads a PKCS11
        // store without a password. The trust store is replaced only where its file exists.
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS11");
        System.setProperty("javax.net.ssl.keyStore", "NONE");
        System.setProperty(
                "javax.net.ssl.keyStoreProvider",
                smartCardKS.getProvider().getName());
        if (new File("c:/nfe/certificados/KeyStore.jks").isFile()) {
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
            System.setProperty("javax.net.ssl.trustStore", "c:/nfe/certificados/KeyStore.jks");
        }

        while (enumAliases.hasMoreElements()) {
            final String alias = enumAliases.nextElement();

            // Entries without a chain, such as plain trusted certificates, cannot sign and are
            // skipped.
            if (smartCardKS.getCertificateChain(alias) == null) {
                continue;
            }

            aliases.add(alias);
            X509Certificate certificate =
                    (X509Certificate) smartCardKS.getCertificate(alias);
            X509Certificate[] certChain =
                    (X509Certificate[]) smartCardKS.getCertificateChain(alias);
            PrivateKey pkey = (PrivateKey) smartCardKS.getKey(alias, pin);
            certificates.put(alias, certificate);
            privateKeys.put(alias, pkey);
            certChains.put(alias, certChain);
            // Only the first alias with a chain is kept, so aliases never holds more than one
            // entry.
            break;
        }

        // open reports this as ERRO_INICIALIZACAO_SMARTCARD, because it maps every
        // KeyStoreException to that message.
        if (aliases.size() == 0) {
            throw new KeyStoreException(ERRO_SMARTCARD_SEM_CERTIFICADO);
        }

        selectedAlias = aliases.get(0);
    }

    /**
     * Varre os tipos de token, criando um provider para cada um deles e
     * realiza tentativa de abertura da DLL
     *
     * @return o provider criado, ou null se nenhuma DLL abriu
     * @throws IOException
     */
    public Provider openDLL() throws IOException {

        // Types are tried in enum declaration order and the first library that loads wins.
        // Reordering the constants changes which library is chosen when several are installed. The
        // x86 flag is not consulted.
        for (SmartCardType type : SmartCardType.values()) {

            try {
                createProvider(type);
            } catch (final ProviderException | InvalidParameterException pe) {
                // Resetting to null makes a null return mean that no library loaded. Only these
                // two are handled, so an IOException ends the scan.
                pkcsProvider = null;
                continue;
            }
            break;
        }

        return pkcsProvider;
    }

    /**
     * Abre o acesso ao smartcard baseado no pin; sem provider, usa o
     * repositório Windows-MY
     *
     * @param pkcsProvider
     * @param pin
     * @throws Exception
     */
    public void open(Provider pkcsProvider, char[] pin) throws Exception {

        // Without a provider, the Windows certificate store is read through SunMSCAPI. Aliases
        // without a chain, such as plain trusted certificates, are passed over and the first one
        // with a chain is kept. If none has one, the maps stay empty and selectedAlias keeps its
        // previous value. An empty store makes nextElement throw NoSuchElementException, which
        // passes through unchanged.
        if (pkcsProvider == null) {
        	privateKeys = new Hashtable();
            certChains = new Hashtable();
            certificates = new Hashtable();
            aliases = new ArrayList<String>();

            try {
            	KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            	ks.load(null, pin);
            	Enumeration<String> aliasEnum = ks.aliases();
            	String aliasKey = aliasEnum.nextElement();
            	while (ks.getCertificateChain(aliasKey) == null && aliasEnum.hasMoreElements()) {
            		aliasKey = aliasEnum.nextElement();
            	}
            	
            	if(ks.getCertificateChain(aliasKey) != null) {
            		selectedAlias = aliasKey;
                    aliases.add(aliasKey);
                    X509Certificate certificate = (X509Certificate) ks.getCertificate(aliasKey);
                    X509Certificate[] certChain = (X509Certificate[]) ks.getCertificateChain(aliasKey);
                    PrivateKey pkey = (PrivateKey) ks.getKey(aliasKey, pin);
                    certificates.put(aliasKey, certificate);
                    privateKeys.put(aliasKey, pkey);
                    certChains.put(aliasKey, certChain);
            	}
            	
            } catch (final KeyStoreException kse) {
                throw new Exception(ERRO_INICIALIZACAO_SMARTCARD);
            } catch (final NoSuchProviderException ke) {
            	 // Raised when SunMSCAPI is not installed, as on non-Windows JVMs.
            	 throw new Exception(ke.getMessage());
            }
             
        } else {
        
        	// Known failures are turned into user messages. Any other exception keeps its own
        	// message. The original exception is not chained, so only the message text survives.
        	try {
        		initializeSmartCard(pkcsProvider, pin);
        	} catch (Exception e) {
        
        		String message = e.getMessage();
        		if (e instanceof KeyStoreException) {
        			message = ERRO_INICIALIZACAO_SMARTCARD;
        		} else if (e instanceof IOException) {
        			Throwable cause = e.getCause();
        			// Walks to the first cause that has a message. PKCS#11 failures expose their
        			// CKR_ code as that text, and the comparisons below are exact.
        			while (cause != null && cause.getMessage() == null) {
        				cause = cause.getCause();
        			}
        			if (cause != null) {
        				if ("CKR_PIN_INCORRECT".equals(cause.getMessage()) || "CKR_PIN_LEN_RANGE".equals(cause.getMessage())) {
        					message = ERRO_PIN_INCORRETO;
        				} else if ("CKR_FUNCTION_FAILED".equals(cause.getMessage())) {
        					message = ERRO_LEITURA_SMARTCARD;
        				} else if ("CKR_PIN_LOCKED".equals(cause.getMessage())) {
                            message = ERRO_PIN_BLOQUEADO;
                        }
        			}
        		} else if (e instanceof ProviderException && "Token has been removed".equals(e.getMessage())) {
        			message = ERRO_SMARTCARD_REMOVIDO;
        		} else if (e instanceof AccessControlException) {
                    message = ERRO_POLITICA_SEGURANCA;
                }
        		
        		throw new Exception(message);
        	}
        }
    }

    @Override
    public Certificate[] getCertChain() {

        // Returns null when selectedAlias has no entry, including after setSelectedAlias with an
        // unknown alias.
        return (Certificate[]) certChains.get(selectedAlias);
    }

    @Override
    public Certificate getCertificate() {

        return (Certificate) certificates.get(selectedAlias);
    }

    @Override
    public PrivateKey getPrivateKey() {

        return (PrivateKey) privateKeys.get(selectedAlias);
    }

    @Override
    public Provider getProvider() {

        // Only createProvider and setPkcsProvider assign this field. The parameter of open shadows
        // it, and the Windows-MY path leaves it unchanged.
        return pkcsProvider;
    }

    /**
     * Returns the pkcsProvider.
     * 
     * @return
     */
    public Provider getPkcsProvider() {
        return pkcsProvider;
    }

    /**
     * Sets the pkcsProvider.
     * 
     * @param pkcsProvider
     */
    public void setPkcsProvider(final Provider pkcsProvider) {
        this.pkcsProvider = pkcsProvider;
    }

    /**
     * Returns the aliases.
     * 
     * @return
     */
    public ArrayList<String> getAliases() {
        // Returns the live list, so changes made by callers alter this store.
        return aliases;
    }

    /**
     * Sets the aliases.
     * 
     * @param aliases
     */
    public void setAliases(final ArrayList<String> aliases) {
        this.aliases = aliases;
    }

    /**
     * Returns the privateKeys.
     * 
     * @return
     */
    public Hashtable getPrivateKeys() {
        return privateKeys;
    }

    /**
     * Sets the privateKeys.
     * 
     * @param privateKeys
     */
    public void setPrivateKeys(final Hashtable privateKeys) {
        this.privateKeys = privateKeys;
    }

    /**
     * Returns the certificates.
     * 
     * @return
     */
    public Hashtable getCertificates() {
        return certificates;
    }

    /**
     * Sets the certificates.
     * 
     * @param certificates
     */
    public void setCertificates(final Hashtable certificates) {
        this.certificates = certificates;
    }

    /**
     * Returns the certChains.
     * 
     * @return
     */
    public Hashtable getCertChains() {
        return certChains;
    }

    /**
     * Sets the certChains.
     * 
     * @param certChains
     */
    public void setCertChains(final Hashtable certChains) {
        this.certChains = certChains;
    }

    /**
     * Returns the selectedAlias.
     * 
     * @return
     */
    public String getSelectedAlias() {
        return selectedAlias;
    }

    /**
     * Sets the selectedAlias.
     * 
     * @param selectedAlias
     */
    public void setSelectedAlias(final String selectedAlias) {
        this.selectedAlias = selectedAlias;
    }
}
