/*
 * Validates user-entered NVR addresses and ports and turns them into numeric IPv4 strings.
 * proCheckSaveInputField checks for empty fields, the port range and forbidden address characters.
 * CheckIP normalizes four-part addresses made only of digits and dots and hands any other input to
 * a blocking name lookup run on an AsyncTask.
 */
package mobile.android.seenergy.core;

import android.os.AsyncTask;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class GeneralFunction {
    private String proTransferDomainNameToIP(String sDomainName)
    {
    	String sRet;
    	try {
    		sRet=new NetTask().execute(sDomainName).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			sRet="127.0.0.1";
		} catch (ExecutionException e) {
			e.printStackTrace();
			sRet="127.0.0.1";
		}
		return sRet;
    }
	
	// returns -1: empty field, -2: port out of range, -3: invalid character in address, 1: input correct
    public int proCheckSaveInputField(String sIP, String sPort)
    {
    	int rc =-1;

        if(sIP.length()==0||sPort.length()==0)
        	return rc;   
         
        // A non-numeric port makes parseLong throw, and the exception leaves this method; "0"
        // returns -2, and "65535" passes.
        if(Long.parseLong(sPort)<1||Long.parseLong(sPort)>65535)
        	return -2;
        

	    char[] specchar={'?','/',';',':','@','#','$','%','^','~','_','=','+',',','。','<','>',' '};
	    // binary search needs a sorted array
	    Arrays.sort(specchar);
	      
	    for(int ii=0;ii<sIP.length();ii++)
	    {

	    	// Any listed character ends the check, e.g. "nvr_1" returns -3 because of '_'; '.' is
	    	// not listed, so dotted addresses pass.
	    	int position=Arrays.binarySearch(specchar, sIP.charAt(ii));
	        if(position>=0)
	        {
	        	rc =-3;
	        	return rc;
	        }  	
	    }
	      
	    rc = 1;     
        return rc;
    } 
    
    public String CheckIP(String sIP)
    {
	    String[] asIP=sIP.split("[.]");
	    String sRet=null;	    
	    if(asIP.length==4)
	    {
	    // Already in ascending order ('.' sorts before '0'), as binarySearch requires.
	    char[] specchar={'.','0','1','2','3','4','5','6','7','8','9'};
	    
	    for(int ii=0;ii<sIP.length();ii++)
	    {
	    	int position=Arrays.binarySearch(specchar, sIP.charAt(ii));
	    	Log.v("[INFO]", String.format("Get compare char %s",sIP.charAt(ii)));
	        // A four-part name with any other character, such as "cam.site.example.com", goes to
	        // the name lookup instead.
	        if(position<0)
            {
	        	sRet=proTransferDomainNameToIP(sIP);
	        	return sRet;
            }
	    }        
     
        int[] iValue=new int[asIP.length];
    	for(int ii=0;ii<iValue.length;ii++)
    	{
            // An empty part, e.g. "1..2.3", passes the character check but is no number, so the
            // address is invalid.
            try {
                iValue[ii]=Integer.parseInt(asIP[ii]);
            } catch (NumberFormatException e) {
                return null;
            }
            if(iValue[ii]>=0&&iValue[ii]<=255)
            {
            
            }
            else
            {
                return null;
            }
    	}
            		
        sRet=String.valueOf(Integer.parseInt(asIP[0]))+"."+
        		String.valueOf(Integer.parseInt(asIP[1]))+"."+
        		String.valueOf(Integer.parseInt(asIP[2]))+"."+
        		String.valueOf(Integer.parseInt(asIP[3]));
    	return sRet;        
	    }
	    else
	    {
	    	// Input without exactly four dot-separated parts, such as "nvr.local", is always
	    	// resolved by name lookup.
	    	sRet=proTransferDomainNameToIP(sIP);
	    	return sRet;
	    } 
    }
    
    public class NetTask extends AsyncTask<String,Integer,String>
{

	@Override
	protected String doInBackground(String... params) {
		InetAddress addr=null;
		try {
			// Runs off the main thread, where Android allows the network access a name lookup may
			// need.
			addr = InetAddress.getByName(params[0]);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return addr != null ? addr.getHostAddress() : null;
	}
}
	
}
