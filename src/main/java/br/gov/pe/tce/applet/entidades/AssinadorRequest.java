/*
 * Immutable bundle of five Strings fixed at construction, with no setters, a constant toString and
 * cloning refused.
 */
package br.gov.pe.tce.applet.entidades;

public class AssinadorRequest {
    private final String hashSolicitacao;
    private final String urlAssinador;
    private final String keycloakTokenUrl;
    private final String username;
    private final String password;

    /**
     * Stores the arguments as given; nulls are accepted and come back unchanged from the getters.
     */
    public AssinadorRequest(String hashSolicitacao,
                            String urlAssinador,
                            String keycloakTokenUrl,
                            String username,
                            String password) {
        this.hashSolicitacao = hashSolicitacao;
        this.urlAssinador = urlAssinador;
        this.keycloakTokenUrl = keycloakTokenUrl;
        this.username = username;
        this.password = password;
    }

    public String getHashSolicitacao() {
        return hashSolicitacao;
    }

    public String getUrlAssinador() {
        return urlAssinador;
    }

    public String getKeycloakTokenUrl() {
        return keycloakTokenUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns fixed text with no field values, so logging or concatenating an instance never
     * prints the username, password or URLs.
     */
    @Override
    public String toString() {
        return "AssinadorRequest []"; 
    }

    /**
     * Always throws, so neither this class nor a subclass calling super.clone can produce a copy.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
