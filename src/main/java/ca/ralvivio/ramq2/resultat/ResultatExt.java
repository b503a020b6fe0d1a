package ca.ralvivio.ramq2.resultat;

/**
 * Ajoutée à la classe Resultat générée par Castor (bindings.xml) : resultat.addDetail().
 */
public interface ResultatExt {

	void addResultatItem(ResultatItem item);

	/**
	 * Ajoute un détail vide au résultat et le retourne pour qu'on le remplisse.
	 */
	default Detail addDetail() {
		ResultatItem item = new ResultatItem();
		Detail detail = new Detail();
		item.setDetail(detail);
		addResultatItem(item);
		return detail;
	}
}
