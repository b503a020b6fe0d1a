/*
 * Unit tests for the utilClientRamq helpers: Vfp dates, strings and files, ZipUnzip in the working
 * folder, SoapUtil connection checks and header reading, CommandLineOptions parsing, the text
 * bundle, and dialog messages. The zip tests set the static ClientRamq.CLIENTRAMQPATH and clean,
 * which every later test in the same JVM also sees. The dialog test answers Messages.onAlert
 * through a display timer that presses Yes.
 */
package ca.ralvivio.utilClientRamq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ralvivio.ramq.ClientRamq;
import ca.ralvivio.ramq.DoSoapExchangeTest;
import ca.ralvivio.ramq2.logcomm.LogComm;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class UtilClientRamqTest {

	@TempDir
	Path dossier;

	@Test
	void vfpDatesEtChaines() throws Exception {
		// ctod reads yyyy/mm/dd only. An impossible day or another field order gives null, not a
		// rolled-over date.
		Calendar date = Vfp.ctod("2026/03/05");
		assertEquals("2026/03/05", Vfp.dtoc(date));
		assertEquals("20260305", Vfp.dtos(date));
		assertNull(Vfp.ctod("2026/02/30"));
		assertNull(Vfp.ctod("05/03/2026"));
		// padL keeps the rightmost characters when the number is too long: 1234 at width 2 gives
		// 34. padR drops the leading space of " ab " before padding to width 4.
		assertEquals("34", Vfp.padL(1234, 2));
		assertEquals("ab  ", Vfp.padR(" ab ", 4));
		assertEquals("abc", Vfp.strTran("a/b/c", "/", ""));
		assertEquals("ab", Vfp.strTran("a//b", "/", ""));
		// substr is 1-based and clips a length that runs past the end: ABC from 2 for 10 gives BC.
		assertEquals("BC", Vfp.substr("ABC", 2, 10));
		assertEquals("Saint-Jean D.C", Vfp.proper("SAINT-JEAN d.c"));
		// A minus sign is not read as a negative number, so -12 gives 0.
		assertEquals(0, Vfp.val("-12"));
		assertEquals(42, Vfp.val("42"));
	}

	@Test
	void vfpFichiers() throws Exception {
		String a = dossier.resolve("a.txt").toString();
		String b = dossier.resolve("b.txt").toString();
		// Renaming a missing file returns a message. Success returns an empty string and replaces
		// an existing target.
		assertTrue(Vfp.renameFile(a, b).contains("le fichier source est absent"));
		assertTrue(Vfp.strToFile(a, "texte"));
		Vfp.strToFile(b, "ancien");
		assertEquals("", Vfp.renameFile(a, b));
		assertEquals("texte", Vfp.fileToStr(b));
		// No handle may remain open on the folder after these file operations.
		assertEquals(List.of(), DoSoapExchangeTest.ouverts(dossier));
		// A target inside a folder that does not exist gives a non-empty message.
		assertNotEquals("", Vfp.renameFile(b, dossier.resolve("absent").resolve("c.txt").toString()));
		assertFalse(Vfp.file(a));
		assertNull(Vfp.fileToStr(a));
	}

	@Test
	void zipPuisUnzipDansLeDossierDeTravail() throws Exception {
		// With clean set, zip deletes its sources, as the next assertion shows. The path makes
		// unZip extract into this temp folder.
		ClientRamq.CLIENTRAMQPATH = dossier + File.separator;
		ClientRamq.clean = true;
		String source = dossier.resolve("LOT.XML").toString();
		Vfp.strToFile(source, "<Lot/>");
		LogComm log = new LogComm();
		assertTrue(ZipUnzip.zip(dossier.resolve("LOT.ZIP").toString(), new String[] { source }, log));
		assertFalse(Vfp.file(source));
		assertTrue(ZipUnzip.unZip(dossier.resolve("LOT.ZIP").toString(), log));
		assertEquals("<Lot/>", Vfp.fileToStr(source));
		// A second unZip refuses to overwrite LOT.XML. It logs an ERREUR entry as the third entry
		// of the shared log.
		assertFalse(ZipUnzip.unZip(dossier.resolve("LOT.ZIP").toString(), log));
		assertTrue(log.getLogCommItem(2).getLog().getMessage().contains("LOT.XML' existe d\u00e9j\u00e0"));
		assertEquals("ERREUR", log.getLogCommItem(2).getLog().getAction());
	}

	@Test
	void unzipCreeLesDossiersEtRefuseUneEntreeHorsDuDossier() throws Exception {
		// The working folder is a subfolder, so an entry escaping it with .. would land in the
		// temp root, where the last assertion looks.
		ClientRamq.CLIENTRAMQPATH = dossier.resolve("travail") + File.separator;
		new File(ClientRamq.CLIENTRAMQPATH).mkdirs();
		File zip = dossier.resolve("dossiers.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A directory entry followed by a file inside it: unZip must create SOUS before it can
			// write A.TXT.
			out.putNextEntry(new ZipEntry("SOUS/"));
			out.putNextEntry(new ZipEntry("SOUS/A.TXT"));
			out.write(1);
		}
		assertTrue(ZipUnzip.unZip(zip.toString()));
		assertTrue(new File(ClientRamq.CLIENTRAMQPATH + "SOUS" + File.separator + "A.TXT").isFile());
		zip = dossier.resolve("mal.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("../dehors.txt"));
			out.write(1);
		}
		assertFalse(ZipUnzip.unZip(zip.toString()));
		assertFalse(dossier.resolve("dehors.txt").toFile().exists());
	}

	@Test
	void connexionDisponible() throws Exception {
		// Three targets: a server answering 404, a port closed right after binding, and a
		// listening socket whose backlog holds two waiting sockets.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", e -> {
			e.sendResponseHeaders(404, -1);
			e.close();
		});
		http.start();
		int ferme;
		try (ServerSocket libre = new ServerSocket(0)) {
			ferme = libre.getLocalPort();
		}
		// Une file d'attente pleine : la connexion ne s'établit jamais.
		ServerSocket sature = new ServerSocket(0, 1);
		Socket[] attente = { new Socket("127.0.0.1", sature.getLocalPort()), new Socket("127.0.0.1", sature.getLocalPort()) };
		try {
			// Any HTTP answer, even 404, counts as available. Array elements after the URL do not
			// change the outcome.
			assertTrue(SoapUtil.IsConnectionAvailable(new String[] { "http://127.0.0.1:" + http.getAddress().getPort() + "/", "u", "p" }));
			assertFalse(SoapUtil.IsConnectionAvailable(new String[] { "http://127.0.0.1:" + ferme + "/" }));
			// The hanging connection must give false within 20 seconds, so the check needs its own
			// bound on the wait.
			assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> SoapUtil.IsConnectionAvailable(new String[] { "http://127.0.0.1:" + sature.getLocalPort() + "/" })));
		} finally {
			http.stop(0);
			sature.close();
			for (Socket socket : attente) socket.close();
		}
	}

	@Test
	void noEchgFichLuDansLEnTeteDeLaReponse() throws Exception {
		Call call = (Call) new Service().createCall();
		// A Call whose current message is a response envelope with a header. The header element
		// NoEchgFich is read, and naming an element that is absent returns the given default.
		call.getMessageContext().setCurrentMessage(new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Header><EnteteRAMQ xmlns=\"http://tempuri.org/x\"><NoEchgFich>4242</NoEchgFich></EnteteRAMQ></soapenv:Header>"
				+ "<soapenv:Body/></soapenv:Envelope>"));
		assertEquals("4242", SoapUtil.getNoEchgFichFromHeader(call, "aucun"));
		assertEquals("aucun", SoapUtil.getNoEchgFichFromHeader(call, "aucun", "Absent"));
	}

	@Test
	void optionsDeLaLigneDeCommande() {
		CommandLineOptions options = new CommandLineOptions();
		options.addFlag("a", "Numero", "agence", false);
		options.addFlag("clean", "", "nettoyer", true);
		// -noCheckConn is not declared yet still appears with an empty value. An option not given
		// is null.
		Properties p = options.getOptions(new String[] { "-a", "123", "-clean", "-noCheckConn" });
		assertEquals("123", p.getProperty("a"));
		assertEquals("", p.getProperty("clean"));
		assertEquals("", p.getProperty("noCheckConn"));
		assertNull(p.getProperty("t"));
	}

	@Test
	void chaqueCleDuCodeADesTextes() throws Exception {
		ResourceBundle bundle = ResourceBundle.getBundle("ca.ralvivio.utilClientRamq.infodata_util");
		// Every string literal passed to getString( in the main sources must be a key in the
		// bundle. An unknown key comes back wrapped in exclamation marks.
		Pattern cle = Pattern.compile("getString\\(\\s*\"([^\"]*)\"");
		try (Stream<Path> sources = Files.walk(Paths.get("src/main/java"))) {
			// The cast to Iterable lets for-each walk the stream lazily.
			for (Path source : (Iterable<Path>) sources.filter(f -> f.toString().endsWith(".java"))::iterator) {
				Matcher m = cle.matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
				while (m.find()) assertTrue(bundle.containsKey(m.group(1)), source + " : " + m.group(1));
			}
		}
		assertEquals("!absente!", Infodata_util.getString("absente"));
	}

	@Test
	void messagesEtBoitesDeDialogue() {
		assertEquals("Annuler", Messages.message("DoSoapExchange.cancel"));
		// A key with no text is returned unchanged, even when arguments are given.
		assertEquals("cle.absente", Messages.format("cle.absente", "x"));
		Display display = Display.getDefault();
		// The timer is queued before onAlert opens its dialog and blocks. It then presses Yes, so
		// onAlert returns true.
		display.timerExec(100, () -> {
			for (Shell shell : display.getShells()) {
				for (Control c : shell.getChildren()) clicOui(c);
			}
		});
		assertTrue(Messages.onAlert("Continuer ?"));
	}

	private static void clicOui(Control control) {
		// & marks a mnemonic in SWT button text, so it is stripped before comparing.
		if (control instanceof Button && ((Button) control).getText().replace("&", "").equals("Yes")) {
			control.notifyListeners(SWT.Selection, new Event());
		} else if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control c : ((org.eclipse.swt.widgets.Composite) control).getChildren()) clicOui(c);
		}
	}
}
