package ca.ralvivio.ramq;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Le programme : le frontal le lance avec ses options, attend done.txt dans le dossier de travail,
 * puis lit resultat.xml et logcomm.xml. DoSoapExchange fait le travail pendant que la fenêtre
 * montre la tâche, la sous-tâche et la progression.
 */
public class ClientRamq extends TestMarshall {

	public static Display display;

	public Shell shell;

	/**
	 * Mis à vrai quand l'utilisateur ferme la fenêtre pendant le travail.
	 */
	public boolean cancelDoit = false;

	private Label taskTexte;
	private Label subTaskTexte;
	private ProgressBar progressBar;

	/**
	 * ramqPath : le dossier de travail, terminé par son séparateur ; null donne /fmedx34/.
	 */
	public ClientRamq(String ramqPath) {
		super(ramqPath);
	}

	/**
	 * Ouvre la fenêtre de progression sur le Display du programme, créé au premier appel.
	 */
	public void openWindow() {
		display = Display.getDefault();
		shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shell.setText(APP_NAME + " " + VERSION); //$NON-NLS-1$
		shell.setLayout(new GridLayout(1, false));
		taskTexte = new Label(shell, SWT.NONE);
		taskTexte.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		subTaskTexte = new Label(shell, SWT.NONE);
		subTaskTexte.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar.setMaximum(maximumProgressBar);
		shell.addListener(SWT.Close, e -> cancelDoit = true);
		shell.setSize(460, 130);
		shell.open();
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setTaskTexte(String texte) {
		if (!taskTexte.isDisposed()) taskTexte.setText(texte);
	}

	public void setSubTaskTexte(String texte) {
		if (!subTaskTexte.isDisposed()) subTaskTexte.setText(texte);
	}

	/**
	 * setIds sauve les identifiants dans ORDIDFILENAME, que la prochaine exécution relit.
	 */
	@Override
	protected String idsFileName() {
		return ORDIDFILENAME;
	}

	public static void main(String[] args) {
		ClientRamq client = new ClientRamq(null);
		client.calledFromMain = true;
		client.openWindow();
		// DoSoapExchange et le fil de doIt qu'il lance naissent dans ce groupe : le programme
		// finit quand le groupe n'a plus de fil vivant, sur tous les chemins où doIt se termine.
		ThreadGroup travail = new ThreadGroup("ClientRamq"); //$NON-NLS-1$
		new Thread(travail, () -> new DoSoapExchange(client, args, "ClientRamqThread").start()).start(); //$NON-NLS-1$
		while (travail.activeCount() > 0) {
			if (!display.readAndDispatch()) {
				display.timerExec(200, () -> { });
				display.sleep();
			}
		}
		display.dispose();
	}
}
