package br.gov.pe.tce.applet.util;

/**
 * Classe que representa uma Exceção ao assinar identificação no TCE-PE.
 * 
 * @see Exception
 */
public class AssinadorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construtor padrão.
     * 
     * @param msg
     *            Mensagem.
     */
    public AssinadorException(final String msg) {
        super(msg);
    }

    /**
     * Construtor restrito de AssinadorException.
     * 
     * @param msg
     *            Mensagem.
     * @param e
     *            Throwable.
     */
    public AssinadorException(final String msg, final Throwable e) {
        // Keeps e as the cause, so its stack trace is reported under this message.
        super(msg, e);
    }

}
