/*
 * Runs one command-line-driven exchange with the agency's SOAP web services on a background thread
 * and reports progress to the ClientRamq window through display.syncExec. run starts a worker
 * thread that calls doIt. doIt parses the options into fields of the shared app object and waits
 * for an Internet connection or the user's choice. It then loads or generates the machine ID and
 * password, and dispatches on the task name to doEnvoiLot, doReceptionErreur, doReceptionEtat,
 * doGenererId or doActiverId. Each of these builds an Axis stub with an EnteteRAMQ header and
 * credentials, calls a request method followed by a correlate or confirm method, and records each
 * step as a Log entry in the shared LogComm. Static ClientRamq fields (contextStr, suppContextStr,
 * zipFileName, lineSep, pbSelectionTask) carry state between the steps, and endSoapExchange
 * receives the final success flag.
 */
package ca.ralvivio.ramq;

import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.utilClientRamq.CommandLineOptions;
import ca.ralvivio.utilClientRamq.Infodata_util;
import ca.ralvivio.utilClientRamq.SoapUtil;
import ca.ralvivio.utilClientRamq.Vfp;
import ca.ralvivio.utilClientRamq.ZipUnzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.holders.StringHolder;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.message.SOAPHeaderElement;
import org.eclipse.jface.dialogs.MessageDialog;
import org.tempuri.GenerIdMachin_ws.GenererIdMachine.GenererIdMachine;
import org.tempuri.GenerIdMachin_ws.GenererIdMachine.GenererIdMachineLocator;
import org.tempuri.GenerIdMachin_ws.GenererIdMachine.GenererIdMachineSoap;
import org.tempuri.GenerIdMachin_ws.GenererIdMachine.GenererIdMachineSoapStub;
import org.tempuri.OPY1_ActivIdMachin_ws.ActivIdMachin_ws.ActiverIdMachine;
import org.tempuri.OPY1_ActivIdMachin_ws.ActivIdMachin_ws.ActiverIdMachineLocator;
import org.tempuri.OPY1_ActivIdMachin_ws.ActivIdMachin_ws.ActiverIdMachineSoap;
import org.tempuri.OPY1_ActivIdMachin_ws.ActivIdMachin_ws.ActiverIdMachineSoapStub;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireDP.DestinataireDP;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireDP.DestinataireDPLocator;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireDP.DestinataireDPSoap;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireDP.DestinataireDPSoapStub;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireDP.EnteteRAMQ;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireEtatCompte.DestinataireEtatCompte;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireEtatCompte.DestinataireEtatCompteLocator;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireEtatCompte.DestinataireEtatCompteSoap;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireEtatCompte.DestinataireEtatCompteSoapStub;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireFichierErreur.DestinataireFichierErreur;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireFichierErreur.DestinataireFichierErreurLocator;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireFichierErreur.DestinataireFichierErreurSoap;
import org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireFichierErreur.DestinataireFichierErreurSoapStub;

/**
 * A Thread whose own run method only starts a second worker thread, so the caller returns at once
 * while doIt performs every blocking network call off the UI thread.
 */
public class DoSoapExchange extends Thread  {

	/**
	 * Parent window and holder of most mutable state used here (options, credentials, ids,
	 * counters, progress bar); the worker reads and writes it directly and touches widgets only
	 * inside syncExec runnables.
	 */
	final ClientRamq app;
	
	/**
	 * Receives the button index chosen in the connection dialog; it is written on the UI thread
	 * and read by the worker after syncExec returns.
	 */
	Reponse answerConn;
	
	/**
	 * Besides keeping the parent link, the constructor stores args in app.fArgs, and doIt later
	 * parses app.fArgs rather than a copy, so anything that replaces that field before doIt runs
	 * changes the options used.
	 */
	public DoSoapExchange(ClientRamq app, String[] args, String threadName) {
		
		// The name given here labels this launcher thread; the worker that does the exchange is
		// named doitThread.
		super(threadName);
		
		// Store link to parent
		this.app = app;
		
		// Get command line args
		app.fArgs = args;
		
		
	}

	/**
	 * Returns as soon as the worker is started, so this thread ends almost at once; all results
	 * come back through the app object and the result files, not through this thread.
	 */
	@Override
	public void run() {
		
		// An anonymous subclass is used so the worker can call doIt on this object; doIt is
		// synchronized on this instance.
		Thread doItThread = new Thread("doitThread") {			
			public void run() {
				doIt();
			}			
		};
		
		// No join follows, so callers must not expect the exchange to be finished when run or
		// start returns.
		doItThread.start();
		
	}
	
	/**************************************************************************************************************************
	 * Cette méthode exécute les requêtes SOAP
	 **************************************************************************************************************************
	 */
	public synchronized void doIt(){

		// Cleared when the user chooses to try anyway, which ends the connection loop below even
		// though no connection was detected.
		boolean mustBeConnected = true;
		
		// A fresh holder starts at -1, so an answer left over from an earlier call to doIt cannot
		// be mistaken for a new choice.
		answerConn = new Reponse();
		
		// The shared static counter is advanced on the worker before the runnable reads it on the
		// UI thread; syncExec blocks until that runnable has finished.
		ClientRamq.pbSelectionTask ++;
		// The runnable returns early when the app, the bar or the window is gone, for example
		// after the window was closed, to avoid touching disposed widgets.
		ClientRamq.display.syncExec(new Runnable() {
			public void run() {
				if (app == null || app.getProgressBar() == null || app.getProgressBar().isDisposed()) return;
				app.setTaskTexte(Infodata_util.getString("DoSoapExchange.client_service_web")); //$NON-NLS-1$
				app.setSubTaskTexte(Infodata_util.getString("DoSoapExchange.Check_internet_connexion")); //$NON-NLS-1$
				app.getProgressBar().setSelection(ClientRamq.pbSelectionTask);
			};
		});

		// Prendre les options du programme du fichier de ressources
		CommandLineOptions allOptions = new CommandLineOptions();
		// Option descriptions come from the resource bundle; the names registered here ("a", "u",
		// "p", "t", "l" and the long flags) are the keys later read back from the Properties
		// object.
		String desc = Infodata_util.getString("ClientRamq.no_agence_desc"); //$NON-NLS-1$
		allOptions.addFlag("a", "Num\u00c8ro_Agence", desc, false); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.user_agence_desc"); //$NON-NLS-1$
		allOptions.addFlag("u", "User_Agence", desc, false); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.mp_agence_desc"); //$NON-NLS-1$
		allOptions.addFlag("p", "Mot_de_passe", desc, false); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.task_desc"); //$NON-NLS-1$
		// The value hint lists the same six task names that the regular expression further down
		// accepts.
		allOptions.addFlag("t", "( domodpswd | envoilot | receptionerreur | receptionetat | genererid | activerid )" , desc, false); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.task_lot"); //$NON-NLS-1$
		allOptions.addFlag("l", "( act | rmx | sal | vac | den )" , desc, false); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.line_sep_desc"); //$NON-NLS-1$
		allOptions.addFlag("line-separator", "( unix | mac | win)", desc, true); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("DoSoapExchange.changement_mot_passe_tipi"); //$NON-NLS-1$
		allOptions.addFlag("modpswd", "", desc, true); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.clean_desc"); //$NON-NLS-1$
		allOptions.addFlag("clean", "", desc, true); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.help_desc"); //$NON-NLS-1$
		allOptions.addFlag("h", "", desc, true); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.verbose_desc"); //$NON-NLS-1$
		allOptions.addFlag("verbose", "", desc, true); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.devel_desc"); //$NON-NLS-1$
		allOptions.addFlag("devel", "", desc, true); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("ClientRamq.debug_desc"); //$NON-NLS-1$
		allOptions.addFlag("debug", "", desc, true); //$NON-NLS-1$ //$NON-NLS-2$
		desc = Infodata_util.getString("Mode TEST de simulation"); //$NON-NLS-1$
		allOptions.addFlag("test", "", desc, true); //$NON-NLS-1$ //$NON-NLS-2$
		// getOptions parses app.fArgs; an option that was not given reads back as null from
		// getProperty, and the code below treats null as absent.
		Properties options = allOptions.getOptions(app.fArgs);

		// Afficher l'aide si demandé
		if (options.getProperty("h") != null) { //$NON-NLS-1$
			// The PrintWriter is created with auto-flush on System.out, and the method returns
			// right after printing help, so no result file, done.txt or endSoapExchange call is
			// produced.
			PrintWriter pw = new PrintWriter(System.out, true);
			allOptions.printHelp(pw);
			pw.flush();
			return;
		}

		// Détruire le fichier de résultat de la dernière exécution
		Vfp.deleteFile(ClientRamq.RESULTXML);

		// Décortiquer les options
		app.noAgence = options.getProperty("a") == null ? null : options.getProperty("a").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		// Each value is trimmed, and an absent option leaves its field null, which later sends the
		// run to the missing-parameters branch instead of a web service call.
		app.codeAgence = options.getProperty("u") == null ? null : options.getProperty("u").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		app.passeAgence = options.getProperty("p") == null ? null : options.getProperty("p").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		app.fonction = options.getProperty("t") == null ? null : options.getProperty("t").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		// typeLot falls back to an empty string so that the equals tests in doEnvoiLot never meet
		// null; an empty type makes doEnvoiLot return false.
		if (options.getProperty("l") != null) { //$NON-NLS-1$
			app.typeLot = options.getProperty("l").trim(); //$NON-NLS-1$
		} else {
			app.typeLot = ""; //$NON-NLS-1$
		}
		// Kept as the raw text here; it becomes an actual separator only after the required
		// parameters have been validated.
		ClientRamq.lineSepStyle = options.getProperty("line-separator"); //$NON-NLS-1$
		// Boolean flags are true whenever their key is present, whatever value follows it.
		ClientRamq.clean = options.getProperty("clean") != null; //$NON-NLS-1$
		app.devel = options.getProperty("devel") != null; //$NON-NLS-1$
		app.verbose = options.getProperty("verbose") != null; //$NON-NLS-1$
		ClientRamq.debug = options.getProperty("debug") != null; //$NON-NLS-1$
		app.test = options.getProperty("test") != null; //$NON-NLS-1$
		
		ClientRamq.debug = true;

		// On vérifirt si présence de connexion active pour poursuivre
		// Sinon affiche MessageBox 
		boolean mustCheckConnection = options.getProperty("noCheckConn") == null; //$NON-NLS-1$
		
		// Loops while checking is enabled, the user still requires a connection and the probe on
		// the bundle address fails; each failed probe shows the dialog again. Answer 0 probes
		// again, answer 2 leaves the loop unconnected, and any other answer writes an error result
		// and stops.
		while (mustCheckConnection && mustBeConnected && !SoapUtil.IsConnectionAvailable( new String[] { Infodata_util.getString("DoSoapExchange.checking_web_site_address") }) ) { //$NON-NLS-1$
			
		  ClientRamq.display.syncExec(new Runnable() {

				// Runs on the UI thread; the local array named options shadows the outer
				// Properties inside this runnable, and 0 makes the first button (connected now)
				// the default.
				@Override
				public void run() {
					// Afficher MessageBox avec les choix 'Connecté', 'Annuler' et 'Essayer quand même'
					String [] options={Infodata_util.getString("DoSoapExchange.ok_connected_now"), Infodata_util.getString("DoSoapExchange.cancel") , Infodata_util.getString("DoSoapExchange.tryanyway")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// Afficher la boîte de dialogue informant de la procédure pour rendre fonctionnelle la connexion
					MessageDialog msgDialog = new MessageDialog(app.shell, Infodata_util.getString("DoSoapExchange.conn_internet"), null,  //$NON-NLS-1$
							Infodata_util.getString("DoSoapExchange.conn_non_active1") + //$NON-NLS-1$
							ClientRamq.lineSep + Infodata_util.getString("DoSoapExchange.conn_non_active2") + //$NON-NLS-1$
							ClientRamq.lineSep + Infodata_util.getString("DoSoapExchange.conn_non_active3") + //$NON-NLS-1$
							ClientRamq.lineSep + Infodata_util.getString("DoSoapExchange.conn_non_active4"), MessageDialog.QUESTION, options, 0); //$NON-NLS-1$

					// Mémoriser l'index du bouton choisi
					answerConn.setRep(msgDialog.open());
				}

		  });
		  
			
			// The user says the connection is up, so continue re-evaluates the loop condition and
			// probes again; the dialog reappears if the probe still fails.
			if (answerConn.getRep() == 0) {    				
				 continue;
			} else if (answerConn.getRep() == 2) {
				// Try anyway: clearing mustBeConnected makes the loop condition false on the next
				// check, so the exchange proceeds without a detected connection.
				mustBeConnected = false;
				continue;
			} else {     				
				// S'il n'y a pas de fichier résultat, le créer tout de même
				
				app.createResultFile("FMED-Client RAMQ"  //$NON-NLS-1$
						+Infodata_util.getString("ClientRamq.verifier_connexion1"), //$NON-NLS-1$
						Infodata_util.getString("ClientRamq.connexion_echec2") //$NON-NLS-1$
						+Infodata_util.getString("ClientRamq.veuillez_activer_connexion3"), //$NON-NLS-1$
						false);
				// Cancel or any other answer: the result file carries the explanation and done.txt
				// receives the text ERROR, the same pair written by every early failure in this
				// class.
				Vfp.strToFile(ClientRamq.CLIENTRAMQPATH
						+ "done.txt", "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$

				// The JVM exits only when the program was launched from main; otherwise the plain
				// return leaves the window running.
				if (app.calledFromMain) System.exit(0);
				
				return;
				
			}
				
		 
		}

		// Réinitialiser le compteur d'erreurs
		app.nErrCount = 0;

		// The error counter and zipFileName are reset for this run; doEnvoiLot relies on nErrCount
		// starting at 0, and the clean step after envoilot skips deletion while the name is still
		// empty.
		ClientRamq.zipFileName = ""; //$NON-NLS-1$
		// Si le numéro de l'agence, le code de l'agence le mot de passe et la fonction sont présentes
		if (app.noAgence != null && app.codeAgence != null && app.passeAgence != null && app.fonction != null){

			// Si la fonction n'est pas valable
			if (!app.fonction.matches("(domodpswd|envoilot|receptionerreur|receptionetat|genererid|activerid)")) { //$NON-NLS-1$
				
				// Afficher message pour les fonctions possibles
				System.out.println("FMED-Client RAMQ"  //$NON-NLS-1$
						);
				// Usage goes to standard output, while the result file written next carries the
				// rejected task name between two bundle texts for the caller.
				allOptions.printUsage(new PrintWriter(System.out));
				
				// Créer le fichier résultat d'erreur
				app.createResultFile("FMED-Client RAMQ" //$NON-NLS-1$
						+Infodata_util.getString("ClientRamq.taks_non_valid"), //$NON-NLS-1$
						Infodata_util.getString("ClientRamq.veuillez_preciser_task") //$NON-NLS-1$
						+app.fonction+Infodata_util.getString("ClientRamq.recu"), //$NON-NLS-1$
						false);
				
				//Créer le fichier done.txt contenant le texte : ERROR
				Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
				// An unknown task ends the run here, so endSoapExchange is not called on this
				// path.
				return;
			}


			// Maps the style name to a separator: "win" gives CR LF, "unix" gives LF and "mac"
			// gives CR; any other value, or none, leaves ClientRamq.lineSep unchanged.
			if (ClientRamq.lineSepStyle != null){
				if ("win".equals(ClientRamq.lineSepStyle)) { //$NON-NLS-1$
					ClientRamq.lineSep = "\r\n"; //$NON-NLS-1$
				} else if ("unix".equals(ClientRamq.lineSepStyle)) { //$NON-NLS-1$
					ClientRamq.lineSep = "\n"; //$NON-NLS-1$
				} else if ("mac".equals(ClientRamq.lineSepStyle)) { //$NON-NLS-1$
					ClientRamq.lineSep = "\r"; //$NON-NLS-1$
				}
			}

			// Reports the certificate check step on the UI thread before the IDs are loaded.
			ClientRamq.display.syncExec(new Runnable() {

				@Override
				public void run() {
					app.setSubTaskTexte(Infodata_util.getString("DoSoapExchange.check_certificat")); //$NON-NLS-1$
					if (!app.getProgressBar().isDisposed()) {
						// Post-increment: the bar shows the current counter value while the shared
						// counter moves one step ahead for the next update.
						app.getProgressBar().setSelection(ClientRamq.pbSelectionTask++);
					}
				}

			});

			// Lors du déploiement en DEVEL/TEST
			ClientRamq.urlStart = app.devel ? "www7" : "www9"; //$NON-NLS-1$ //$NON-NLS-2$
			// Starts true but is always overwritten by the ID step below; the task runs only if
			// that step succeeds.
			boolean success = true;

			// ORDIDFILENAME holds the stored machine ID and password; when it exists they are
			// read, otherwise new ones are requested from the service.
			File fileExist = new File(ClientRamq.ORDIDFILENAME);

			// Si le fichier des identifiants de l'ordinateur existe
			if (fileExist.exists()) {

				// On va lire l'identifiant de machine et le mot de passe.
				success = app.getIdsFromXml(ClientRamq.logComm);


				// gotIds switches every later service call to authenticate with the machine ID and
				// password instead of the agency code and password.
				if (success) app.gotIds = true;
				else {
					// Si impossible de lire le fichier
					success = doGenererId(ClientRamq.logComm);

					if (success) app.gotIds = true;
					else {
						// Both reading and regenerating failed: the error is logged and shown,
						// success stays false, no task runs, and endSoapExchange(false) still
						// writes the result.
						Log log = ClientRamq.logComm.addLog();
						log.setAction("ERREUR"); //$NON-NLS-1$
						log.setContexte(Infodata_util.getString("ClientRamq.generer_id_machine_mp")); //$NON-NLS-1$
						log.setMessage(Infodata_util.getString("ClientRamq.err_proc_voir_logs")); //$NON-NLS-1$
						app.showLog(ClientRamq.logComm);
					}
				}

			} else {
				// With no ID file, generation is the only way to obtain machine credentials; it
				// authenticates with the agency code and password.
				success = doGenererId(ClientRamq.logComm);
				if (success) app.gotIds = true;
				else {
					Log log = ClientRamq.logComm.addLog();
					log.setAction("ERREUR"); //$NON-NLS-1$
					log.setContexte(Infodata_util.getString("ClientRamq.generer_id_machine_mp")); //$NON-NLS-1$
					log.setMessage(Infodata_util.getString("ClientRamq.err_proc_voir_logs")); //$NON-NLS-1$
					app.showLog(ClientRamq.logComm);
				}
			}

			// Only reached with valid IDs; each branch sets the progress maximum on the UI thread
			// before calling its task method, whose result becomes the final success flag.
			if (success) {
				// Extra progress steps are added when the task will first run doActiverId
				// internally.
				int lAddToProgressBar = 0;
				// Étapes supplémentaires si l'ID machine doit d'abord être activé
				if (app.mustActivateId && !app.fonction.equals("activerid"))  { //$NON-NLS-1$
					// Activation adds 12 steps except for activerid, which is itself the
					// activation; for example envoilot with pending activation gets a maximum of
					// 40 + 12 = 52.
					lAddToProgressBar = 12;
				}

				// Si on devra envoyer un lot de fichier
				if (app.fonction.equals("envoilot")){ //$NON-NLS-1$

					// Valeur utilisée par la progress bar
					app.maximumProgressBar = 40 + lAddToProgressBar;
					// setMaximum must run on the UI thread; it is skipped once stopAll is set or
					// the bar is disposed.
					ClientRamq.display.syncExec(new Runnable() {

						@Override
						public void run() {

							if (app.stopAll || app.getProgressBar().isDisposed())
								return;
							app.getProgressBar().setMaximum(app.maximumProgressBar);
						}

					});

					// doEnvoiLot stores the built zip path in ClientRamq.zipFileName; with clean
					// set, that zip is deleted afterwards whether the send succeeded or not.
					success = doEnvoiLot(ClientRamq.logComm);

					if (ClientRamq.clean && !ClientRamq.zipFileName.equals("")) //$NON-NLS-1$
						Vfp.deleteFile(ClientRamq.zipFileName);

					// Si on devra recevoir des erreurs
				} else if (app.fonction.equals("receptionerreur")) { //$NON-NLS-1$

					// Receiving errors uses a base of 25 steps plus any activation steps.
					app.maximumProgressBar = 25 + lAddToProgressBar;

					ClientRamq.display.syncExec(new Runnable() {

						@Override
						public void run() {

							if (app.stopAll || app.getProgressBar().isDisposed())
								return;
							app.getProgressBar().setMaximum(app.maximumProgressBar);
						}

					});

					// Downloads, unzips and renames the error file; the result decides success.
					success = doReceptionErreur(ClientRamq.logComm);

					// Si on devra recevoir un état des comptes
				} else if (app.fonction.equals("receptionetat")) { //$NON-NLS-1$

					// Receiving the account statement uses the same 25-step base as receiving
					// errors.
					app.maximumProgressBar = 25 + lAddToProgressBar;

					ClientRamq.display.syncExec(new Runnable() {

						@Override
						public void run() {

							if (app.stopAll || app.getProgressBar().isDisposed())
								return;
							app.getProgressBar().setMaximum(app.maximumProgressBar);
						}

					});

					// Downloads, unzips and renames the statement file; the result decides
					// success.
					success = doReceptionEtat(ClientRamq.logComm);

					// Si on devra générer un id et un mot de passe
				} else if (app.fonction.equals("genererid")) { //$NON-NLS-1$

					// Generation uses a base of 20 steps, and the activation surcharge still
					// applies when mustActivateId is set.
					app.maximumProgressBar = 20 + lAddToProgressBar;


					ClientRamq.display.syncExec(new Runnable() {

						@Override
						public void run() {

							if (app.stopAll || app.getProgressBar().isDisposed())
								return;
							app.getProgressBar().setMaximum(app.maximumProgressBar);
						}

					});

					// Requests a new machine ID and password with the agency credentials and
					// stores them through app.setIds on success.
					success = doGenererId(ClientRamq.logComm);

					// Si on devra activer un ID pour se servir des mots de passe TIPI
				} else if (app.fonction.equals("activerid")) { //$NON-NLS-1$

					// Activation uses a fixed 20 with no surcharge, since no separate activation
					// precedes it.
					app.maximumProgressBar = 20;

					ClientRamq.display.syncExec(new Runnable() {

						@Override
						public void run() {

							if (app.stopAll || app.getProgressBar().isDisposed())
								return;
							app.getProgressBar().setMaximum(app.maximumProgressBar);
						}

					});

					// Activates the current machine ID, receiving a new machine password in
					// exchange.
					success = doActiverId(ClientRamq.logComm);

				}
			}
			

			// Écrire le fichier résultat
			app.endSoapExchange(success);

		} else{ // Si les options du programme sont incomplètes

			// Afficher message des options inexistante et comment les spécifier
			String itemsManquant = ""; //$NON-NLS-1$

			// Missing items are appended in the order agency number, agency code, password, task;
			// for example, when only -p and -t are absent, the message lists the password text
			// followed by the task text.
			if (app.noAgence == null)
				itemsManquant += Infodata_util.getString("ClientRamq.items_noagence"); //$NON-NLS-1$
			if (app.codeAgence == null)
				itemsManquant += Infodata_util.getString("ClientRamq.items_codeagence"); //$NON-NLS-1$
			if (app.passeAgence == null)
				itemsManquant += Infodata_util.getString("ClientRamq.items_mpagence"); //$NON-NLS-1$
			if (app.fonction == null)
				itemsManquant += Infodata_util.getString("ClientRamq.items_task"); //$NON-NLS-1$

			// Créer le fichier résultat d'erreur
			app.createResultFile("FMED-Client RAMQ" //$NON-NLS-1$
					+ Infodata_util.getString("ClientRamq.param_main_incomplets"), //$NON-NLS-1$
					Infodata_util.getString("ClientRamq.veuillez_spec_bons_param") //$NON-NLS-1$
					+ itemsManquant + ".", //$NON-NLS-1$
					false);

			// Créer le fichier done.txt contenant le mot : ERROR
			Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
		}		

	}

	/**************************************************************************************************************************
	 * Cette méthode envoie un lot de demandes à la RAMQ
	 **************************************************************************************************************************
	 */
	public boolean doEnvoiLot(LogComm logComm){

		// When activation is pending it runs first; a failed activation aborts before any batch
		// file is built or sent.
		if (app.mustActivateId) {
			
			boolean lOk = doActiverId(logComm);
			
			if (!lOk) {
				return false;
			}
			
		}
		
		// Task text only; the runnable has no stopAll or disposal guard, unlike most of the
		// others.
		ClientRamq.display.syncExec(new Runnable(){
			public void run() {
				app.setTaskTexte(Infodata_util.getString("DoSoapExchange.envoi_lot")); //$NON-NLS-1$
			};
		});

		// Set by readErreur after the send and correlation calls; the method returns its negation.
		boolean bError = false;

		// Batch files are built only while nErrCount is 0; if an activation retry raised it to 1,
		// nothing is built, zipFileName stays empty and the check below logs the XML generation
		// error.
		if (app.nErrCount == 0){
			// Si le type de Lot est ACTES
			if (app.typeLot.equals("act")){ //$NON-NLS-1$

				ClientRamq.zipFileName = DBFtoXMLActes.doit(logComm);

				// Si le type de lot est REMISES
			} else if (app.typeLot.equals("rmx")){ //$NON-NLS-1$

				ClientRamq.zipFileName = DBFtoXMLRmx.doit(logComm);

			} else if (app.typeLot.equals("sal")) { //$NON-NLS-1$

				ClientRamq.zipFileName = DBFtoXMLSal.doit(logComm);
				
			} else if (app.typeLot.equals("vac")) { //$NON-NLS-1$
				
				ClientRamq.zipFileName = DBFtoXMLVac.doit(logComm);
				
			} else {
				return false;
			}

		}

		// Si ZipFileName est vide donc s'il y a eu des erreurs
		if (ClientRamq.zipFileName.equals("")){ //$NON-NLS-1$
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(Infodata_util.getString("ClientRamq.generer_xml_des_lots")); //$NON-NLS-1$
			log.setMessage(Infodata_util.getString("ClientRamq.err_transfert_ds_xml_voir_logs")); //$NON-NLS-1$
			app.showLog(logComm);

			return false;

		}

		// contextStr prefixes every log context written for the rest of this send.
		ClientRamq.contextStr = Infodata_util.getString("ClientRamq.initier_envoi"); //$NON-NLS-1$

		// Placer les valeurs dans l'enteteRAMQ
		EnteteRAMQ entete = new EnteteRAMQ();
		// The header carries the agency number and a fixed developer value; the exchange number
		// stays empty until initierEnvoi returns one.
		entete.setIdEntIntvnEchg(app.noAgence);
		entete.setNoDevprLogcl("NO_DEVELOPPEUR"); //$NON-NLS-1$
		entete.setNoEchgFich(""); //$NON-NLS-1$
		// The generated locator builds the stub; a ServiceException means no stub could be created
		// and nothing has been sent.
		DestinataireDP destLoc = new DestinataireDPLocator();
		DestinataireDPSoap destin = null;
		// Obtenir le service DestinataireDP
		try {
			destin = destLoc.getDestinataireDPSoap();
		} catch (ServiceException e) {
			// Read timeouts are not reported as plugin warnings, but every failure is still
			// written to the LogComm entry below.
			if (e.getMessage() != null && e.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
				ClientramqPlugin.getDefault().logWarning("Exception: ", e); //$NON-NLS-1$
			
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e.getMessage()==null?"ServiceException":e.getMessage()); //$NON-NLS-1$
			if (ClientRamq.debug) e.printStackTrace();
			return false;
		}
		// The interface is cast to the Axis stub to reach session, timeout, header, credential and
		// attachment methods that the interface does not expose.
		DestinataireDPSoapStub dest = (DestinataireDPSoapStub) destin;
		// Keeping the session lets initierEnvoi, envoyerLotFichier and correllerEnvoyer run as one
		// conversation on this stub.
		dest.setMaintainSession(true);
		// Timeout in milliseconds: 20 seconds per call.
		dest.setTimeout(20000);
		// The header namespace must match the DestinataireDP service's namespace for the server to
		// recognise EnteteRAMQ.
		SOAPHeaderElement header = new SOAPHeaderElement("http://tempuri.org/RAMQ.OP.OPX1_ServTranfMsgFich_ws/DestinataireDP","EnteteRAMQ",entete); //$NON-NLS-1$ //$NON-NLS-2$
		dest.setHeader(header);
		// Machine credentials are used once IDs were loaded or generated; otherwise the agency
		// code and password from the command line are used.
		dest.setUsername(app.gotIds ? app.ordinateur_id.getStrIDMachine() : app.codeAgence);
		dest.setPassword(app.gotIds ? app.ordinateur_id.getStrMotDePasseMachine() : app.passeAgence);

		String rep = null;

		try {

			// The returned string is the exchange number that the later calls depend on; a single
			// space is passed as the argument.
			rep = dest.initierEnvoi(" "); //$NON-NLS-1$
		} catch (RemoteException e1) {

			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.ERRDIST_SOAP);
			log.setMessage(e1.getMessage()==null?"RemoteException":"RemoteException : "+e1.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			// Error classification happens only for a non-null message on the first attempt
			// (nErrCount below 1); it checks certificate failures, then 401, then 302, and
			// otherwise only warns.
			if (e1.getMessage() != null && app.nErrCount < 1){

				// Certificate or TLS handshake failure: a second log entry names the cause and the
				// send is abandoned.
				if (e1.getMessage().indexOf("No trusted certificate") != -1 || e1.getMessage().indexOf("SSLHandshakeException") != -1) { //$NON-NLS-1$ //$NON-NLS-2$

					log = logComm.addLog();
					log.setAction("ERREUR"+"No trusted certificate"); //$NON-NLS-1$ //$NON-NLS-2$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(e1.getMessage());
					
					if (ClientRamq.debug)
						e1.printStackTrace();
					return false;

				} else if (e1.getMessage().indexOf("401") != -1){ //$NON-NLS-1$

					// A 401 reply is logged as a bad password with a hint to change it.
					log = logComm.addLog();
					log.setAction("ERREUR (401)"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString("DoSoapExchange.bad_pswd_do_mod_pswd")); //$NON-NLS-1$

					// Repeats the outer nErrCount test; this path writes the result file and
					// done.txt marker itself so the caller sees the password failure.
					if (app.nErrCount < 1) {
						app.createResultFile("FMED-Client RAMQ" +Infodata_util.getString("DoSoapExchange.Verifier_code_passe_tipi"), Infodata_util.getString("DoSoapExchange.echec_connexion"), false); //$NON-NLS-1$ //$NON-NLS-2$

						Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
						return false;
					}
				} else if (e1.getMessage().indexOf("302") != -1){ //$NON-NLS-1$

					// A 302 reply adds the fixed redirect log entry built by error302LogEvent.
					error302LogEvent(logComm);

					return false;

				} else {
					if (e1.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
						ClientramqPlugin.getDefault().logWarning("Exception: ", e1); //$NON-NLS-1$
				}
				
			} else {
				// No message, or a later attempt: the exception is only passed to the plugin log
				// as a warning.
				ClientramqPlugin.getDefault().logWarning("Exception: ", e1); //$NON-NLS-1$
			}

			return false;

		}

		// The exchange number must be non-null, at most 34 characters once trimmed, and give a
		// value above zero through Vfp.val; a reply such as "0" or an error sentence fails and is
		// logged, with a bundle text instead when the reply is empty.
		if (rep== null || rep.trim().length() > 34 || Vfp.val(rep,1) <= 0){
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr);
			log.setMessage(rep == null || rep.trim().length() ==0 ? Infodata_util.getString("DoSoapExchange.Aucun_nodchg_err_service_web") : rep); //$NON-NLS-1$
			return false;
		}

		// Records the accepted exchange number, prefixed by NOECHG_STR.
		Log log = logComm.addLog();
		log.setAction("RESULTAT"); //$NON-NLS-1$
		log.setContexte(ClientRamq.contextStr);
		log.setMessage(ClientRamq.NOECHG_STR+rep);

		// The header element built above wraps this same bean, and the exchange number is now put
		// into it for the calls that follow.
		entete.setNoEchgFich(rep);
		// The server receives the file name without the CLIENTRAMQPATH prefix, for example
		// CLIENTRAMQPATH + name.zip becomes name.zip.
		String nomFichier = Vfp.strTran(ClientRamq.zipFileName, ClientRamq.CLIENTRAMQPATH, ""); //$NON-NLS-1$

		StringHolder accRec = new StringHolder();
		StringHolder strErr = new StringHolder();

		// The DIME attachment style is selected before the attachment is added, so the zip travels
		// in that format.
		dest._setProperty("attachment_encapsulation_format", //$NON-NLS-1$
		        "axis.attachment.style.dime"); //$NON-NLS-1$
		// The zip is wrapped in a DataHandler over a FileDataSource and attached to the stub for
		// the next call.
		File file = new File(ClientRamq.zipFileName);
		DataHandler buildFile = new DataHandler(new FileDataSource(file));
		dest.addAttachment(buildFile);

		// suppContextStr names the current sub-step and is appended to contextStr in each log
		// context.
		ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.envoyer_lot"); //$NON-NLS-1$

		try {
			// Called through the interface, which is the same stub object; accRec receives the
			// acknowledgment number and strErr receives an error XML document.
			destin.envoyerLotFichier("02", nomFichier, accRec, strErr); //$NON-NLS-1$
		} catch (RemoteException e2) {
			
			if (e2.getMessage() != null && e2.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
				ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$

			log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e2.getMessage()==null?"RemoteException":"RemoteException : "+e2.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			if (ClientRamq.debug)
				e2.printStackTrace();
			return false;
		}

		// The acknowledgment number is logged before the error XML is examined.
		log = logComm.addLog();
		log.setAction("RESULTAT"); //$NON-NLS-1$
		log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
		log.setMessage(ClientRamq.NOACCUSERCPT+accRec.value);

		// readErreur logs any errors found in the returned XML and returns true when there are
		// errors; the same ReadXML instance is reused for the correlation reply.
		ReadXML readXML = new ReadXML();
		bError = readXML.readErreur(strErr.value, logComm);

		if (bError){
			log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);

		} else {

			// Correlation is attempted only when the send itself reported no errors.
			ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.correllet_lot"); //$NON-NLS-1$
			strErr = new StringHolder();
			// Attachments are cleared so that the zip is not sent again with the correlation call.
			dest.clearAttachments();
			try {
				// Correlates using the acknowledgment number received from the send.
				destin.correllerEnvoyer(accRec.value, strErr);
			} catch (RemoteException e3) {
				if (e3.getMessage() != null && e3.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
					ClientramqPlugin.getDefault().logWarning("Exception: ", e3); //$NON-NLS-1$
				
				log = logComm.addLog();
				log.setAction("ERREUR"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
				log.setMessage(e3.getMessage()==null?"RemoteException":"RemoteException : "+e3.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				if (ClientRamq.debug)
					e3.printStackTrace();
				return false;
			}

			bError = readXML.readErreur(strErr.value, logComm);

			if (bError){
				log = logComm.addLog();
				log.setAction("ERREUR"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
				log.setMessage(ClientRamq.VOIRLOGPREC);
			} else {
				log = logComm.addLog();
				log.setAction("RESULTAT"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);

				log.setMessage(ClientRamq.SUCCESCONFENVOI);
			}
		}


		// True only when the send and the correlation both returned error-free XML.
		return !bError;

	}

	/**************************************************************************************************************************
	 * Cette méthode reçoit des messages d'erreurs de la RAMQ
	 **************************************************************************************************************************
	 */
	public boolean doReceptionErreur(LogComm logComm){

		// Same activation prerequisite as in doEnvoiLot: a failure stops before any download is
		// attempted.
		if (app.mustActivateId) {
			
			boolean lOk = doActiverId(logComm);
			
			if (!lOk) {
				return false;
			}
			
		}
		
		System.out.println("1"); //$NON-NLS-1$
		ClientRamq.contextStr = Infodata_util.getString("ClientRamq.rcpt_erreur"); //$NON-NLS-1$
		// Shows the reception task unless stopAll is set.
		ClientRamq.display.syncExec(new Runnable(){
			public void run() {
				if (app.stopAll)
					return;
				app.setTaskTexte(Infodata_util.getString("DoSoapExchange.reception_fichier_err")); //$NON-NLS-1$
				app.setSubTaskTexte(ClientRamq.contextStr);
			};
		});

		boolean bError = false;

		System.out.println("2"); //$NON-NLS-1$
		// Test mode ticks the progress bar ten times and returns true without contacting any
		// service or producing a file.
		if (app.test) {
			for (int ii = 0; ii < 10; ii++) {
				// Noter les valeur dans la progressBar
				ClientRamq.display.syncExec(new Runnable() {
					public void run() {
						if (app.stopAll || app.getProgressBar().isDisposed())
							return;
						app.setSubTaskTexte(ClientRamq.contextStr + ": " +app.getProgressBar().getSelection()); //$NON-NLS-1$
						app.getProgressBar().setSelection(ClientRamq.pbSelectionTask++);
					}
				});
			}
			return true;
		}
		System.out.println("3"); //$NON-NLS-1$
		// A separate generated EnteteRAMQ class belongs to the DestinataireFichierErreur service;
		// it is not the imported DestinataireDP class.
		org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireFichierErreur.EnteteRAMQ entete = new org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireFichierErreur.EnteteRAMQ();
		entete.setIdEntIntvnEchg(app.noAgence);
		entete.setNoDevprLogcl("NO_DEVELOPPEUR");  //$NON-NLS-1$
		entete.setNoEchgFich(""); //$NON-NLS-1$

		// The active header bean is exposed on the app object.
		app.enteteActif = entete;
		DestinataireFichierErreur destLoc = new DestinataireFichierErreurLocator();
		DestinataireFichierErreurSoap destin = null;
		try {
			destin = destLoc.getDestinataireFichierErreurSoap();
		} catch (ServiceException e1) {
			ClientramqPlugin.getDefault().logWarning("Exception: ", e1); //$NON-NLS-1$
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e1.getMessage()==null?"ServiceException":e1.getMessage()); //$NON-NLS-1$
			if (ClientRamq.debug)
				e1.printStackTrace();
			return false;
		}
		DestinataireFichierErreurSoapStub dest = (DestinataireFichierErreurSoapStub) destin;
		dest.setMaintainSession(true);
		// This service gets a 30-second timeout, longer than the other stubs use.
		dest.setTimeout(30000);


		SOAPHeaderElement header = new SOAPHeaderElement("http://tempuri.org/RAMQ.OP.OPX1_ServTranfMsgFich_ws/DestinataireFichierErreur","EnteteRAMQ",entete); //$NON-NLS-1$ //$NON-NLS-2$
		dest.setHeader(header);
		// The same credential choice as the send: machine IDs when loaded, agency credentials
		// otherwise.
		dest.setUsername(app.gotIds ? app.ordinateur_id.getStrIDMachine() : app.codeAgence);
		dest.setPassword(app.gotIds ? app.ordinateur_id.getStrMotDePasseMachine() : app.passeAgence);

		ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.demander_lot"); //$NON-NLS-1$

		StringHolder nomFichier = new StringHolder();
		StringHolder accRec = new StringHolder();
		StringHolder strErr = new StringHolder();
		try {
			// nomFichier receives the name of the returned zip, accRec receives the acknowledgment
			// number, strErr receives the error XML, and the file content arrives as a SOAP
			// attachment.
			dest.demanderLot("01", nomFichier, accRec, strErr); //$NON-NLS-1$
		} catch (RemoteException e2) {
			
			if (e2.getMessage() != null && e2.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
				ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$
			
			e2.printStackTrace();
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e2.getMessage()==null?"RemoteException":"RemoteException : "+e2.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			// Certificate, 401 and other messages are classified only on the first attempt; unlike
			// the send, a 302 here gets no dedicated log entry.
			if (e2.getMessage() != null && app.nErrCount < 1){
				if (e2.getMessage().indexOf("No trusted certificate") != -1 || e2.getMessage().indexOf("SSLHandshakeException") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
					log = logComm.addLog();
					log.setAction("ERREUR"+"No trusted certificate"); //$NON-NLS-1$ //$NON-NLS-2$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(e2.getMessage());
					if (ClientRamq.debug)
						e2.printStackTrace();
					return false;

				} else if (e2.getMessage() != null && e2.getMessage().indexOf("401") != -1){ //$NON-NLS-1$

					// Writes the result file and done.txt marker itself so the caller sees the
					// password failure.
					if (app.nErrCount < 1) {

						app.createResultFile("FMED-Client RAMQ" +Infodata_util.getString("DoSoapExchange.Verifier_code_passe_tipi"), Infodata_util.getString("DoSoapExchange.echec_connexion"), false); //$NON-NLS-1$ //$NON-NLS-2$

						Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
						return false;
					}
				} else
					ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$
			} else {
				// Null message or a later attempt: the exception is only passed to the plugin log
				// as a warning.
				ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$
			}

			// Every remote failure on the download request ends the method with false.
			return false;

		}
		// Écrire le log du détail de la demande de lot
		ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.accuse_de_rcpt"); //$NON-NLS-1$

		// Logs the acknowledgment number and the header's exchange number on separate lines.
		Log log = logComm.addLog();
		log.setAction("RESULTAT"); //$NON-NLS-1$
		log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
		log.setMessage(ClientRamq.NOACCUSERCPT+accRec.value+ClientRamq.lineSep+ClientRamq.NOECHG_STR+entete.getNoEchgFich());

		// On va décortiquer la réponse
		ReadXML readXML = new ReadXML();
		// An error reported in the reply XML skips the file copy and correlation entirely.
		bError = readXML.readErreur(strErr.value, logComm);

		if (bError){
			log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
		} else {

			// The name is uppercased before use, so the file is written and unzipped under the
			// uppercase name, and the later replacement of .ZIP by .TXT only has to match
			// uppercase.
			String strFile = nomFichier.value.toUpperCase();

			log = logComm.addLog();
			log.setAction("INFO"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.PASERROKDECOMPR+strFile);

			ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.unzip_fichier_recu"); //$NON-NLS-1$

			try {
				
				// Only the first attachment is copied; when there is none, bError stays false,
				// unzip is skipped and the flow goes on to correlation.
				Object[] attObj = dest.getAttachments();
				if (attObj.length > 0) {
					AttachmentPart attPart = (AttachmentPart) attObj[0];
					// Try-with-resources closes both streams even when the copy fails;
					// localFileName can throw before the output file is opened.
					try (InputStream stream = (InputStream) attPart.getContent();
							FileOutputStream toStream = new FileOutputStream(ClientRamq.CLIENTRAMQPATH+localFileName(strFile))) {
						byte []buffer = new byte[1204];
						int length ;
						// read returns -1 at end of stream, which stops the loop; each chunk is
						// written with its actual length.
						while ((length = stream.read(buffer)) > 0){
							toStream.write(buffer, 0, length);
						}
					}
					// unZip returns true on success, so its result is negated into the error flag;
					// it opens the same path the copy wrote to.
					bError = !ZipUnzip.unZip(ClientRamq.CLIENTRAMQPATH+strFile, logComm);

				}

			} catch (Exception ex){
				
				// Any failure while copying or unzipping, including an invalid file name, is
				// logged as a warning and turned into an error result.
				ClientramqPlugin.getDefault().logWarning("Exception: ", ex); //$NON-NLS-1$
				
				if (ClientRamq.debug)
					ex.printStackTrace();
				bError = true;

			}

			// On error the log names the file and says that retrieval or unzip failed; correlation
			// is not attempted.
			if (bError){
				log = logComm.addLog();
				log.setAction("ERREUR"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.FICHIERJOINT);
				log.setMessage(Infodata_util.getString("ClientRamq.pb_recuperation_fichier")+strFile+Infodata_util.getString("ClientRamq.ou_lors_unzip")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				log = logComm.addLog();
				log.setAction("RESULTAT"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr);
				log.setMessage(ClientRamq.FICHIEROBTENU);

				// Correlation confirms the download only after the file has been copied and
				// unzipped.
				ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.correllet_demander"); //$NON-NLS-1$
				strErr = new StringHolder();
				// Attachments received with the download are cleared before the next call on the
				// same stub.
				dest.clearAttachments();
				try {
					// Confirms receipt with the acknowledgment number from demanderLot.
					dest.correllerDemander(accRec.value, strErr);
				} catch (RemoteException e3) {
					if (e3.getMessage() != null && e3.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
						ClientramqPlugin.getDefault().logWarning("Exception: ", e3); //$NON-NLS-1$
					
					log = logComm.addLog();
					log.setAction("ERREUR"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
					log.setMessage(e3.getMessage()==null?"RemoteException":"RemoteException : "+e3.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					if (ClientRamq.debug)
						e3.printStackTrace();
					return false;
				}

				bError = readXML.readErreur(strErr.value, logComm);

				if (bError){
					log = logComm.addLog();
					log.setAction("ERREUR"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
					log.setMessage(ClientRamq.VOIRLOGPREC);
				} else {

					log = logComm.addLog();
					log.setAction("RESULTAT"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
					log.setMessage(Infodata_util.getString("ClientRamq.succes_proc_rcpt_err_maj")); //$NON-NLS-1$

					ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.renommer_erreurnr"); //$NON-NLS-1$

					// Renommer le fichier texte reçu en ERREURNR
					String strTextFile = Vfp.strTran(strFile, ".ZIP", ".TXT"); //$NON-NLS-1$ //$NON-NLS-2$
					// renameFile returns an empty string on success and a message otherwise; for
					// example NAME.ZIP becomes NAME.TXT, which is renamed to ERREURNR in
					// CLIENTRAMQPATH.
					String rename = Vfp.renameFile(ClientRamq.CLIENTRAMQPATH+strTextFile, ClientRamq.CLIENTRAMQPATH+"ERREURNR"); //$NON-NLS-1$

					// Supprimer le fichier zip
					if (ClientRamq.clean)
						Vfp.deleteFile(ClientRamq.CLIENTRAMQPATH+strFile);

					// The zip deletion under clean has already happened whatever the rename
					// result; a non-empty rename message becomes the error text and makes the
					// method return false.
					if (rename.equals("")) { //$NON-NLS-1$
						log = logComm.addLog();
						log.setAction("RESULTAT"); //$NON-NLS-1$
						log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
						log.setMessage(Infodata_util.getString("ClientRamq.succes_etapes_rcpt_maj")); //$NON-NLS-1$
					} else {
						log = logComm.addLog();
						log.setAction("ERREUR"); //$NON-NLS-1$
						log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
						log.setMessage(rename);
						bError = true;
					}
				}
			}
		}
		// True only when download, unzip, correlation and rename all succeeded.
		return !bError;


	}

	/**************************************************************************************************************************
	 * Cette méthode reçoit l'état du compte de l'agence non assuré.
	 **************************************************************************************************************************
	 */
	public boolean doReceptionEtat(LogComm logComm){

		// Same activation prerequisite as the other tasks.
		if (app.mustActivateId) {
			
			boolean lOk = doActiverId(logComm);
			
			if (!lOk) {
				return false;
			}
			
		}
		
		ClientRamq.contextStr = Infodata_util.getString("ClientRamq.rcpt_etat_compte"); //$NON-NLS-1$
		// Shows the statement task unless stopAll is set.
		ClientRamq.display.syncExec(new Runnable(){
			public void run() {
				if (app.stopAll)
					return;
				app.setTaskTexte(Infodata_util.getString("DoSoapExchange.reception_etat_compte")); //$NON-NLS-1$
				app.setSubTaskTexte(ClientRamq.contextStr);
			};
		});

		boolean bError = false;
		// This EnteteRAMQ is the class generated for the DestinataireEtatCompte service; unlike
		// doReceptionErreur, this method has no test-mode shortcut.
		org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireEtatCompte.EnteteRAMQ entete = new org.tempuri.RAMQ_OP_OPX1_ServTranfMsgFich_ws.DestinataireEtatCompte.EnteteRAMQ();
		entete.setIdEntIntvnEchg(app.noAgence);
		entete.setNoDevprLogcl("NO_DEVELOPPEUR");  //$NON-NLS-1$
		entete.setNoEchgFich(""); //$NON-NLS-1$

		// The active header bean is exposed on the app object, as in doReceptionErreur.
		app.enteteActif = entete;
		DestinataireEtatCompte destLoc = new DestinataireEtatCompteLocator();
		DestinataireEtatCompteSoap destin = null;
		try {
			destin = destLoc.getDestinataireEtatCompteSoap();
		} catch (ServiceException e1) {
			
			ClientramqPlugin.getDefault().logWarning("Exception: ", e1); //$NON-NLS-1$
			
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e1.getMessage()==null?"ServiceException":e1.getMessage()); //$NON-NLS-1$
			if (ClientRamq.debug)
				e1.printStackTrace();
			return false;
		}
		// The cast gives access to session, timeout, header, credential and attachment methods;
		// this stub uses a 20-second timeout.
		DestinataireEtatCompteSoapStub dest = (DestinataireEtatCompteSoapStub) destin;
		dest.setMaintainSession(true);
		dest.setTimeout(20000);


		SOAPHeaderElement header = new SOAPHeaderElement("http://tempuri.org/RAMQ.OP.OPX1_ServTranfMsgFich_ws/DestinataireEtatCompte","EnteteRAMQ",entete); //$NON-NLS-1$ //$NON-NLS-2$
		dest.setHeader(header);
		// Machine credentials when IDs were loaded, otherwise agency credentials.
		dest.setUsername(app.gotIds ? app.ordinateur_id.getStrIDMachine() : app.codeAgence);
		dest.setPassword(app.gotIds ? app.ordinateur_id.getStrMotDePasseMachine() : app.passeAgence);

		ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.demander_lot"); //$NON-NLS-1$

		StringHolder nomFichier = new StringHolder();
		StringHolder accRec = new StringHolder();
		StringHolder strErr = new StringHolder();
		try {
			// Requests the statement zip; the holders receive the file name, acknowledgment number
			// and error XML, and the content arrives as an attachment.
			destin.demanderLot("01", nomFichier, accRec, strErr); //$NON-NLS-1$
		} catch (RemoteException e2) {

			// Sauvegarder le log de la demande de lot
			Log log = logComm.addLog();

			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e2.getMessage()==null?"RemoteException":"RemoteException : "+e2.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			// Certificate and 401 failures on the first attempt are handled as in
			// doReceptionErreur; read timeouts are never sent to the plugin log here.
			if (e2.getMessage() != null && app.nErrCount < 1){
				if (e2.getMessage().indexOf("No trusted certificate") != -1 || e2.getMessage().indexOf("SSLHandshakeException") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
					log = logComm.addLog();
					log.setAction("ERREUR"+"No trusted certificate"); //$NON-NLS-1$ //$NON-NLS-2$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(e2.getMessage());
					if (ClientRamq.debug)
						e2.printStackTrace();

					return false;

				} else if (e2.getMessage()!= null && e2.getMessage().indexOf("401") != -1){ //$NON-NLS-1$

					// Writes the result file and done.txt marker so the caller sees the password
					// failure.
					if (app.nErrCount < 1) {
						app.createResultFile("FMED-Client RAMQ" +Infodata_util.getString("DoSoapExchange.Verifier_code_passe_tipi"), Infodata_util.getString("DoSoapExchange.echec_connexion"), false); //$NON-NLS-1$ //$NON-NLS-2$

						Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
						return false;
					}
				} else
					if (e2.getMessage() != null && e2.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
						ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$
			} else if (e2.getMessage() != null && e2.getMessage().indexOf("Read timed out") ==  -1) {
				// A later attempt with a message that is not a timeout is only warned about.
				ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$
			}

			// Every remote failure on the statement request ends the method with false.
			return false;

		}
		// Sauvegarder le log de la demande de lot
		ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.accuse_de_rcpt"); //$NON-NLS-1$


		// Logs the acknowledgment and exchange numbers before the error XML is examined.
		Log log = logComm.addLog();
		log.setAction("RESULTAT"); //$NON-NLS-1$
		log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
		log.setMessage(ClientRamq.NOACCUSERCPT+accRec.value+ClientRamq.lineSep+ClientRamq.NOECHG_STR+entete.getNoEchgFich());

		// Décortiquer la réponse
		ReadXML readXML = new ReadXML();
		// Reply errors skip the copy, unzip, correlation and rename steps.
		bError = readXML.readErreur(strErr.value, logComm);

		if (bError){
			log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
		} else {

			// Obtenir le nom du fichier ZIP
			String strFile = nomFichier.value.toUpperCase();

			log = logComm.addLog();
			log.setAction("INFO"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.PASERROKDECOMPR+ strFile);

			ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.unzip_fichier_recu"); //$NON-NLS-1$

			try {

				// Copier la pièce jointe SOAP
				Object[] attObj = dest.getAttachments();
				// Only the first attachment is copied; with none, unzip is skipped and correlation
				// still runs.
				if (attObj.length > 0){
					AttachmentPart attPart = (AttachmentPart) attObj[0];

					try (InputStream stream = (InputStream) attPart.getContent();
							FileOutputStream toStream = new FileOutputStream(ClientRamq.CLIENTRAMQPATH +localFileName(strFile))) {
						byte []buffer = new byte[1204];
						int length ;
						while ((length = stream.read(buffer)) > 0){
							toStream.write(buffer, 0, length);
						}
					}
					// unZip's success flag is negated into bError, as in doReceptionErreur.
					bError = !ZipUnzip.unZip(ClientRamq.CLIENTRAMQPATH +strFile, logComm);

				}

			} catch (Exception ex){

				// Copy, unzip and invalid-name failures all end up as an error result.
				ClientramqPlugin.getDefault().logWarning("Exception: ", ex); //$NON-NLS-1$
				
				if (ClientRamq.debug)
					ex.printStackTrace();

				bError = true;

			}

			if (bError){
				log = logComm.addLog();
				log.setAction("ERREUR"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.FICHIERJOINT);
				log.setMessage(Infodata_util.getString("ClientRamq.pb_recuperation_fichier")+strFile+Infodata_util.getString("ClientRamq.ou_lors_unzip")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				log = logComm.addLog();
				log.setAction("RESULTAT"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr);
				log.setMessage(ClientRamq.FICHIEROBTENU);

				ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.correllet_demander"); //$NON-NLS-1$
				strErr = new StringHolder();
				// Attachments are cleared so that the received file is not echoed back with the
				// correlation call.
				dest.clearAttachments();
				try {
					// Confirms receipt of the statement with the acknowledgment number.
					dest.correllerDemander(accRec.value, strErr);
				} catch (RemoteException e3) {
					if (e3.getMessage() != null && e3.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
						ClientramqPlugin.getDefault().logWarning("Exception: ", e3); //$NON-NLS-1$
					
					log = logComm.addLog();
					log.setAction("ERREUR"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
					log.setMessage(e3.getMessage()==null?"RemoteException":"RemoteException : "+e3.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					if (ClientRamq.debug)
						e3.printStackTrace();
					return false;
				}

				bError = readXML.readErreur(strErr.value, logComm);

				if (bError){
					log = logComm.addLog();
					log.setAction("ERREUR"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
					log.setMessage(ClientRamq.VOIRLOGPREC);
				} else {

					log = logComm.addLog();
					log.setAction("RESULTAT"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
					log.setMessage(Infodata_util.getString("ClientRamq.succes_maj")); //$NON-NLS-1$

					ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.renommer_etatnr"); //$NON-NLS-1$

					// Renommer le fichier texte reçu en ETATNR
					String strTextFile = Vfp.strTran(strFile, ".ZIP", ".TXT"); //$NON-NLS-1$ //$NON-NLS-2$
					// The uppercase .ZIP to .TXT replacement yields the unzipped text file, which
					// is renamed to ETATNR; an empty return value means success.
					String rename = Vfp.renameFile(ClientRamq.CLIENTRAMQPATH+strTextFile, ClientRamq.CLIENTRAMQPATH+"ETATNR"); //$NON-NLS-1$

					// Supprimer le fichier zip
					if (ClientRamq.clean)
						Vfp.deleteFile(ClientRamq.CLIENTRAMQPATH+strFile);

					// A non-empty rename message is logged as the error and makes the result
					// false.
					if (rename.equals("")) { //$NON-NLS-1$
						log = logComm.addLog();
						log.setAction("RESULTAT"); //$NON-NLS-1$
						log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
						log.setMessage(Infodata_util.getString("ClientRamq.succes_etapes_rcpt_maj")); //$NON-NLS-1$
					} else {
						log = logComm.addLog();
						log.setAction("ERREUR"); //$NON-NLS-1$
						log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
						log.setMessage(rename);

						bError = true;
					}
				}
			}
		}
		// True only when the request, unzip, correlation and rename all succeeded.
		return !bError;
	}

	/**************************************************************************************************************************
	 * Cette méthode permet de générer un identifiant de machine et un mot de passe pour utiliser les autres fonctions du programme
	 **************************************************************************************************************************
	 */
	public boolean doGenererId(LogComm logComm){

		// Stays false unless readErreur reports an error or setIds returns true.
		boolean bError = false;

		// Uses whatever maximumProgressBar holds at call time; when doIt's ID step calls this
		// method, no task branch has set it yet in this run.
		ClientRamq.display.syncExec(new Runnable(){
			public void run() {
				if (app.stopAll || app.getProgressBar().isDisposed())
					return;
				app.setTaskTexte(Infodata_util.getString("DoSoapExchange.generer_id_machine")); //$NON-NLS-1$
				app.getProgressBar().setMaximum(app.maximumProgressBar);
			};
		});

		// suppContextStr is cleared so that the stub-creation error context holds only this
		// method's text.
		ClientRamq.contextStr = Infodata_util.getString("ClientRamq.generer_code_mp_ordinateur"); //$NON-NLS-1$
		ClientRamq.suppContextStr = ""; //$NON-NLS-1$

		GenererIdMachine destLoc = new GenererIdMachineLocator();
		GenererIdMachineSoap destin = null;
		try {
			destin = destLoc.getGenererIdMachineSoap();
		} catch (ServiceException e1) {
			
			ClientramqPlugin.getDefault().logWarning("Exception: ", e1); //$NON-NLS-1$
			
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e1.getMessage()==null?"ServiceException":e1.getMessage()); //$NON-NLS-1$
			if (ClientRamq.debug)
				e1.printStackTrace();
			return false;
		}
		// Generation always authenticates with the agency code and password, since no machine
		// credentials exist yet.
		GenererIdMachineSoapStub dest = (GenererIdMachineSoapStub) destin;
		dest.setMaintainSession(true);
		dest.setTimeout(20000);
		dest.setUsername(app.codeAgence);
		dest.setPassword(app.passeAgence);
		ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.genereridmachine"); //$NON-NLS-1$
		// The holders start as empty strings, so their values are non-null even if the service
		// leaves them unchanged.
		StringHolder codeErreur = new StringHolder(""); //$NON-NLS-1$
		StringHolder strIDMachine = new StringHolder(""); //$NON-NLS-1$
		StringHolder strMotDePasseMachine = new StringHolder(""); //$NON-NLS-1$
		try {

			// The agency number, code and password are also sent as parameters; the new ID and
			// password come back in the last two holders.
			destin.genererIDMachine(codeErreur, app.noAgence, app.codeAgence, app.passeAgence, strIDMachine, strMotDePasseMachine);
		} catch (RemoteException e2) {

			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e2.getMessage()==null?"RemoteException":"RemoteException : "+e2.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			// bError is set before the message is classified, so every remote failure here makes
			// the method return false; the branches below only add log detail.
			bError = true;

			if (e2.getMessage() != null){

				if (e2.getMessage().indexOf("No trusted certificate") != -1 || e2.getMessage().indexOf("SSLHandshakeException") != -1) { //$NON-NLS-1$ //$NON-NLS-2$

					log = logComm.addLog();
					log.setAction("ERREUR"+"No trusted certificate"); //$NON-NLS-1$ //$NON-NLS-2$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(e2.getMessage());
					if (ClientRamq.debug)
						e2.printStackTrace();

				} else if (e2.getMessage().indexOf("401") != -1){ //$NON-NLS-1$
					log = logComm.addLog();
					log.setAction("ERREUR (401)"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString("DoSoapExchange.bad_pswd_do_mod_pswd")); //$NON-NLS-1$

					if (ClientRamq.debug)
						e2.printStackTrace();

				} else if (e2.getMessage().indexOf("302") != -1){ //$NON-NLS-1$
					// A 302 reply is logged as information with a password hint, not through
					// error302LogEvent.
					log = logComm.addLog();
					log.setAction("INFO (302)"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString("DoSoapExchange.bad_pswd_do_mot_pswd")); //$NON-NLS-1$

					if (ClientRamq.debug)
						e2.printStackTrace();

				} else if (e2.getMessage().indexOf("Read timed out") ==  -1) { //$NON-NLS-1$
					ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$
				}
				
			} else if (e2.getMessage() != null && e2.getMessage().indexOf("Read timed out") ==  -1) { //$NON-NLS-1$
				ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$
			}

			if (ClientRamq.debug)
				e2.printStackTrace();

			// Always false at this point, because bError was set to true above.
			return !bError;

		}
		ReadXML readXML = new ReadXML();
		// The error holder is parsed as XML; any reported error stops before confirmation and
		// leaves no IDs stored.
		bError = readXML.readErreur(codeErreur.value, logComm);

		if (bError){
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
			return false;
		} else {

			Log log = logComm.addLog();
			log.setAction("INFO"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
			// The generated ID is logged in clear, and the password is replaced by MP_MASQUE.
			log.setMessage(Infodata_util.getString("ClientRamq.reponse_ramq")+Infodata_util.getString("ClientRamq.code_ordinateur")+strIDMachine.value+Infodata_util.getString("ClientRamq.mp_assigne")+ClientRamq.MP_MASQUE); //$NON-NLS-1$ //$NON-NLS-2$

			ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.confirmergeneration"); //$NON-NLS-1$
			// A new holder receives the confirmation reply.
			codeErreur = new StringHolder();




			try {
				// Confirms the generated pair by sending back the ID and password just received.
				destin.confirmerGenerationIDMachine(codeErreur, app.noAgence, strIDMachine.value, strMotDePasseMachine.value);
			} catch (RemoteException e3) {
				
				if (e3.getMessage()!= null && e3.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
					ClientramqPlugin.getDefault().logWarning("Exception: ", e3); //$NON-NLS-1$
				
				log = logComm.addLog();
				log.setAction("ERREUR"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
				log.setMessage(e3.getMessage()==null?"RemoteException":"RemoteException : "+e3.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				if (ClientRamq.debug)
					e3.printStackTrace();
				return false;
			}

			// Unlike the first call, the confirmation reply is tested only for non-blank text; any
			// text at all is logged as the error and ends with false.
			if (!codeErreur.value.trim().equals("")){ //$NON-NLS-1$
				log = logComm.addLog();
				log.setAction("ERREUR"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
				log.setMessage(codeErreur.value);
				return false;

			} else {
				log = logComm.addLog();
				log.setAction("RESULTAT"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
				log.setMessage(Infodata_util.getString("ClientRamq.succes_maj")); //$NON-NLS-1$

				// The return value of app.setIds is used as the error flag, so true from setIds
				// makes this method report failure.
				bError = app.setIds(strIDMachine.value, strMotDePasseMachine, logComm);

			}

			try {
				
				// On the confirmed path the worker pauses for 10 seconds before returning; an
				// interruption only prints the stack trace and the method continues.
				Thread.sleep(10000);
				
			} catch (InterruptedException e) {
				
				e.printStackTrace();
				
			}
			
			return !bError;

		}

	}

	/**************************************************************************************************************************
	 * Cette méthode permet d'activer l'identifiant d'ordinateur pour procéder aux échanges avec le serveur de la RAMQ
	 **************************************************************************************************************************
	 */
	public boolean doActiverId(LogComm logComm){
		// Shows the activation task unless stopAll is set.
		ClientRamq.display.syncExec(new Runnable(){
			public void run() {
				if (app.stopAll)
					return;
				app.setTaskTexte(Infodata_util.getString("DoSoapExchange.reactiver_mot_passe")); //$NON-NLS-1$
			};
		});
		boolean bError = false;
		// contextStr and suppContextStr are overwritten here, so a task calling this method first
		// must set its own context again afterwards.
		ClientRamq.contextStr = Infodata_util.getString("ClientRamq.changer_mp_ordinateur"); //$NON-NLS-1$
		ClientRamq.suppContextStr = ""; //$NON-NLS-1$

		// cancelDoit is checked before the stub is created, before the call and before
		// confirmation, so a cancel stops activation between remote calls.
		if (app.cancelDoit)
			return false;
		ActiverIdMachine destLoc = new ActiverIdMachineLocator();
		ActiverIdMachineSoap destin = null;
		try {
			destin = destLoc.getActiverIdMachineSoap();
		} catch (ServiceException e1) {
			
			if (e1.getMessage() != null && e1.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
				ClientramqPlugin.getDefault().logWarning("Exception: ", e1); //$NON-NLS-1$
			
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e1.getMessage()==null?"ServiceException":e1.getMessage()); //$NON-NLS-1$
			if (ClientRamq.debug)
				e1.printStackTrace();
			return false;
		}
		ActiverIdMachineSoapStub dest = (ActiverIdMachineSoapStub) destin;
		dest.setMaintainSession(true);
		// Activation uses a 30-second timeout; no credentials are set on this stub, and the
		// machine ID and password are sent as call parameters instead.
		dest.setTimeout(30000);

		ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.activeridmachine"); //$NON-NLS-1$
		if (app.cancelDoit)
			return false;
		StringHolder codeErreur = new StringHolder();
		// The current ID and password are read from app.ordinateur_id, so a successful ID step
		// must come first; the new password comes back in strMotDePasseMachine.
		String strIDMachine = app.ordinateur_id.getStrIDMachine();
		String strAncienMotDePasseMachine = app.ordinateur_id.getStrMotDePasseMachine();
		StringHolder strMotDePasseMachine = new StringHolder();
		try {

			destin.activerIDMachine(codeErreur, app.noAgence, strIDMachine, strAncienMotDePasseMachine, strMotDePasseMachine);
		} catch (RemoteException e2) {

			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
			log.setMessage(e2.getMessage()==null?"RemoteException":"RemoteException : "+e2.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			// Classification decides whether to retry: certificate and unmatched errors leave
			// bError false and allow a retry, while 401 and 302 on the first attempt set bError
			// and stop.
			if (e2.getMessage() != null){

				if (e2.getMessage().indexOf("No trusted certificate") != -1 || e2.getMessage().indexOf("SSLHandshakeException") != -1) { //$NON-NLS-1$ //$NON-NLS-2$

					log = logComm.addLog();
					log.setAction("ERREUR"+"No trusted certificate"); //$NON-NLS-1$ //$NON-NLS-2$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(e2.getMessage());
					if (ClientRamq.debug)
						e2.printStackTrace();

				} else if (e2.getMessage().indexOf("401") != -1){ //$NON-NLS-1$

					log = logComm.addLog();
					log.setAction("ERREUR (401)"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString("DoSoapExchange.bad_pswd_do_mod_pswd")); //$NON-NLS-1$

					if (ClientRamq.debug)
						e2.printStackTrace();

					// A 401 on the first attempt is final; on a retry bError stays false here and
					// the retry block below turns it into an error.
					if (app.nErrCount < 1) bError = true;

				} else if (e2.getMessage().indexOf("302") != -1){ //$NON-NLS-1$

					log = logComm.addLog();
					log.setAction("INFO (302)"); //$NON-NLS-1$
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString("DoSoapExchange.bad_pswd_do_mot_pswd")); //$NON-NLS-1$

					if (ClientRamq.debug)
						e2.printStackTrace();

					// Same rule as 401: final on the first attempt, left to the block below on a
					// retry.
					if (app.nErrCount < 1) bError = true;

				} else 
					if (e2.getMessage() != null && e2.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
						ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$
			} else {
				// A null message is only warned about, and bError stays false, so a first attempt
				// still retries.
				ClientramqPlugin.getDefault().logWarning("Exception: ", e2); //$NON-NLS-1$
			}

			// Faire la réactivation à nouveau de l'ID machine.
			if (!bError){
				// Only one retry is made: the first failure raises nErrCount to 1 and calls this
				// method again, and a second failure finds nErrCount at 1 and sets bError. For
				// example, two timeouts in a row give a single retry and then false.
				if (app.nErrCount < 1) {
					app.nErrCount ++;
					// The recursive call's success becomes this call's result; nErrCount stays at
					// 1 afterwards, which also stops doEnvoiLot from building a batch.
					bError = !doActiverId(logComm);
				} else {
					bError = true;
				}
			}

			if (ClientRamq.debug)
				e2.printStackTrace();

			return !bError;

		}

		ReadXML readXML = new ReadXML();
		// The activation reply XML is parsed; an error stops before confirmation and leaves the
		// stored password unchanged.
		bError = readXML.readErreur(codeErreur.value, logComm);
		System.out.println("Code d'erreur pour ActiverIDMachine: "+codeErreur.value); //$NON-NLS-1$
		if (bError){
			Log log = logComm.addLog();
			log.setAction("ERREUR"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
			return false;
		} else {

			Log log = logComm.addLog();
			log.setAction("RESULTAT"); //$NON-NLS-1$
			log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
			// The log shows the machine ID and any non-blank error code, while both the old and
			// new passwords are replaced by MP_MASQUE.
			log.setMessage(Infodata_util.getString("ClientRamq.reponse_ramq")+ClientRamq.lineSep+(codeErreur.value.trim().equals("")?"":(Infodata_util.getString("ClientRamq.msg_erreur")+codeErreur.value+ClientRamq.lineSep))+Infodata_util.getString("ClientRamq.code_machine")+strIDMachine+ClientRamq.lineSep+Infodata_util.getString("ClientRamq.ancien_mp_machine")+ClientRamq.MP_MASQUE+ClientRamq.lineSep+Infodata_util.getString("ClientRamq.new_mp_machine")+ClientRamq.MP_MASQUE);			 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			ClientRamq.suppContextStr = Infodata_util.getString("ClientRamq.confirmeractivationidmachine"); //$NON-NLS-1$

			// A cancel here skips confirmation even though the server has already issued a new
			// password.
			if (app.cancelDoit) return false;

			codeErreur = new StringHolder();
			try {
				// Confirmation sends the ID together with both the old and the new password.
				destin.confirmerActivationIdMachine(codeErreur, app.noAgence, strIDMachine, strAncienMotDePasseMachine, strMotDePasseMachine.value);
			} catch (RemoteException e3) {
				
				if (e3.getMessage() != null && e3.getMessage().indexOf("Read timed out") ==  -1) //$NON-NLS-1$
					ClientramqPlugin.getDefault().logWarning("Exception: ", e3); //$NON-NLS-1$
				
				log = logComm.addLog();
				log.setAction("ERREUR"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr+ClientRamq.ERRINIT_SOAP);
				log.setMessage(e3.getMessage()==null?"RemoteException":"RemoteException : "+e3.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				if (ClientRamq.debug)
					e3.printStackTrace();
				return false;
			}

			System.out.println("Code d'erreur pour ConfirmerIDMachine: "+codeErreur.value); //$NON-NLS-1$
			readXML = new ReadXML();
			// The confirmation reply is parsed with a fresh ReadXML; errors end with false before
			// anything is stored.
			bError = readXML.readErreur(codeErreur.value, logComm);

			if (bError){
				log = logComm.addLog();
				log.setAction("ERREUR"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
				log.setMessage(ClientRamq.VOIRLOGPREC);
				return false;
			} else {

				log = logComm.addLog();
				log.setAction("RESULTAT"); //$NON-NLS-1$
				log.setContexte(ClientRamq.contextStr+ClientRamq.suppContextStr);
				log.setMessage(Infodata_util.getString("ClientRamq.succes_maj")); //$NON-NLS-1$

				// Stores the new password through app.setIds; its return value is used as the
				// error flag, as in doGenererId.
				bError = app.setIds(strIDMachine, strMotDePasseMachine, logComm);
			}

		}
		// Reached only on the confirmed path; setIds decides the result.
		return !bError;

	}

	/**
	 * Accepts only a bare file name: File.getName must equal the input, and an empty name, "." and
	 * ".." are refused. For example, "sub/A.ZIP" gives "A.ZIP", which differs, so IOException is
	 * thrown and the caller's catch marks the download as failed.
	 */
	private static String localFileName(String name) throws IOException {

		String simpleName = new File(name).getName();
		if (simpleName.length() == 0 || !simpleName.equals(name) || ".".equals(simpleName) || "..".equals(simpleName)) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new IOException("Nom de fichier invalide : " + name); //$NON-NLS-1$
		}
		// The name is returned unchanged, so the output file and the later unzip path match.
		return name;

	}

	/**
	 * Adds one entry with fixed context and message constants; it is used for 302 replies during
	 * the send.
	 */
	private void error302LogEvent(LogComm logComm) {

		Log log = logComm.addLog();
		log.setAction("ERREUR"); //$NON-NLS-1$
		log.setContexte(ClientRamq.ERROR302);
		log.setMessage(ClientRamq.CONTACTRAMQ_CHECK);
		
	}
	
	/**
	 * Holder that lets the dialog runnable hand the chosen button index back to the worker thread;
	 * rep stays -1 until a dialog sets it.
	 */
	class Reponse {
		
		/**
		 * -1 means no answer has been recorded yet; it is not 0 or 2, so the loop would take the
		 * cancel branch.
		 */
		int rep = -1;
		
		
		public void setRep(int r) {
			
			rep = r;
			
		}
		
		public int getRep() {
			
			return rep;
			
		}
		
	}
	
}
