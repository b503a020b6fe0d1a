/*
 * Runs one scripted pass through the client's Castor XML files, all from the four-argument
 * constructor: it loads the machine id from ORDIDFILENAME, saves a replacement, writes the result
 * file, and writes the communication log. The path and file-name fields are static, so every
 * instance shares them. initStaticMembers resets them to bare names and the protected constructor
 * then prefixes each with CLIENTRAMQPATH, so that reset has to come first or the prefix repeats.
 * Log entries pile up in the static logComm, and details pile up in resultat, until showLog and
 * createResultFile write them out. The static app holds the latest instance built, and the
 * getInstance methods hand it back.
 */
package ca.ralvivio.ramq;

import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.ramq2.logcomm.LogCommItem;
import ca.ralvivio.ramq2.ordinateur_id.Ordinateur_id;
import ca.ralvivio.ramq2.resultat.Detail;
import ca.ralvivio.ramq2.resultat.Resultat;
import ca.ralvivio.utilClientRamq.Infodata_util;
import ca.ralvivio.utilClientRamq.Vfp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.rpc.holders.StringHolder;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

public class TestMarshall{
	public static final String APP_NAME = "FMED-Client RAMQ";
	public static final String APP_DESC = Infodata_util.getString("TestMarshall.app_desc");
	public static final String VERSION = "1.1.5";
	public static final String APP_URI = "http://www.vendor.example";

	public static final String NODEVPRLOGCL = "16147";

	public static String RESULTXML = "resultat.xml";

	public static String LOGFILENAME = "logcomm.xml";
	public static String ORDIDFILENAME = "ordinateur_id.xml";

	public final static String SUCCES_STR = "SUCCES";
	public final static String ERR_STR = "ERREUR";
	public final static String INFO_STR = "INFO";
	public final static String RESULTAT_STR = "RESULTAT";
	public final static String DEBUG_STR = "DEBUG";
	// Remplace tout mot de passe dans le journal.
	public final static String MP_MASQUE = "********";

	public static final String CONTACTRAMQ_CHECK = Infodata_util.getString("TestMarshall.call_ramq_check_id_pswd");
	public static final String ERRINIT_SOAP = Infodata_util.getString("TestMarshall.err_init_soap");
	public static final String ERRDIST_SOAP = Infodata_util.getString("TestMarshall.err_dist_soap");
	public static final String NOECHG_STR = 
		Infodata_util.getString("TestMarshall.no_echg");
	public final static String NOACCUSERCPT = 
		Infodata_util.getString("TestMarshall.no_acc_rcpt");
	public final static String VOIRLOGPREC = 
		Infodata_util.getString("TestMarshall.voir_log_prec_maj");
	public final static String SUCCESCONFENVOI = 
		Infodata_util.getString("TestMarshall.succes_confirmation_envoi");
	public final static String ERROR401 = 
		Infodata_util.getString("TestMarshall.error401");
	public final static String ERROR302 = 
		Infodata_util.getString("TestMarshall.error302");
	public final static String LANCPROCMOTPASS = 
		Infodata_util.getString("TestMarshall.run_proc_activerid");
	public final static String PASERROKDECOMPR = 
		Infodata_util.getString("TestMarshall.pas_msg_err_run_unzip");
	public static final String FICHIERJOINT = 
		Infodata_util.getString("TestMarshall.fichier_joint");
	public static final String FICHIEROBTENU = 
		Infodata_util.getString("TestMarshall.fichier_obtenu_succes_envoi_coreller");
	
	/**
	 * Loaded when the class initialises; ResourceBundle.getBundle throws MissingResourceException
	 * if no bundle of that name exists, and the class then fails to load.
	 */
	protected final static ResourceBundle BUNDLE =	ResourceBundle.getBundle("examples_images");

	/**
	 * Folder prefix for every file name below; names are appended to it with no separator, so it
	 * must end with one: "/data" would give "/datalogcomm.xml".
	 */
	public static String CLIENTRAMQPATH = "";
	public static String lineSepStyle;
	public static String lineSep = System.getProperty("line.separator");
	public static String activeKeystore = "ramqkey";

	public static String zipFileName;
	public static LogComm logComm = new LogComm();
	public static TestMarshall app = null;
	/**
	 * Message of the last exception caught by setIds or getIdsFromXml; a null message is replaced
	 * by the exception's simple class name, so the text built into the log is never null.
	 */
	static String exceptionMsg = "";
	public static String contextStr = null;
	public static String suppContextStr = "";
	public Object enteteActif;
	public String noAgence;
	public String codeAgence;
	public String passeAgence;
	public String newPasseAgence = null;
	public String fonction;
	public String typeLot;
	public boolean isDone = false;
	public static int pbSelectionTask = 0;
	public String[] fArgs;
	public boolean modpswd = false; 
	public static boolean clean = false;
	public boolean devel = false;
	public static String urlStart = "";
	public boolean verbose = false;
	public static boolean debug = true; // affiche stacktrace et tout
	public static boolean toValidateDpOnly = false;
	public boolean test = false;
	public Ordinateur_id ordinateur_id;
	public int nErrCount = 0;
	public boolean gotIds = false; // do we have id?
	/**
	 * Set by getIdsFromXml when the stored activation date is missing, unreadable or more than 30
	 * days old, and cleared by setIds once a new id is saved.
	 */
	public boolean mustActivateId = false; // we have id but need to activate it
	public FileWriter writer;
	/**
	 * Gains one detail per createResultFile call; each call rewrites RESULTXML with every detail
	 * so far, and showLog judges the outcome from the first one only.
	 */
	public Resultat resultat = new Resultat();
	public int maximumProgressBar = 40;

	protected static String imgFileName = "icons/computer_surfing.gif";
	private final boolean transparent = true;
	private final boolean showMask = false;
	private final boolean showBackground = true;
	protected boolean animate = true;
	private final boolean incremental = false;
	protected int drawIncrement = 0;
	private final int finalIncrement = 0;
	private final int ix = 0;
	private final int iy = 0;
	private final float xscale = 1.0f;
	private final float yscale = 1.0f;	
	public int imageNumber = 0;
	public int imageDataIndex;
	public boolean calledFromMain = false;

	private List noAttest = new ArrayList();
	private List erreurMessage = new ArrayList();

	// Est-ce que la communication s'est bien ou mal déroulé.
	private int resultatCommunication = 0;
	/**
	 * Mirrors the result flag of the latest createResultFile call.
	 */
	public boolean succesCommunication = false;

	// Est-ce qu'on arrete tout!
	public boolean stopAll = false;
	
	/**
	 * Puts every static back to its default for the folder ramqPath, a null path meaning
	 * "/fmedx34/"; the file names go back to bare names so a following prefix step adds the folder
	 * only once. Unlike the field initialisers, this sets debug to false and clean to true, so
	 * stack traces stop printing after any construction.
	 */
	public static void initStaticMembers(String ramqPath){
		TestMarshall.imgFileName = "icons/computer_surfing.gif";
		TestMarshall.urlStart = "";
		TestMarshall.RESULTXML = "resultat.xml";
		TestMarshall.LOGFILENAME = "logcomm.xml";
		TestMarshall.ORDIDFILENAME = "ordinateur_id.xml";
		TestMarshall.CLIENTRAMQPATH = ramqPath == null ? "/fmedx34/" : ramqPath;
		TestMarshall.activeKeystore = "ramqkey";
		TestMarshall.zipFileName = "";
		TestMarshall.logComm = new LogComm();
		TestMarshall.contextStr = "";
		TestMarshall.suppContextStr = "";
		TestMarshall.pbSelectionTask = 0;
		TestMarshall.clean = true;
		TestMarshall.debug = false;
		TestMarshall.toValidateDpOnly = false;
	}


	/**
	 * Only resets the statics for the working folder ramqPath and prefixes the file names, running
	 * none of the test sequence; ClientRamq starts from here.
	 */
	protected TestMarshall(String ramqPath){
		super();
		// app is static, so each new instance replaces the one getInstance returns, and it does so
		// before the rest of the constructor runs.
		this.app = this;
		app.initStaticMembers(ramqPath);
		// These fields are static, so the prefix changes them for every instance; with ramqPath
		// "/data/" ORDIDFILENAME becomes "/data/ordinateur_id.xml", and with null it becomes
		// "/fmedx34/ordinateur_id.xml".
		this.ORDIDFILENAME = new StringBuilder(CLIENTRAMQPATH).append(this.ORDIDFILENAME).toString();
		this.RESULTXML = new StringBuilder(CLIENTRAMQPATH).append(this.RESULTXML).toString();
		this.LOGFILENAME = new StringBuilder(CLIENTRAMQPATH).append(this.LOGFILENAME).toString();
		this.activeKeystore = new StringBuilder(CLIENTRAMQPATH).append(this.activeKeystore).toString();
		// The image path gets the prefix too, giving "/fmedx34/icons/computer_surfing.gif" for a
		// null path.
		this.imgFileName = new StringBuilder(CLIENTRAMQPATH).append(this.imgFileName).toString();
	}

	public TestMarshall(String[] args, String threadName, boolean calledFromMain){
		this(args, threadName, calledFromMain, null);
	}

	/**
	 * Runs the test sequence in the working folder ramqPath; a null path selects "/fmedx34/".
	 */
	public TestMarshall(String[] args, String threadName, boolean calledFromMain, String ramqPath){
		this(ramqPath);
		// The result is ignored; when loading fails, ordinateur_id stays as it was and doActiverId
		// falls back to the empty object from getOrdinateur_id.
		app.getIdsFromXml(logComm);

		Log log;
			
			//Affiche le log d'erreur de SSL
			log = logComm.addLog();
			// The action text is ERR_STR with a suffix glued on, so it is not equal to ERR_STR,
			// and showLog drops this entry unless verbose is on.
			log.setAction(ERR_STR+"No trusted certificate");
			// contextStr is still the empty string set by initStaticMembers at this point;
			// doActiverId changes it afterwards.
			log.setContexte(contextStr);
			log.setMessage("e2.getMessage()");
		
		//Affiche le log d'erreur then log d'info
			log = logComm.addLog();
			// Gives the action "ERREUR (401)", which also fails showLog's exact match and is left
			// out of the non-verbose file.
			log.setAction(ERR_STR+" ("+401+")");
			log.setContexte(contextStr);
			log.setMessage(Infodata_util.getString("DoSoapExchange.bad_pswd_do_mod_pswd"));
			log = logComm.addLog();
			// The INFO action is never kept by the non-verbose filter.
			log.setAction(INFO_STR+" ("+302+")");
			log.setContexte(contextStr);
			log.setMessage(Infodata_util.getString("DoSoapExchange.bad_pswd_do_mot_pswd"));
		
		// Saves to idsFileName(), not to ORDIDFILENAME, so the file loaded above is left
		// unchanged.
		this.doActiverId(this.logComm);

		// A successful result raises resultatCommunication from 0 to 1 and writes RESULTXML with
		// this single detail.
		this.createResultFile("Function done", "Voici le message", true);

		// Its action is exactly ERR_STR, so this entry survives showLog's filter.
		app.error302LogEvent(logComm);

		// Must run last: it writes the log collected by every step above and settles
		// resultatCommunication from the first result detail.
		app.showLog();
	}

	public static void main(String[] args){
		// The constructor does all the work, so a second call to main while app is set does
		// nothing.
		if (app == null){
			app = getInstance(args, true);
		}
	}

	public static TestMarshall getInstance(){
		TestMarshall cApp = null;
		
		if (app == null){
			// No separate assignment to app is needed, because the constructor sets it; a later
			// call returns that instance with its static paths as they stand.
			cApp = new TestMarshall(null, "ClientRamqThread", false);
			
		} else{
			cApp = app;
		}
		return cApp;

	}

	public static TestMarshall getInstance(String[] args,
			boolean isCalledFromMain){

		TestMarshall cApp = null;
		if (app == null){
			// Reuses the existing instance even when args or isCalledFromMain differ, so those
			// values take effect only on the first call.
			cApp = new TestMarshall(args, "ClientRamqThread", isCalledFromMain);
		} else{
			cApp = app;
		}

		return cApp;
	}

	public static TestMarshall getInstance(String[] args,
			boolean isCalledFromMain, String path){
		// Resets the shared statics even when an instance already exists, so an existing app is
		// switched to the new folder and handed back.
		TestMarshall.initStaticMembers(path);
		TestMarshall cApp = app;
		// Static fields are reached through app, so these lines run even while app is null; a new
		// instance sets them again for the same path.
		app.ORDIDFILENAME = new StringBuilder(CLIENTRAMQPATH).append(app.ORDIDFILENAME).toString();
		app.RESULTXML = new StringBuilder(CLIENTRAMQPATH).append(app.RESULTXML).toString();
		app.LOGFILENAME = new StringBuilder(CLIENTRAMQPATH).append(app.LOGFILENAME).toString();
		app.activeKeystore = new StringBuilder(CLIENTRAMQPATH).append(app.activeKeystore).toString();
		app.imgFileName = new StringBuilder(CLIENTRAMQPATH).append(app.imgFileName).toString();
		if (cApp == null){
			cApp = new TestMarshall(args, "ClientRamqThread", isCalledFromMain, path);
		}
		return cApp;
	}

	/**
	 * Logs a simulated exchange, then saves the current machine id with a new, empty password
	 * holder through setIds. Passwords show only as MP_MASQUE in the log. Returns true when the
	 * save succeeds, the inverse of setIds' flag.
	 */
	public boolean doActiverId(LogComm logComm){

		boolean bError = false;
		// contextStr is static and keeps this value for entries added later by other methods.
		contextStr = Infodata_util.getString("TestMarshall.changer_mp_ordinateur");

		suppContextStr = Infodata_util.getString("TestMarshall.activeridmachine");

		Log log;
		// Reads the id loaded by getIdsFromXml, empty when none could be loaded. The holder below
		// starts empty, and its value is what setIds stores as the new password.
		String strIDMachine = app.getOrdinateur_id().getStrIDMachine();
		StringHolder strMotDePasseMachine = new StringHolder();

		log = logComm.addLog();
		log.setAction(RESULTAT_STR);
		log.setContexte(contextStr + suppContextStr);
		log.setMessage(Infodata_util.getString(
				"TestMarshall.reponse_ramq")+lineSep
				+ Infodata_util.getString("TestMarshall.msg_erreur")
				+ "code erreur .. "+lineSep
				+ Infodata_util.getString("TestMarshall.code_machine")
				+ strIDMachine + lineSep
				+ Infodata_util.getString("TestMarshall.ancien_mp_machine")
				+ MP_MASQUE + lineSep
				+ Infodata_util.getString("TestMarshall.new_mp_machine")
				+ MP_MASQUE);

		// Changing suppContextStr between the two entries gives the second one a different context
		// suffix under the same contextStr.
		suppContextStr = Infodata_util.getString(
				"TestMarshall.confirmeractivationidmachine");
		log = logComm.addLog();
		log.setAction(RESULTAT_STR);
		log.setContexte(contextStr + suppContextStr);
		log.setMessage(Infodata_util.getString("TestMarshall.succes_maj"));

		// On sauve les informations généré par la RAMQ
		bError = app.setIds(strIDMachine, strMotDePasseMachine, logComm);

		return !bError;
	}

	/**
	 * Adds an entry whose action equals ERR_STR exactly, so the non-verbose log keeps it.
	 */
	private void error302LogEvent(LogComm logComm){
		Log log = logComm.addLog();
		log.setAction(ERR_STR);
		log.setContexte(ERROR302);
		log.setMessage(CONTACTRAMQ_CHECK);
	}

	/**
	 * setIds(String strIDMachine, StringHolder strMotDePasseMachine)
	 * 
	 * @ strIdMachine,
	 * @ strMotDePasseMachine
	 */

	public boolean setIds(String strIDMachine,
			StringHolder strMotDePasseMachine, LogComm logComm){

		Log log;

		boolean bError = false;

		// Création d'un objet mémoire
		this.ordinateur_id = new Ordinateur_id();

		this.ordinateur_id.setStrIDMachine(strIDMachine);
		this.ordinateur_id.setStrMotDePasseMachine(strMotDePasseMachine.value);
		// A fresh date means getIdsFromXml will not ask for reactivation until 30 days have
		// passed.
		this.ordinateur_id.setDateActivation(Vfp.dtoc(Vfp.today()));
		// *** We need to verify expiration date on next getIdsFromXml

		mustActivateId = false;

		// Sauvegarde du fichier XML
		this.exceptionMsg = "";

		try{
			// FileWriter replaces any existing file with the same name.
			this.writer = new FileWriter(idsFileName());
			Marshaller.marshal(ordinateur_id, this.writer);
			this.writer.close();
		} catch (MarshalException e){
			// Falls back to the exception's name when it has no message, so the error log still
			// says what went wrong.
			this.exceptionMsg = e.getMessage() == null ? "MarshalException" : e
					.getMessage();

			if (this.debug){
				e.printStackTrace();
			}

			bError = true;
		} catch (ValidationException e){
			this.exceptionMsg = e.getMessage() == null ? "ValidationException"
					: e.getMessage();

			if (this.debug){
				e.printStackTrace();
			}

			bError = true;
		} catch (IOException e){
			this.exceptionMsg = e.getMessage() == null ? "IOException" : e
					.getMessage();

			if (this.debug){
				e.printStackTrace();
			}

			bError = true;
		}

		if (bError){
			log = logComm.addLog();
			log.setAction(ERR_STR);
			log.setContexte(Infodata_util.getString("TestMarshall.save_idmachine_mpmachine"));
			log
					.setMessage(Infodata_util.getString(
							"TestMarshall.err_save_data_")
							+ (((this.exceptionMsg != null) && !this.exceptionMsg
									.equals("")) ? this.exceptionMsg
							: ""));

			return bError;
		} else{
			log = logComm.addLog();
			log.setAction(INFO_STR);
			log.setContexte(Infodata_util.getString("TestMarshall.save_idmachine_mpmachine"));
			log.setMessage(Infodata_util.getString("TestMarshall.save_data_local"));
		}
		return bError;
	}

	/**
	 * The file setIds writes: the test file ordi.xml here, ORDIDFILENAME in ClientRamq.
	 */
	protected String idsFileName(){
		// Fixed path that ignores CLIENTRAMQPATH, so a different folder passed to the constructor
		// does not move this file.
		return "/fmedx34/ordi.xml";
	}

	/** ******** getIdsFromXml(LogComm aLogComm) *********** */
	/**
	 * Charge l'identifiant machine depuis ORDIDFILENAME et verifie s'il doit
	 * etre reactive.
	 * 
	 * @ aLogComm
	 * @ return boolean
	 */
	public boolean getIdsFromXml(LogComm aLogComm){
		Log log;
		boolean bError = false;

		// Chargement du fichier XML
		this.exceptionMsg = "";

		FileReader reader = null;
		try{
			
			// Reads whatever ORDIDFILENAME holds at call time, so the static prefixing must
			// already be done.
			reader = new FileReader(ORDIDFILENAME);
			
			// Castor builds a fresh Ordinateur_id from the XML; if this throws, the previous
			// ordinateur_id, possibly null, is left in place.
			this.ordinateur_id = (Ordinateur_id) Unmarshaller.unmarshal(
					Ordinateur_id.class, reader);
			
		} catch (MarshalException e){
			this.exceptionMsg = e.getMessage() == null ? "MarshalException" : e
					.getMessage();

			if (this.debug){
				e.printStackTrace();
			}

			bError = true;
		} catch (FileNotFoundException e){
			this.exceptionMsg = e.getMessage() == null ? "FileNotFoundException"
					: e.getMessage();

			if (this.debug){
				e.printStackTrace();
			}

			bError = true;
		} catch (ValidationException e){
			this.exceptionMsg = e.getMessage() == null ? "ValidationException"
					: e.getMessage();

			if (this.debug){
				e.printStackTrace();
			}

			bError = true;
		}

		if (bError){
			// fichier ordinateur_id.xml pas trouve ou invalide!
			Vfp.renameFile(ORDIDFILENAME, CLIENTRAMQPATH + "ID" + Vfp.ttoc(Vfp.today(), 0) + Vfp.strTran(ORDIDFILENAME, CLIENTRAMQPATH, ""));

			log = aLogComm.addLog();
			log.setAction(ERR_STR);
			log.setContexte(Infodata_util.getString("TestMarshall.restore_data_local"));
			log
					.setMessage(Infodata_util.getString(
							"TestMarshall.err_lors_restore_data_ord")
							+ ORDIDFILENAME + "'."
							+ (((this.exceptionMsg != null) && !this.exceptionMsg
									.equals("")) ? this.exceptionMsg : ""));

			// Returns false here, before any activation check runs.
			return !bError;
		} else{

			Calendar today = Vfp.today();
			this.mustActivateId = false;
			Calendar dateActivation;
			// No stored date counts as needing reactivation.
			if (this.ordinateur_id.getDateActivation() == null){
				this.mustActivateId = true;
			} else{
				dateActivation = Vfp.ctod(this.ordinateur_id
						.getDateActivation());
				// A date that Vfp.ctod cannot parse comes back null and also forces reactivation.
				if (dateActivation == null){
					this.mustActivateId = true;
				} else{
					// today > dateActivation + 30 ---> mustActivateId = True
					// dateActivation = dateActivation + 30
					// today > dateActivation == True ---> mustActivateId =
					// True
					dateActivation.add(Calendar.DATE, 30);
					// add() changes dateActivation in place, so it is used only for this test: an
					// id activated 31 days ago gives a date after which today falls, so the flag
					// is set; one activated 10 days ago does not.
					this.mustActivateId = dateActivation.before(today);
				}
			}
			// The text shown after the id is the reactivation notice alone when there is no date,
			// the date followed by the notice when reactivation is due, and the plain date
			// otherwise.
			String cDate = this.ordinateur_id.getDateActivation() == null
					? Infodata_util.getString("TestMarshall.id_a_reactiver")
					: mustActivateId
						? this.ordinateur_id.getDateActivation()+Infodata_util.getString("TestMarshall.id_a_reactiver")
						: this.ordinateur_id.getDateActivation();

			log = aLogComm.addLog();
			log.setAction(INFO_STR);
			log.setContexte(Infodata_util.getString("TestMarshall.restore_data_local"));
			log.setMessage(Infodata_util.getString(
					"TestMarshall.data_restore_succes") + lineSep
					+ this.ordinateur_id.getStrIDMachine()
					+ "("
					+ MP_MASQUE
					+ ") " + cDate);
		}
		return !bError;

	}

	/** ******* createResultFile(String theFonction, String msg, boolean result) *************** */
	public void createResultFile(String theFonction, String msg, boolean result){
		boolean bError = false;

		Detail detail = this.resultat.addDetail();
		detail.setFonction(theFonction);
		detail.setMessage(msg);
		detail.setResultat(result ? SUCCES_STR : ERR_STR);
		this.succesCommunication = result;

		if (result){
			this.addResultatCommunication();
		} else{
			this.setResultatCommunication(0);
		}

		try{
			FileOutputStream fos = new FileOutputStream(this.RESULTXML);
			// The writer's charset matches the encoding that setEncoding puts in the XML
			// declaration; if they differed, the file would not decode as declared.
			OutputStreamWriter osw = new OutputStreamWriter(fos, "ISO-8859-1");
			Marshaller marshaller = new Marshaller(osw);
			marshaller.setEncoding("ISO-8859-1");

			// Binds the Resultat namespace to the "ns9" prefix in the written document.
			marshaller.setNamespaceMapping("ns9",
					"http://ramq.vendor.example/Resultat.xsd");

			try{
				marshaller.marshal(this.resultat);
			} catch (ValidationException ve){
				bError = true;
				if (this.debug){
					ve.printStackTrace();
				}
			} catch (MarshalException me){
				bError = true;
				if (this.debug){
					me.printStackTrace();
				}
			}
			// Reached even after a marshalling error, because those errors are caught in the inner
			// block.
			osw.close();
		} catch (FileNotFoundException e){
			bError = true;
			if (this.debug){
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e){
			bError = true;
			if (this.debug){
				e.printStackTrace();
			}
		} catch (IOException e){
			bError = true;
			if (this.debug){
				e.printStackTrace();
			}
		}

		if (bError){
			System.err.println(Infodata_util.getString(
					"TestMarshall.err_creation_result_xml"));
		}
	}

	/** show the log */

	/** ******** showLog(LogComm aLogComm) *********** */
	public void showLog(){
		// Writes the static logComm, which holds every entry added so far.
		showLog(this.logComm);
	}

	/**
	 * Unless verbose is on, only entries whose action equals ERR_STR or RESULTAT_STR exactly go to
	 * LOGFILENAME. The file is written only if at least one entry passes. After that,
	 * resultatCommunication is set to 0 when the first result detail is an error or cannot be
	 * read, and is otherwise left as it was.
	 */
	public void showLog(LogComm aLogComm){
		boolean bError = false;
		int theResultat = this.getResultatCommunication();

		if (!this.verbose){
			int size = aLogComm.getLogCommItemCount();
			LogCommItem logItem = null;
			// The filter builds a new LogComm and leaves the caller's list intact, so later calls
			// still see every entry.
			LogComm newLogComm = new LogComm();
			for (int index = 0; index < size; index++){
				logItem = aLogComm.getLogCommItem(index);
				if (logItem.getLog().getAction().equals(TestMarshall.ERR_STR)
						|| logItem.getLog().getAction().equals(TestMarshall.RESULTAT_STR)){
					newLogComm.addLogCommItem(logItem);
				}
			}
			aLogComm = newLogComm;
		}
		
		if (debug){
			System.out.println(aLogComm.toString());
		}

		// With nothing to write, any LOGFILENAME from an earlier run is left unchanged.
		if (aLogComm.getLogCommItemCount() > 0){
			OutputStreamWriter myWriter = null;
			try{
				System.out.println("LOGFILENAME=" + app.LOGFILENAME);
				
				// The writer's charset is the one the declaration names.
				myWriter = new OutputStreamWriter(new FileOutputStream(LOGFILENAME), "ISO-8859-1");
			
				Marshaller marshaller = new Marshaller(myWriter);
				marshaller.setEncoding("ISO-8859-1");
				// Writes a full document with its XML declaration, not a bare fragment.
				marshaller.setMarshalAsDocument(true);
				marshaller.setNamespaceMapping("ns5",
						"http://ramq.vendor.example/LogComm.xsd");
				marshaller.marshal(aLogComm);
				myWriter.close();
				
				System.out.println("marshaller.marshal(aLogComm) DONE!!!"+"\r\r"+aLogComm.toString());
			} catch (ValidationException ve){
				bError = true;
				if (this.debug){
					ve.printStackTrace();
				}
			} catch (MarshalException me){
				bError = true;
				if (this.debug){
					me.printStackTrace();
				}
			} catch (FileNotFoundException e){
				bError = true;
				if (this.debug){
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e){
				bError = true;
				if (this.debug){
					e.printStackTrace();
				}
			} catch (IOException e){
				bError = true;
				if (this.debug){
					e.printStackTrace();
				}
			}

			if (bError){
				System.err.println(Infodata_util.getString(
						"TestMarshall.err_creation_logcomm_xml"));
			}
		}
		try{
			// Looks only at the first result item, so the outcome of later createResultFile calls
			// does not change this check.
			String resultatText = this.getResultat().getResultatItem()[0]
					.getDetail().getResultat();

			if (resultatText.equals(ERR_STR)){
				theResultat = 0;
			}
		} catch (RuntimeException e){
			theResultat = 0;
		}
		this.setResultatCommunication(theResultat);
	}

	/**
	 * Sleeps for the given milliseconds; an interrupt only prints its trace and ends the pause
	 * early.
	 */
	public void pauseMe(int pause){
		try{
			Thread.sleep(pause);
		} catch (InterruptedException e1){
			e1.printStackTrace();
		}
	}

	/** ******** endSoapExchange() *********** */
	public void endSoapExchange(boolean success){
		this.stopAll = true;
		this.pauseMe(600);

		String msgFin = "";

		if (success){
			this.createResultFile(APP_NAME
					+ Infodata_util.getString("TestMarshall.resultat_run_de")
					+ this.fonction + "'",
					Infodata_util.getString("TestMarshall.proc_done_succes"), true);
			msgFin = "SUCCESS";
		} else{
			this.createResultFile(APP_NAME
					+ Infodata_util.getString("TestMarshall.resultat_run_de")
					+ this.fonction + "'",
					Infodata_util.getString("TestMarshall.erreur_see_log"), false);
			msgFin = "ERROR";
		}

		String idMachine;
		String idMachinePswd;
		if (!msgFin.equals("SUCCESS")){
			// in case of error we need to save: NoId NoPswd
			idMachine = this.gotIds ? this.getOrdinateur_id()
					.getStrIDMachine() : Infodata_util.getString("TestMarshall.aucun");
			idMachinePswd = this.gotIds ? MP_MASQUE : Infodata_util.getString("TestMarshall.aucun");

			Log log = this.logComm.addLog();
			log.setAction(ERR_STR);
			log.setContexte(Infodata_util.getString("TestMarshall.info_parametre_id"));
			log.setMessage(Infodata_util.getString("TestMarshall.code_agence")
					+ this.codeAgence + TestMarshall.lineSep
					+ Infodata_util.getString("TestMarshall.passe_agence")
					+ MP_MASQUE + TestMarshall.lineSep
					+ Infodata_util.getString("TestMarshall.idmachine")
					+ idMachine + TestMarshall.lineSep
					+ Infodata_util.getString("TestMarshall.idmachiine_pswd")
					+ idMachinePswd);
		}
		// The log is written once, after the error entry above.
		showLog(this.logComm);

		// Signal done
		this.pauseMe(1500); // 1.5sec
		// done.txt sits in CLIENTRAMQPATH and is replaced on each call.
		Vfp.strToFile(this.CLIENTRAMQPATH + "done.txt", msgFin);
	}

	/**
	 * Fills MessageFormat placeholders in order: createMsg("Fichier {0} de {1}", new
	 * Object[]{"a.zip", "3"}) gives "Fichier a.zip de 3"; a single quote in msg starts quoted text
	 * and is not printed.
	 */
	static String createMsg(String msg, Object[] args){
		MessageFormat formatter = new MessageFormat(msg);
		return formatter.format(args);
	}

	/**
	 * Wraps the single argument so only {0} is filled; any higher placeholder is left unchanged.
	 */
	static String createMsg(String msg, Object arg){
		MessageFormat formatter = new MessageFormat(msg);
		return formatter.format(new Object[] { arg });
	}
	
	// GET'ers and SET'ers ********************
	public final Ordinateur_id getOrdinateur_id(){

		// Never returns null: after a failed load it returns an empty id, which doActiverId reads
		// as the machine id.
		if (this.ordinateur_id == null){
			this.ordinateur_id = new Ordinateur_id();
		}

		return this.ordinateur_id;
	}

	public final String getNewPasseAgence(){
		return newPasseAgence;
	}

	public final void setNewPasseAgence(String newPasseAgence){
		this.newPasseAgence = newPasseAgence;
	}

	public final List getNoAttest(){
		return noAttest;
	}

	public final void setNoAttest(List list){
		this.noAttest = list;
	}

	public final void addNoAttest(String s){
		// Goes through the getter, so a null list set by setNoAttest makes this throw.
		this.getNoAttest().add(s);
	}

	public final Resultat getResultat(){
		return resultat;
	}

	public final void setResultat(Resultat resultat){
		this.resultat = resultat;
	}

	public final int getResultatCommunication(){
		return resultatCommunication;
	}

	public final void setResultatCommunication(int i){
		resultatCommunication = i;
	}

	public final void addResultatCommunication(){
		// Counts consecutive successes; createResultFile and showLog reset it to 0.
		resultatCommunication++;
	}

	public final List getErreurMessage(){
		return erreurMessage;
	}

	public final void setErreurMessage(List erreurMessage){
		this.erreurMessage = erreurMessage;
	}

	public final void addErreurMessage(String[] s){
		// Each call adds the whole array as one element; it is not spread into separate entries.
		this.getErreurMessage().add(s);
	}
}
