package BrameLio;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 *This is object to hold the certificate chain and private key of the selected certificate
 */
public class PrivateKeyInfo {
	
	
	private Certificate[] chain;
	private PrivateKey key;
	private String strStatus;
	
	
	
	/**
	 * @return the chain
	 */
	public Certificate[] getChain() {
		return chain;
	}
	/**
	 * @param chain the chain to set
	 */
	public void setChain(Certificate[] chain) {
		this.chain = chain;
	}
	/**
	 * @return the key
	 */
	public PrivateKey getKey() {
		return key;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(PrivateKey key) {
		this.key = key;
	}
	/**
	 * @return the strStatus
	 */
	public String getStrStatus() {
		return strStatus;
	}
	/**
	 * @param strStatus the strStatus to set
	 */
	public void setStrStatus(String strStatus) {
		this.strStatus = strStatus;
	}
}
