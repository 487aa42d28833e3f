/*
 * Reports whether any installed security provider offers the WINDOWS-MY keystore type, by exact
 * match against the registered KeyStore algorithm names.
 */
package BrameLio;

import java.security.Security;
import java.util.Iterator;
import java.util.Set;

public class GettingWinMyKS {

	
	//CHECKING WHETHER THE WINDOWS-MY KEYSTORE TYPE IS AVAILABLE
	public static boolean getWinMYKS()
	{
		boolean blnWM = false;
		Set tmpKeyStores = Security.getAlgorithms("KeyStore");	 
		Iterator itr = tmpKeyStores.iterator();
		
		while(itr.hasNext())
		{
			if(itr.next().toString().equals("WINDOWS-MY"))
			{
				blnWM = true;
				break;
			}
		}
		
		return blnWM;
	}
}
