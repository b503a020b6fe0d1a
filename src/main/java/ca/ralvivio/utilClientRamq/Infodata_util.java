/*
 * Looks up text by key in the infodata_util resource bundle, which is loaded once for the default
 * locale; a missing key comes back wrapped in exclamation marks, so key x gives !x!.
 */
package ca.ralvivio.utilClientRamq;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Infodata_util {
	  private static final String BUNDLE_NAME = "ca.ralvivio.utilClientRamq.infodata_util";

	  private static final ResourceBundle RESOURCE_BUNDLE =
	    ResourceBundle.getBundle(BUNDLE_NAME);

	  private Infodata_util() {
	  }

	  public static String getString(String key) {
	    try {
	      return RESOURCE_BUNDLE.getString(key);
	    } catch (MissingResourceException e) {
	      return '!' + key + '!';
	    }
	  }
	}
