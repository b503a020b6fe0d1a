/*
 * Stand-in du service DestinataireFichierErreur de la RAMQ : le fichier des erreurs trouvées dans
 * les lots reçus de l'agence.
 */
package ramq.stub;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

import org.apache.axis.AxisFault;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireFichierErreur.DestinataireFichierErreurSoap;

public class DestinataireFichierErreurImpl implements DestinataireFichierErreurSoap {

	public void demanderLot(String typeFichier, StringHolder nomFichier, StringHolder accRec, StringHolder strErr)
			throws RemoteException {
		String agence = ServeurRamq.agenceDestinataire();
		StringBuilder texte = new StringBuilder();
		for (String[] lot : ServeurRamq.lotsDe(agence)) texte.append(lot[3]);
		try {
			ServeurRamq.demanderLot(agence, "ERR", texte.length() == 0 ? "Aucune erreur.\r\n" : texte.toString(), nomFichier, accRec, strErr);
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}

	public void correllerDemander(String accRec, StringHolder strErr) throws RemoteException {
		ServeurRamq.correller(ServeurRamq.agenceDestinataire(), accRec, strErr);
	}
}
