/*
 * Holds one serializable record of text fields, an int id and a list of Activite entries, with
 * plain getters and setters. Records sort by the text made of attes, nce and id joined together.
 * Activite is an inner class, so each instance belongs to an enclosing DpQTiemVac.
 */
package ca.ralvivio.ramq;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DpQTiemVac implements Serializable, Comparable {
	private static final long serialVersionUID = 5416270445688326945L;
	private String attes = null;
	private String nce = null;
	private int id = 0;
	private String dat = null;
	private String mode_remu = null;
	private String nuit = null;
	private String am = null;
	private String pm = null;
	private String soir = null;
	/**
	 * Starts empty and is not declared final. setActivs can swap it for any list, so it is not a
	 * fixed list owned by the record.
	 */
	private List activs = new ArrayList();
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside the list, and ClassCastException if
	 * the list holds anything other than Activite.
	 */
	public final Activite getActiv(int index) {
		return (Activite)getActivs().get(index);
	}
	
	public final List getActivs() {
		return activs;
	}
	/**
	 * Stores the given reference as is. A null here makes addActivs, removeActivs and getActiv
	 * throw.
	 */
	public final void setActivs(List activs) {
		this.activs = activs;
	}
	
	public void addActivs(Activite activs) {
		this.activs.add(activs);
	}
	
	/**
	 * Activite does not override equals, so this removes the first entry that is the same object.
	 */
	public void removeActivs(Activite activs) {
		this.activs.remove(activs);
	}
	
	class Activite implements Serializable {
		private String refre = null;
		private String nat = null;
		private String empl = null;
		private String sect_disp = null;
		private String nbr_hre = null;
		
		public final String getSect_disp() {
			return sect_disp;
		}
		public final void setSect_disp(String sect_disp) {
			this.sect_disp = sect_disp;
		}
		public final String getNbr_hre() {
			return nbr_hre;
		}
		public final void setNbr_hre(String nbr_hre) {
			this.nbr_hre = nbr_hre;
		}
		public final String getEmpl() {
			return empl;
		}
		public final void setEmpl(String empl) {
			this.empl = empl;
		}
		public final String getNat() {
			return nat;
		}
		public final void setNat(String nat) {
			this.nat = nat;
		}
		public final String getRefre() {
			return refre;
		}
		public final void setRefre(String refre) {
			this.refre = refre;
		}
	}
	
	/**
	 * Joins attes, nce and id as text with no separator; a null field becomes "null". attes "A1",
	 * nce "7", id 3 gives "A173", the same as attes "A", nce "17", id 3. Ids compare as text, so
	 * id 10 sorts before id 9. An argument that is not a DpQTiemVac throws ClassCastException.
	 */
	public int compareTo(Object o) {
		DpQTiemVac ad = (DpQTiemVac) o;
		
		return (attes + nce + String.valueOf(id)).compareTo(ad.attes + ad.nce + String.valueOf(ad.getId()));
	}

	/**
	 * Leaves out id, am, soir, mode_remu and the activity list.
	 */
	public final String toString() {
		return "Attes: " + attes + ", NCE: " + nce + ", Date: " + dat + ", PH: " + nuit +
		", Per Diem: " + pm;
	}

	public final String getAttes() {
		return attes;
	}

	public final void setAttes(String attes) {
		this.attes = attes;
	}

	public final String getDat() {
		return dat;
	}

	public final void setDat(String dat) {
		this.dat = dat;
	}

	public final String getMode_remu() {
		return mode_remu;
	}

	public final void setMode_remu(String mode_remu) {
		this.mode_remu = mode_remu;
	}

	public final String getNce() {
		return nce;
	}

	public final void setNce(String nce) {
		this.nce = nce;
	}

	public final String getNuit() {
		return nuit;
	}

	public final void setNuit(String nuit) {
		this.nuit = nuit;
	}

	public final String getAm() {
		return am;
	}

	public final void setAm(String am) {
		this.am = am;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final String getPm() {
		return pm;
	}

	public final void setPm(String pm) {
		this.pm = pm;
	}

	public final String getSoir() {
		return soir;
	}

	public final void setSoir(String soir) {
		this.soir = soir;
	}
	
	
}
