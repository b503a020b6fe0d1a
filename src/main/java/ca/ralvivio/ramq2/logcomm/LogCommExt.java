package ca.ralvivio.ramq2.logcomm;

/**
 * Ajoutée à la classe LogComm générée par Castor (bindings.xml) : logComm.addLog().
 */
public interface LogCommExt {

	void addLogCommItem(LogCommItem item);

	/**
	 * Ajoute une entrée vide au journal et la retourne pour qu'on la remplisse.
	 */
	default Log addLog() {
		LogCommItem item = new LogCommItem();
		Log log = new Log();
		item.setLog(log);
		addLogCommItem(item);
		return log;
	}
}
