package ca.ralvivio.ramq;

/**
 * Le programme tourne sans hôte Eclipse ni OSGi : les avertissements vont sur la sortie d'erreur.
 */
public class ClientramqPlugin {

	private static final ClientramqPlugin plugin = new ClientramqPlugin();

	public static ClientramqPlugin getDefault() {
		return plugin;
	}

	public void logWarning(String message, Throwable exception) {
		System.err.println(message + exception);
		exception.printStackTrace();
	}
}
