/*
 * Stand-in des services web de la RAMQ, inaccessibles ici : un serveur Axis (SimpleAxisServer) sur
 * 127.0.0.1 qui sert les cinq services depuis les mêmes WSDL et classes générées que le client.
 * Le client l'atteint par -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package ramq.stub;

import ca.ralvivio.ramq2.erreurs.Erreurs_DS;
import ca.ralvivio.ramq2.erreurs.Erreurs_DSItem;
import ca.ralvivio.ramq2.erreurs.Erreurs_DT;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.rpc.holders.StringHolder;
import javax.xml.soap.SOAPElement;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.WSDDEngineConfiguration;
import org.apache.axis.attachments.Attachments;
import org.apache.axis.deployment.wsdd.WSDDDeployment;
import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.deployment.wsdd.WSDDService;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.axis.utils.XMLUtils;
import org.exolab.castor.xml.Marshaller;

public class ServeurRamq {

	/** Numéro d'agence -> { utilisateur, mot de passe }. */
	static final Map<String, String[]> agences = new HashMap<String, String[]>();

	/** ID machine -> { agence, mot de passe valide, mot de passe à confirmer }. */
	public static final Map<String, String[]> machines = new HashMap<String, String[]>();

	/** Numéro d'agence -> lots reçus, chacun { échange, fichier, enregistrements, erreurs }. */
	static final Map<String, List<String[]>> lots = new HashMap<String, List<String[]>>();

	/** Échanges ouverts et accusés de réception à confirmer -> numéro d'agence. */
	static final Map<String, String> echanges = new HashMap<String, String>();
	static final Map<String, String> accuses = new HashMap<String, String>();

	private static final AtomicLong numeros = new AtomicLong(System.currentTimeMillis() / 1000);
	private static final SecureRandom hasard = new SecureRandom();

	private static final String[][] SERVICES = {
		{ "org/tempuri/GenerIdMachin_ws/GenererIdMachine/deploy.wsdd", GenererIdMachineImpl.class.getName() },
		{ "org/tempuri/OPY1_ActivIdMachin_ws/ActivIdMachin_ws/deploy.wsdd", ActiverIdMachineImpl.class.getName() },
		{ "org/tempuri/RAMQ_OP_OPX1_ServTranfMsgFich_ws/DestinataireDP/deploy.wsdd", DestinataireDPImpl.class.getName() },
		{ "org/tempuri/RAMQ_OP_OPX1_ServTranfMsgFich_ws/DestinataireEtatCompte/deploy.wsdd", DestinataireEtatCompteImpl.class.getName() },
		{ "org/tempuri/RAMQ_OP_OPX1_ServTranfMsgFich_ws/DestinataireFichierErreur/deploy.wsdd", DestinataireFichierErreurImpl.class.getName() } };

	/**
	 * java ramq.stub.ServeurRamq PORT [fichier des agences, stubs/agences.txt par défaut]
	 */
	public static void main(String[] args) throws Exception {
		demarrer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/agences.txt", false);
		System.out.println("Stand-in RAMQ sur 127.0.0.1:" + args[0]);
	}

	public static SimpleAxisServer demarrer(int port, String fichierAgences, boolean daemon) throws Exception {
		try (BufferedReader in = new BufferedReader(new FileReader(fichierAgences, StandardCharsets.UTF_8))) {
			for (String ligne; (ligne = in.readLine()) != null;) {
				String[] champs = ligne.split(";");
				if (!ligne.startsWith("#") && champs.length == 3) agences.put(champs[0], new String[] { champs[1], champs[2] });
			}
		}
		SimpleAxisServer server = new SimpleAxisServer();
		server.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		WSDDDeployment deployment = ((WSDDEngineConfiguration) server.getAxisServer().getConfig()).getDeployment();
		for (String[] service : SERVICES) {
			String wsdd = new String(ServeurRamq.class.getClassLoader().getResourceAsStream(service[0]).readAllBytes(), StandardCharsets.UTF_8);
			wsdd = wsdd.replaceAll("(name=\"className\" value=)\"[^\"]*\"", "$1\"" + service[1] + "\"");
			WSDDDocument doc = new WSDDDocument(XMLUtils.newDocument(new ByteArrayInputStream(wsdd.getBytes(StandardCharsets.UTF_8))));
			doc.deploy(deployment);
			for (WSDDService deployed : doc.getDeployment().getServices()) {
				deployment.registerNamespaceForService(deployed.getParameter("wsdlTargetNamespace"), deployed);
			}
		}
		server.start(daemon);
		return server;
	}

	static String numero() {
		return String.valueOf(numeros.incrementAndGet());
	}

	static String motDePasse() {
		StringBuilder mp = new StringBuilder();
		for (int i = 0; i < 10; i++) mp.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".charAt(hasard.nextInt(57)));
		return mp.toString();
	}

	/**
	 * Refus HTTP 401, que le client voit dans le message de sa RemoteException.
	 */
	static AxisFault refus() {
		return new AxisFault("Server.Unauthorized", "(401)Unauthorized", null, null);
	}

	/**
	 * L'agence dont l'utilisateur et le mot de passe HTTP (basic) sont ceux de la demande, sinon 401.
	 */
	static String agenceAuthentifiee() throws AxisFault {
		MessageContext ctx = MessageContext.getCurrentContext();
		for (Map.Entry<String, String[]> agence : agences.entrySet()) {
			if (agence.getValue()[0].equals(ctx.getUsername()) && agence.getValue()[1].equals(ctx.getPassword())) return agence.getKey();
		}
		throw refus();
	}

	/**
	 * L'agence de la machine dont l'ID et le mot de passe valide sont ceux de la demande, sinon 401.
	 */
	static String machineAuthentifiee() throws AxisFault {
		MessageContext ctx = MessageContext.getCurrentContext();
		String[] machine = machines.get(ctx.getUsername());
		if (machine == null || machine[1] == null || !machine[1].equals(ctx.getPassword())) throw refus();
		return machine[0];
	}

	/**
	 * Le DataSet Erreurs_DS que lit le client : une Erreurs_DT par paire { code, texte }, les
	 * textes encodés URL.
	 */
	static String erreurs(String nomFichier, String... codesTextes) {
		Erreurs_DS ds = new Erreurs_DS();
		for (int i = 0; i < codesTextes.length; i += 2) {
			Erreurs_DT dt = new Erreurs_DT();
			dt.setCodeErreur(codesTextes[i]);
			dt.setErreur(URLEncoder.encode(codesTextes[i + 1], StandardCharsets.UTF_8));
			dt.setNomFichier(nomFichier);
			Erreurs_DSItem item = new Erreurs_DSItem();
			item.setErreurs_DT(dt);
			ds.addErreurs_DSItem(item);
		}
		StringWriter out = new StringWriter();
		try {
			Marshaller.marshal(ds, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/**
	 * Un zip qui contient le seul fichier nomTexte, avec ce texte.
	 */
	static byte[] zip(String nomTexte, String texte) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(nomTexte));
			zip.write(texte.getBytes(StandardCharsets.ISO_8859_1));
		}
		return bytes.toByteArray();
	}

	/**
	 * L'agence de la machine authentifiée, qui doit être celle que nomme l'en-tête EnteteRAMQ.
	 */
	static String agenceDestinataire() throws AxisFault {
		String agence = machineAuthentifiee();
		if (!agence.equals(entete("IdEntIntvnEchg"))) throw new AxisFault("L'en-tête EnteteRAMQ ne nomme pas l'agence " + agence + ".");
		return agence;
	}

	/**
	 * La valeur du champ de l'en-tête SOAP de la demande, ou null.
	 */
	static String entete(String champ) throws AxisFault {
		for (Object header : MessageContext.getCurrentContext().getRequestMessage().getSOAPEnvelope().getHeaders()) {
			for (Iterator<?> enfants = ((SOAPHeaderElement) header).getChildElements(); enfants.hasNext();) {
				Object enfant = enfants.next();
				if (enfant instanceof SOAPElement && ((SOAPElement) enfant).getElementName().getLocalName().equals(champ)) return ((SOAPElement) enfant).getValue();
			}
		}
		return null;
	}

	/**
	 * demanderLot : le fichier prefixe + numéro + .ZIP, qui contient le .TXT de ce texte, joint en
	 * DIME à la réponse, et un accusé de réception à confirmer.
	 */
	static void demanderLot(String agence, String prefixe, String texte, StringHolder nomFichier, StringHolder accRec,
			StringHolder strErr) throws IOException {
		String nom = prefixe + numero();
		Message reponse = MessageContext.getCurrentContext().getResponseMessage();
		reponse.getAttachmentsImpl().setSendType(Attachments.SEND_TYPE_DIME);
		reponse.addAttachmentPart(reponse.createAttachmentPart(new DataHandler(new ByteArrayDataSource(zip(nom + ".TXT", texte), "application/octet-stream"))));
		nomFichier.value = nom + ".ZIP";
		accRec.value = numero();
		accuses.put(accRec.value, agence);
		strErr.value = "";
	}

	/**
	 * correllerEnvoyer, correllerDemander : l'accusé de réception doit être un de ceux de l'agence.
	 */
	static void correller(String agence, String accRec, StringHolder strErr) {
		if (agence.equals(accuses.remove(accRec))) {
			strErr.value = "";
		} else {
			strErr.value = erreurs("", "ACC01", "Accusé de réception " + accRec + " inconnu.");
		}
	}

	static List<String[]> lotsDe(String agence) {
		return lots.computeIfAbsent(agence, a -> new ArrayList<String[]>());
	}
}
