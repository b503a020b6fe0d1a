package ca.ralvivio.utilClientRamq;

/**
 * Journal du système : les messages vont à l'utilisateur sur la sortie d'erreur.
 */
public class Logger {

	private static final Logger systemLogger = new Logger();

	public static Logger getSystemLogger() {
		return systemLogger;
	}

	public void println(String message) {
		System.err.println(message);
	}
}
