package ca.ralvivio.ramq;

import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.utilClientRamq.Infodata_util;
import ca.ralvivio.utilClientRamq.Vfp;
import ca.ralvivio.utilClientRamq.ZipUnzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFReader;

/**
 * Le lot des actes (-l act) : la table ACT.DBF du frontal en XML, zippé pour l'envoi. Le lot
 * générique sert aussi aux remises (DBFtoXMLRmx) et aux salariés (DBFtoXMLSal), et ses lectures et
 * écritures au lot des vacations (DBFtoXMLVac).
 */
public class DBFtoXMLActes {

	public static String doit(LogComm logComm) {
		return doit("ACT", logComm); //$NON-NLS-1$
	}

	/**
	 * Un élément Enregistrement par enregistrement de la table, un enfant par champ. Retourne le
	 * chemin du zip, ou "" après une entrée ERREUR dans logComm.
	 */
	static String doit(String table, LogComm logComm) {
		List<Map<String, String>> rows = lireTable(table, logComm);
		if (rows == null) return ""; //$NON-NLS-1$
		Document doc = nouveauLot(table);
		for (Map<String, String> row : rows) {
			Element enregistrement = champ(doc.getDocumentElement(), "Enregistrement", null); //$NON-NLS-1$
			for (Map.Entry<String, String> field : row.entrySet()) {
				champ(enregistrement, field.getKey(), field.getValue());
			}
		}
		return ecrireLot(table, doc, logComm);
	}

	/**
	 * Les enregistrements non effacés de CLIENTRAMQPATH + table + ".DBF", chacun nom du champ ->
	 * valeur sans blancs (date en aaaammjj), ou null après une entrée ERREUR dans logComm.
	 */
	static List<Map<String, String>> lireTable(String table, LogComm logComm) {
		String fichier = ClientRamq.CLIENTRAMQPATH + table + ".DBF"; //$NON-NLS-1$
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try (DBFReader reader = new DBFReader(new FileInputStream(fichier))) {
			Object[] record;
			while ((record = reader.nextRecord()) != null) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < reader.getFieldCount(); i++) {
					Object value = record[i];
					row.put(reader.getField(i).getName().toUpperCase(), value == null ? "" //$NON-NLS-1$
							: value instanceof Date ? Vfp.dtos((Date) value) : value.toString().trim());
				}
				rows.add(row);
			}
		} catch (IOException | DBFException e) {
			erreur(table, Infodata_util.getString("DBFtoXML.table_illisible") + fichier + ClientRamq.lineSep + e.getMessage(), logComm); //$NON-NLS-1$
			return null;
		}
		return rows;
	}

	static Document nouveauLot(String table) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element lot = doc.createElement("Lot"); //$NON-NLS-1$
			lot.setAttribute("type", table); //$NON-NLS-1$
			doc.appendChild(lot);
			return doc;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ajoute à parent l'élément nom, avec le texte valeur quand il n'est pas null.
	 */
	static Element champ(Element parent, String nom, String valeur) {
		Element element = parent.getOwnerDocument().createElement(nom);
		if (valeur != null) element.setTextContent(valeur);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Écrit table + ".XML" dans le dossier de travail et le zippe dans table + ".ZIP" ; retourne le
	 * chemin du zip, ou "" après une entrée ERREUR dans logComm.
	 */
	static String ecrireLot(String table, Document doc, LogComm logComm) {
		String xml = ClientRamq.CLIENTRAMQPATH + table + ".XML"; //$NON-NLS-1$
		String zip = ClientRamq.CLIENTRAMQPATH + table + ".ZIP"; //$NON-NLS-1$
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1"); //$NON-NLS-1$
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(doc), new StreamResult(new File(xml)));
		} catch (TransformerException e) {
			erreur(table, e.getMessage(), logComm);
			return ""; //$NON-NLS-1$
		}
		return ZipUnzip.zip(zip, new String[] { xml }, logComm) ? zip : ""; //$NON-NLS-1$
	}

	private static void erreur(String table, String message, LogComm logComm) {
		Log log = logComm.addLog();
		log.setAction(ClientRamq.ERR_STR);
		log.setContexte(Infodata_util.getString("DBFtoXML.creer_lot") + table); //$NON-NLS-1$
		log.setMessage(message);
	}
}
