/*
 * Reads a reply text as a Castor XML error list and writes what it finds to the given LogComm.
 * Each error message is URL-decoded and numbered, and all of them go into one log entry. If the
 * text is not valid XML for that list, the raw text is logged instead. The result is true when
 * something was logged.
 */
package ca.ralvivio.ramq;

import ca.ralvivio.ramq2.erreurs.Erreurs_DS;
import ca.ralvivio.ramq2.erreurs.Erreurs_DT;
import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.utilClientRamq.Infodata_util;

import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

public class ReadXML { 

	public ReadXML() {}
	
	public boolean readErreur (String cRetourMAJ, LogComm log) {
		// A null reply throws NullPointerException here. A reply of fewer than 5 characters after
		// trimming returns false and writes no log.
		if (cRetourMAJ.trim().length() < 5) return false;
		String ret = "";
		
		try {
			Reader r = new StringReader(cRetourMAJ);
			Erreurs_DS erreurs = (Erreurs_DS)Unmarshaller.unmarshal(Erreurs_DS.class, r);
			
			String erreur = "";
			String codeErreur = "";
			for (int i = 0; i < erreurs.getErreurs_DSItemCount(); i++) {
				Erreurs_DT erreurs_dt = erreurs.getErreurs_DSItem(i).getErreurs_DT();
				
				try {
					// Messages arrive URL-encoded, so "%C3%A9" becomes "é" and "+" becomes a
					// space.
					erreur = URLDecoder.decode(erreurs_dt.getErreur(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					erreur = erreurs_dt.getErreur() + Infodata_util.getString("ReadXML.non_decode");
					e.printStackTrace();
				}
				
				codeErreur = erreurs_dt.getCodeErreur();
				
				// Numbering starts at 1. Two errors give two lines, each starting with the line
				// separator, ending in "1 : msg (code)" and then "2 : msg (code)".
				ret += ClientRamq.lineSep + Infodata_util.getString("ReadXML.erreur_min") + (i + 1) + " : " + erreur + " (" + codeErreur + ")";
			}
			
			// A reply that parses but holds no items leaves ret empty, so nothing is logged and
			// the method returns false.
			if (!ret.equals("")) {
				Log l = log.addLog();
				
				l.setAction("ERREUR");
				l.setContexte(Infodata_util.getString("ReadXML.err_retourne_ramq"));
				l.setMessage(Infodata_util.getString("ReadXML.err_maj_s") + ret);
			}
		} catch (ValidationException e) {
			// Setting ret to the raw reply marks the parse failure for the check below.
			ret = cRetourMAJ;
			
			if (ClientRamq.debug)
				e.printStackTrace();
		} catch (MarshalException e) {
			ret = cRetourMAJ;
			
			if (ClientRamq.debug)
				e.printStackTrace();
		}

		// Unparseable reply: log the raw text returned
		if (ret.equals(cRetourMAJ)) {
			Log l = log.addLog();
			
			l.setAction("ERREUR");
			l.setContexte(Infodata_util.getString("ReadXML.err_retourne_ramq"));
			l.setMessage(Infodata_util.getString("ReadXML.err_maj_s") + ret);
		}
		
		return !ret.equals("");
	}
}
