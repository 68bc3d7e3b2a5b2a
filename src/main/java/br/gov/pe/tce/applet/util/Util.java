package br.gov.pe.tce.applet.util;

/**
 * Classe que provê métodos utilitários.
 * 
 */
public final class Util {

    private Util() {
    }

    /**
     * Verifica se uma String é vazia ou é nula.
     * 
     * @param valor
     *            Valor.
     * @return True se for vazia ou nula. E false caso contrário.
     */
    public static boolean isNullOrEmpty(final String valor) {
        // No trimming is done, so a string of spaces counts as non-empty.
        return ((valor == null) || "".equals(valor));
    }

}
