/*
 * Stand-in du service DestinataireEtatCompte de la RAMQ : l'état de compte de l'agence, une ligne
 * par lot reçu (échange, fichier, enregistrements).
 */
package ramq.stub;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

import org.apache.axis.AxisFault;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireEtatCompte.DestinataireEtatCompteSoap;

public class DestinataireEtatCompteImpl implements DestinataireEtatCompteSoap {

	public void demanderLot(String typeFichier, StringHolder nomFichier, StringHolder accRec, StringHolder strErr)
			throws RemoteException {
		String agence = ServeurRamq.agenceDestinataire();
		StringBuilder texte = new StringBuilder("Etat de compte de l'agence " + agence + "\r\n");
		for (String[] lot : ServeurRamq.lotsDe(agence)) texte.append(lot[0] + ";" + lot[1] + ";" + lot[2] + "\r\n");
		try {
			ServeurRamq.demanderLot(agence, "ETA", texte.toString(), nomFichier, accRec, strErr);
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}

	public void correllerDemander(String accRec, StringHolder strErr) throws RemoteException {
		ServeurRamq.correller(ServeurRamq.agenceDestinataire(), accRec, strErr);
	}
}
