package br.gov.pe.tce.applet.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Classe que substitui System.out.println/System.err.println.
 *
 * Se a chave pública estiver disponível, o conteúdo do log é convertido para
 * bytes e criptografado com AES-256-GCM (chave aleatória por mensagem).
 *
 * Formato final impresso no log:
 *   [ENCRYPTED] Base64( tamanho(2 bytes) || chaveAesCriptografadaRSA || iv || ciphertext+tag )
 *
 * Se a chave não estiver disponível, nada é impresso.
 */
public class CryptoLogger {

    // =========================================================================
    // Configuração
    // =========================================================================

    /**
     * Chave pública RSA (X.509 / DER) em Base64 padrão (sem quebras de linha).
     */
	private static final String PUBLIC_KEY_BASE64 =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA02K+sZ/8ccedhpJ21DhT/CXMuXvfYxaxbAb8Vx+iQLxb2zX5sFIOXJzd1pvEu+Y5GAfEsIVsvEwOH7CFipH4ANAuQo1F8V/wVlZ9409rGnnImFdQptFIov0xZSSyDWUDjBmq1XdHw2TgStHaosioBowq/EwkrkKYpMHq1KtUQcNuEXQkauJST0+95Xsp7eS3nRo+hqrWPLGIsoaiZmXaZDQDTUNdi7L6u4c+fadKjvywrs87t28ADqV823QohHtSawiLOW8wC/tBa7spKG8HxIx1uWh68yQ1PDDkU27RnLIU92zMuwYguT853/kVvpb0uZgcIeCYi64Gk8Rs0qtjIQIDAQAB";

    static final String RSA_ALGORITHM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    static final String AES_ALGORITHM = "AES/GCM/NoPadding";

    /**
     * Where the JRE crypto policy limits AES to 128 bits, cipher init fails and the message is
     * dropped by the catch in criptografarMensagem.
     */
    static final int AES_KEY_LENGTH = 256;   // bits
    /**
     * A 12-byte IV is used by GCM directly, with no extra derivation step.
     */
    static final int GCM_IV_LENGTH  = 12;    // bytes
    /**
     * doFinal appends this 16-byte tag, so cipherText is the UTF-8 length plus 16. For example,
     * "abc" gives 19 bytes.
     */
    static final int GCM_TAG_LENGTH = 128;   // bits

    /** Prefixo que identifica uma mensagem criptografada no log. */
    static final String PREFIX = "[ENCRYPTED] ";

    // =========================================================================
    // Estado interno
    // =========================================================================

    private static PublicKey publicKey;

    /**
     * true somente quando a chave pública foi carregada com sucesso.
     * Quando false, nenhum método imprime nada.
     */
    private static boolean keyAvailable = false;

    static {
        // Any failure here leaves keyAvailable false. info and err then print nothing, and loading
        // the class never throws.
        inicializar();
    }

    private static void inicializar() {
        try {
            if (PUBLIC_KEY_BASE64 != null && !PUBLIC_KEY_BASE64.trim().isEmpty()) {
                final byte[] keyBytes = Base64.getDecoder().decode(PUBLIC_KEY_BASE64.trim());
                final X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
                final KeyFactory factory = KeyFactory.getInstance("RSA");
                publicKey = factory.generatePublic(spec);
                keyAvailable = true;
            }
        } catch (Exception e) {
            // Chave inválida: mantém keyAvailable = false.
        }
    }

    // =========================================================================
    // API pública
    // =========================================================================

    /**
     * Substitui {@code System.out.println(mensagem)}.
     * <ul>
     *   <li>Chave disponível: imprime a mensagem criptografada com o prefixo
     *       {@code [ENCRYPTED] }.</li>
     *   <li>Chave ausente ou erro: não imprime nada.</li>
     * </ul>
     */
    public static void info(final String mensagem) {
        // A null mensagem fails inside the try, so nothing is printed.
        final String saida = criptografarMensagem(mensagem);
        if (saida != null) {
            System.out.println(saida);
        }
    }

    /**
     * Substitui {@code System.err.println(mensagem)}.
     * <ul>
     *   <li>Chave disponível: imprime a mensagem criptografada com o prefixo
     *       {@code [ENCRYPTED] }.</li>
     *   <li>Chave ausente ou erro: não imprime nada.</li>
     * </ul>
     */
    public static void err(final String mensagem) {
        final String saida = criptografarMensagem(mensagem);
        if (saida != null) {
            System.err.println(saida);
        }
    }

    // =========================================================================
    // Uso interno
    // =========================================================================

    /**
     * Tenta criptografar a mensagem.
     *
     * @return a string Base64 com o prefixo {@code [ENCRYPTED] }, ou
     *         {@code null} quando a chave não está disponível ou quando
     *         ocorre qualquer erro.
     */
    private static String criptografarMensagem(final String mensagem) {
        if (!keyAvailable || publicKey == null) {
            return null;
        }

        try {
            // 1) Gera chave AES efêmera (descartada após uma única mensagem)
            final KeyGenerator aesKeyGen = KeyGenerator.getInstance("AES");
            aesKeyGen.init(AES_KEY_LENGTH);
            // A fresh AES key for every message lets a random 12-byte IV stay unique per key.
            final SecretKey aesKey = aesKeyGen.generateKey();

            // 2) Gera nonce/IV aleatório para GCM
            final byte[] iv = new byte[GCM_IV_LENGTH];
            new SecureRandom().nextBytes(iv);

            // 3) Criptografa o conteúdo da mensagem com AES-256-GCM
            final Cipher aesCipher = Cipher.getInstance(AES_ALGORITHM);
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey,
                           new GCMParameterSpec(GCM_TAG_LENGTH, iv));
            final byte[] cipherText = aesCipher.doFinal(
                    mensagem.getBytes(StandardCharsets.UTF_8));

            // 4) Criptografa a chave AES com RSA-OAEP
            final Cipher rsaCipher = Cipher.getInstance(RSA_ALGORITHM);
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            final byte[] encryptedAesKey = rsaCipher.doFinal(aesKey.getEncoded());

            // 5) Empacota: [2 bytes: tamanho RSA] [chave AES criptografada] [IV] [ciphertext+tag]
            final int rsaLen = encryptedAesKey.length;
            // Total length is 2 + rsaLen + 12 + cipherText.length. A 256-byte RSA block and "abc"
            // give 2 + 256 + 12 + 19 = 289.
            final byte[] combined = new byte[2 + rsaLen + GCM_IV_LENGTH + cipherText.length];
            // Big-endian two-byte length, so rsaLen must stay at or below 65535. For example, 256
            // is written as 0x01 0x00.
            combined[0] = (byte) ((rsaLen >> 8) & 0xFF);
            combined[1] = (byte) (rsaLen & 0xFF);
            System.arraycopy(encryptedAesKey, 0, combined, 2, rsaLen);
            System.arraycopy(iv, 0, combined, 2 + rsaLen, GCM_IV_LENGTH);
            System.arraycopy(cipherText, 0, combined, 2 + rsaLen + GCM_IV_LENGTH, cipherText.length);

            return PREFIX + Base64.getEncoder().encodeToString(combined);

        } catch (Exception e) {
            // Falha na criptografia: sinaliza ao chamador que não deve imprimir.
            return null;
        }
    }
}
