package ca.ralvivio.utilClientRamq;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Options de la ligne de commande de la forme -nom [valeur].
 */
public class CommandLineOptions {

	/**
	 * Les drapeaux déclarés, dans l'ordre de leur déclaration : nom -> { argument, description, optionnel }.
	 */
	private final Map<String, Object[]> flags = new LinkedHashMap<String, Object[]>();

	/**
	 * Un argument vide déclare un drapeau sans valeur.
	 */
	public void addFlag(String name, String argument, String description, boolean optional) {
		flags.put(name, new Object[] { argument, description, Boolean.valueOf(optional) });
	}

	/**
	 * Chaque -nom donné devient une propriété : sa valeur est l'argument suivant quand le drapeau
	 * est déclaré avec un argument, sinon "". Les noms non déclarés sont gardés sans valeur.
	 */
	public Properties getOptions(String[] args) {
		Properties options = new Properties();
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("-")) { //$NON-NLS-1$
				continue;
			}
			String name = args[i].substring(1);
			Object[] flag = flags.get(name);
			String value = ""; //$NON-NLS-1$
			if (flag != null && ((String) flag[0]).length() > 0 && i + 1 < args.length) {
				value = args[++i];
			}
			options.setProperty(name, value);
		}
		return options;
	}

	public void printHelp(PrintWriter pw) {
		printUsage(pw);
		for (Map.Entry<String, Object[]> flag : flags.entrySet()) {
			pw.println("  -" + flag.getKey() + " " + flag.getValue()[0]); //$NON-NLS-1$ //$NON-NLS-2$
			pw.println("        " + flag.getValue()[1]); //$NON-NLS-1$
		}
		pw.flush();
	}

	/**
	 * La ligne d'utilisation, les drapeaux optionnels entre crochets.
	 */
	public void printUsage(PrintWriter pw) {
		StringBuilder usage = new StringBuilder(Infodata_util.getString("CommandLineOptions.usage")); //$NON-NLS-1$
		for (Map.Entry<String, Object[]> flag : flags.entrySet()) {
			String item = ("-" + flag.getKey() + " " + flag.getValue()[0]).trim(); //$NON-NLS-1$ //$NON-NLS-2$
			usage.append(((Boolean) flag.getValue()[2]).booleanValue() ? " [" + item + "]" : " " + item); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		pw.println(usage);
		pw.flush();
	}
}
