/*
 * Runs ClientRamq tasks end to end through DoSoapExchange.doIt. Each test gets a fresh working
 * folder, seeds it with DBF tables or an identifier file, runs doIt on the thread that owns the
 * SWT display, and then reads done.txt, resultat.xml, logcomm.xml and the lot files it leaves. A
 * local ServeurRamq is started once for the class, and the JVM proxy properties send the client's
 * HTTP calls to it. Its static machines map is state shared by all tests, which they both seed and
 * inspect. Dialog answers are queued as display timers before doIt runs.
 */
package ca.ralvivio.ramq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.ramq2.ordinateur_id.Ordinateur_id;
import ca.ralvivio.utilClientRamq.Vfp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.exolab.castor.xml.Marshaller;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import ramq.stub.ServeurRamq;

/**
 * Les tâches de ClientRamq par DoSoapExchange.doIt, comme main les joint, contre le stand-in RAMQ
 * (stubs/) atteint par http.proxyHost/http.proxyPort ; doIt tourne sur le fil de l'affichage.
 */
public class DoSoapExchangeTest {

	/**
	 * Agency number, user and password in the order tache prepends them. Some tests index into it
	 * directly, so the pairs must stay at positions 0 to 5.
	 */
	static final String[] AGENCE = { "-a", "12345", "-u", "agence1", "-p", "secret1" };

	/**
	 * JUnit gives each test its own empty folder, so files such as done.txt never carry over from
	 * one test to the next.
	 */
	@TempDir
	Path dossier;

	/**
	 * Kept after run returns so tests can still reach the shell and cancelDoit.
	 */
	ClientRamq client;

	@BeforeAll
	static void standIn() throws Exception {
		// Opening a ServerSocket on port 0 and closing it yields a port number the system reported
		// free, which ServeurRamq then listens on.
		int port;
		try (ServerSocket libre = new ServerSocket(0)) {
			port = libre.getLocalPort();
		}
		ServeurRamq.demarrer(port, "stubs/agences.txt", true);
		// With the proxy pointing at the local server, the client's HTTP calls are sent to
		// ServeurRamq. This must be set before any test builds a client.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Runs the whole task on the calling thread instead of main's worker thread group. Timers
	 * queued by cliquer therefore fire only when code inside doIt runs the display's event loop,
	 * as an open dialog does. The shell is disposed afterwards so the next run opens its own
	 * window.
	 */
	void run(String... args) {
		// The trailing separator is required because the working path is joined directly to file
		// names, as in CLIENTRAMQPATH + table + ".DBF".
		client = new ClientRamq(dossier + File.separator);
		client.openWindow();
		new DoSoapExchange(client, args, "ClientRamqThread").doIt();
		client.shell.dispose();
	}

	/**
	 * Builds AGENCE + args + -noCheckConn. copyOf leaves one null slot past args, which the last
	 * assignment fills. For args {-t, foo} the result is the six AGENCE values, then -t, foo,
	 * -noCheckConn. Tests that want the connection dialog call run directly instead.
	 */
	void tache(String... args) {
		String[] tout = Arrays.copyOf(AGENCE, AGENCE.length + args.length + 1);
		System.arraycopy(args, 0, tout, AGENCE.length, args.length);
		tout[tout.length - 1] = "-noCheckConn";
		run(tout);
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so no file fails to decode. It also matches
	 * the encoding ecrireLot declares for lot XML.
	 */
	String lire(String nom) throws Exception {
		return new String(Files.readAllBytes(dossier.resolve(nom)), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Les fichiers du dossier que ce processus tient encore ouverts.
	 */
	public static List<Path> ouverts(Path dossier) throws IOException {
		List<Path> ouverts = new ArrayList<Path>();
		// toRealPath resolves links in the temp folder path so it can match the resolved targets
		// read from /proc.
		Path reel = dossier.toRealPath();
		// On Linux each entry of /proc/self/fd is a symbolic link to the file held open by one
		// descriptor of this process.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					// A descriptor can close between listing and reading its link; such entries
					// are skipped.
					Path cible = Files.readSymbolicLink(fd);
					if (cible.startsWith(reel)) ouverts.add(cible);
				} catch (IOException fermeEntreTemps) {
				}
			}
		}
		return ouverts;
	}

	/**
	 * Une machine connue du stand-in, et son ordinateur_id.xml activé il y a jours jours.
	 */
	String machine(String motDePasse, int jours) throws Exception {
		// nanoTime gives an id that differs from the entries earlier tests left in the shared
		// machines map.
		String id = "M" + System.nanoTime();
		// Index 0 matches the agency number in AGENCE. Index 1 holds the machine password that
		// tests later compare or overwrite.
		ServeurRamq.machines.put(id, new String[] { "12345", motDePasse, null });
		Ordinateur_id ordi = new Ordinateur_id();
		ordi.setStrIDMachine(id);
		ordi.setStrMotDePasseMachine(motDePasse);
		Calendar date = Vfp.today();
		// The activation date is set jours days before today. For example,
		// identifiantDePlusDe30JoursReactiveAvantLaTache passes 31.
		date.add(Calendar.DATE, -jours);
		ordi.setDateActivation(Vfp.dtoc(date));
		try (FileWriter out = new FileWriter(dossier.resolve("ordinateur_id.xml").toFile())) {
			// Castor writes the Ordinateur_id elements that genererIdSauveLesIdentifiants later
			// extracts with regexes.
			Marshaller.marshal(ordi, out);
		}
		return id;
	}

	void table(String nom, String[] champs, Object[]... lignes) throws Exception {
		try (FileOutputStream out = new FileOutputStream(dossier.resolve(nom).toFile())) {
			DBFWriter writer = new DBFWriter(out);
			DBFField[] fields = new DBFField[champs.length];
			// Every field is a 12-character text column, so each value in lignes must be a String.
			for (int i = 0; i < champs.length; i++) fields[i] = new DBFField(champs[i], DBFDataType.CHARACTER, 12);
			writer.setFields(fields);
			for (Object[] ligne : lignes) writer.addRecord(ligne);
			// The writer is closed inside the try, so it finishes writing while the file stream is
			// still open.
			writer.close();
		}
	}

	/**
	 * Appuie, dans chaque boîte de dialogue qui s'ouvre, sur le bouton suivant de la liste.
	 */
	static void cliquer(String... boutons) {
		// Each tick clicks at most one button, the head of reste, and reschedules itself while
		// names remain. For cliquer("Connecté", "Annuler"), the first tick that finds a shell
		// holding Connecté presses it, and a later tick presses Annuler. If a listed button never
		// appears, polling continues every 100 ms.
		Deque<String> reste = new ArrayDeque<String>(Arrays.asList(boutons));
		// A one-element array lets the lambda refer to itself when rescheduling.
		Runnable[] appui = new Runnable[1];
		appui[0] = () -> {
			for (Shell shell : ClientRamq.display.getShells()) {
				Button bouton = bouton(shell, reste.peek());
				if (bouton != null) {
					reste.pop();
					// notifyListeners runs the selection handlers directly, with no real mouse
					// event.
					bouton.notifyListeners(SWT.Selection, new Event());
					break;
				}
			}
			if (!reste.isEmpty()) ClientRamq.display.timerExec(100, appui[0]);
		};
		ClientRamq.display.timerExec(100, appui[0]);
	}

	/**
	 * Depth-first search of the widget tree by exact button text. It returns null when nothing
	 * matches, which cliquer treats as a dialog not yet open.
	 */
	static Button bouton(Composite parent, String texte) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Button && texte.equals(((Button) control).getText())) return (Button) control;
			if (control instanceof Composite && bouton((Composite) control, texte) != null) return bouton((Composite) control, texte);
		}
		return null;
	}

	@Test
	void aideAfficheChaqueOption() {
		// System.out is swapped to capture the help printed by -h, and restored in finally even if
		// run throws.
		PrintStream sortie = System.out;
		ByteArrayOutputStream aide = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aide, true));
		try {
			run("-h");
		} finally {
			System.setOut(sortie);
		}
		// Each option is matched with two leading spaces and one trailing space, as printHelp
		// writes it, so -t cannot match inside -test.
		for (String option : new String[] { "-a", "-u", "-p", "-t", "-l", "-line-separator", "-modpswd", "-clean", "-h", "-verbose", "-devel", "-debug", "-test" }) {
			assertTrue(aide.toString().contains("  " + option + " "), option);
		}
		assertTrue(aide.toString().contains("Mode TEST de simulation"));
		// An exclamation mark would reveal an unknown text key, since Infodata_util.getString
		// returns !key! for a key it lacks.
		assertFalse(aide.toString().contains("!"));
		// -h prints help and returns without writing done.txt.
		assertFalse(dossier.resolve("done.txt").toFile().exists());
	}

	@Test
	void parametresManquantsNommesDansLeResultat() throws Exception {
		// -a and -p are missing. The result names each missing option with its description, and
		// the run ends in ERROR.
		run("-u", "agence1", "-t", "genererid", "-noCheckConn");
		assertTrue(lire("resultat.xml").contains("-a (num\u00e9ro de l'agence) -p (mot de passe de l'agence)."), lire("resultat.xml"));
		assertEquals("ERROR", lire("done.txt"));
	}

	@Test
	void tacheInconnue() throws Exception {
		tache("-t", "foo");
		assertTrue(lire("resultat.xml").contains("'foo'"));
		assertEquals("ERROR", lire("done.txt"));
	}

	@Test
	void connexionAbsenteAnnuler() throws Exception {
		// With no -noCheckConn, a connection dialog opens. Its buttons are queued before run
		// because run blocks until doIt returns.
		cliquer("Connect\u00e9", "Annuler");
		run(AGENCE[0], AGENCE[1], AGENCE[2], AGENCE[3], AGENCE[4], AGENCE[5], "-t", "genererid");
		assertTrue(lire("resultat.xml").contains("v\u00e9rifier la connexion"));
		assertEquals("ERROR", lire("done.txt"));
	}

	@Test
	void connexionAbsenteEssayerQuandMeme() throws Exception {
		// Choosing to try anyway lets doIt go on to task dispatch, where the unknown task foo is
		// reported.
		cliquer("Essayer quand m\u00eame");
		run(AGENCE[0], AGENCE[1], AGENCE[2], AGENCE[3], AGENCE[4], AGENCE[5], "-t", "foo");
		assertTrue(lire("resultat.xml").contains("'foo'"));
	}

	@Test
	void genererIdSauveLesIdentifiants() throws Exception {
		// The old id must be replaced. The new password saved locally must equal the one the
		// server recorded for the new id.
		String ancien = machine("ancien", 0);
		tache("-t", "genererid");
		assertEquals("SUCCESS", lire("done.txt"));
		assertTrue(lire("resultat.xml").contains("SUCCES"));
		String ids = lire("ordinateur_id.xml");
		assertFalse(ids.contains(ancien));
		assertTrue(ids.contains("<dateActivation>" + Vfp.dtoc(Vfp.today()) + "</dateActivation>"));
		// (?s) lets .* span lines, so the replacement keeps only the text of the single named
		// element.
		String id = ids.replaceAll("(?s).*<strIDMachine>(.*)</strIDMachine>.*", "$1");
		assertEquals(ServeurRamq.machines.get(id)[1], ids.replaceAll("(?s).*<strMotDePasseMachine>(.*)</strMotDePasseMachine>.*", "$1"));
	}

	@Test
	void activerIdRenouvelleLeMotDePasse() throws Exception {
		String id = machine("ancien", 0);
		// Activation renews the server-side password. The assertions check that neither the new
		// nor the old password is written to logcomm.xml, even with -verbose.
		tache("-t", "activerid", "-verbose");
		assertEquals("SUCCESS", lire("done.txt"));
		assertNotEquals("ancien", ServeurRamq.machines.get(id)[1]);
		assertTrue(lire("ordinateur_id.xml").contains(ServeurRamq.machines.get(id)[1]));
		assertFalse(lire("logcomm.xml").contains(ServeurRamq.machines.get(id)[1]));
		// \b restricts the match to ancien as a whole word.
		assertFalse(lire("logcomm.xml").matches("(?s).*\\bancien\\b.*"));
	}

	@Test
	void activerIdRefuseDecodeLErreur() throws Exception {
		// The server's password for this machine no longer matches the local one, so activation is
		// refused. The agency password secret1 must also stay out of the log.
		ServeurRamq.machines.get(machine("ancien", 0))[1] = "autre";
		tache("-t", "activerid", "-verbose");
		assertEquals("ERROR", lire("done.txt"));
		assertTrue(lire("logcomm.xml").contains("ou mot de passe refus\u00e9 pour l'agence 12345."), lire("logcomm.xml"));
		assertFalse(lire("logcomm.xml").contains("secret1"));
		assertTrue(lire("logcomm.xml").contains("Param\u00e8tres d'identification"));
	}

	@Test
	void fenetreFermeeAnnuleLeTravail() throws Exception {
		// Closing the shell before doIt runs fires its Close listener, which sets cancelDoit. doIt
		// then ends in ERROR and leaves the server's password untouched.
		String id = machine("ancien", 0);
		client = new ClientRamq(dossier + File.separator);
		client.openWindow();
		client.shell.close();
		// Built inline rather than through tache, because run would open a fresh window that is
		// not closed.
		new DoSoapExchange(client, new String[] { "-a", "12345", "-u", "agence1", "-p", "secret1", "-t", "activerid", "-noCheckConn" }, "t").doIt();
		assertTrue(client.cancelDoit);
		assertEquals("ERROR", lire("done.txt"));
		assertEquals("ancien", ServeurRamq.machines.get(id)[1]);
	}

	@Test
	void identifiantDePlusDe30JoursReactiveAvantLaTache() throws Exception {
		// A 31-day-old activation makes receptionetat re-activate first, so the password changes
		// and the saved date becomes today.
		String id = machine("ancien", 31);
		tache("-t", "receptionetat");
		assertEquals("SUCCESS", lire("done.txt"));
		assertNotEquals("ancien", ServeurRamq.machines.get(id)[1]);
		assertTrue(lire("ordinateur_id.xml").contains(Vfp.dtoc(Vfp.today())));
	}

	@Test
	void fichierIdIlisibleMisDeCoteEtRegenere() throws Exception {
		// An unreadable id file is set aside as ID plus 14 digits plus its name, and a new machine
		// id is generated. Exactly one such copy must keep the old content.
		Files.write(dossier.resolve("ordinateur_id.xml"), "pas du xml".getBytes());
		tache("-t", "receptionetat");
		assertEquals("SUCCESS", lire("done.txt"));
		String[] misDeCote = dossier.toFile().list((d, nom) -> nom.matches("ID\\d{14}ordinateur_id\\.xml"));
		assertEquals(1, misDeCote.length);
		assertEquals("pas du xml", lire(misDeCote[0]));
		assertTrue(lire("ordinateur_id.xml").contains("<strIDMachine>M"));
	}

	@Test
	void envoiLotActesPuisReceptionDesErreurs() throws Exception {
		machine("mp", 0);
		// The second row's empty CODE comes back from receptionerreur as an error for record 2 in
		// ERREURNR.
		table("ACT.DBF", new String[] { "NAM", "CODE" }, new Object[] { "ABCD1234", "00123" }, new Object[] { "EFGH5678", "" });
		tache("-t", "envoilot", "-l", "act", "-verbose");
		assertEquals("SUCCESS", lire("done.txt"));
		assertTrue(lire("logcomm.xml").contains("Num\u00e9ro d'\u00e9change : "));
		assertTrue(lire("logcomm.xml").contains("Envoi confirm\u00e9 avec succ\u00e8s."));
		// ACT.XML remains because -clean was not given.
		assertTrue(lire("ACT.XML").contains("<NAM>EFGH5678</NAM>"));
		tache("-t", "receptionerreur");
		assertEquals("SUCCESS", lire("done.txt"));
		assertTrue(lire("ERREURNR").contains(";ACT.ZIP;enregistrement 2 : champ CODE vide"), lire("ERREURNR"));
	}

	@Test
	void cleanRetireLesSourcesEtLeZip() throws Exception {
		machine("mp", 0);
		table("SAL.DBF", new String[] { "NAM" }, new Object[] { "ABCD1234" });
		// -clean removes both the generated XML and the zip after a successful send.
		tache("-t", "envoilot", "-l", "sal", "-clean");
		assertEquals("SUCCESS", lire("done.txt"));
		assertFalse(dossier.resolve("SAL.XML").toFile().exists());
		assertFalse(dossier.resolve("SAL.ZIP").toFile().exists());
	}

	@Test
	void lotVideErreursDecodeesDansLeJournal() throws Exception {
		machine("mp", 0);
		// A table with fields but no rows gives an empty lot. The server's refusal is decoded into
		// logComm with its code.
		table("RMX.DBF", new String[] { "NAM" });
		tache("-t", "envoilot", "-l", "rmx");
		assertEquals("ERROR", lire("done.txt"));
		assertTrue(lire("logcomm.xml").contains("erreur 1 : Le lot RMX.XML ne contient aucun enregistrement. (ENV03)"), lire("logcomm.xml"));
	}

	@Test
	void tableAbsenteOuLotInconnu() throws Exception {
		machine("mp", 0);
		// No VAC.DBF exists, so lireTable logs the table as unreadable with its full path. den is
		// not handled as a lot type and also ends in ERROR.
		tache("-t", "envoilot", "-l", "vac");
		assertEquals("ERROR", lire("done.txt"));
		assertTrue(lire("logcomm.xml").contains("Table absente ou illisible : " + dossier + File.separator + "VAC.DBF"));
		tache("-t", "envoilot", "-l", "den");
		assertEquals("ERROR", lire("done.txt"));
	}

	@Test
	void lotVacGroupeEtOrdonne() throws Exception {
		String[] champs = { "ATTES", "NCE", "ID", "REFRE" };
		// Rows one and three share ATTES, NCE and ID, so they merge into one demand with two
		// activities in row order. A1 sorts first through compareTo.
		String[][] lignes = { { "B2", "N1", "2", "R1" }, { "A1", "N1", "1", "R2" }, { "B2", "N1", "2", "R3" } };
		List<Map<String, String>> rows = new java.util.ArrayList<Map<String, String>>();
		for (String[] ligne : lignes) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < champs.length; i++) row.put(champs[i], ligne[i]);
			rows.add(row);
		}
		List<DpQTiemVac> demandes = DBFtoXMLVac.grouper(rows);
		assertEquals(2, demandes.size());
		assertEquals("A1", demandes.get(0).getAttes());
		assertEquals(2, demandes.get(1).getActivs().size());
		assertEquals("R3", demandes.get(1).getActiv(1).getRefre());
		// Writing a demand to an ObjectOutputStream throws if DpQTiemVac or its inner Activite
		// cannot be serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(demandes.get(1));
	}

	@Test
	void receptionEtatEtJournalBienForme() throws Exception {
		machine("mp", 0);
		tache("-t", "receptionetat", "-verbose");
		assertEquals("SUCCESS", lire("done.txt"));
		assertTrue(lire("ETATNR").startsWith("Etat de compte de l'agence 12345"));
		// No file in the working folder may still be open once the task has finished.
		assertEquals(List.of(), ouverts(dossier));
		// Parsing checks that logcomm.xml is well formed and reads the text of its first
		// ns5:Contexte element.
		String contexte = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dossier.resolve("logcomm.xml").toFile())
				.getElementsByTagName("ns5:Contexte").item(0).getTextContent();
		assertEquals("Restaurer les donn\u00e9es locales", contexte);
	}

	@Test
	void receptionErreurModeTestSansService() throws Exception {
		// In -test mode the service is not called, so ERREURNR is never written, yet the run
		// succeeds.
		tache("-t", "receptionerreur", "-test");
		assertEquals("SUCCESS", lire("done.txt"));
		assertFalse(dossier.resolve("ERREURNR").toFile().exists());
	}

	@Test
	void motDePasseRefuse401() throws Exception {
		String id = machine("mp", 0);
		// The password mismatch makes the server answer HTTP 401. This is reported in resultat.xml
		// and logged with its code.
		ServeurRamq.machines.get(id)[1] = "autre";
		tache("-t", "receptionerreur");
		assertEquals("ERROR", lire("done.txt"));
		assertTrue(lire("resultat.xml").contains("le code ou le mot de passe est refus\u00e9"));
		assertTrue(lire("logcomm.xml").contains("(401)"));
	}

	@Test
	void readXmlDecodeLesErreurs() {
		LogComm log = new LogComm();
		// An empty string returns false. The Erreur text is URL-decoded into the message with its
		// code appended. Text that is not XML returns true and is logged as is.
		assertFalse(new ReadXML().readErreur("", log));
		assertTrue(new ReadXML().readErreur("<Erreurs_DS><Erreurs_DT><CodeErreur>E1</CodeErreur><Erreur>Champ+%C3%A9ronn%C3%A9</Erreur></Erreurs_DT></Erreurs_DS>", log));
		assertTrue(log.getLogCommItem(0).getLog().getMessage().endsWith("erreur 1 : Champ \u00e9ronn\u00e9 (E1)"));
		assertTrue(new ReadXML().readErreur("pas du XML", log));
		assertEquals("Erreur(s) de mise \u00e0 jour :pas du XML", log.getLogCommItem(1).getLog().getMessage());
	}

	@Test
	void testMarshallEcritSesFichiers() throws Exception {
		// TestMarshall.main, given no path, works in /fmedx34/, so this test writes outside the
		// temp folder and needs write access there.
		File fmedx = new File("/fmedx34/");
		fmedx.mkdirs();
		Ordinateur_id ordi = new Ordinateur_id();
		ordi.setStrIDMachine("M1");
		ordi.setStrMotDePasseMachine("mp");
		ordi.setDateActivation(Vfp.dtoc(Vfp.today()));
		try (FileWriter out = new FileWriter("/fmedx34/ordinateur_id.xml")) {
			Marshaller.marshal(ordi, out);
		}
		new File("/fmedx34/logcomm.xml").delete();
		// Clearing app makes main, and later getInstance, build a new instance instead of reusing
		// one from an earlier call.
		TestMarshall.app = null;
		TestMarshall.main(new String[0]);
		assertTrue(new File("/fmedx34/ordi.xml").exists());
		assertTrue(Vfp.fileToStr("/fmedx34/resultat.xml").contains("Function done"));
		// logcomm.xml was deleted first, so exactly the three Log entries this run writes are
		// counted.
		assertEquals(3, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("/fmedx34/logcomm.xml"))
				.getElementsByTagName("ns5:Log").getLength());
		TestMarshall.app = null;
		TestMarshall.getInstance(new String[0], false, dossier + File.separator);
		assertTrue(lire("resultat.xml").contains("Function done"));
	}
}
