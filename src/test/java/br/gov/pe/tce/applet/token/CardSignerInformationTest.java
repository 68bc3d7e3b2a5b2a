/*
 * Tests how CardSignerInformation.getDadosCertificado reads a certificate. Each test builds a
 * self-signed certificate whose alternative names carry fixed-width otherName strings, then checks
 * how the string is split into fields, when dependent fields are dropped, and where the CPF comes
 * from when the DN and the alternative names disagree.
 */
package br.gov.pe.tce.applet.token;

import static br.gov.pe.tce.applet.Ambiente.certificado;
import static br.gov.pe.tce.applet.Ambiente.outroNome;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;

import br.gov.pe.tce.applet.Ambiente;
import br.gov.pe.tce.applet.entidades.DadosCertificado;
import br.gov.pe.tce.applet.util.ConstantesApplet;

class CardSignerInformationTest {

    /**
     * The certificate is valid from one day before now until one day after, so validity never
     * affects these checks.
     */
    private static DadosCertificado dados(String dn, GeneralName... nomes) throws Exception {
        long agora = System.currentTimeMillis();
        return CardSignerInformation.getDadosCertificado(certificado(dn, agora - Ambiente.DIA, agora + Ambiente.DIA, nomes));
    }

    @Test
    void camposDoSanNasSuasPosicoes() throws Exception {
        // The holder string is read as 8 birth-date digits, 11 CPF, 11 NIS, 15 RG, and the rest as
        // the issuing UF. The electoral string is 12 title, 3 zone, 4 section, and the rest as the
        // municipality.
        DadosCertificado dados = dados("CN=SEM CPF NO DN",
                outroNome(ConstantesApplet.OID_PF_DADOS_TITULAR, "01021980" + "98765432100" + "11122233344" + "000001234567890" + "SSPPE"),
                outroNome(ConstantesApplet.OID_PF_ELEITORAL, "123456789012" + "045" + "0123" + "RECIFE PE             "),
                outroNome(ConstantesApplet.OID_PF_INSS, "555566667777"),
                new GeneralName(GeneralName.rfc822Name, "maria@exemplo.gov.br"));

        assertEquals(new SimpleDateFormat("ddMMyyyy").parse("01021980"), dados.getDataNascimento());
        assertEquals("98765432100", dados.getCpf());
        assertEquals("11122233344", dados.getNis());
        assertEquals("000001234567890", dados.getRg());
        assertEquals("SSPPE", dados.getUfExp());
        assertEquals("123456789012", dados.getTituloEleitor());
        assertEquals("045", dados.getZonaEleitoral());
        assertEquals("0123", dados.getSecao());
        // The municipality is not trimmed, so the padding spaces remain.
        assertEquals("RECIFE PE             ", dados.getMunicipio());
        assertEquals("555566667777", dados.getInss());
        assertEquals("maria@exemplo.gov.br", dados.getRfc822Name());
    }

    @Test
    void rgETituloZeradosNaoLevamUfNemMunicipio() throws Exception {
        DadosCertificado dados = dados("CN=SEM CPF NO DN",
                outroNome(ConstantesApplet.OID_PF_DADOS_TITULAR, "01021980" + "98765432100" + "11122233344" + "000000000000000" + "SSPPE"),
                outroNome(ConstantesApplet.OID_PF_ELEITORAL, "000000000000" + "000" + "0000" + "RECIFE PE             "));

        // An all-zero RG or voter title is still stored, but the UF and municipality tied to it
        // stay null.
        assertEquals("000000000000000", dados.getRg());
        assertNull(dados.getUfExp());
        assertEquals("000000000000", dados.getTituloEleitor());
        assertNull(dados.getMunicipio());
    }

    @Test
    void semCpfNoSanUsaODnPreferindoODepoisDosDoisPontos() throws Exception {
        // "98765432100:12345678909" yields the digits after the colon; a single 11-digit run with
        // no colon is taken as is; a name with no digits gives null.
        assertEquals("12345678909", dados("CN=MARIA 98765432100:12345678909,OU=TCE").getCpf());
        assertEquals("98765432100", dados("CN=MARIA 98765432100,OU=TCE").getCpf());
        assertNull(dados("CN=MARIA SILVA,OU=TCE").getCpf());
    }

    @Test
    void cpfDoSanPrevaleceSobreODn() throws Exception {
        // The responsible-person string (8 date digits, then 11 CPF) supplies the CPF, which wins
        // over the 12345678909 after the colon in the DN.
        assertEquals("98765432100", dados("CN=MARIA:12345678909",
                outroNome(ConstantesApplet.OID_PJ_DADOS_RESPONSAVEL, "01021980" + "98765432100")).getCpf());
    }
}
