/*
 * Static helpers that convert dates between Calendar or Date and yyyy/MM/dd or yyyyMMdd text, and
 * that pad, trim and cut strings using 1-based positions. Other helpers parse digit-only numbers
 * and read, write, rename and delete files, reporting problems through Infodata_util messages. The
 * date helpers build on one another: dtos strips the slashes from dtoc's output, and ctod
 * validates its text before handing the slash-free form to stod. padL zero-pads the month, day and
 * time fields for the date formatters.
 */
package ca.ralvivio.utilClientRamq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.validator.DateValidator;

public final class Vfp implements Serializable{
	private static final long serialVersionUID = 1242166353975258963L;

	public static final int DATE_LEN = 10;

	public static final int CODE_LEN = 5;

	public static final int MODIF_LEN = 3;

	public static final int HONA_LEN = 7;

	public static final int MULTIPL_LEN = 6;

	public static final int NAM_LEN = 12;

	public static final int EXP_LEN = 4;

	public static final int PRENOM_LEN = 20;

	public static final int NOM_LEN = 30;

	public static final int ADRESSE1_LEN = 30;

	public static final int ADRESSE2_LEN = 30;

	public static final int CP_LEN = 6;

	public static final int QUANT_LEN = 14;

	/**
	 * val repeats this one-digit class once per character, so the whole string must consist of
	 * ASCII digits.
	 */
	private final static String REGEX9 = "[0-9]";

	private Vfp() {
	}

	/**
	 * A null date gives an empty string. Otherwise the date is read through a GregorianCalendar in
	 * the default time zone.
	 */
	public static String dtoc(Date d) {
		if (d == null) {
			return "";
		}
		Calendar c = new GregorianCalendar();
		c.setTime(d);
		return dtoc(c);
	}


	/**
	 * Calendar months start at 0, hence the +1: month index 2 becomes 03. The year is not padded,
	 * so a year below 1000 gives fewer than four digits.
	 */
	public static String dtoc(Calendar c) {

		String s = "";

		if (c != null) {
			s = c.get(Calendar.YEAR) + "/" + padL(c.get(Calendar.MONTH) + 1, 2)
					+ "/" + padL(c.get(Calendar.DATE), 2);
		}
		return s;
	}


	/**
	 * When i is 0, every separator is dropped, giving yyyyMMddHHmmss. Any other i gives yyyy/MM/dd
	 * HH:mm:ss with a 24-hour clock.
	 */
	public static String ttoc(Calendar c, int i) {

		String s = "";

		String sepDate = (i == 0) ? "" : "/";
		String sepDateHeure = (i == 0) ? "" : " ";
		String sepHeure = (i == 0) ? "" : ":";

		if (c != null) {
			s = c.get(Calendar.YEAR) + sepDate
					+ padL(c.get(Calendar.MONTH) + 1, 2) + sepDate
					+ padL(c.get(Calendar.DATE), 2) + sepDateHeure
					+ padL(c.get(Calendar.HOUR_OF_DAY), 2) + sepHeure
					+ padL(c.get(Calendar.MINUTE), 2) + sepHeure
					+ padL(c.get(Calendar.SECOND), 2);
		}
		return s;
	}

	public static String dtos(Calendar c) {
		return strTran(dtoc(c), "/", "");
	}

	public static String dtos(Date d) {
		return strTran(dtoc(d), "/", "");
	}

	/**
	 * The ParsePosition form of parse returns null for unparsable text instead of throwing, and
	 * setTime then fails with a NullPointerException. Input should therefore be eight digits in
	 * yyyyMMdd form.
	 */
	public static Calendar stod(String s) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar c = new GregorianCalendar();
		Date d = sdf.parse(s, new ParsePosition(0));
		c.setTime(d);
		return c;
	}


	/**
	 * Strict validation against yyyy/MM/dd runs first, so a badly formed date returns null here
	 * instead of reaching stod.
	 */
	public static Calendar ctod(String s) {

		if (DateValidator.getInstance().isValid(s, "yyyy/MM/dd", true) )
		{
			return stod(strTran(s, "/", ""));
		}
		else
		{
			return null;
		}
	}

	public static Calendar today() {
		return Calendar.getInstance();
	}

	/**
	 * Lower-cases the whole string, then upper-cases the first character and every character that
	 * follows a space, hyphen or period. For example, "jean-PAUL st.luc" becomes "Jean-Paul
	 * St.Luc". Tabs and other whitespace do not start a new word.
	 */
	public static String proper(String theString) throws IOException {
		int i;
		char c;
		boolean precededBySpace = true;

		StringReader in = new StringReader(theString.toLowerCase());
		StringBuffer properCase = new StringBuffer(theString.length());

		while ((i = in.read()) != -1) {
			c = (char) i;
			if (c == ' ' || c == '-' || c == '.') {
				properCase.append(c);
				precededBySpace = true;
			} else {
				if (precededBySpace) {
					properCase.append(Character.toUpperCase(c));
				} else {
					properCase.append(c);
				}
				precededBySpace = false;
			}
		}
		return properCase.toString();
	}

	/**
	 * Replaces every occurrence, searching on after each replacement: strTran("a/b/c", "/", "")
	 * gives "abc". An empty search text changes nothing.
	 */
	public static String strTran(String ps, String o, String n) {
		int i;
		int h = -1;
		String s = ps;
		i = s.indexOf(o);
		while (i > -1 && o.length() > 0) {
			// h points just past the inserted text, so a replacement that contains the search text
			// is not matched again.
			h = i + n.length();
			s = s.substring(0, i) + n + s.substring(i + o.length());
			i = s.indexOf(o, h);
		}
		return s;
	}

	public static String chrTran(String ps, char o, char n) {
		return ps.replace(o, n);
	}

	public static String padL(float f, int i) {
		return padL(String.valueOf(f), i, "0");
	}

	public static String padL(double f, int i) {
		return padL(String.valueOf(f), i, "0");
	}

	public static String padL(int f, int i) {
		return padL(String.valueOf(f), i, "0");
	}

	public static String padL(String s, int i) {
		return padL(s, i, " ");
	}

	/**
	 * Pads on the left with p, or keeps only the rightmost i characters when s is longer. For
	 * example, padL("7", 2, "0") gives "07", and padL("12345", 2, "0") gives "45".
	 */
	public static String padL(String s, int i, String p) {
		int l = s.length();
		if (l < i) {
			StringBuffer buf = new StringBuffer(i);
			buf.append(replicate(p, i - l) + s);
			return buf.toString();
		} else if (l > i) {
			return s.substring(l - i);
		} else {
			return s;
		}
	}

	public static String padR(String s, int i) {
		return padR(s, i, " ");
	}

	/**
	 * s is trimmed before it is measured, then padded on the right or cut to its first i
	 * characters. A null s gives i spaces, whatever p is.
	 */
	public static String padR(String ps, int i, String p) {
		int l;
		String s = ps;
		if (s == null) {
			return replicate(" ", i);
		}
		s = s.trim();
		l = s.length();
		if (l < i) {
			StringBuffer buf = new StringBuffer(i);
			buf.append(s + replicate(p, i - l));
			return buf.toString();
		} else if (l > i) {
			return s.substring(0, i);
		} else {
			return s;
		}
	}

	public static String removeBlank(String ps) {
		// \s matches every whitespace character, so tabs and line breaks are removed as well as
		// spaces.
		return ps.replaceAll("\\s", "");
	}

	public static String replicate(int i) {
		return replicate(" ", i);
	}


	public static String replicate(String s, int i) {
		StringBuffer buf = new StringBuffer(i);
		for (int j = 0; j < i; j++) {
			buf.append(s);
		}
		return buf.toString();
	}


	/**
	 * There is no bounds check: an i beyond the string length makes substring throw
	 * StringIndexOutOfBoundsException, and right() behaves the same way.
	 */
	public static String left(String s, int i) {
		return s.substring(0, i);
	}


	public static String right(String s, int i) {
		int l = s.length();
		l = l - i;
		return s.substring(l);
	}


	/**
	 * i is a 1-based start and pj a length, clipped at the end of the string. substr("abcdef", 2,
	 * 3) gives j = 4 and so "bcd". substr("abcdef", 5, 10) clips j from 14 to 6 and gives "ef".
	 */
	public static String substr(String s, int i, int pj) {
		int j = pj;
		int l = s.length();
		j = j + i - 1;
		j = j > l ? l : j;
		return s.substring(i - 1, j);
	}


	/**
	 * Writes with the platform default charset. On failure it prints the io_problem text and
	 * returns false.
	 */
	public static boolean strToFile(String f, String s) {
		try (Writer out = new FileWriter(f)) {
			out.write(s, 0, s.length());

			out.flush();
		} catch (IOException e) {
			System.err.println(Infodata_util.getString("Vfp.io_problem"));
			return false;
		}
		return true;
	}


	/**
	 * Reads one char at a time using the default charset. A missing file or a read error prints a
	 * message and returns null rather than partial content.
	 */
	public static String fileToStr(String s) {
		StringBuffer buf = new StringBuffer();
		int i;
		try (Reader in = new FileReader(s)) {
			i = in.read();
			char c;
			while (i > -1) {
				c = (char) i;
				buf.append(c);
				i = in.read();
			}
		} catch (FileNotFoundException e) {
			System.err.println(Infodata_util
					.getString("Vfp.file_not_found"));
			return null;
		} catch (IOException e) {
			System.err.println(Infodata_util.getString("Vfp.io_problem"));
			return null;
		}
		return buf.toString();
	}


	/**
	 * Null, blank or non-digit input gives 0; signs, spaces and decimal points count as non-digit.
	 * The length is taken after trimming but the match runs on the untrimmed text, so " 12" gives
	 * 0. All-digit text too large for an int, such as "3000000000", makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static int val(String ps) {
		String s = ps;
		s = (s == null) ? "" : s;
		int l = s.trim().length();
		if (l == 0) {
			return 0;
		}
		if (!s.matches(replicate(REGEX9, l))) {
			return 0;
		}
		return Integer.valueOf(s).intValue();
	}


	/**
	 * Applies the same all-digit check as val(String), so "12.5" gives 0. Parsing as a double lets
	 * values beyond the int range through.
	 */
	public static double val(String ps, int i) {
		String s = ps;
		s = (s == null) ? "" : s;
		int l = s.trim().length();
		if (l == 0) {
			return 0;
		}
		if (!s.matches(replicate(REGEX9, l))) {
			return 0;
		}
		return Double.valueOf(s).doubleValue();
	}


	/**
	 * Null or empty input gives 32, the code of a space. Otherwise it returns the UTF-16 code of
	 * the first character.
	 */
	public static int asc(String s) {
		if (s == null || s.length() == 0) {
			return " ".charAt(0);
		} else {
			return s.charAt(0);
		}
	}


	public static String chr(int i) {
		// The cast keeps only the low 16 bits of i.
		return String.valueOf((char) i);
	}


	/**
	 * Returns an error message when the source is missing, an existing target cannot be deleted or
	 * the rename fails, and an empty string otherwise. The target is deleted first because
	 * File.renameTo does not replace an existing file on every platform.
	 */
	public static String renameFile(String from, String to) {
		boolean b = true;
		String msg = "";
		File f = new File(from);
		if (!f.exists())
		{
			return Infodata_util.getString("Vfp.rename_file") + from + Infodata_util.getString("Vfp.file_source_absent");
		}
		File ft = new File(to);
		if (ft.exists())
		{
			// If the existing target cannot be deleted, b stays false, so the rename is skipped.
			b = ft.delete();

		}
		if (b)
		{
			b = f.renameTo(ft);
			if (!b)
			{
				msg = Infodata_util.getString("Vfp.rename_file") + from + Infodata_util.getString("Vfp.file_cible")
					+ to + Infodata_util.getString("Vfp.pas_cree");
			}
		}
		else
		{
		msg = Infodata_util.getString("Vfp.rename_file") + from + Infodata_util.getString("Vfp.file_cible")
			+ to + Infodata_util.getString("Vfp.existe_deja_pas_efface");
		}
		return msg;
	}


	/**
	 * A file that does not exist counts as deleted and returns true.
	 */
	public static boolean deleteFile(String file) {
		boolean b = true;
		File f = new File(file);
		if (f.exists()) {
			b = f.delete();
		}
		return b;
	}


	public static boolean file(String file) {
		boolean b = false;
		File f = new File(file);
		if (f.exists()) {
			b = true;
		}
		return b;
	}



	/**
	 * Uses Java serialization, so obj must be Serializable or writeObject throws
	 * NotSerializableException. toByteArray still works after close because closing a
	 * ByteArrayOutputStream has no effect.
	 */
	public static byte[] getBytes(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.flush();
		oos.close();
		bos.close();
		return bos.toByteArray();
	}



}
