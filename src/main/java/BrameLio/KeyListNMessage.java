package BrameLio;

import java.util.ArrayList;

/**
 *This is object to hold the response data
 */
public class KeyListNMessage {
	
	
	/**
	 * Raw list; its element type is set by callers, not here.
	 */
	private ArrayList arrLstAliases;
	/**
	 * Both fields stay null until their setters are called.
	 */
	private String strRetMsg;
	
	
	
	/**
	 * @return the arrLstAliases
	 */
	public ArrayList getArrLstAliases() {
		return arrLstAliases;
	}
	/**
	 * @param arrLstAliases the arrLstAliases to set
	 */
	public void setArrLstAliases(ArrayList arrLstAliases) {
		this.arrLstAliases = arrLstAliases;
	}
	/**
	 * @return the strRetMsg
	 */
	public String getStrRetMsg() {
		return strRetMsg;
	}
	/**
	 * @param strRetMsg the strRetMsg to set
	 */
	public void setStrRetMsg(String strRetMsg) {
		this.strRetMsg = strRetMsg;
	}
}
