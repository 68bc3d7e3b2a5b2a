/*
 * Reads identity data from an X.509 certificate into a DadosCertificado. It walks the subject
 * alternative names: each otherName entry is split into an OID and a tagged value, turned into
 * text by extrairValorASN1, and then cut into fixed-width fields chosen by the OID; an rfc822Name
 * entry becomes the e-mail. An exception while walking is logged, and the fields already set are
 * kept. When no CPF was found, the subject DN is searched instead, first for digits in the CN and
 * then for a hex-encoded attribute.
 */
package br.gov.pe.tce.applet.token;

import br.gov.pe.tce.applet.entidades.DadosCertificado;
import br.gov.pe.tce.applet.util.ConstantesApplet;
import br.gov.pe.tce.applet.util.CryptoLogger;
import br.gov.pe.tce.applet.util.Util;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;

public class CardSignerInformation {

    public static DadosCertificado getDadosCertificado(X509Certificate certificado) {
        DadosCertificado dadosCertificado = new DadosCertificado();

        try {
            // A null result means the certificate has no SAN extension, so the loop is skipped and
            // only the DN fallback can supply a CPF.
            Collection<List<?>> altNames = certificado.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> item : altNames) {
                    // In the JDK list form, type 0 is otherName, whose second element is its DER
                    // encoding as a byte array, and type 1 is rfc822Name, given as a string.
                    Integer type = (Integer) item.get(0);
                    if (type == 0) {
                        byte[] encoded = (byte[]) item.get(1);
                        // Expects a SEQUENCE of an OID and a tagged value. Any other shape throws
                        // a cast exception, and the outer catch then stops processing the
                        // remaining SAN entries.
                        ASN1Sequence sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(encoded);
                        ASN1ObjectIdentifier objectIdentifier = (ASN1ObjectIdentifier) sequence.getObjectAt(0);
                        ASN1TaggedObject tag = (ASN1TaggedObject) sequence.getObjectAt(1);

                        String info = extrairValorASN1(tag);

                        CryptoLogger.info(objectIdentifier + ": " + info);

                        if (objectIdentifier.equals(ConstantesApplet.OID_PF_DADOS_TITULAR) || objectIdentifier.equals(ConstantesApplet.OID_PJ_DADOS_RESPONSAVEL)) {
                            // The value is read as a fixed-width layout: date ddMMyyyy at 0–8, CPF
                            // at 8–19, NIS at 19–30, RG at 30–45 and issuing UF at 45–50. A
                            // 45-character value fills date, CPF, NIS and RG but not UF.
                            if (info.length() >= 19) {
                                String nascimento = info.substring(0, 8);
                                // A date that does not parse throws a ParseException before the
                                // CPF is set. The outer catch then ends the loop, and the CPF has
                                // to come from the DN fallback.
                                dadosCertificado.setDataNascimento(new SimpleDateFormat("ddMMyyyy").parse(nascimento));
                                String cpf = info.substring(8, 19);
                                dadosCertificado.setCpf(cpf);
                            }

                            if (info.length() >= 30) {
                                String nis = info.substring(19, 30);
                                dadosCertificado.setNis(nis);
                            }

                            if (info.length() >= 45) {
                                String rg = info.substring(30, 45);
                                dadosCertificado.setRg(rg);

                                // The issuer UF is read only when the RG is not all zeros and the
                                // value reaches 50 characters.
                                if (!rg.equals("000000000000000")) {
                                    if (info.length() >= 50) {
                                        String ufExp = info.substring(45, 50);
                                        dadosCertificado.setUfExp(ufExp);
                                    }
                                }
                            }
                        } else if (objectIdentifier.equals(ConstantesApplet.OID_PF_INSS)) {
                            if (info.length() >= 12) {
                                String inss = info.substring(0, 12);
                                dadosCertificado.setInss(inss);
                            }
                        } else if (objectIdentifier.equals(ConstantesApplet.OID_PF_ELEITORAL)) {
                            // Layout: voter title 0–12, zone 12–15, section 15–19, and
                            // municipality 19–41, which is read only when the title is not all
                            // zeros.
                            if (info.length() >= 19) {
                                String titulo = info.substring(0, 12);
                                dadosCertificado.setTituloEleitor(titulo);
                                String zona = info.substring(12, 15);
                                dadosCertificado.setZonaEleitoral(zona);
                                String secao = info.substring(15, 19);
                                dadosCertificado.setSecao(secao);
                                if (!titulo.equals("000000000000")) {
                                    if (info.length() >= 41) {
                                        String municipio = info.substring(19, 41);
                                        dadosCertificado.setMunicipio(municipio);
                                    }
                                }
                            }
                        } else if (objectIdentifier.equals(ConstantesApplet.OID_PJ_RESPONSAVEL)) {
                            // These OIDs are stored whole, with no slicing.
                            dadosCertificado.setResponsavel(info);
                        } else if (objectIdentifier.equals(ConstantesApplet.OID_PJ_CNPJ)) {
                            dadosCertificado.setCnpj(info);
                        } else if (objectIdentifier.equals(ConstantesApplet.OID_PJ_INSS)) {
                            dadosCertificado.setInss(info);
                        } else if (objectIdentifier.equals(ConstantesApplet.OID_PJ_NOME_EMPRESARIAL)) {
                            dadosCertificado.setNomeEmpresarial(info);
                        } else if (objectIdentifier.equals(ConstantesApplet.OID_NT_PRINCIPAL_NAME)) {
                            dadosCertificado.setInternalName(info);
                        }

                    } else if (type == 1) {
                        dadosCertificado.setRfc822Name(item.get(1).toString());
                    }
                }
            }

        } catch (Exception e) {
            CryptoLogger.err("Erro ao extrair dados do certificado via SAN: " + e.getMessage());
            e.printStackTrace();
        }

        // FALLBACK: Tentar extrair do Subject DN
        if (Util.isNullOrEmpty(dadosCertificado.getCpf())) {
            CryptoLogger.info("CPF nao encontrado via SAN. Tentando extrair do Subject DN...");
            String cpfDoDN = extrairCpfDoSubjectDN(certificado);
            if (cpfDoDN != null) {
                dadosCertificado.setCpf(cpfDoDN);
                CryptoLogger.info("CPF extraido do Subject DN: " + cpfDoDN);
            }
        }

        return dadosCertificado;
    }

    /**
     * Tries, in order, an octet string read as UTF-8, any ASN.1 string type, and the same two
     * forms one tagging level deeper. Otherwise it strips the DER tag and length header from the
     * raw encoding. Returns "" on failure or when there is nothing after a two-byte header.
     */
    private static String extrairValorASN1(ASN1TaggedObject tag) {
        try {
            ASN1Primitive baseObj = tag.getBaseObject().toASN1Primitive();

            if (baseObj instanceof DEROctetString) {
                return new String(((DEROctetString) baseObj).getOctets(), StandardCharsets.UTF_8);
            }
            if (baseObj instanceof ASN1String) {
                return ((ASN1String) baseObj).getString();
            }
            if (baseObj instanceof ASN1TaggedObject) {
                ASN1Primitive inner = ((ASN1TaggedObject) baseObj).getBaseObject().toASN1Primitive();
                if (inner instanceof DEROctetString) {
                    return new String(((DEROctetString) inner).getOctets(), StandardCharsets.UTF_8);
                }
                if (inner instanceof ASN1String) {
                    return ((ASN1String) inner).getString();
                }
            }

            byte[] encoded = baseObj.getEncoded();
            if (encoded.length <= 2) return "";
            int offset = 2;
            // In long-form DER lengths the high bit of the second byte is set and its low 7 bits
            // count the length bytes that follow. With 0x81 the content starts at offset 3, and
            // with short form it starts at offset 2.
            if ((encoded[1] & 0x80) != 0) {
                offset = 2 + (encoded[1] & 0x7F);
            }
            return new String(encoded, offset, encoded.length - offset, StandardCharsets.UTF_8);
        } catch (Exception e) {
            CryptoLogger.err("Erro ao decodificar valor ASN1: " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns null when nothing matches or any step throws.
     */
    private static String extrairCpfDoSubjectDN(X509Certificate cert) {
        try {
            String subjectDN = cert.getSubjectX500Principal().getName();
            CryptoLogger.info("Subject DN: " + subjectDN);

            Pattern cnPattern = Pattern.compile("CN=([^,]+)");
            Matcher cnMatcher = cnPattern.matcher(subjectDN);
            if (cnMatcher.find()) {
                String cn = cnMatcher.group(1);
                CryptoLogger.info("CN: " + cn);

                // A colon followed by 11 digits is preferred: CN "NOME:12345678901" yields
                // "12345678901". Failing that, the first 11 consecutive digits anywhere in the CN
                // are used.
                Pattern cpfPattern = Pattern.compile(":(\\d{11})");
                Matcher cpfMatcher = cpfPattern.matcher(cn);
                if (cpfMatcher.find()) {
                    return cpfMatcher.group(1);
                }
                cpfPattern = Pattern.compile("(\\d{11})");
                cpfMatcher = cpfPattern.matcher(cn);
                if (cpfMatcher.find()) {
                    return cpfMatcher.group(1);
                }
            }

            // RFC 2253 output writes attributes without a known keyword as "#" plus hex of their
            // DER encoding. The decoded text must have at least 19 characters, and characters 8–19
            // are returned, the same slice as the CPF in the SAN layout.
            Pattern oidPattern = Pattern.compile("2\\.16\\.76\\.1\\.3\\.1=#([0-9a-fA-F]+)");
            Matcher oidMatcher = oidPattern.matcher(subjectDN);
            if (oidMatcher.find()) {
                String hexValue = oidMatcher.group(1);
                String decoded = new String(hexStringToBytes(hexValue), StandardCharsets.UTF_8);
                if (decoded.length() >= 19) {
                    return decoded.substring(8, 19);
                }
            }
        } catch (Exception e) {
            CryptoLogger.err("Erro ao extrair CPF do Subject DN: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads two hex characters per byte, so "0a1b" gives bytes 0x0a and 0x1b. An odd-length string
     * throws on the last index, and the caller's catch handles it.
     */
    private static byte[] hexStringToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

}
