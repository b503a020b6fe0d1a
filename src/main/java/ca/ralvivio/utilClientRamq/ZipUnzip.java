/*
 * Builds zip archives from a list of files and extracts an archive under
 * ClientRamq.CLIENTRAMQPATH. The LogComm variants add an INFO or ERREUR log entry for the outcome.
 * Failures are not thrown: the boolean result reports success, and the caught exception is kept in
 * a static field that the logging variants read right after their call. Extraction rejects entries
 * that resolve outside the base directory and stops at the first target file that already exists.
 */
package ca.ralvivio.utilClientRamq;

import ca.ralvivio.ramq.ClientRamq;
import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipUnzip {

	/**
	 * Set only when zip or unZip fails and never cleared, so it holds the most recent failure.
	 */
	private static Exception exception;

	public static boolean zip(String _zipname, String[] _files) {

		try {
			Vfp.deleteFile(_zipname);

		    ZipOutputStream zip =
		      new ZipOutputStream(new FileOutputStream(_zipname));
		    zip.setMethod(ZipOutputStream.DEFLATED);
		    // Level 8 is one step below Deflater.BEST_COMPRESSION, which is 9.
		    zip.setLevel(8);

		    for (String element : _files)
		    {

		      File file = new File(element);
		      FileInputStream in =  new FileInputStream(file);
		      // Each input is loaded whole into a byte array sized from available().
		      byte[] bytes = new byte[in.available()];
		      in.read(bytes);
		      in.close();

		      // Entries keep only the file name, so folders are flattened. Two inputs with the
		      // same name in different folders make putNextEntry throw a ZipException for the
		      // duplicate entry.
		      ZipEntry entry = new ZipEntry(file.getName());
		      entry.setTime(file.lastModified());

		      zip.putNextEntry(entry);
		      zip.write(bytes);
		      zip.closeEntry();

		    }
		    zip.close();

		    // Sources are deleted only after the archive is closed, and only when ClientRamq.clean
		    // is set. Any failure jumps to the catch first, so the inputs stay in place.
		    for (String element : _files)
		    {
		    	if (ClientRamq.clean){
		    		Vfp.deleteFile(element);
		    	}
		    }

		} catch (Exception e) {
			exception = e;
			return false;
		}

		return true;
	}

	/**
	 * Returns false with exception set when the archive is missing, an entry escapes the base
	 * directory, or a target already exists. Files extracted before that point stay on disk.
	 */
	public static boolean unZip(String _zipFile) {

		  File filezip = new File(_zipFile);
		  if (!filezip.exists())
		  {
			  exception = new Exception(Infodata_util.getString("ZipUnzip.file_to_unzip") + ClientRamq.CLIENTRAMQPATH + _zipFile + Infodata_util.getString("ZipUnzip.absent"));
			  return false;
		  }

		  int BUFFER = 16384;

		  try (ZipFile zipfile = new ZipFile(_zipFile)) {

			  byte[] buffer = new byte[BUFFER];

			  String basePath = String.valueOf(ClientRamq.CLIENTRAMQPATH);
			  // The base is the canonical form of CLIENTRAMQPATH, or of the working directory when
			  // that path is empty. The trailing separator stops a sibling such as base2 from
			  // passing the prefix test for base.
			  String baseDir = new File(basePath.length() == 0 ? "." : basePath).getCanonicalPath();
			  if (!baseDir.endsWith(File.separator)) {
				  baseDir = baseDir + File.separator;
			  }

			  Enumeration e = zipfile.entries();
			  while (e.hasMoreElements()) {
			    ZipEntry entry = (ZipEntry)e.nextElement();
			    String filename = entry.getName();
			    // Zip entry names use forward slashes; converting them lets the name be joined to
			    // the platform path.
			    filename = filename.replace('/', File.separatorChar);

			    // The path is joined by plain concatenation, so CLIENTRAMQPATH must end with a
			    // separator or be empty. For example, /data plus x.txt gives /datax.txt, which
			    // fails the check against /data/.
			    File destFile = new File(ClientRamq.CLIENTRAMQPATH + filename);

			    // Runs before any folder or file is created, so a name such as ../x is rejected
			    // without touching the disk. The resulting IOException carries the entry name and
			    // ends the whole extraction.
			    checkInsideBase(destFile, baseDir, filename);

			    // Une entrée de dossier ne crée que le dossier.
			    if (entry.isDirectory()) { destFile.mkdirs(); continue; }

			    // Existing files are never overwritten: extraction stops here with the
			    // file_exists_move_it message.
			    if (destFile.exists())
			    {
			    	exception = new Exception(Infodata_util.getString("ZipUnzip.le_fichier") + ClientRamq.CLIENTRAMQPATH + filename + Infodata_util.getString("ZipUnzip.file_exists_move_it"));
			    	return false;
			    }

			    // parent already includes CLIENTRAMQPATH
			    String parent = destFile.getParent();
			    if (parent!=null) {
				    File parentFile = new File(parent);
				    if (!parentFile.exists()) { parentFile.mkdirs(); }
			    }

			    // Copies in 16 KB chunks. Both streams are closed for each entry, even when the
			    // copy fails.
			    try (InputStream in = zipfile.getInputStream(entry);
			    		OutputStream out = new FileOutputStream(ClientRamq.CLIENTRAMQPATH +filename)) {
			    	int count;
			    	while ((count = in.read(buffer)) != -1) { out.write(buffer, 0, count); }
			    }
			  }
		} catch (Exception e1) {
			exception = e1;
			return false;
		}

		return true;
	}

	private static void checkInsideBase(File destFile, String baseDir, String filename) throws IOException {
		if (!destFile.getCanonicalPath().startsWith(baseDir)) {
			throw new IOException(filename);
		}
	}

	/**
	 * Adds one log entry after zip: INFO with the zip_reussi text on success, or ERREUR with the
	 * zip_echec text, a line separator and the stored exception's message on failure.
	 */
	public static boolean zip(String _zipname, String[] _files, LogComm logComm)
	{
	    boolean b = zip(_zipname, _files);
	    if (b)
	    {
	    	Log log = logComm.addLog();
	          log.setAction("INFO");
	          log.setContexte(ClientRamq.contextStr);
	          log.setMessage(Infodata_util.getString("ZipUnzip.zip_reussi"));
	    } else
	    {
	    	Log log = logComm.addLog();
	          log.setAction("ERREUR");
	          log.setContexte(ClientRamq.contextStr);
	          log.setMessage(Infodata_util.getString("ZipUnzip.zip_echec") + ClientRamq.lineSep + (exception==null?Infodata_util.getString("ZipUnzip.pas_msg_erreur"):exception.getMessage()));
	    }
	    return b;

	}

	/**
	 * Works like the zip variant, except that ClientRamq.suppContextStr is appended to the context
	 * and the unzip texts are used.
	 */
	public static boolean unZip(String _zipname, LogComm logComm)
	{
	    boolean b = unZip(_zipname);
	    if (b)
	    {
	    	Log log = logComm.addLog();
	          log.setAction("INFO");
	          log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
	          log.setMessage(Infodata_util.getString("ZipUnzip.unzip_succes"));
	    } else
	    {
	    	Log log = logComm.addLog();
	          log.setAction("ERREUR");
	          log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
	          log.setMessage(Infodata_util.getString("ZipUnzip.unzip_echec") + ClientRamq.lineSep + (exception==null?Infodata_util.getString("ZipUnzip.pas_msg_erreur"):exception.getMessage()));
	    }
	    return b;

	}

	/**
	 * A failure reading any input prints the stack trace and returns false. Unlike zip, it leaves
	 * the shared exception field untouched.
	 */
	public static boolean ZipIt(String zipfile, String[] filesToZip) {

		try {
		    Deflater compressor =  new Deflater(Deflater.BEST_COMPRESSION, true);

		    for (String element : filesToZip)
		    {
		      File file = new File(element);
		      FileInputStream in =  new FileInputStream(file);
		      byte[] bytes = new byte[in.available()];
		      in.read(bytes);
		      in.close();
		      compressor.setInput(bytes);
		      compressor.finish();

		      ZipEntry entry = new ZipEntry(file.getName());
		      entry.setTime(file.lastModified());

		    }
		    compressor.end();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}



}
