/*
 * Holds TLS settings for engine connections and turns them into an SSLSocketFactory. The settings
 * are a trust store, an optional key store, their passwords, and cipher and protocol name lists.
 * getSSLSocketFactory loads each store as a JKS file, builds key managers from the key store and
 * trust managers from the trust store, and initialises a TLS SSLContext with both. A trust store
 * path and password are required. The key store is used only when its path and password are both
 * non-empty. The cipher and protocol setters parse comma-separated text into arrays that callers
 * read back through the getters.
 */
package com.lanretro.scanengine.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class SecureConnectionInfo {
    
    String keyStorePath = null;
    String trustStorePath = null;
    String keyStorePwd = null;
    String pvtKeyPwd = null;
    String trustStorePwd = null;
    String[] cipherList = null;  
    /**
     * tms, random and factory are assigned on each getSSLSocketFactory call that gets past the
     * trust store check; kms is assigned only when a key store is configured.
     */
    TrustManager[] tms = null;
    KeyManager[] kms = null;
    SecureRandom random = null;
    SSLSocketFactory factory = null;
    String[] protocolList = null;

    /** 
     * Constructors
     */
    public SecureConnectionInfo(){}


    /** 
    * Constructors
    */
    public SecureConnectionInfo(String trustStorePath, String trustStorePwd){
    
        this.trustStorePath = trustStorePath;
        this.trustStorePwd = trustStorePwd;
    }

    public SecureConnectionInfo(String trustStorePath, String trustStorePwd, String keyStorePath, String keyStorePwd, String pvtKeyPwd){
    
        this.trustStorePath = trustStorePath;
        this.trustStorePwd = trustStorePwd;
        this.keyStorePath = keyStorePath;
        this.keyStorePwd = keyStorePwd;
        this.pvtKeyPwd = pvtKeyPwd;
    }

    /**
     * The key store password only opens the file; this second password unlocks the private keys
     * inside it. It must be non-null whenever a key store is configured, because its characters
     * are read directly.
     */
    private KeyManager[] getKeyManagers(KeyStore keyStore, String passwd) throws IOException, GeneralSecurityException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        char[] passPhrase = passwd.toCharArray();
        factory.init(keyStore, passPhrase);
        return factory.getKeyManagers();
    }

    private TrustManager[] getTrustManagers(KeyStore truststore) throws IOException, GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(truststore);
        return factory.getTrustManagers();
    }

    /**
     * Each call reads both files from disk again and builds a new SSLContext. Each stream is
     * closed in a finally block even when load fails on a wrong password or a corrupt file, and
     * the exception still reaches the caller.
     */
    public SSLSocketFactory getSSLSocketFactory() throws IOException, GeneralSecurityException {
        FileInputStream keystoreFile = null;
	    FileInputStream truststoreFile = null;
        KeyStore keystore = null;
        KeyStore truststore = null;
	    SSLContext sslContext = null;

        // Client keys are loaded only when both path and password are non-empty; otherwise this
        // block is skipped.
        if(((keyStorePath != null) && (!keyStorePath.isEmpty())) &&
                ((keyStorePwd != null) && (!keyStorePwd.isEmpty()))){
            keystoreFile = new FileInputStream(keyStorePath);
            try {
                keystore = KeyStore.getInstance("jks");
                keystore.load(keystoreFile, this.keyStorePwd.toCharArray());
            } finally {
                keystoreFile.close();
            }
            kms = getKeyManagers(keystore, this.pvtKeyPwd);
        }

        if(((trustStorePath != null) && (!trustStorePath.isEmpty())) && 
                ((trustStorePwd != null) && (!trustStorePwd.isEmpty()))){
            truststoreFile = new FileInputStream(trustStorePath);
            try {
                truststore = KeyStore.getInstance("jks");
                truststore.load(truststoreFile, trustStorePwd.toCharArray());
            } finally {
                truststoreFile.close();
            }
            tms = getTrustManagers(truststore);
            random = new SecureRandom();
	        // SSLContext.init takes the key managers, the trust managers and the randomness source
	        // built above.
	        sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kms, tms, random);
            factory = sslContext.getSocketFactory();
        } else {
		    // With no usable trust store no factory is built, so a missing path or password fails
		    // here.
		    throw new GeneralSecurityException("Empty trust store path or empty trust store password.");
	}

        return factory;
    }

    public void setTrustStorePath(String trustStorePath){
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePath(){
        return this.trustStorePath;
    }

    public void setTrustStorePwd(String trustStorePwd){
        this.trustStorePwd = trustStorePwd;
    }

    public String getTrustStorePwd(){
        return this.trustStorePwd;
    }

    public void setKeyStorePath(String keyStorePath){
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePath(){
        return this.keyStorePath;
    }

    public void setKeyStorePwd(String keyStorePwd){
        this.keyStorePwd = keyStorePwd;
    }

    public String getKeyStorePwd(){
        return this.keyStorePwd;
    }

    public void setPvtKeyPwd(String pvtKeyPwd){
        this.pvtKeyPwd = pvtKeyPwd;
    }

    public String getPvtKeyPwd(){
        return this.pvtKeyPwd;
    }

    /**
     * Returns null until setCipherList has been given at least one non-blank name.
     */
    public String[] getCipherList(){
        return this.cipherList;
    }

    /**
     * Tokens are split on commas and trimmed, and empty or blank tokens are skipped, so
     * " A , B,,C, " becomes {"A","B","C"}. Input with no names, such as "" or ",,", leaves the
     * previous list unchanged, and null input throws.
     */
    public void setCipherList(String inputCipherList){
        if (!inputCipherList.isEmpty()){
            StringTokenizer stringToken = new StringTokenizer(inputCipherList, ",");
            String trimedCiphers = "";
            while (stringToken.hasMoreElements()) {
                    String str = (String) stringToken.nextElement();
                    if (!str.trim().isEmpty())
                        trimedCiphers = trimedCiphers + str.trim() + ',';
            }
            if (trimedCiphers.isEmpty())
                return;
            // Drops the comma left after the last kept name, so "A,B," becomes "A,B" before the
            // split.
            trimedCiphers = trimedCiphers.substring(0, trimedCiphers.length() - 1);
            this.cipherList = trimedCiphers.split(",");
        }
    }//end of the method

    /**
     * Returns null until setProtocolList has been given at least one non-blank name.
     */
    public String[] getProtocolList(){
        return this.protocolList;
    }

    /**
     * Parses the same way as setCipherList: " TLSv1.2 , ,TLSv1.3" gives {"TLSv1.2","TLSv1.3"}.
     * Input with no names keeps the previous list, and null input throws.
     */
    public void setProtocolList(String inputProtocolList){
        if (!inputProtocolList.isEmpty()){
            StringTokenizer stringToken = new StringTokenizer(inputProtocolList, ",");
            String trimedProtocols = "";
            while (stringToken.hasMoreElements()) {
                String str = (String) stringToken.nextElement();
                if (!str.trim().isEmpty())
                    trimedProtocols = trimedProtocols + str.trim() + ',';
            }
            if (trimedProtocols.isEmpty())
                return;
            trimedProtocols = trimedProtocols.substring(0, trimedProtocols.length() - 1);
          this.protocolList = trimedProtocols.split(",");
        }
    }//end of the method

}//end of the class
