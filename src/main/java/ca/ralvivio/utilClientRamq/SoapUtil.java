/*
 * Two stateless helpers for a SOAP client. The first reads a named child value from the header of
 * the message held in an Axis Call's current MessageContext. The second probes a URL with an HTTP
 * GET to tell whether it can be reached.
 */
package ca.ralvivio.utilClientRamq;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;

public final class SoapUtil {

	public static Object getNoEchgFichFromHeader(Call _call, Object _resp) {
		return getNoEchgFichFromHeader(_call, _resp, "NoEchgFich");
	}

	public static Object getNoEchgFichFromHeader(Call _call, Object _resp, String valueToReturn) {
		MessageContext messageContext = _call.getMessageContext();
		SOAPMessage soapMsg = messageContext.getMessage();
		SOAPPart sp = soapMsg.getSOAPPart();
		try {

			SOAPEnvelope se = sp.getEnvelope();
			SOAPHeader sh = se.getHeader();

			// Every header element returned for the empty actor is searched, and each child is
			// compared by local name only, ignoring the namespace.
			Iterator iterHeader = sh.examineHeaderElements("");
			Iterator iterChild = null;
			SOAPHeaderElement she = null;
			SOAPElement soapEle = null;

			while (iterHeader.hasNext())
			{
				she = (SOAPHeaderElement) iterHeader.next();
				iterChild = she.getChildElements();
				while (iterChild.hasNext())
				{
					soapEle = (SOAPElement) iterChild.next();
				if (soapEle.getElementName().getLocalName().equals(valueToReturn) )
				{
					// Each match overwrites _resp, so when several children match, the last one in
					// document order wins. With no match, the caller's _resp is returned
					// unchanged.
					_resp = soapEle.getValue();
				}
			}
		}
		} catch (SOAPException e) {
			// A SOAPException is only printed, and the method then returns _resp as it stands.
			e.printStackTrace();
		}

		return _resp;
	}

	/**
	 * args[0] is the URL. When at least three entries are present, args[1] and args[2] are the
	 * user name and password. Any HTTP status counts as available, including 404 or 500. Only an
	 * HttpException or IOException, such as a refused connection or a connect timeout after 5000
	 * ms, makes the result false.
	 */
	public static boolean IsConnectionAvailable(String [] args){

            boolean isAvailable = true;

            UsernamePasswordCredentials credentials = null;
            if (args.length >= 3)
            {
                credentials =
                    new UsernamePasswordCredentials(args[1], args[2]);
            }

            HttpClient client = new HttpClient();
            // Les réglages de connexion du client lui-même : le délai de 5 s s'applique.
            HttpConnectionParams param = client.getHttpConnectionManager().getParams();
            param.setConnectionTimeout(5000);

            if (credentials != null)
            {
                // AuthScope(null, -1) applies the credentials to any host and any port.
                client.getState().setCredentials(new AuthScope(null, -1), credentials);
            }

            String url = args[0];
            HttpMethod method = new GetMethod(url);
            // Redirects are followed, so the result reflects the final target rather than the
            // first response.
            method.setFollowRedirects(true);

            try
            {
                client.executeMethod(method);

            }
            catch (HttpException e)
            {
                isAvailable= false;
            }
            catch (IOException e)
            {
                isAvailable= false;
            }
            return isAvailable;

	}

}
