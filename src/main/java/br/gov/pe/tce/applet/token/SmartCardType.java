/*
 * Lists the PKCS#11 libraries that SmartCardKeyStore.openDLL tries, in declaration order. Each
 * constant carries an x86 flag, a display name and the SunPKCS11 configuration text that
 * createProvider writes to a temporary file. The scan stops at the first library that loads, so
 * when two listed libraries are both installed, the earlier entry wins.
 */
package br.gov.pe.tce.applet.token;

public enum SmartCardType {

    /**
     * Each config is a line-based SunPKCS11 file: \n separates its entries, and each \\ in the
     * source becomes one backslash in the written library path.
     */
    ETOKEN(
            true,
            "eToken",
            "name=eToken\nlibrary=c:\\windows\\system32\\eToken.dll\nshowInfo=true"),

    CHARISMATHICS(
            true,
            "Charismathics",
            "name=Charismathics\nlibrary=c:\\windows\\system32\\cmP11.dll\nshowInfo=true"),

    CHARISMATHICS_64(
            true,
            "Charismathics 64",
            "name=CHARISMATHICS_64\nlibrary=C:\\WINDOWS\\System32\\cmP1164.dll\nshowInfo=true"),

    TOKEN_IKEY_2032(
            true,
            "Token iKey 2032",
            "name=TOKEN_IKEY_2032\nlibrary=C:\\Windows\\system32\\dkck201.dll\nshowInfo=true"),

    TOKEN_EPASSNG_2000(
            true,
            "Token ePassNG 2000",
            "name=TOKEN_EPASSNG_2000\nlibrary=C:\\Windows\\system32\\ngp11v211.dll\nshowInfo=true"),

    SAFESIGN_BLACK(
            true,
            "Cartão Safesign + Leitora Perto",
            "name=SAFESIGN_BLACK\nlibrary=C:\\Windows\\system32\\aetpkss1.dll\nshowInfo=true"),

    ETOKEN_ALADDIN(
            true,
            "eToken Aladdin",
            "name=ETOKEN_ALADDIN\nlibrary=C:\\Windows\\system32\\etpkcs11.dll\nshowInfo=true"),

    SAFEWEB_INTELCAV(
            true,
            "SafeWeb IntelCav",
            "name=SAFEWEB_INTELCAV\nlibrary=C:\\Windows\\system32\\cmp11.dll\nshowInfo=true"),

    CERTISIGN_COSMO_OBETHUR(
            true,
            "Certisign Cosmo Obethur Technologies",
            "name=CERTISIGN_COSMO_OBETHUR\nlibrary=C:\\Windows\\System32\\OcsCryptoki.dll\nshowInfo=true"),
            
    GEMALTO_x86(
            true,
            "Gemalto x86",
            "name=GEMALTO_x86\nlibrary=C:\\Program Files (x86)\\Gemalto\\IDGo 800 PKCS11\\IDPrimePKCS11.dll\nshowInfo=true"),        
    
    /**
     * The braced block lists CKM_SHA1_RSA_PKCS under disabledMechanisms, so the provider built
     * from this entry does not offer that mechanism to signature or cipher lookups.
     */
    SIGNEXT(            		
            true,
            "Signext",
            "name=SignExt\nlibrary=c:\\windows\\system32\\qualipkcs11.dll\nshowInfo=true\ndisabledMechanisms={\nCKM_SHA1_RSA_PKCS\n}"),

    /**
     * From here on, every entry has x86 false and points at SysWOW64 or the plain Program Files
     * folder. ETOKEN_x64 and CHARISMATHICS_X64 reuse the provider names of ETOKEN and
     * CHARISMATHICS.
     */
    ETOKEN_x64(
            false,
            "eToken x64",
            "name=eToken\nlibrary=c:\\windows\\SysWOW64\\eToken.dll\nshowInfo=true"),

    CHARISMATHICS_X64(
            false,
            "Charismathics",
            "name=Charismathics\nlibrary=c:\\windows\\SysWOW64\\cmP11.dll\nshowInfo=true"),

    CHARISMATHICS_64_x64(
            false,
            "Charismathics x64",
            "name=CHARISMATHICS_64\nlibrary=C:\\WINDOWS\\SysWOW64\\cmP1164.dll\nshowInfo=true"),

    SAFESIGN_BLACK_x64(
            false,
            "Cartão Safesign + Leitora Perto x64",
            "name=SAFESIGN_BLACK\nlibrary=C:\\Windows\\SysWOW64\\aetpkss1.dll\nshowInfo=true"),

    GEMALTO_x64(
            false,
            "Gemalto x64",
            "name=GEMALTO_x64\nlibrary=C:\\Program Files\\Gemalto\\IDGo 800 PKCS11\\IDPrimePKCS1164.dll\nshowInfo=true"),
    
    ; 

    /**
     * Holds the display text. It is distinct from the inherited name() method, which returns the
     * constant identifier, such as ETOKEN_x64.
     */
    public final String name;

    /** Configuração do SunPKCS11 para a DLL do token. */
    public final String config;
    
    public final boolean x86;

    private SmartCardType(
    		boolean x86, 
            final String name,
            final String config) {
    	this.x86 = x86;
        this.name = name;
        this.config = config;
    }

}
