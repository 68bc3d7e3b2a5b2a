/*
 * Checks CryptoLogger's output format only. It redirects stdout for info and stderr for err into a
 * buffer, logs a message, and restores the stream. Each captured line must be PREFIX followed by
 * Base64; the decoded size must follow from the message's UTF-8 length, and the plain text must
 * appear neither in the line nor in the decoded bytes.
 */
package br.gov.pe.tce.applet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Only the shape of the log is checked: nothing here decrypts it.
 */
class CryptoLoggerTest {

    /**
     * Only the chosen stream is replaced, and it is restored right after the single log call.
     */
    private static String capturar(boolean erro, String mensagem) {
        PrintStream original = erro ? System.err : System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        if (erro) {
            System.setErr(new PrintStream(saida, true, StandardCharsets.UTF_8));
            CryptoLogger.err(mensagem);
            System.setErr(original);
        } else {
            System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
            CryptoLogger.info(mensagem);
            System.setOut(original);
        }
        return saida.toString(StandardCharsets.UTF_8);
    }

    @Test
    void cadaLinhaEUmEnvelopeBase64SemOTextoClaro() {
        // The accented characters take two UTF-8 bytes each, so the 34 characters become 36 bytes,
        // and the expected envelope size is 2 + 256 + 12 + 36 + 16 = 322.
        String mensagem = "CPF do titular: 12345678909 (ação)";
        for (boolean erro : new boolean[] { false, true }) {
            String linha = capturar(erro, mensagem).trim();

            assertTrue(linha.startsWith(CryptoLogger.PREFIX));
            byte[] envelope = Base64.getDecoder().decode(linha.substring(CryptoLogger.PREFIX.length()));
            assertEquals(2 + 256 + 12 + mensagem.getBytes(StandardCharsets.UTF_8).length + 16, envelope.length);
            // The first two bytes, read big-endian, must give 256, the same size as the block
            // counted after them.
            assertEquals(256, ((envelope[0] & 0xFF) << 8) | (envelope[1] & 0xFF));
            assertFalse(linha.contains("12345678909"));
            // ISO-8859-1 maps every byte to one character, so this search covers the raw decoded
            // bytes.
            assertFalse(new String(envelope, StandardCharsets.ISO_8859_1).contains("12345678909"));
        }
    }

    @Test
    void mensagemNulaNaoImprimeNada() {
        // A null message prints nothing at all, not even a line break.
        assertEquals("", capturar(false, null));
    }
}
