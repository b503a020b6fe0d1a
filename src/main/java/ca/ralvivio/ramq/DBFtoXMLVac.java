package ca.ralvivio.ramq;

import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.utilClientRamq.Vfp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Le lot des vacations (-l vac) : les lignes de VAC.DBF qui partagent ATTES, NCE et ID forment une
 * demande (DpQTiemVac), chaque ligne une de ses activités ; les demandes sont écrites dans leur
 * ordre (compareTo).
 */
public class DBFtoXMLVac {

	public static String doit(LogComm logComm) {
		List<Map<String, String>> rows = DBFtoXMLActes.lireTable("VAC", logComm); //$NON-NLS-1$
		if (rows == null) return ""; //$NON-NLS-1$
		Document doc = DBFtoXMLActes.nouveauLot("VAC"); //$NON-NLS-1$
		for (DpQTiemVac vac : grouper(rows)) {
			Element demande = DBFtoXMLActes.champ(doc.getDocumentElement(), "Demande", null); //$NON-NLS-1$
			DBFtoXMLActes.champ(demande, "ATTES", vac.getAttes()); //$NON-NLS-1$
			DBFtoXMLActes.champ(demande, "NCE", vac.getNce()); //$NON-NLS-1$
			DBFtoXMLActes.champ(demande, "ID", String.valueOf(vac.getId())); //$NON-NLS-1$
			DBFtoXMLActes.champ(demande, "DAT", vac.getDat()); //$NON-NLS-1$
			DBFtoXMLActes.champ(demande, "MODE_REMU", vac.getMode_remu()); //$NON-NLS-1$
			DBFtoXMLActes.champ(demande, "NUIT", vac.getNuit()); //$NON-NLS-1$
			DBFtoXMLActes.champ(demande, "AM", vac.getAm()); //$NON-NLS-1$
			DBFtoXMLActes.champ(demande, "PM", vac.getPm()); //$NON-NLS-1$
			DBFtoXMLActes.champ(demande, "SOIR", vac.getSoir()); //$NON-NLS-1$
			for (int i = 0; i < vac.getActivs().size(); i++) {
				DpQTiemVac.Activite activ = vac.getActiv(i);
				Element activite = DBFtoXMLActes.champ(demande, "Activite", null); //$NON-NLS-1$
				DBFtoXMLActes.champ(activite, "REFRE", activ.getRefre()); //$NON-NLS-1$
				DBFtoXMLActes.champ(activite, "NAT", activ.getNat()); //$NON-NLS-1$
				DBFtoXMLActes.champ(activite, "EMPL", activ.getEmpl()); //$NON-NLS-1$
				DBFtoXMLActes.champ(activite, "SECT_DISP", activ.getSect_disp()); //$NON-NLS-1$
				DBFtoXMLActes.champ(activite, "NBR_HRE", activ.getNbr_hre()); //$NON-NLS-1$
			}
		}
		return DBFtoXMLActes.ecrireLot("VAC", doc, logComm); //$NON-NLS-1$
	}

	/**
	 * Une demande par ATTES, NCE et ID, chaque ligne ajoutée comme activité, triées par compareTo.
	 */
	static List<DpQTiemVac> grouper(List<Map<String, String>> rows) {
		Map<String, DpQTiemVac> demandes = new LinkedHashMap<String, DpQTiemVac>();
		for (Map<String, String> row : rows) {
			String cle = row.get("ATTES") + "|" + row.get("NCE") + "|" + row.get("ID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			DpQTiemVac vac = demandes.get(cle);
			if (vac == null) {
				vac = new DpQTiemVac();
				vac.setAttes(row.get("ATTES")); //$NON-NLS-1$
				vac.setNce(row.get("NCE")); //$NON-NLS-1$
				vac.setId(Vfp.val(row.get("ID"))); //$NON-NLS-1$
				vac.setDat(row.get("DAT")); //$NON-NLS-1$
				vac.setMode_remu(row.get("MODE_REMU")); //$NON-NLS-1$
				vac.setNuit(row.get("NUIT")); //$NON-NLS-1$
				vac.setAm(row.get("AM")); //$NON-NLS-1$
				vac.setPm(row.get("PM")); //$NON-NLS-1$
				vac.setSoir(row.get("SOIR")); //$NON-NLS-1$
				demandes.put(cle, vac);
			}
			DpQTiemVac.Activite activ = vac.new Activite();
			activ.setRefre(row.get("REFRE")); //$NON-NLS-1$
			activ.setNat(row.get("NAT")); //$NON-NLS-1$
			activ.setEmpl(row.get("EMPL")); //$NON-NLS-1$
			activ.setSect_disp(row.get("SECT_DISP")); //$NON-NLS-1$
			activ.setNbr_hre(row.get("NBR_HRE")); //$NON-NLS-1$
			vac.addActivs(activ);
		}
		List<DpQTiemVac> liste = new ArrayList<DpQTiemVac>(demandes.values());
		Collections.sort(liste);
		return liste;
	}
}
