package ca.ralvivio.ramq;

import ca.ralvivio.ramq2.logcomm.LogComm;

/**
 * Le lot des remises (-l rmx) : la table RMX.DBF, par le lot générique de DBFtoXMLActes.
 */
public class DBFtoXMLRmx {

	public static String doit(LogComm logComm) {
		return DBFtoXMLActes.doit("RMX", logComm); //$NON-NLS-1$
	}
}
