/*
 * Stand-in du service DestinataireDP de la RAMQ : ouvre un échange, reçoit le lot zippé en pièce
 * jointe DIME, le vérifie et le garde, puis confirme son accusé de réception.
 */
package ramq.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.holders.StringHolder;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.attachments.AttachmentPart;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireDP.DestinataireDPSoap;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DestinataireDPImpl implements DestinataireDPSoap {

	public String initierEnvoi(String typeEchg) throws RemoteException {
		String echange = ServeurRamq.numero();
		ServeurRamq.echanges.put(echange, ServeurRamq.agenceDestinataire());
		return echange;
	}

	/**
	 * Le lot doit être un zip dont le premier fichier est un XML bien formé d'au moins un
	 * enregistrement ; chaque champ vide d'un enregistrement devient une erreur du fichier des
	 * erreurs de l'agence.
	 */
	public void envoyerLotFichier(String typeFichier, String nomFichier, StringHolder accRec, StringHolder strErr)
			throws RemoteException {
		String agence = ServeurRamq.agenceDestinataire();
		String echange = ServeurRamq.entete("NoEchgFich");
		accRec.value = "";
		if (!agence.equals(ServeurRamq.echanges.get(echange))) {
			strErr.value = ServeurRamq.erreurs(nomFichier, "ENV01", "Numéro d'échange " + echange + " inconnu.");
			return;
		}
		Iterator<?> pieces = MessageContext.getCurrentContext().getRequestMessage().getAttachments();
		try {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pieces.hasNext()
					? ((AttachmentPart) pieces.next()).getDataHandler().getInputStream().readAllBytes() : new byte[0]));
			ZipEntry entree = zip.getNextEntry();
			if (entree == null) {
				strErr.value = ServeurRamq.erreurs(nomFichier, "ENV02", "Aucun lot zippé en pièce jointe.");
				return;
			}
			Element lot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(zip.readAllBytes())).getDocumentElement();
			NodeList enregistrements = lot.getChildNodes();
			StringBuilder erreurs = new StringBuilder();
			int nombre = 0;
			for (int i = 0; i < enregistrements.getLength(); i++) {
				if (!(enregistrements.item(i) instanceof Element)) continue;
				nombre++;
				NodeList champs = ((Element) enregistrements.item(i)).getElementsByTagName("*");
				for (int j = 0; j < champs.getLength(); j++) {
					Element champ = (Element) champs.item(j);
					if (champ.getElementsByTagName("*").getLength() == 0 && champ.getTextContent().trim().isEmpty()) {
						erreurs.append(echange + ";" + nomFichier + ";enregistrement " + nombre + " : champ " + champ.getTagName() + " vide\r\n");
					}
				}
			}
			if (nombre == 0) {
				strErr.value = ServeurRamq.erreurs(nomFichier, "ENV03", "Le lot " + entree.getName() + " ne contient aucun enregistrement.");
				return;
			}
			ServeurRamq.echanges.remove(echange);
			ServeurRamq.lotsDe(agence).add(new String[] { echange, nomFichier, String.valueOf(nombre), erreurs.toString() });
		} catch (SAXException e) {
			strErr.value = ServeurRamq.erreurs(nomFichier, "ENV04", "Le lot n'est pas un XML bien formé : " + e.getMessage());
			return;
		} catch (IOException | ParserConfigurationException | SOAPException e) {
			throw AxisFault.makeFault(e);
		}
		accRec.value = ServeurRamq.numero();
		ServeurRamq.accuses.put(accRec.value, agence);
		strErr.value = "";
	}

	public void correllerEnvoyer(String accRec, StringHolder strErr) throws RemoteException {
		ServeurRamq.correller(ServeurRamq.agenceDestinataire(), accRec, strErr);
	}
}
