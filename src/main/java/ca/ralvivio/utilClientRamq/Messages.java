/*
 * Resolves message keys against the infodata_util bundle, formats them through cached
 * MessageFormat patterns, and shows JFace information, warning and question dialogs. The static
 * block loads the bundle before any method runs. setLocale swaps the bundle and clears the format
 * cache, so later format calls build their patterns from the new bundle. The alerts that take a
 * Display run the dialog on that display's UI thread through syncExec and wait for it to close.
 */
package ca.ralvivio.utilClientRamq;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Messages {

	public static final String ResourceName = "ca.ralvivio.utilClientRamq.infodata_util";

	private static ResourceBundle _messages;

	/**
	 * Holds MessageFormat objects keyed by message key. format fills it on first use of a key, and
	 * setLocale replaces it.
	 */
	private static Hashtable _formats;

	static {
		// Runs at class load, so _messages and _formats exist before any static method is used.
		setLocale(Locale.getDefault());
	}


	/**
	 * Each convenience form wraps its arguments in an array for format(String, Object[]).
	 */
	public static String format(String message, Object arg1) {
		return format(message, new Object[] { arg1 });
	}


	public static String format(String message, Object arg1, Object arg2) {
		return format(message, new Object[] { arg1, arg2 });
	}


	public static String format(String message, Object arg1, Object arg2,
			Object arg3) {
		return format(message, new Object[] { arg1, arg2, arg3 });
	}


	public static String format(String message, Object[] args) {
		try {
			MessageFormat mf = (MessageFormat) _formats.get(message);
			if (mf == null) {

				String msg = null;
				try {
					msg = _messages.getString(message);
				} catch (MissingResourceException e) {
					// An unknown key is returned unformatted and is not cached, so the bundle
					// lookup repeats on every call.
					return message;
				}
				mf = new MessageFormat(msg);
				_formats.put(message, mf);
			}
			return mf.format(args);
		} catch (Exception e) {
			// Any other exception, such as an IllegalArgumentException from a malformed pattern or
			// from an argument the pattern cannot format, returns the err_process_manager text
			// followed by the key.
			return Infodata_util
					.getString("Messages.err_process_manager") + message;
		}
	}


	/**
	 * Unlike format, this returns the pattern text without substituting any arguments.
	 */
	public static String message(String message) {
		try {
			return _messages.getString(message);
		} catch (MissingResourceException err) {
			return message;
		}
	}


	public static void setLocale(Locale locale) {
		try {
			if (locale == null) {
				_messages = ResourceBundle.getBundle(Messages.ResourceName);

			} else {
				_messages = ResourceBundle.getBundle(
						Messages.ResourceName, locale);

			}
		} catch (Exception e) {
			// After a failed load, this bundle answers every key, so lookups no longer throw
			// MissingResourceException. message() then returns placeholder text instead of the
			// key.
			_messages = new EmptyResourceBundle();
			Logger
					.getSystemLogger()
					.println(
							Infodata_util
									.getString("Messages.msg_ress_non_localise")
									+ Messages.ResourceName);
		}
		// Resetting the cache after each bundle change stops patterns from the previous bundle
		// being reused.
		_formats = new Hashtable();
	}


	/**
	 * Acts as its own key enumeration, which is always empty.
	 */
	static class EmptyResourceBundle extends ResourceBundle implements
			Enumeration {

		public Enumeration getKeys() {
			return this;
		}

		/**
		 * Never returns null, so getString on this bundle never throws. Key k yields the
		 * message_absent text, then k, then a closing bracket.
		 */
		protected Object handleGetObject(String name) {
			return Infodata_util
					.getString("Messages.message_absent") + name + "]";

		}
		public boolean hasMoreElements() {
			return false;
		}

		public Object nextElement() {
			return null;
		}
	}



	/**
	 * syncExec blocks the caller until the dialog, run on the display's UI thread, is dismissed.
	 */
	public static void  warningAlert(Display display,final Shell shell, final String titre,
			final String sMsg) {

		display.syncExec(new Runnable() {
			public void run() {
				warningAlert(shell, titre, sMsg);
			}
		});

	}


	public static void infoAlert(Display display,final Shell shell, final String titre,
			final String sMsg) {
		display.syncExec(new Runnable() {
			public void run() {
				infoAlert(shell, titre, sMsg);
			}
		});
	}


	public static void infoAlert(final String titre, final String sMsg) {
		MessageDialog.openInformation(null, titre, sMsg);
	}



	public static void infoAlert(final Shell shell, final String titre, final String sMsg) {
		MessageDialog.openInformation(shell, titre, sMsg);
	}

	public static void infoAlert(final String sMsg) {
		infoAlert("Information", sMsg);

	}

	public static void warningAlert(final Shell shell, final String titre, final String sMsg) {
			MessageDialog.openWarning(shell, titre, sMsg);
	}


	public static void warningAlert(final String titre, final String sMsg) {
			MessageDialog.openWarning(null, titre, sMsg);
	}

	public static void warningAlert(final String sMsg) {
			warningAlert("Attention", sMsg);

	}


	/**
	 * Returns true when the user answers Yes.
	 */
	public static boolean onAlert(final String titre, final String sMsg) {
		return MessageDialog.openQuestion(null, titre, sMsg);


	}


	public static boolean onAlert(final String sMsg) {
		return onAlert("Question", sMsg);

	}

}
