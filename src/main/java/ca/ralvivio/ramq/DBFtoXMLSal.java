package ca.ralvivio.ramq;

import ca.ralvivio.ramq2.logcomm.LogComm;

/**
 * Le lot des salariés (-l sal) : la table SAL.DBF, par le lot générique de DBFtoXMLActes.
 */
public class DBFtoXMLSal {

	public static String doit(LogComm logComm) {
		return DBFtoXMLActes.doit("SAL", logComm); //$NON-NLS-1$
	}
}
